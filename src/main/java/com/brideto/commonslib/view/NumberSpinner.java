/*
 * An integer input with plus and minus auto-repeat buttons around a TextView, and that text is the
 * only place the current value is kept. Bounds, step size, zero padding and wrap-around come from
 * styled attributes in the constructor, and the bounds and step can also be changed through
 * setters. Every read parses and clamps the text, and every write clamps and formats it. The
 * pendingUserChange flag is raised by button steps and cleared by callers that pass
 * resetPendingState to getValue or setValue.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.DefaultAttrs;
import app.core.LayoutIds;
import app.core.ResIds;
import app.core.ResourceIds;

import app.util.Utility;

public class NumberSpinner extends LinearLayout {
    private final TextView valueView;

    private boolean padWithZeros;
    /**
     * Character count of maxValue in decimal, recomputed by setMaxValue and used as the target
     * width for zero padding.
     */
    private int maxDigits;
    private int minValue;
    private int maxValue;
    private int stepSize;
    private boolean wrapAround;
    /**
     * Set after a plus or minus step that changes the value. Cleared only when a caller passes
     * true as resetPendingState.
     */
    private boolean pendingUserChange = false;
    private OnValueChangedListener valueChangedListener;

    public NumberSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, DefaultAttrs.numberSpinnerStyle);
    }

    public NumberSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NumberSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(VERTICAL);

        LayoutInflater.from(getContext()).inflate(LayoutIds.number_spinner, this, true);

        valueView = findViewById(ResIds.number_spinner_value);

        ButtonAutoRepeat plusButton = findViewById(ResIds.number_spinner_plus);
        ButtonAutoRepeat minusButton = findViewById(ResIds.number_spinner_minus);

        TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceIds.NumberSpinner);
        // When an attribute is absent, maxValue defaults to Integer.MAX_VALUE, minValue to 0 and
        // stepSize to 1.
        setMaxValue( a.getInt(ResourceIds.NumberSpinner_maxValue, Integer.MAX_VALUE) );
        setMinValue( a.getInt(ResourceIds.NumberSpinner_minValue, 0) );
        setStepSize( a.getInt(ResourceIds.NumberSpinner_stepSize, 1) );
        padWithZeros = a.getBoolean(ResourceIds.NumberSpinner_padWithZeros, false);
        wrapAround = a.getBoolean(ResourceIds.NumberSpinner_wrapAround, false);
        a.recycle();

        plusButton.setOnAutoRepeatClickListener(this::onIncrementClick);
        minusButton.setOnAutoRepeatClickListener(this::onDecrementClick);
    }

    /**
     * At or below the minimum, the value either wraps to maxValue or stays unchanged. Otherwise it
     * goes one step down, and setValue clamps the result: with min 0, step 5 and value 3, the
     * result is -2, clamped to 0.
     */
    private void onDecrementClick(View view) {
        int value = getValue(false);
        if(value <= minValue) {
            if(wrapAround) {
                setValue(maxValue, true, false);
            }
            else {
                //no change
                return;
            }
        } else {
            setValue(value - stepSize, true, false);
        }
        // Set after setValue, which was called with resetPendingState false, so the flag survives
        // the step.
        pendingUserChange = true;
    }

    private void onIncrementClick(View view) {
        int value = getValue(false);
        if(value >= maxValue) {
            if(wrapAround) {
                setValue(minValue, true, false);
            }
            else {
                //no change
                return;
            }
        } else {
            // With max 10, step 5 and value 8, the result is 13, which setValue clamps to 10.
            setValue(value + stepSize, true, false);
        }
        pendingUserChange = true;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getStepSize() {
        return stepSize;
    }

    public int getValue(boolean resetPendingState) {
        if(resetPendingState) {
            pendingUserChange = false;
        }
        // Text that does not parse counts as 0.
        int value = Utility.parseIntOrDefault(valueView.getText().toString(), 0);

        // When minValue is non-negative, a negative text is taken as its absolute value before
        // clamping. For example, "-7" in the range 0 to 10 reads as 7.
        value =  Math.max(minValue >= 0 ? Math.abs(value) : value, minValue);
        value = Math.min(value, maxValue);
        return value;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        // For example, maxValue 100 gives 3 digits, and the default Integer.MAX_VALUE gives 10.
        this.maxDigits = String.valueOf(this.maxValue).length();
    }

    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }

    public void setOnValueChangedListener(OnValueChangedListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }

    public void setValue(int newValue, boolean notify, boolean resetPendingState) {
        // The listener is set aside while the text is written and restored just before the single
        // notify call.
        OnValueChangedListener oldValueListener = valueChangedListener;
        valueChangedListener = null;

        newValue = Math.max(newValue, minValue);
        newValue = Math.min(newValue, maxValue);

        if(padWithZeros) {
            StringBuilder newValue_sb = new StringBuilder( Integer.toString(newValue) );
            // The minus sign counts toward the length, and zeros are inserted after it. With
            // maxDigits 3, the value 7 becomes "007" and -5 becomes "-05".
            int l = maxDigits - newValue_sb.length();
            if(l > 0) {
                for(int i=0; i<l; i++) {
                    newValue_sb.insert(newValue < 0 ? 1 : 0, "0");
                }
            }
            valueView.setText(newValue_sb.toString());
        } else {
            String newValue_s = Integer.toString(newValue);
            valueView.setText(newValue_s);
        }

        if(resetPendingState) {
            pendingUserChange = false;
        }
        valueChangedListener = oldValueListener;
        if(notify && oldValueListener != null) {
            // The listener receives the value read back from the text, which is the clamped value.
            oldValueListener.onValueChanged(this, getValue(false));
        }
    }

    public void setTextSize(float textSizePx) {
        valueView.setTextSize(textSizePx);
    }


    public interface OnValueChangedListener {
        void onValueChanged(View view, int newValue);
    }
}
