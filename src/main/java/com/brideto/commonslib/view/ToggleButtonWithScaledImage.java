/*
 * Turns a scaled-image button into a checkable toggle that swaps drawable, text, bold and
 * underline styling and the checked drawable state whenever setChecked runs. The constructor
 * registers an internal click handler on the parent, while the overridden setOnClickListener only
 * stores the caller's listener. A click therefore flips the state first and then notifies the
 * stored click listener and the checked-change listener, in that order. The texts and drawables
 * for each state come from XML attributes or setters and stay in fields until the next setChecked
 * applies them. toggle flips the state without calling either listener.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;

import app.core.DefaultAttrs;
import app.core.DefaultStyles;
import app.core.ResourceIds;

import app.ui2.UiUtils;

public class ToggleButtonWithScaledImage extends ButtonWithScaledImage implements Checkable {
    /**
     * Added to the drawable state while checked, so selectors with state_checked items switch
     * their look.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    /**
     * Null leaves the current text in place when the matching state is entered.
     */
    private CharSequence checkedText;
    private CharSequence uncheckedText;
    /**
     * Null keeps the current drawable when the matching state is entered.
     */
    private Drawable checkedDrawable;
    private Drawable uncheckedDrawable;
    private boolean checked = false;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = null;
    private OnClickListener clickListener;

    // ====================================================================================================================================
    public ToggleButtonWithScaledImage(Context context) {
        this(context, null);
    }

    // ====================================================================================================================================
    public ToggleButtonWithScaledImage(Context context, AttributeSet attrs) {
        // Falls back to the theme attribute and then to the default style resource for this
        // widget.
        this(context, attrs, DefaultAttrs.toggleButtonWithScaledImageStyle);
    }

    // ====================================================================================================================================
    public ToggleButtonWithScaledImage(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, DefaultStyles.toggleButtonWithScaledImageDefaultStyle);
    }

    // ====================================================================================================================================
    public ToggleButtonWithScaledImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ResourceIds.ToggleButtonWithScaledImage, defStyleAttr, defStyleRes);
        checkedDrawable = typedArray.getDrawable(ResourceIds.ToggleButtonWithScaledImage_drawableChecked);
        uncheckedDrawable = typedArray.getDrawable(ResourceIds.ToggleButtonWithScaledImage_drawableUnchecked);
        checkedText = typedArray.getText(ResourceIds.ToggleButtonWithScaledImage_textOn);
        uncheckedText = typedArray.getText(ResourceIds.ToggleButtonWithScaledImage_textOff);
        typedArray.recycle();

        // setChecked(false) applies the unchecked text, drawable and styling right away, so the
        // button starts with the unchecked look.
        setEnabled(true);
        setChecked(false);
        // Registered on the parent directly because this class's setOnClickListener only stores a
        // listener, so this handler cannot be replaced.
        super.setOnClickListener(this::onToggleClick);
    }

    // ====================================================================================================================================
    @Override
    public boolean isChecked() {
        return checked;
    }

    // ====================================================================================================================================
    @Override
    public void setChecked(boolean checked) {
        // The field is set before refreshDrawableState, which calls onCreateDrawableState and
        // reads isChecked.
        this.checked = checked;
        if (checked) {
            if (checkedDrawable != null) {
                // Only the first (left) position gets the state drawable; the other positions are
                // passed as null.
                setDrawables(checkedDrawable, null, null, null);
            }
            if (checkedText != null) {
                // super.setText bypasses this class's setText, which would overwrite both stored
                // texts.
                super.setText(checkedText);
            }
            applyTypefaceStyle(null, Typeface.BOLD);
            setTextUnderline(true);
            setTextColor(UiUtils.getThemeColor(getContext(), DefaultAttrs.toggleButtonTextColor));
        } else {
            if (uncheckedDrawable != null) {
                setDrawables(uncheckedDrawable, null, null, null);
            }
            if (uncheckedText != null) {
                super.setText(uncheckedText);
            }
            applyTypefaceStyle(null, Typeface.NORMAL);
            setTextUnderline(false);
            setTextColor(UiUtils.getThemeColor(getContext(), DefaultAttrs.toggleButtonTextColor));
        }
        refreshDrawableState();
    }

    // ====================================================================================================================================
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    // ====================================================================================================================================
    public void setDrawableChecked(int resID) {
        // Stored only; the drawable appears at the next setChecked(true).
        checkedDrawable = UiUtils.getDrawable(getContext(), resID);
    }

    // ====================================================================================================================================
    public void setDrawableUnchecked(int resID) {
        uncheckedDrawable = UiUtils.getDrawable(getContext(), resID);
    }

    // ====================================================================================================================================
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    // ====================================================================================================================================
    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        // The listener registered in the constructor toggles the state first and then forwards the click to this listener
        this.clickListener = clickListener;
    }

    // ====================================================================================================================================
    private void onToggleClick(View v) {
        // The state flips before the listeners run, so both see the new value.
        setChecked(!checked);
        if (clickListener != null) {
            clickListener.onClick(v);
        }
        if (checkedChangeListener != null) {
            // No CompoundButton exists here, so the listener receives null as its button view.
            checkedChangeListener.onCheckedChanged(null, checked);
        }
    }

    // ====================================================================================================================================
    public void setTextOff(CharSequence textOff) {
        // Stored only; the shown text changes at the next setChecked(false), and setTextOn works
        // the same way for the checked state.
        uncheckedText = textOff;
    }

    // ====================================================================================================================================
    public void setTextOn(CharSequence textOn) {
        checkedText = textOn;
    }

    // ====================================================================================================================================
    @Override
    public void setText(CharSequence text) {
        // Sets the same text for both states, so a later toggle keeps it instead of switching to a
        // previous textOn or textOff.
        checkedText = text;
        uncheckedText = text;
        super.setText(text);
    }

    // ====================================================================================================================================
    @Override
    public void setText(int resid) {
        // Resolves the resource and goes through setText(CharSequence), so both stored texts are
        // replaced as well.
        setText(getContext().getText(resid));
    }

    // ====================================================================================================================================
    @Override
    public void toggle() {
        // Unlike a click, this changes the state without calling the click or checked-change
        // listener.
        setChecked(!checked);
    }
}
