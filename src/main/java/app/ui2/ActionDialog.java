/*
 * Builds a modal dialog from one layout whose title, message, input field, switch, spinner,
 * progress bar and three buttons all start hidden; the setters that give a view content also make
 * it visible. Each way of closing records an integer result code before dismissing: OK and a
 * dismissing Back key record 1, the auto-dismiss timer 2, the action button 3 and the neutral
 * button 4. Callers read that code through getResultCode after the dialog closes. Showing can be
 * delayed through a main-thread handler, and the dismissed and hidden flags let dismiss and hide
 * cancel or suppress a pending delayed show. Enter and the keyboard's Done, Go and Next actions
 * trigger whichever visible button defaultAction selects.
 */
package app.ui2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;

import app.core.LayoutIds;
import app.core.ResIds;

import java.util.Timer;
import java.util.TimerTask;

public class ActionDialog extends ImmersiveDialog {

    /**
     * Bound to the main looper, so delayed shows and the timer's dismiss run on the UI thread
     * whichever thread calls into the dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set by dismiss and cleared by showAfterDelay, so a delayed show that fires after dismissal
     * is dropped.
     */
    private boolean dismissed = false;

    /**
     * Set by hide and cleared by dismiss and showAfterDelay, so a delayed show also stays
     * suppressed while the dialog is hidden.
     */
    private boolean hidden = false;

    /**
     * Kept as a single instance so that removeCallbacks in dismiss and hide cancels exactly the
     * runnable posted by showAfterDelay.
     */
    private final Runnable showRunnable = () -> showIfNotDismissed();

    private void showIfNotDismissed() {
        if(!dismissed && !hidden) {
            show();
        }
    }

    protected Context context   = null;

    protected TextView titleView   = null;

    protected TextView messageView = null;

    protected EditTextWithLabel inputField   = null;

    protected SwitchWithLabel switchField = null;

    protected ButtonWithScaledImage okButton     = null;

    protected ButtonWithScaledImage actionButton = null;

    protected ButtonWithScaledImage neutralButton= null;

    protected ProgressBar spinner     = null;

    protected ProgressBar progressBar = null;

    /**
     * Stays 0 until a button, the Back key or the auto-dismiss timer sets it; nothing in this
     * class resets it, so a reused dialog keeps the previous code until the next close.
     */
    protected int resultCode = 0;

    /**
     * When false, Back clears the input text and leaves the dialog open.
     */
    protected boolean backKeyDismisses = false;

    /**
     * Selects the button that Enter or a keyboard action triggers; 0, or any value other than 1, 2
     * or 3, triggers none.
     */
    protected int defaultAction = 0;

    /**
     * Holds only the most recently scheduled timer; each scheduled task compares against this
     * field to learn whether it was cancelled or replaced.
     */
    protected Timer autoDismissTimer;

    public ActionDialog(final Context context) {
        super(context);

        this.context = context;

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.actionDialog);

        spinner     = findViewById(ResIds.spinner);
        progressBar = findViewById(ResIds.progressBar);
        titleView   = findViewById(ResIds.title);
        messageView  = findViewById(ResIds.message);
        inputField   = findViewById(ResIds.inputField);
        actionButton = findViewById(ResIds.actionButton);
        neutralButton= findViewById(ResIds.neutralButton);
        okButton     = findViewById(ResIds.okButton);
        switchField  = findViewById(ResIds.switchField);

        // The title icon is cleared here; the title view gets an icon again only through
        // setTitleIconRes.
        titleView.setCompoundDrawables(null, null, null, null);
        setTitleText("");
        setMessage("");
        messageView.setTextSize(18);
        messageView.setGravity(Gravity.LEFT | Gravity.TOP);
        inputField.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);

        // setTitleText("") above made the title visible, since only null hides it, so it is hidden
        // again here.
        titleView.setVisibility(View.GONE);

        spinner.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        switchField.setVisibility(View.GONE);

        // The listener records the result code before dismissing, so the code is already set by
        // the time any dismiss listener runs.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultCode(1);
                dismiss();
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultCode(3);
                dismiss();
            }
        });

        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultCode(4);
                dismiss();
            }
        });

        // Keyboard Done, Go and Next behave like Enter in dispatchKeyEvent; returning false for
        // other actions, or when the chosen button is hidden, leaves the event to the field's
        // default handling.
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    if(okButton.getVisibility() == View.VISIBLE && defaultAction == 1) {
                        okButton.callOnClick();
                        return true;
                    } else if(actionButton.getVisibility() == View.VISIBLE && defaultAction == 2) {
                        actionButton.callOnClick();
                        return true;
                    } else if(neutralButton.getVisibility() == View.VISIBLE && defaultAction == 3) {
                        neutralButton.callOnClick();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Showing resets progress to 0 of 100 each time; hiding keeps the last value.
     */
    public void showProgressBar(boolean visible) {
        if(visible) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            progressBar.setMax(100);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void showSpinner(boolean visible) {
        if(visible) {
            spinner.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.GONE);
        }
    }

    public void setBackKeyDismisses(boolean backKeyDismisses) {
        this.backKeyDismisses = backKeyDismisses;
    }

    public String getInputText() {
        return inputField.getText().toString();
    }

    public EditTextWithLabel getInputField() {
        return inputField;
    }

    @Override
    public void dismiss() {
        // Marks the dialog dismissed before closing so a pending delayed show is removed and a
        // late one is ignored; clearing the timer field makes a task already posted by the timer
        // do nothing.
        dismissed = true;
        hidden = false;
        handler.removeCallbacks(showRunnable);
        if(autoDismissTimer != null) {
            autoDismissTimer.cancel();
            autoDismissTimer = null;
        }
        super.dismiss();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is reported handled: only key-down Back and Enter are acted on here, and
        // all other events, key-ups included, are forwarded to the input field.
        final int keyCode = event.getKeyCode();
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (backKeyDismisses) {
                        setResultCode(1);
                        dismiss();
                        return true;
                    } else {
                        // erase text
                        inputField.setText("");
                        return true;
                    }
                // Enter with no matching visible button is swallowed; for example, defaultAction 2
                // with the action button hidden returns true and does nothing.
                case KeyEvent.KEYCODE_ENTER:
                    if(okButton.getVisibility() == View.VISIBLE && defaultAction == 1) {
                        okButton.callOnClick();
                        return true;
                    } else if(actionButton.getVisibility() == View.VISIBLE && defaultAction == 2) {
                        actionButton.callOnClick();
                        return true;
                    } else if(neutralButton.getVisibility() == View.VISIBLE && defaultAction == 3) {
                        neutralButton.callOnClick();
                        return true;
                    } else {
                        return true;
                    }
            }
        }

        // Forwarded even when the input field is hidden, and the field's own return value is
        // ignored.
        inputField.dispatchKeyEvent(event);

        return true;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * A delay of zero or less does nothing. The task posts to the main thread, where it records
     * result code 2 before dismissing, unless this timer was cancelled meanwhile.
     */
    public void dismissAfterDelay(int timeMillis) {
        if(timeMillis <= 0) {
            return;
        }
        final Timer timer = new Timer();
        // Each call makes a new Timer and replaces the field without cancelling the earlier one.
        // Example: dismissAfterDelay(3000) then dismissAfterDelay(5000); at 3 s the first task
        // sees the second timer stored and does nothing, and at 5 s the second records code 2 and
        // dismisses.
        autoDismissTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    if(autoDismissTimer == timer) {
                        setResultCode(2);
                        dismiss();
                    }
                });
            }
        }, timeMillis);
    }

    /**
     * @param defaultAction
     * 0 - no default action
     * 1 - default is OK default keyboard action
     * 2 - default is Action
     * 3 - default is Neutral
     */
    public void setDefaultAction(int defaultAction) {
        this.defaultAction = defaultAction;
    }

    /**
     * Leaves the dismissed flag as it is and removes any pending delayed show; a later
     * showAfterDelay clears hidden again.
     */
    public void hide() {
        hidden = true;
        handler.removeCallbacks(showRunnable);
        super.hide();
    }

    /**
     * A non-zero id draws the icon to the left of the title text; 0 removes it.
     */
    public void setTitleIconRes(int resID) {
        if(resID != 0) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(resID,0,0,0);
        } else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }
    }

    /**
     * getText keeps any styling in the string resource; 0 clears the help text.
     */
    public void setInputHelpTextRes(int messageResID) {
        if(messageResID != 0) {
            inputField.setHelpText(context.getText(messageResID));
        } else {
            inputField.setHelpText(null);
        }
    }

    /**
     * 0 sets an empty label.
     */
    public void setInputLabelRes(int messageResID) {
        if(messageResID != 0) {
            inputField.setLabel(context.getString(messageResID));
        } else {
            inputField.setLabel("");
        }
    }

    public void setInputText(String text) {
        inputField.setText(text);
    }

    /**
     * Replaces every filter previously set on the field with this single length limit.
     */
    public void setInputMaxLength(int length) {
        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    /**
     * The id must resolve to a string; an empty string hides the message view through setMessage.
     */
    public void setMessageRes(int messageResID) {
        setMessage(context.getString(messageResID));
    }

    /**
     * The text is stored first, then null or empty hides the view and anything else shows it.
     */
    public void setMessage(CharSequence message) {
        messageView.setText(message);
        if(message == null || message.length() == 0) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
        }
    }

    public void setMessageTextSize(int size) {
        messageView.setTextSize(size);
    }

    public void setNeutralButtonTextRes(int resID) {
        setNeutralButtonText(context.getString(resID));
    }

    /**
     * Null or empty hides the button and keeps its old text; any other text shows it with the new
     * label.
     */
    public void setNeutralButtonText(String text) {
        if(text == null || text.length() == 0) {
            neutralButton.setVisibility(View.GONE);
        } else {
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setText(text);
        }
    }

    public void setActionButtonTextRes(int resID) {
        setActionButtonText(context.getString(resID));
    }

    /**
     * Overrides Dialog.setTitle(int), so the text goes into the layout's title view, which is
     * always shown, even for an empty resource.
     */
    public void setTitle(int resId) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(resId);
    }

    /**
     * Same rule as setNeutralButtonText, applied to the action button.
     */
    public void setActionButtonText(String text) {
        if(text == null || text.length() == 0) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(text);
        }
    }

    /**
     * Reapplies a maximum of 100 so the value reads as a percentage; ProgressBar clamps values
     * outside 0 to 100.
     */
    public void setProgress(int percentage) {
        progressBar.setMax(100);
        progressBar.setProgress(percentage);
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Only null hides the title; an empty string shows an empty title line.
     */
    public void setTitleText(String title) {
        if(title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    /**
     * Clearing both flags lets a dismissed or hidden dialog show again. A positive delay shows on
     * the main thread later, but only if neither dismiss nor hide ran in between; zero or negative
     * shows at once on the calling thread.
     */
    public void showAfterDelay(long delayMillis) {
        dismissed = false;
        hidden = false;
        if(delayMillis > 0) {
            handler.postDelayed(showRunnable, delayMillis);
        } else {
            show();
        }
    }

    public void showOkButton(boolean visible) {
        if(visible) {
            okButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.GONE);
        }
    }

    /**
     * Showing the field also sets the window to keep the soft keyboard hidden; hiding the field
     * leaves that mode in place.
     */
    public void showInputField(boolean visible) {
        if(visible) {
            inputField.setVisibility(View.VISIBLE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            inputField.setVisibility(View.GONE);
        }
    }
}
