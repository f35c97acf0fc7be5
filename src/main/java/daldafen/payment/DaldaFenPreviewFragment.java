/*
 * Displays the HTML text passed in the arguments inside a WebView. onResume posts loadHtmlContent,
 * and the measured width then picks the initial zoom. A small script centres the content box.
 */
package daldafen.payment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brideto.cashbox.samposone.R;

import app.ui2.ToastHelper;

/**
 * Fragment for the closing run preview step of the wizard.
 */
public class DaldaFenPreviewFragment extends Fragment {
    private WebView webView;
    /**
     * Stays empty when the argument is missing.
     */
    private String displayText = "";

    private void loadHtmlContent() {
        float scaleFactor;
        // Width in dp; e.g. 540 px at density 2.0 gives 270 dp, which is below 350 and selects
        // scale 0.6.
        float sizeDp = webView.getMeasuredWidth() / getResources().getDisplayMetrics().density;
        if(sizeDp < 350.0) {
            scaleFactor = 0.6f;
        } else {
            scaleFactor = 1.0f;
        }

        // The script sizes contentbox to the width of an element with id stretcher, which this
        // wrapper does not create, so it must come from displayText. displayText is inserted as
        // raw HTML.
        String html =
                "<html><head>" +
                        "<meta name='viewport' content='user-scalable=yes, width=100, initial-scale="+scaleFactor+", minimum-scale=0.5' />" +
                        "<script type='text/javascript'>"+
                        "function docLoaded () {" +
                        "      document.getElementById('contentbox').style.width = document.getElementById('stretcher').offsetWidth.toString() + 'px';" +
                        "      document.getElementById('contentbox').style.marginLeft='auto';" +
                        "      document.getElementById('contentbox').style.marginRight='auto';" +
                            "}"+
                            "window.onload = docLoaded;"+
                        "</script>"+
                        "</head><body><div id='contentbox'>"
                        + displayText + "</div></body></html>";

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        // Needed for the onload script to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        webView.loadDataWithBaseURL("fake-url", html, "text/html", "utf-8", null);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            Bundle bundle = getArguments();
            displayText = bundle.getString("DaldaFenDisplayFragment.displayText", "");

            View view = layoutInflater.inflate(R.layout.fragment_closing_run_step_preview, container, false);
            webView = (WebView) view.findViewById(R.id.webView);
            return view;
        } catch (Exception e) {
            // A missing arguments bundle ends here: a toast shows the exception, no view is
            // returned, and webView stays null, so onResume loads nothing.
            ToastHelper.showMessageText(getActivity(), "" + e.getClass() + " " + e.getMessage());
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(webView != null) {
            // Make sure that a callback happens after a layout phase, otherwise the target size of the webview
            // is not known.
            webView.post(this::loadHtmlContent);
        }
    }
}
