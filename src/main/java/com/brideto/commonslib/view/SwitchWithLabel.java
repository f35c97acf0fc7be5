/*
 * Builds a row that pairs a Switch with a text label, inflating a vertical or horizontal layout
 * chosen from XML attributes and optionally showing an info button that opens the help text in an
 * HTML dialog. Clicks on the whole row toggle the inner switch. Every switch change passes through
 * notifyCheckedChanged, which forwards it to the single registered listener unless notifyOnChange
 * has been cleared. setCheckedQuietly and state restoration clear notifyOnChange around their
 * setChecked calls, so those changes reach no listener. The checked state is saved in a Bundle
 * under this control's own id rather than through the child views.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.core.DefaultAttrs;
import app.core.DefaultStyles;
import app.core.LayoutIds;
import app.core.ResIds;
import app.core.ResourceIds;

import app.ui2.HtmlDialogs;

/**
 * A control which consists of a label and a switch. An optional help text may be given for the label, which will show up as
 * info-button.
 */
public class SwitchWithLabel extends LinearLayout {
    private final Switch switchView;
    private final TextView labelView;
    /**
     * Set by notifyCheckedChanged to the value notifyOnChange had for that change, so it reads
     * true after a change that was forwarded and false after a suppressed one; callers clear it
     * through isCheckedAndResetSilent or setCheckedQuietly.
     */
    private boolean silentChange = false;
    /**
     * Cleared only for the span of a programmatic setChecked or a state restore;
     * notifyCheckedChanged forwards nothing while it is false.
     */
    private boolean notifyOnChange = true;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = null;

    // =============================================================================================================================
    public SwitchWithLabel(Context context) {
        this(context, null);
    }

    // =============================================================================================================================
    public SwitchWithLabel(Context context, AttributeSet attrs) {
        // Falls back to the theme attribute for this widget's style and then to the default style
        // resource, so XML inflation picks up themed defaults.
        this(context, attrs, DefaultAttrs.switchWithLabelStyle);
    }

    // =============================================================================================================================
    public SwitchWithLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, DefaultStyles.switchWithLabelDefaultStyle);
    }

    // =============================================================================================================================
    public SwitchWithLabel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Defaults for the case of no attribute set, as for instances created in code: vertical
        // layout, and no appearance, color, label or help.
        Orientation orientation = Orientation.VERTICAL;
        int labelTextAppearanceResID = 0;
        ColorStateList labelTextColor = null;
        CharSequence label = null;
        CharSequence labelHelp = null;

        setBaselineAligned(false);
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ResourceIds.SwitchWithLabel, defStyleAttr, defStyleRes);
            // Attribute value 0 selects VERTICAL and any other value selects HORIZONTAL; a missing
            // attribute reads as 1, so an XML instance without it becomes horizontal, while the
            // no-attrs path stays vertical.
            orientation = typedArray.getInt(ResourceIds.SwitchWithLabel_orientation, 1) == 0 ? Orientation.VERTICAL : Orientation.HORIZONTAL;
            labelTextAppearanceResID = typedArray.getResourceId(ResourceIds.SwitchWithLabel_labelTextAppearance, 0);
            labelTextColor = typedArray.getColorStateList(ResourceIds.SwitchWithLabel_labelTextColor);
            label = typedArray.getText(ResourceIds.SwitchWithLabel_label);
            labelHelp = typedArray.getText(ResourceIds.SwitchWithLabel_labelHelp);
            typedArray.recycle();
        }
        setOrientation(orientation == Orientation.VERTICAL ? VERTICAL : HORIZONTAL);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (orientation == Orientation.HORIZONTAL) {
            // Attaching to this layout makes the inflated views direct children of the row, so the
            // findViewById calls below can reach the switch, label and info button; both layouts
            // must contain these three ids.
            layoutInflater.inflate(LayoutIds.switch_with_label_horizontal, this,
                                   true);
        } else {
            layoutInflater.inflate(LayoutIds.switch_with_label_vertical, this,
                                   true);
        }
        switchView = (Switch)findViewById(ResIds.switchWithLabelSwitch);
        labelView = (TextView)findViewById(ResIds.switchWithLabelText);
        View labelInfoButton = findViewById(ResIds.switchWithLabelInfoButton);

        if (labelTextAppearanceResID != 0) {
            // The one-argument setTextAppearance exists only from API 23; older releases need the
            // variant that takes a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                labelView.setTextAppearance(labelTextAppearanceResID);
            } else {
                //noinspection deprecation
                labelView.setTextAppearance(context, labelTextAppearanceResID);
            }
        }
        if (labelTextColor != null) {
            labelView.setTextColor(labelTextColor);
        }
        setLabel(label);
        // An empty help string counts as none: the info button is hidden with GONE so it takes no
        // space in the row.
        if (labelHelp != null && labelHelp.length() > 0) {
            labelInfoButton.setVisibility(View.VISIBLE);
            final CharSequence helpText = labelHelp;
            // Each click opens the help text captured here at construction; setLabel does not
            // change it.
            labelInfoButton.setOnClickListener(v -> showLabelHelp(helpText, v));
        } else {
            labelInfoButton.setVisibility(View.GONE);
        }

        // Routes every switch change, whether from a touch, a row click or setChecked, through
        // notifyCheckedChanged so the notifyOnChange flag can filter it.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> notifyCheckedChanged(buttonView, isChecked));
        // A click anywhere on the row toggles the switch, which then reports through the switch
        // listener above.
        setOnClickListener(view -> onRowClick(view));
    }

    // =============================================================================================================================
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Only one listener is kept; a new call replaces the previous one, and null removes it.
        this.checkedChangeListener = listener;
    }

    // =============================================================================================================================
    private void showLabelHelp(CharSequence labelHelp, View button) {
        HtmlDialogs.showHtmlDialog(getContext(), labelHelp);
    }

    // =============================================================================================================================
    private void notifyCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if ((silentChange = notifyOnChange)) {
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(buttonView, isChecked);
            }
        }
    }

    // =============================================================================================================================
    private void onRowClick(View view) {
        switchView.toggle();
    }

    // =============================================================================================================================
    public boolean isCheckedAndResetSilent(boolean resetSilent) {
        // Passing true clears silentChange before the read, so a caller can consume the flag
        // together with the current state.
        if (resetSilent) {
            silentChange = false;
        }
        return switchView.isChecked();
    }

    // =============================================================================================================================
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // The inner switch has the same id in every instance, so its state is kept under this
        // control's own id (onSaveInstanceState) instead of its own.
        dispatchFreezeSelfOnly(container);
    }

    // =============================================================================================================================
    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the parent state and the checked flag in one Bundle; onRestoreInstanceState casts
        // the incoming state to Bundle and expects these two keys.
        Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        state.putBoolean("checked", switchView.isChecked());
        return state;
    }

    // =============================================================================================================================
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
        // Runs inside dispatchRestoreInstanceState, where notifyOnChange is false, so restoring
        // the checked value does not call the listener.
        switchView.setChecked(bundle.getBoolean("checked"));
    }

    // =============================================================================================================================
    @Override
    protected void dispatchRestoreInstanceState(SparseArray state) {
        // Mirrors the self-only freeze in dispatchSaveInstanceState, with notifyOnChange cleared
        // around it so the restored switch change is not forwarded.
        notifyOnChange = false;
        dispatchThawSelfOnly(state);
        notifyOnChange = true;
    }

    // =============================================================================================================================
    public boolean getSilentChange() {
        return silentChange;
    }

    // =============================================================================================================================
    public void setCheckedQuietly(boolean checked, boolean resetSilent) {
        // When the state does change, the setChecked below also leaves silentChange false, because
        // notifyCheckedChanged copies the cleared notifyOnChange into it.
        if (resetSilent) {
            silentChange = false;
        }
        // Suppress the listener notification while changing the state programmatically
        notifyOnChange = false;
        switchView.setChecked(checked);
        notifyOnChange = true;
    }

    // =============================================================================================================================
    @Override
    public void setEnabled(boolean enabled) {
        // The switch and label follow the row's enabled state, and clickability follows too, so a
        // disabled row no longer toggles on tap.
        super.setEnabled(enabled);
        switchView.setEnabled(enabled);
        labelView.setEnabled(enabled);
        setClickable(enabled);
    }

    // =============================================================================================================================
    public void setLabel(CharSequence label) {
        labelView.setText(label);
    }

    // =============================================================================================================================
    public void setTextAppearance(int resid) {
        labelView.setTextAppearance(getContext(), resid);
    }

    // #############################################################################################################################
    public enum Orientation {
        /**
         * Mapped to LinearLayout.VERTICAL or LinearLayout.HORIZONTAL in the constructor.
         */
        VERTICAL, HORIZONTAL
    }
}
