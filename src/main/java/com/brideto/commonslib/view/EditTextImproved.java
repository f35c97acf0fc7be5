/*
 * An EditText that shows or hides the soft keyboard when it gains focus, based on a suppression
 * flag and the app-wide keyboard type. It hides the keyboard and gives up focus on Done or Go,
 * gives up focus on a Back release, and moves the cursor to the end after handled key events. The
 * constructor sets the Done action and makes single-line text fields wrap. Every keyboard call
 * goes through the InputMethodManager fetched once in the constructor; when it is null, the
 * helpers log an error and do nothing.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.core.AppContext;
import app.core.AppLog;
import app.core.DefaultAttrs;
import app.core.DefaultStyles;

public class EditTextImproved extends EditText {
    private boolean softKeyboardSuppressed = false;
    private final InputMethodManager inputMethodManager;

    public EditTextImproved(final Context context, final AttributeSet attrs) {
        this(context, attrs, DefaultAttrs.editTextStyle);
    }

    public EditTextImproved(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, DefaultStyles.editTextImproved);
    }

    public EditTextImproved(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.inputMethodManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.setImeOptions(EditorInfo.IME_ACTION_DONE);
        final boolean textClass = (this.getInputType() & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT;
        final boolean multiline = (this.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        // text fields without the multi-line flag wrap their text instead of scrolling horizontally
        if (textClass && !multiline) {
            this.setMaxLines(Integer.MAX_VALUE);
            this.setHorizontallyScrolling(false);
        }
    }

    /**
     * Turning off show-on-focus first keeps a later focus gain from bringing the keyboard back;
     * the hide itself runs 50 ms later, after any focus change made here.
     */
    private void scheduleHideKeyboard(final boolean clearFocus) {
        this.postDelayed(() -> hideSoftKeyboard(), 50);
        this.setShowSoftInputOnFocus(false);
        if (clearFocus) {
            this.clearFocus();
        }
    }

    private void hideSoftKeyboard() {
        if (this.inputMethodManager != null) {
            this.inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
        } else {
            AppLog.error("EditTextImproved.hideSoftKeyboard: inputManager is null.");
        }
    }

    /**
     * Show-on-focus is turned back on, and the keyboard is requested twice: on the next
     * message-loop turn and again 500 ms later.
     */
    private void showSoftKeyboard() {
        this.setShowSoftInputOnFocus(true);
        post(() -> showSoftKeyboardInternal());
        postDelayed(() -> showSoftKeyboardInternal(), 500);
    }

    private void showSoftKeyboardInternal() {
        if (this.inputMethodManager != null) {
            this.inputMethodManager.showSoftInput(this, 0);
        } else {
            AppLog.error("EditTextImproved.showSoftKeyboardInternal: inputManager is null.");
        }
    }

    @Override
    public void clearFocus() {
        // When the parent is a ViewGroup, focus moves by asking the parent to take it, and
        // super.clearFocus is not called.
        if (this.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.getParent()).requestFocus();
        } else {
            super.clearFocus();
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final boolean res = super.dispatchKeyEvent(event);
        // After the superclass has handled a key release or repeated key, the cursor goes to the
        // end of the text, so any selection collapses there.
        if (res && (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_MULTIPLE)) {
            this.setSelection(this.length());
        }
        return res;
    }

    public void setSoftKeyboardSuppressed(final boolean suppressed) {
        this.softKeyboardSuppressed = suppressed;
    }

    /**
     * Cases: suppressed or a full hardware keyboard hides the soft keyboard; a numeric hardware
     * keyboard hides it for number-class fields and shows it for others; any other keyboard type
     * shows it.
     */
    public void showKeyboardIfNeeded() {
        if (this.softKeyboardSuppressed) {
            this.scheduleHideKeyboard(false);
        } else {
            switch (AppContext.getInstance().getKeyboardType()) {
                case FULL_HARDWARE_KEYBOARD:
                    this.scheduleHideKeyboard(false);
                    break;
                case NUMERIC_HARDWARE_KEYBOARD:
                    // The mask test checks the number class bits, so a TYPE_CLASS_NUMBER field
                    // counts as number input even with extra variation flags set.
                    if ((this.getInputType() & InputType.TYPE_CLASS_NUMBER) != InputType.TYPE_CLASS_NUMBER) {
                        this.showSoftKeyboard();
                    } else {
                        this.scheduleHideKeyboard(false);
                    }
                    break;
                default:
                    this.showSoftKeyboard();
            }
        }
    }

    @Override
    public void onEditorAction(final int actionCode) {
        super.onEditorAction(actionCode);
        // Done and Go hide the keyboard and also give up focus; other actions only reach the
        // superclass.
        if (actionCode == EditorInfo.IME_ACTION_DONE || actionCode == EditorInfo.IME_ACTION_GO) {
            this.scheduleHideKeyboard(true);
        }
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Only gaining focus while enabled triggers the keyboard decision; losing focus does
        // nothing here.
        if (this.isEnabled() && focused) {
            this.showKeyboardIfNeeded();
        }
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
        // Focus is cleared only on the Back release, and the event still goes on to the
        // superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            this.clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void selectAll() {
        this.setSelection(0, this.length());
    }
}
