/*
 * A numeric keypad built from an inflated layout with fourteen buttons: ten digits, backspace,
 * clear, minus and comma. Each button has its own handler that forwards to a single
 * OnNumberPadClickedListener. Digits, minus and comma go through onKey as one-character strings,
 * while backspace and clear have their own callbacks. No input is stored here; the listener builds
 * the number. The other public methods restyle the buttons in bulk and show or hide the optional
 * minus and comma keys, which start hidden.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.core.DrawableResIds;
import app.core.LayoutIds;
import app.core.ResIds;

public class NumberPadView extends ConstraintLayout {
    /**
     * All button fields are looked up once in the constructor, after the layout has been inflated
     * into this view.
     */
    private final ButtonWithScaledImage deleteButton;
    private final ButtonWithScaledImage clearButton;
    private final ButtonWithScaledImage minusButton;
    private final ButtonWithScaledImage commaButton;

    private final ButtonWithScaledImage digit0Button;
    private final ButtonWithScaledImage digit1Button;
    private final ButtonWithScaledImage digit2Button;
    private final ButtonWithScaledImage digit3Button;
    private final ButtonWithScaledImage digit4Button;
    private final ButtonWithScaledImage digit5Button;
    private final ButtonWithScaledImage digit6Button;
    private final ButtonWithScaledImage digit7Button;
    private final ButtonWithScaledImage digit8Button;
    private final ButtonWithScaledImage digit9Button;

    /**
     * Optional. While it is null, every button click is ignored.
     */
    private OnNumberPadClickedListener clickListener;

    public NumberPadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPadView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NumberPadView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // attachToRoot is true, so the inflated buttons become descendants of this
        // ConstraintLayout before findViewById searches for them.
        LayoutInflater.from(context).inflate(LayoutIds.number_pad_view, this, true);

        deleteButton = findViewById(ResIds.numpad_backspace);
        clearButton = findViewById(ResIds.numpad_clear);
        minusButton = findViewById(ResIds.numpad_minus);
        commaButton = findViewById(ResIds.numpad_comma);

        digit0Button = findViewById(ResIds.numpad_digit0);
        digit1Button = findViewById(ResIds.numpad_digit1);
        digit2Button = findViewById(ResIds.numpad_digit2);
        digit3Button = findViewById(ResIds.numpad_digit3);
        digit4Button = findViewById(ResIds.numpad_digit4);
        digit5Button = findViewById(ResIds.numpad_digit5);
        digit6Button = findViewById(ResIds.numpad_digit6);
        digit7Button = findViewById(ResIds.numpad_digit7);
        digit8Button = findViewById(ResIds.numpad_digit8);
        digit9Button = findViewById(ResIds.numpad_digit9);

        deleteButton.setOnClickListener(this::onBackspaceClick);
        clearButton.setOnClickListener(this::onClearClick);
        minusButton.setOnClickListener(this::onMinusClick);
        commaButton.setOnClickListener(this::onCommaClick);

        digit0Button.setOnClickListener(this::onDigit0Click);
        digit1Button.setOnClickListener(this::onDigit1Click);
        digit2Button.setOnClickListener(this::onDigit2Click);
        digit3Button.setOnClickListener(this::onDigit3Click);
        digit4Button.setOnClickListener(this::onDigit4Click);
        digit5Button.setOnClickListener(this::onDigit5Click);
        digit6Button.setOnClickListener(this::onDigit6Click);
        digit7Button.setOnClickListener(this::onDigit7Click);
        digit8Button.setOnClickListener(this::onDigit8Click);
        digit9Button.setOnClickListener(this::onDigit9Click);

        // Minus and comma start hidden and disabled, so callers must opt in to show them.
        setCommaVisible(false);
        setMinusVisible(false);

        // Starts with the default background drawable rather than the alternate one.
        setButtonBackground(false);
    }

    /**
     * Each handler checks for a listener at click time, so a listener set after construction still
     * receives clicks.
     */
    private void onBackspaceClick(View v) {
        if(clickListener != null) {
            clickListener.onBackspace();
        }
    }
    private void onCommaClick(View v) {
        if(clickListener != null) {
            // The comma key always sends a literal "," string.
            clickListener.onKey(",");
        }
    }
    private void onMinusClick(View v) {
        if(clickListener != null) {
            clickListener.onKey("-");
        }
    }
    private void onDigit0Click(View v) {
        if(clickListener != null) {
            clickListener.onKey("0");
        }
    }
    private void onDigit1Click(View v) {
        if(clickListener != null) {
            clickListener.onKey("1");
        }
    }
    private void onDigit2Click(View v) {
        if(clickListener != null) {
            clickListener.onKey("2");
        }
    }
    private void onDigit3Click(View v) {
        if(clickListener != null) {
            clickListener.onKey("3");
        }
    }
    private void onDigit4Click(View v) {
        if(clickListener != null) {
            clickListener.onKey("4");
        }
    }
    private void onDigit5Click(View v) {
        if(clickListener != null) {
            clickListener.onKey("5");
        }
    }
    private void onDigit6Click(View v) {
        if(clickListener != null) {
            clickListener.onKey("6");
        }
    }
    private void onDigit7Click(View v) {
        if(clickListener != null) {
            clickListener.onKey("7");
        }
    }
    private void onDigit8Click(View v) {
        if(clickListener != null) {
            clickListener.onKey("8");
        }
    }
    private void onDigit9Click(View v) {
        if(clickListener != null) {
            clickListener.onKey("9");
        }
    }
    /**
     * Clear uses onClear instead of onKey, so the listener can tell it apart from text input.
     */
    private void onClearClick(View v) {
        if(clickListener != null) {
            clickListener.onClear();
        }
    }
    /**
     * Walks the whole view tree depth-first, so buttons nested inside inner ViewGroups are
     * switched too.
     */
    private static void setChildrenEnabled(ViewGroup parent, boolean enabled) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View childView = parent.getChildAt(i);
            childView.setEnabled(enabled);
            if (childView instanceof ViewGroup) {
                setChildrenEnabled((ViewGroup) childView, enabled);
            }
        }
    }

    /**
     * LayoutParams hold pixel values, so the arguments are converted from dp first. The clear button
     * gets only the width; its height stays as laid out.
     */
    public void setButtonSize(int widthDp, int heightDp) {
        ViewGroup.LayoutParams params;
        // Math.round keeps fractional densities from truncating. For example, 45 dp at density 1.5
        // is 67.5 and becomes 68 px. After these lines the Dp-named variables hold pixels.
        float density = getResources().getDisplayMetrics().density;
        widthDp = Math.round(widthDp * density);
        heightDp = Math.round(heightDp * density);

        params = deleteButton.getLayoutParams();
        params.width = widthDp;
        params.height = heightDp;
        // Setting the params back makes the view request a new layout, which applies the changed
        // size.
        deleteButton.setLayoutParams(params);

        params = clearButton.getLayoutParams();
        params.width = widthDp;
        clearButton.setLayoutParams(params);

        params = minusButton.getLayoutParams();
        params.width = widthDp;
        params.height = heightDp;
        minusButton.setLayoutParams(params);

        params = commaButton.getLayoutParams();
        params.width = widthDp;
        params.height = heightDp;
        commaButton.setLayoutParams(params);

        params = digit0Button.getLayoutParams();
        params.width = widthDp;
        params.height = heightDp;
        digit0Button.setLayoutParams(params);

        params = digit1Button.getLayoutParams();
        params.width = widthDp;
        params.height = heightDp;
        digit1Button.setLayoutParams(params);

        params = digit2Button.getLayoutParams();
        params.width = widthDp;
        params.height = heightDp;
        digit2Button.setLayoutParams(params);

        params = digit3Button.getLayoutParams();
        params.width = widthDp;
        params.height = heightDp;
        digit3Button.setLayoutParams(params);

        params = digit4Button.getLayoutParams();
        params.width = widthDp;
        params.height = heightDp;
        digit4Button.setLayoutParams(params);

        params = digit5Button.getLayoutParams();
        params.width = widthDp;
        params.height = heightDp;
        digit5Button.setLayoutParams(params);

        params = digit6Button.getLayoutParams();
        params.width = widthDp;
        params.height = heightDp;
        digit6Button.setLayoutParams(params);

        params = digit7Button.getLayoutParams();
        params.width = widthDp;
        params.height = heightDp;
        digit7Button.setLayoutParams(params);

        params = digit8Button.getLayoutParams();
        params.width = widthDp;
        params.height = heightDp;
        digit8Button.setLayoutParams(params);

        params = digit9Button.getLayoutParams();
        params.width = widthDp;
        params.height = heightDp;
        digit9Button.setLayoutParams(params);
    }

    public void setCommaVisible(boolean b) {
        // INVISIBLE keeps the key's space in the layout, unlike GONE.
        commaButton.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        // The key is enabled only when the pad is enabled and the key is shown. A hidden key
        // cannot be clicked, and showing a key on a disabled pad leaves it disabled.
        commaButton.setEnabled(isEnabled() && b);
    }
    public void setMinusVisible(boolean b) {
        minusButton.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        minusButton.setEnabled(isEnabled() && b);
    }

    /**
     * sets one of two background drawables on all buttons except the clear button
     */
    public void setButtonBackground(boolean checkForNightMode) {
        int resId;
        // true selects the alternate drawable and false selects the default one.
        if(checkForNightMode) {
            resId = DrawableResIds.numpad_button_background_alt;
        }
        else {
            resId = DrawableResIds.numpad_button_background;
        }
        deleteButton.setBackgroundResource(resId);
        minusButton.setBackgroundResource(resId);
        commaButton.setBackgroundResource(resId);
        digit0Button.setBackgroundResource(resId);
        digit1Button.setBackgroundResource(resId);
        digit2Button.setBackgroundResource(resId);
        digit3Button.setBackgroundResource(resId);
        digit4Button.setBackgroundResource(resId);
        digit5Button.setBackgroundResource(resId);
        digit6Button.setBackgroundResource(resId);
        digit7Button.setBackgroundResource(resId);
        digit8Button.setBackgroundResource(resId);
        digit9Button.setBackgroundResource(resId);
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        // Applies to every descendant regardless of visibility. setCommaVisible and
        // setMinusVisible, by contrast, combine the pad's enabled state with their own flag.
        setChildrenEnabled(this, b);
    }

    /**
     * The same size goes to all fourteen buttons, including clear, which setButtonBackground
     * leaves out.
     */
    public void setTextSize(float textSizePx) {
        deleteButton.setTextSize(textSizePx);
        clearButton.setTextSize(textSizePx);
        minusButton.setTextSize(textSizePx);
        commaButton.setTextSize(textSizePx);
        digit0Button.setTextSize(textSizePx);
        digit1Button.setTextSize(textSizePx);
        digit2Button.setTextSize(textSizePx);
        digit3Button.setTextSize(textSizePx);
        digit4Button.setTextSize(textSizePx);
        digit5Button.setTextSize(textSizePx);
        digit6Button.setTextSize(textSizePx);
        digit7Button.setTextSize(textSizePx);
        digit8Button.setTextSize(textSizePx);
        digit9Button.setTextSize(textSizePx);
    }

    public void setOnNumberPadClickedListener(OnNumberPadClickedListener listener) {
        this.clickListener = listener;
    }

    /**
     * onKey receives one of "0" to "9", "-" or ",". onBackspace and onClear carry no text.
     */
    public interface OnNumberPadClickedListener {
        void onKey(String text);
        void onBackspace();
        void onClear();
    }
}
