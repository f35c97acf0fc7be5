/*
 * Shows a toast-like message screen whose title, icon, message, text size, gravity, background,
 * buttons and auto-dismiss delay all come from intent extras read in onCreate. Those extras decide
 * which controls appear: the close button only when there is neither a button label nor a positive
 * duration, and the dividers whenever any of the three buttons is shown. Each way out finishes
 * with a result Intent that carries back the caller's payloadLong extra. The result is
 * RESULT_CANCELED for close, the key shortcuts and the timer, 1001 for the positive button and
 * 1002 for the negative one. onDestroy cancels a pending timer.
 */
package com.brideto.commonslib.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppContext;
import app.core.AppLog;
import app.core.DefaultAttrs;
import app.core.DefaultStyles;
import app.core.LayoutIds;
import app.core.ResIds;

import java.util.Timer;
import java.util.TimerTask;

import app.ui2.BaseActivity;
import app.ui2.UiUtils;

public class ToastMsgActivity extends BaseActivity {
    private TextView titleView;
    
    private TextView messageView;
    private ButtonWithScaledImage negativeButton;
    private ButtonWithScaledImage positiveButton;
    private View dividerStart;
    private View dividerEnd;
    private ButtonWithScaledImage closeButton;
    private Timer dismissTimer;
    private RelativeLayout rootLayout;

    // =============================================================================================================
    @Override
    protected boolean isImmersiveEnabled() {
        return true;
    }

    // =============================================================================================================
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keycode = event.getKeyCode();
        // Back, Enter and Escape key-down events act as a press on the close button, but only
        // while that button is shown.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (keycode == KeyEvent.KEYCODE_BACK
                || keycode == KeyEvent.KEYCODE_ENTER || keycode == KeyEvent.KEYCODE_ESCAPE)
                && closeButton.getVisibility() == View.VISIBLE) {
            // callOnClick runs the button's click handler, so keys and taps end the same way.
            closeButton.callOnClick();
            return true;
        }
        return false;
    }

    // =============================================================================================================
    public void onCloseBtnClick(View v) {
        // The payload is echoed unchanged, or 0 when the caller sent none, so the caller can match
        // the result to its request.
        setResult(Activity.RESULT_CANCELED,
                  new Intent().putExtra("payloadLong", getIntent().getLongExtra("payloadLong", 0)));
        finish();
    }

    // =============================================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate and setContentView so the inflated layout
        // uses it.
        enableThemeOverlay();
        int themeResID = getIntent().getIntExtra("themeResID", 0);
        // A missing extra or a value of 0 selects the default toast theme.
        if (themeResID == 0) {
            themeResID = DefaultStyles.toastMsgTheme;
        }
        try {
            setTheme(themeResID);
        } catch (Throwable t) {
            AppLog.warnTagged("Speedy", "ToasMsgActivity.onCreate: setTheme failed with " + t.getClass() + " " + t.getMessage());
            setTheme(DefaultStyles.toastMsgTheme);
        }

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.toast_msg_activity);
        titleView = findViewById(ResIds.titleTextView);
        messageView = findViewById(ResIds.messageTextView);
        positiveButton = findViewById(ResIds.positiveButton);
        negativeButton = findViewById(ResIds.negativeButton);
        closeButton = findViewById(ResIds.closeButton);
        dividerStart = findViewById(ResIds.dividerStart);
        dividerEnd = findViewById(ResIds.dividerEnd);
        rootLayout = findViewById(ResIds.rootLayout);

        // A missing or empty title hides the title view with GONE so it takes no space.
        if (getIntent().getStringExtra("title") != null && getIntent().getStringExtra("title").length() > 0) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(getIntent().getStringExtra("title"));
        } else {
            titleView.setVisibility(View.GONE);
        }

        // Web URLs in the message become links unless the caller passes false.
        if (getIntent().getBooleanExtra("autoLinkOnOff", true)) {
            messageView.setAutoLinkMask(Linkify.WEB_URLS);
        } else {
            messageView.setAutoLinkMask(0);
        }

        // Icon 0 clears the title's drawables; otherwise the icon goes into the left position.
        if (getIntent().getIntExtra("icon", 0) == 0) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(getIntent().getIntExtra("icon", 0), 0, 0, 0);
        }
        // Message source order: a CharSequence extra first, then a string resource id, then a
        // plain String, which may be null.
        if (getIntent().getCharSequenceExtra("messageCharSeq") != null) {
            messageView.setText(getIntent().getCharSequenceExtra("messageCharSeq"));
        } else if (getIntent().getIntExtra("messageID", 0) != 0) {
            messageView.setText(getIntent().getIntExtra("messageID", 0));
        } else {
            messageView.setText(getIntent().getStringExtra("message"));
        }

        // The size extra is in pixels; without it the theme dimension is used.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getIntent().getIntExtra("messageTextSize", UiUtils
                .getThemeDimensionPixelSize(this, DefaultAttrs.toastMessageTextSize)));
        messageView.setGravity(getIntent().getIntExtra("messageGravity", Gravity.TOP | Gravity.LEFT));

        // A background value of 0 keeps the layout's own background.
        if (getIntent().getIntExtra("backgroundColor", 0) != 0) {
            rootLayout.setBackgroundColor(UiUtils.getColor(asBaseActivity(), getIntent()
                    .getIntExtra("backgroundColor", 0)));
        }

        final int positiveLabel = getIntent().getIntExtra("positiveButtonLabel", 0);
        final int negativeLabel = getIntent().getIntExtra("negativeButtonLabel", 0);
        // Delay in milliseconds; 0 or less means no auto-dismiss.
        int duration = getIntent().getIntExtra("duration", 0);

        // A label of 0 hides the button; any other value is used as a string resource id for its
        // text.
        if (positiveLabel == 0) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(positiveLabel);
        }

        if (negativeLabel == 0) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeLabel);
        }

        // Example: labels 0 and 0 with duration 0 show the close button; a single positive label,
        // or a duration of 3000, hides it and with it the key shortcuts in dispatchKeyEvent.
        if (positiveLabel == 0 && negativeLabel == 0 && duration <= 0) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }

        // The dividers frame the button row, so they are hidden only when none of the three
        // buttons is visible.
        if (closeButton.getVisibility() != View.VISIBLE && positiveButton.getVisibility() != View.VISIBLE
                && negativeButton.getVisibility() != View.VISIBLE) {
            dividerStart.setVisibility(View.GONE);
            dividerEnd.setVisibility(View.GONE);
        } else {
            dividerStart.setVisibility(View.VISIBLE);
            dividerEnd.setVisibility(View.VISIBLE);
        }

        if (duration > 0) {
            // The TimerTask runs on the Timer's own thread, not the UI thread, and ends the
            // activity with the same result as the close button.
            dismissTimer = new Timer();
            dismissTimer.schedule(new TimerTask() {
                // =====================================================================================================
                @Override
                public void run() {
                    setResult(Activity.RESULT_CANCELED,
                              new Intent().putExtra("payloadLong", getIntent().getLongExtra("payloadLong", 0)));
                    finish();
                }
            }, duration);
        }
    }

    // =============================================================================================================
    @Override
    public void onDestroy() {
        // Cancelling keeps a pending dismiss task from running after the activity is gone; the
        // timer is null when no duration was given.
        if (dismissTimer != null) {
            dismissTimer.cancel();
        }
        super.onDestroy();
    }

    // =============================================================================================================
    public void onNegativeBtnClick(View v) {
        // Result code 1002 tells the caller the negative button was pressed.
        setResult(1002,
                  new Intent().putExtra("payloadLong", getIntent().getLongExtra("payloadLong", 0)));
        finish();
    }

    // =============================================================================================================
    public void onPositiveBtnClick(View v) {
        // Result code 1001 tells the caller the positive button was pressed.
        setResult(1001,
                  new Intent().putExtra("payloadLong", getIntent().getLongExtra("payloadLong", 0)));
        finish();
    }
}
