/*
 * Displays one closing run, rendered as HTML in a WebView, with a title and up to three buttons
 * whose text, colour and icon depend on the integer mode passed in the intent. The buttons do no
 * work of their own: each finishes the activity with a result code (1002 left, 1003 middle, 1001
 * right) for the caller to act on, so one screen serves viewing, simulation and the step-by-step
 * closing flow. onCreate looks up the closing run from the closingID extra, and onResume posts
 * updateView to the WebView so its measured width is known when the zoom is chosen.
 */
package com.brideto.cashbox.view.closingruns;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.model.Setting;
import app.model.DaldaFen;
import app.model.LicenseManager;
import app.model.SettingsMenuItem;
import app.model.AccessLevel;
import app.model.User;

import com.brideto.cashbox.samposone.R;
import app.ui2.BaseActivity;
import app.ui2.ToastHelper;

/**
 * JavaScript is enabled for the centring script embedded in the page that updateView builds.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ClosingDetailsActivityHtml extends BaseActivity {
    private TextView titleTextView;
    private View outerContainer;
    private Button rightButton;
    private Button middleButton;
    private Button leftButton;
    private WebView webView;
    private TextView hintText;
    

    /**
     * Taken from the caller's mode extra, default 0; values outside 0 to 3 leave title and buttons
     * as the layout defines them but still render the page.
     */
    private int mode;
    /**
     * Closing run to show, found from the closingID extra; every mode reads it.
     */
    private DaldaFen daldaFen;

    /**
     * Sets up header and buttons for the mode, then builds and loads the HTML page; it reads the
     * WebView's measured width, so it needs a laid-out view.
     */
    private void updateView() {
        String html;

        switch (mode) {
            case 0:
                // 0 - Gespeicherter Abschluss
                titleTextView.setText(getString(R.string.lbl_closing) + " " + daldaFen.getNumber());
                hintText.setVisibility(View.GONE);
                leftButton.setText(R.string.lbl_close);
                leftButton.setBackgroundResource(R.drawable.background_tabbutton_grey);
                leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.close16, 0, 0, 0);

                // The email button appears only when the EDITION feature level is 2 and an address
                // is configured; otherwise GONE removes it from the layout.
                if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION)==2 && Setting.DALDAFEN_SEND_EMAIL_ADDRESS.getValue().length()>0){
                    middleButton.setVisibility(View.VISIBLE);
                    middleButton.setText(R.string.lbl_email);
                    middleButton.setBackgroundResource(R.drawable.background_tabbutton_green);
                    middleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email, 0, 0, 0);
                } else {
                    middleButton.setVisibility(View.GONE);
                }


                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText(R.string.lbl_print);
                rightButton.setBackgroundResource(R.drawable.background_tabbutton_green);
                rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.print, 0, 0, 0);
                break;
            case 1:
                // 1 - SIM
                if (daldaFen.getChangedUserId() == -1) {
                    titleTextView.setText(getString(R.string.lbl_closingSim2));
                } else {
                    titleTextView.setText(getString(R.string.lbl_closingSimUser));
                }
                hintText.setVisibility(View.GONE);
                leftButton.setText(R.string.lbl_close);
                leftButton.setBackgroundResource(R.drawable.background_tabbutton_grey);
                leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.close16, 0, 0, 0);

                if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION)==2 && Setting.DALDAFEN_SEND_EMAIL_ADDRESS.getValue().length()>0){
                    middleButton.setVisibility(View.VISIBLE);
                    middleButton.setText(R.string.lbl_email);
                    middleButton.setBackgroundResource(R.drawable.background_tabbutton_green);
                    middleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email, 0, 0, 0);
                } else {
                    middleButton.setVisibility(View.GONE);
                }

                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText(R.string.lbl_print);
                rightButton.setBackgroundResource(R.drawable.background_tabbutton_green);
                rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.print, 0, 0, 0);
                break;
            case 2:
                // 2 - Schritt-für-Schritt - Information
                titleTextView.setText(getString(R.string.lbl_closing) + " " + daldaFen.getNumber());

                hintText.setVisibility(View.GONE);
                leftButton.setText(R.string.lbl_cancel);
                leftButton.setBackgroundResource(R.drawable.background_tabbutton_grey);
                leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.close16, 0, 0, 0);

                middleButton.setVisibility(View.GONE);

                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText(R.string.lbl_next);
                rightButton.setBackgroundResource(R.drawable.background_tabbutton_green);
                rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right, 0);

                break;
            case 3:
                // 3 - Abschluss durchführen
                titleTextView.setText(getString(R.string.lbl_closing) + " " + daldaFen.getNumber());

                // Users allowed CLOSING_RUN_SIM see the preview; others get only the hint text,
                // and the container shrinks to wrap it instead of filling the screen.
                if(User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_SIM,AccessLevel.ALLOWED)) {
                    webView.setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.GONE);
                    outerContainer.getLayoutParams().height=ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    webView.setVisibility(View.GONE);
                    hintText.setVisibility(View.VISIBLE);
                    outerContainer.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                leftButton.setText(R.string.lbl_back);
                leftButton.setBackgroundResource(R.drawable.background_tabbutton_grey);
                leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.left, 0, 0, 0);

                middleButton.setVisibility(View.GONE);

                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText(R.string.lbl_closingPerformFinish);
                rightButton.setBackgroundResource(R.drawable.background_tabbutton_red);
                rightButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.locked, 0, 0, 0);
                break;
        }
        // Viewport finden und verkleinerter Zoom bei schmaler Darstellung der App
        int viewPortWidth = webView.getMeasuredWidth();
        float density = getResources().getDisplayMetrics().density;
        float zoom = 1.0f;

        // A width below 350 density-independent pixels selects 0.6: 600 px at density 2.0 is 300
        // dp and gives 0.6, while 800 px is 400 dp and keeps 1.0.
        if (viewPortWidth / density < 350) {
            zoom=0.6f;
        }

        // The first argument is true only in simulation mode.
        String content = daldaFen.renderHtml(mode == 1, false, 50);
        // The onload script sizes contentbox to the width of an element with id stretcher in the
        // rendered content and centres it with automatic margins, so the content must contain that
        // element.
        html = "<html><head>" +
                "<meta name='viewport' content='user-scalable=yes, width=100, initial-scale="+zoom+", minimum-scale=0.5' />" +
                "<script type='text/javascript'>window.onload = docLoaded;" +
                "function docLoaded () {" +
                "      document.getElementById('contentbox').style.width = document.getElementById('stretcher').offsetWidth.toString() + 'px';" +
                "      document.getElementById('contentbox').style.marginLeft='auto';" +
                "      document.getElementById('contentbox').style.marginRight='auto';}</script>" +
                "</head><body><div id='contentbox'>" +
                content +
                "</div></body></html>";


        // With a wide viewport and overview mode off, the meta viewport's initial-scale sets the
        // starting zoom; text zoom is pinned at 100 so the system font scale does not alter the
        // layout.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.loadDataWithBaseURL("fake-url", html, "text/html", "utf-8", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflation fails, the exception class and message are shown and finish is requested.
        try {
            setContentView(R.layout.activity_closing_details_html);
        } catch (Exception ex) {
            ToastHelper.showMessageText(this, ex.getClass().toString() + " " + ex.getMessage());
            finish();
        }
        titleTextView = findViewById(R.id.titleTextView);
        outerContainer = findViewById(R.id.outerContainer);
        rightButton = findViewById(R.id.rightButton);
        middleButton = findViewById(R.id.middleButton);
        leftButton = findViewById(R.id.leftButton);
        webView = findViewById(R.id.webView);
        hintText = findViewById(R.id.hintText);

        // Mode defaults to 0 and the closing id to -1 when the extras are missing.
        mode = getIntent().getIntExtra("mode", 0);
        daldaFen = DaldaFen.findDaldaFen(getIntent().getLongExtra("closingID", -1));
    }




    @Override
    protected void onResume() {
        super.onResume();
        webView.post(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    /**
     * Result 1002 for the left button, labelled close, cancel or back depending on mode.
     */
    public void onLeftBtnClick(View view) {
        Intent i = new Intent();
        this.setResult(1002, i);
        finish();
    }

    /**
     * Result 1003, reachable only while the email button is shown in modes 0 and 1.
     */
    public void onMiddleBtnClick(View view) {
        Intent i = new Intent();
        this.setResult(1003, i);
        finish();
    }

    /**
     * Result 1001 for the right button: print, next or perform, depending on mode.
     */
    public void onRightBtnClick(View view) {
        Intent i = new Intent();
        this.setResult(1001, i);
        finish();
    }
}
