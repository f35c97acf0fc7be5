/*
 * Edits the tip options of one payment method and writes them back as a JSON object when the close
 * button is pressed. The constructor looks up the views and configures pickers and listeners. It
 * then calls loadValues to fill the widgets from the payment method and updateScreen to settle
 * visibility. Two TipConfigAdapter lists show the percentage and fixed tip buttons, and the add
 * buttons change the payment method directly before redrawing their list. Changes to either
 * maximum picker, and a refresh callback given to both adapters, re-run a check that shows a
 * warning when a button's value exceeds its limit.
 */
package app.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewWithoutSlider;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;

import app.model.PaymentMethod;
import app.model.Setting;

import app.util.JsonHelper;
import app.util.Utility;

import java.util.List;

import app.ui2.HtmlDialogs;
import app.ui2.ImmersiveDialog;

import org.json.JSONObject;

public class TipConfigDialog extends ImmersiveDialog {
    /**
     * The payment method being edited, read by loadValues, updateWarningVisibility and
     * updateScreen. The add and close handlers use the constructor argument, which is the same
     * object.
     */
    private PaymentMethod dialogCallback;

    private NumberPickerWithLabel maxTotalPicker;
    private NumberPickerWithLabel maxPercentPicker;
    private ListViewWithoutSlider percentTipButtonList;
    private ListViewWithoutSlider fixTipButtonList;
    private NumberPickerWithLabel percentTipFromPicker;
    private NumberPickerWithLabel fixTipFromPicker;
    private NumberPickerWithLabel percentTipToPicker;
    private NumberPickerWithLabel fixTipToPicker;
    private TextView unreachableWarningView;

    private ButtonWithScaledImage percentAddButton;

    private ButtonWithScaledImage fixAddButton;

    private SwitchWithLabel percentTipSwitch;

    private SwitchWithLabel fixTipSwitch;

    /**
     * Has no listener or visibility rule; it is only loaded and saved.
     */
    private SwitchWithLabel flexTipSwitch;
    
    /**
     * Shown only for terminal payment types, but it is always loaded and saved.
     */
    private SwitchWithLabel terminalTipSwitch;

    private RelativeLayout fixBoxContainer;

    private RelativeLayout percentBoxContainer;

    private ButtonWithScaledImage closeButton;

    private ImageView percentHelpButton;

    private ImageView fixHelpButton;

    private ImageView flexHelpButton;

    private ImageView terminalHelpButton;

    public TipConfigDialog(Context context, PaymentMethod paymentMethod) {
        super(context);
        dialogCallback = paymentMethod;
        final TipConfigDialog dialog = this;

        // layout setup
        setContentView(R.layout.fragment_tip_config_dialog);

        percentTipButtonList = (ListViewWithoutSlider) findViewById(R.id.tipPushBtnPercentListView);
        percentAddButton = (ButtonWithScaledImage) findViewById(R.id.tipPushBtnPercentAddBtn);

        fixTipButtonList = (ListViewWithoutSlider) findViewById(R.id.tipPushBtnFixListView);
        fixAddButton = (ButtonWithScaledImage) findViewById(R.id.tipPushBtnFixAddBtn);

        maxPercentPicker = (NumberPickerWithLabel) findViewById(R.id.tipMaxPercentNumberPicker);
        maxTotalPicker = (NumberPickerWithLabel) findViewById(R.id.tipMaxTotalNumberPicker);

        unreachableWarningView = (TextView) findViewById(R.id.unreachableTipButtonsWarningTextView);
        
        terminalTipSwitch = (SwitchWithLabel) findViewById(R.id.enableTerminalTip);

        percentTipSwitch = (SwitchWithLabel) findViewById(R.id.enableTipPercentSwitch);
        percentTipFromPicker = (NumberPickerWithLabel) findViewById(R.id.amountPercentFromNumberPicker);
        percentTipToPicker = (NumberPickerWithLabel) findViewById(R.id.amountPercentToNumberPicker);

        fixTipSwitch = (SwitchWithLabel) findViewById(R.id.enableTipFixSwitch);
        fixTipFromPicker = (NumberPickerWithLabel) findViewById(R.id.amountFixFromNumberPicker);
        fixTipToPicker = (NumberPickerWithLabel) findViewById(R.id.amountFixToNumberPicker);

        flexTipSwitch = (SwitchWithLabel) findViewById(R.id.enableFlexTipSwitch);

        fixBoxContainer = (RelativeLayout) findViewById(R.id.pushBtnFixBoxContainer);
        percentBoxContainer = (RelativeLayout) findViewById(R.id.pushBtnPercentBoxContainer);

        closeButton = (ButtonWithScaledImage) findViewById(R.id.closeButton);
        percentHelpButton = (ImageView) findViewById(R.id.tipPercentHelpBtn);
        fixHelpButton = (ImageView) findViewById(R.id.tipFixHelpBtn);
        flexHelpButton = (ImageView) findViewById(R.id.tipFlexHelpBtn);
        terminalHelpButton = (ImageView) findViewById(R.id.tipTerminalHelpBtn);


        // close button
        closeButton.setOnClickListener((view) -> dialog.saveAndDismiss(paymentMethod, view));

        // The callback handed to both adapters. It only re-runs the unreachable-button check.
        RefreshListener refreshListener = () -> updateWarningVisibility();
        
        // percent buttons
        percentTipButtonList.setItemsClickable(true);
        // The boolean is false for this percentage list and true for the fixed list below. Both
        // adapters get the same payment method and refresh callback.
        percentTipButtonList.setAdapter(new TipConfigAdapter(context, false, paymentMethod, refreshListener));
        // Adds to the payment method itself, then redraws this list.
        percentAddButton.setOnClickListener((view) -> dialog.resetPercentButtons(paymentMethod, view));

        // fix buttons
        fixTipButtonList.setItemsClickable(true);
        fixTipButtonList.setAdapter(new TipConfigAdapter(context, true, paymentMethod, refreshListener));
        fixAddButton.setOnClickListener((view) -> dialog.resetFixButtons(paymentMethod, view));

        // max.-total
        maxTotalPicker.setNumberOfAllowedDecimalPlaces(2);
        // The maximum tip total takes up to two decimals, from 0 to 1,000,000, in the configured
        // currency. It may be left empty, which means no limit in the warning check.
        maxTotalPicker.setOutputFormatter(Utility.UP_TO_TWO_DECIMAL_FORMAT);
        maxTotalPicker.setButtonsVisible(false);
        maxTotalPicker.setStrikeThroughLabel(false);
        maxTotalPicker.setSuffixText(Setting.CURRENCY.getValue());
        maxTotalPicker.setMaxValue(1000000);
        maxTotalPicker.setMinValue(0);
        // Changing either maximum re-runs the warning check.
        maxTotalPicker.setOnValueChangedListener((view, value) -> dialog.onMaxTotalChanged(view, value));
        maxTotalPicker.setAllowNull(true);

        // The maximum tip percent takes whole numbers from 0 to 1000 and may also stay empty.
        maxPercentPicker.setNumberOfAllowedDecimalPlaces(0);
        maxPercentPicker.setOutputFormatter(Utility.INTEGER_FORMAT);
        maxPercentPicker.setButtonsVisible(false);
        maxPercentPicker.setStrikeThroughLabel(false);
        maxPercentPicker.setSuffixText("%");
        maxPercentPicker.setMaxValue(1000);
        maxPercentPicker.setMinValue(0);
        maxPercentPicker.setOnValueChangedListener((view, value) -> dialog.onMaxPercentChanged(view, value));
        maxPercentPicker.setAllowNull(true);

        // percent and fix switches

        percentTipSwitch.setOnCheckedChangeListener((button, checked) -> dialog.onPercentToggled(button, checked));
        // Toggling either switch rebuilds visibility through updateScreen.
        fixTipSwitch.setOnCheckedChangeListener((button, checked) -> dialog.onFixToggled(button, checked));

        // percent number pickers
        percentTipFromPicker.setNumberOfAllowedDecimalPlaces(2);
        // All four range pickers share this setup: two decimals, 0 to 1,000,000 in currency, and
        // empty allowed. Their labels join the receipt-sum label with the from or to label. They
        // have no change listener and are read only when saving.
        percentTipFromPicker.setOutputFormatter(Utility.UP_TO_TWO_DECIMAL_FORMAT);
        percentTipFromPicker.setButtonsVisible(false);
        percentTipFromPicker.setStrikeThroughLabel(false);
        percentTipFromPicker.setSuffixText(Setting.CURRENCY.getValue());
        percentTipFromPicker.setMaxValue(1000000);
        percentTipFromPicker.setMinValue(0);
        percentTipFromPicker.setLabel(context.getString(R.string.lbl_receiptAmountSum) + " " + context.getString(R.string.lbl_dateFrom));
        percentTipFromPicker.setAllowNull(true);

        percentTipToPicker.setNumberOfAllowedDecimalPlaces(2);
        percentTipToPicker.setOutputFormatter(Utility.UP_TO_TWO_DECIMAL_FORMAT);
        percentTipToPicker.setButtonsVisible(false);
        percentTipToPicker.setStrikeThroughLabel(false);
        percentTipToPicker.setSuffixText(Setting.CURRENCY.getValue());
        percentTipToPicker.setMaxValue(1000000);
        percentTipToPicker.setMinValue(0);
        percentTipToPicker.setLabel(context.getString(R.string.lbl_receiptAmountSum) + " " + context.getString(R.string.lbl_dateTo));
        percentTipToPicker.setAllowNull(true);

        // fix number pickers
        fixTipFromPicker.setNumberOfAllowedDecimalPlaces(2);
        fixTipFromPicker.setOutputFormatter(Utility.UP_TO_TWO_DECIMAL_FORMAT);
        fixTipFromPicker.setButtonsVisible(false);
        fixTipFromPicker.setStrikeThroughLabel(false);
        fixTipFromPicker.setSuffixText(Setting.CURRENCY.getValue());
        fixTipFromPicker.setMaxValue(1000000);
        fixTipFromPicker.setMinValue(0);
        fixTipFromPicker.setLabel(context.getString(R.string.lbl_receiptAmountSum) + " " + context.getString(R.string.lbl_dateFrom));
        fixTipFromPicker.setAllowNull(true);

        fixTipToPicker.setNumberOfAllowedDecimalPlaces(2);
        fixTipToPicker.setOutputFormatter(Utility.UP_TO_TWO_DECIMAL_FORMAT);
        fixTipToPicker.setButtonsVisible(false);
        fixTipToPicker.setStrikeThroughLabel(false);
        fixTipToPicker.setSuffixText(Setting.CURRENCY.getValue());
        fixTipToPicker.setMaxValue(1000000);
        fixTipToPicker.setMinValue(0);
        fixTipToPicker.setLabel(context.getString(R.string.lbl_receiptAmountSum) + " " + context.getString(R.string.lbl_dateTo));
        fixTipToPicker.setAllowNull(true);

        // help buttons
        percentHelpButton.setOnClickListener((view) -> showPercentHelp(context, view));
        // Each help button shows a fixed string resource as an HTML dialog.
        fixHelpButton.setOnClickListener((view) -> showFixHelp(context, view));
        flexHelpButton.setOnClickListener((view) -> showFlexHelp(context, view));
        terminalHelpButton.setOnClickListener((view) -> showTerminalHelp(context, view));


        // load values from the payment method
        loadValues();
        // Must run after loadValues, because it reads the switch states that loadValues has just
        // set.
        updateScreen();
    }

    /**
     * Fills each widget from the payment method. Each stored value is parsed as a double with null
     * as the default, so a picker can start out empty. Switches are set with setCheckedQuietly,
     * and the pickers and list of an enabled mode are made visible; updateScreen then recomputes
     * most of this visibility.
     */
    private void loadValues() {
        maxTotalPicker.setValueOrNull(Utility.parseDoubleOrDefault(dialogCallback.getMaxTipTotal(), null), false, true);
        maxPercentPicker.setValueOrNull(Utility.parseDoubleOrDefault(dialogCallback.getMaxTipPercent(), null), false, true);

        percentTipFromPicker.setValueOrNull(Utility.parseDoubleOrDefault(dialogCallback.getPercentageTipFrom(), null), false, true);
        percentTipToPicker.setValueOrNull(Utility.parseDoubleOrDefault(dialogCallback.getPercentageTipTo(), null), false, true);

        fixTipFromPicker.setValueOrNull(Utility.parseDoubleOrDefault(dialogCallback.getFixTipFrom(), null), false, true);
        fixTipToPicker.setValueOrNull(Utility.parseDoubleOrDefault(dialogCallback.getFixTipTo(), null), false, true);

        percentTipSwitch.setCheckedQuietly(dialogCallback.isPercentageTipEnabled(), true);
        // This only shows views. Nothing here hides them for a disabled mode.
        if (percentTipSwitch.isCheckedAndResetSilent(false)) {
            percentTipFromPicker.setVisibility(View.VISIBLE);
            percentTipToPicker.setVisibility(View.VISIBLE);
            percentTipButtonList.setVisibility(View.VISIBLE);
        }

        fixTipSwitch.setCheckedQuietly(dialogCallback.isFixTipEnabled(), true);
        if (fixTipSwitch.isCheckedAndResetSilent(false)) {
            fixTipFromPicker.setVisibility(View.VISIBLE);
            fixTipToPicker.setVisibility(View.VISIBLE);
            fixTipButtonList.setVisibility(View.VISIBLE);
        }

        flexTipSwitch.setCheckedQuietly(dialogCallback.isFlexTipEnabled(), true);
        terminalTipSwitch.setCheckedQuietly(dialogCallback.isTerminalTipEnabled(), true);
    }

    /**
     * Shows the warning when any percentage button exceeds the maximum percent or any fixed button
     * exceeds the maximum total. An empty maximum means no limit for that list. For example, with
     * a maximum percent of 15 and percentage buttons of 10 and 20, the 20 button turns the warning
     * on.
     */
    private void updateWarningVisibility() {
        boolean warning = false;

        for (PaymentMethod.TipButton tipButton: dialogCallback.getPercentageTipButtons()) {
            // The null test comes first, so an empty maximum is never compared.
            if (maxPercentPicker.getValueOrNull(false) != null && tipButton.value > maxPercentPicker.getValue(false)) warning = true;
        }

        for (PaymentMethod.TipButton tipButton: dialogCallback.getFixTipButtons()) {
            if (maxTotalPicker.getValueOrNull(false) != null && tipButton.value > maxTotalPicker.getValue(false)) warning = true;
        }

        if (warning) {
            unreachableWarningView.setVisibility(View.VISIBLE);
        }
        else {
            unreachableWarningView.setVisibility(View.GONE);
        }
    }

    /**
     * Moves focus off the focused view: to its parent when it has one, otherwise by clearing its
     * focus. Nothing happens when no view has focus.
     */
    private void clearCurrentFocus() {
        View view = TipConfigDialog.this.getCurrentFocus();
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).requestFocus();
            }
            else {
                view.clearFocus();
            }
        }
    }

    /**
     * Focus is moved before toJson reads the widgets. The resulting JSON is passed to setOptions,
     * and then the dialog closes.
     */
    private void saveAndDismiss(PaymentMethod paymentMethod, View view) {
        clearCurrentFocus();
        paymentMethod.setOptions(toJson());
        dismiss();
    }

    /**
     * Adds one percentage tip button to the payment method and redraws the percentage list so the
     * new row appears.
     */
    private void resetPercentButtons(PaymentMethod paymentMethod, View view) {
        paymentMethod.addPercentageTipButton();
        percentTipButtonList.getAdapter().notifyDataSetChanged();
    }

    private static void showTerminalHelp(Context context, View view) {
        HtmlDialogs.showHtmlResourceDialog(context, R.string.helpTxt_tipTerminalHelpBtn);
    }

    /**
     * Adds one fixed tip button to the payment method and redraws the fixed list.
     */
    private void resetFixButtons(PaymentMethod paymentMethod, View view) {
        paymentMethod.addFixTipButton();
        fixTipButtonList.getAdapter().notifyDataSetChanged();
    }

    /**
     * The check reads both pickers itself rather than using the passed value.
     */
    private void onMaxTotalChanged(View view, double value) {
        updateWarningVisibility();
    }

    private void onMaxPercentChanged(View view, double value) {
        updateWarningVisibility();
    }

    /**
     * Hides every optional view first, then shows the range pickers and button box of each enabled
     * mode. The terminal switch and its help button are shown only for terminal payment types.
     * Hiding first is what makes a switched-off mode's views disappear. The warning is hidden and
     * then recomputed last.
     */
    private void updateScreen() {
        terminalTipSwitch.setVisibility(View.GONE);
        fixTipToPicker.setVisibility(View.GONE);
        fixTipFromPicker.setVisibility(View.GONE);
        percentTipFromPicker.setVisibility(View.GONE);
        percentTipToPicker.setVisibility(View.GONE);
        percentBoxContainer.setVisibility(View.GONE);
        fixBoxContainer.setVisibility(View.GONE);
        terminalHelpButton.setVisibility(View.GONE);

        unreachableWarningView.setVisibility(View.GONE);

        if (percentTipSwitch.isCheckedAndResetSilent(false)) {
            percentTipFromPicker.setVisibility(View.VISIBLE);
            percentTipToPicker.setVisibility(View.VISIBLE);
            percentBoxContainer.setVisibility(View.VISIBLE);
        }

        if (fixTipSwitch.isCheckedAndResetSilent(false)) {
            fixTipFromPicker.setVisibility(View.VISIBLE);
            fixTipToPicker.setVisibility(View.VISIBLE);
            fixBoxContainer.setVisibility(View.VISIBLE);
        }

        if (dialogCallback.getType().isTerminal()) {
            terminalTipSwitch.setVisibility(View.VISIBLE);
            terminalHelpButton.setVisibility(View.VISIBLE);
        }

        updateWarningVisibility();
    }

    /**
     * Both toggles rebuild the whole screen, which reads the new state from the switches rather
     * than from these arguments.
     */
    private void onPercentToggled(CompoundButton buttonView, boolean isChecked) {
        updateScreen();
    }

    private void onFixToggled(CompoundButton buttonView, boolean isChecked) {
        updateScreen();
    }

    private static void showPercentHelp(Context context, View view) {
        HtmlDialogs.showHtmlResourceDialog(context, R.string.helpTxt_tipPercentHelpBtn);
    }

    private static void showFixHelp(Context context, View view) {
        HtmlDialogs.showHtmlResourceDialog(context, R.string.helpTxt_tipFixHelpBtn);
    }

    private static void showFlexHelp(Context context, View view) {
        HtmlDialogs.showHtmlResourceDialog(context, R.string.helpTxt_tipFlexHelpBtn);
    }

    /**
     * Builds the options from the widgets' current state rather than from the payment method, so
     * it includes unsaved edits. Empty pickers give null values, and each button list comes from
     * its adapter's own toJson. The terminal switch is written even when updateScreen has hidden
     * it.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonHelper.putQuietly(json, "maxTipTotal", maxTotalPicker.getValueOrNull(true));
        JsonHelper.putQuietly(json, "maxTipPercent", maxPercentPicker.getValueOrNull(true));

        JsonHelper.putQuietly(json, "isPercentageTipEnabled", percentTipSwitch.isCheckedAndResetSilent(true));
        JsonHelper.putQuietly(json, "percentageTipFrom", percentTipFromPicker.getValueOrNull(true));
        JsonHelper.putQuietly(json, "percentageTipTo", percentTipToPicker.getValueOrNull(true));
        JsonHelper.putQuietly(json, "percentageTipBtns", ((TipConfigAdapter) percentTipButtonList.getAdapter()).toJson());

        JsonHelper.putQuietly(json, "isFixTipEnabled", fixTipSwitch.isCheckedAndResetSilent(true));
        JsonHelper.putQuietly(json, "fixTipFrom", fixTipFromPicker.getValueOrNull(true));
        JsonHelper.putQuietly(json, "fixTipTo", fixTipToPicker.getValueOrNull(true));
        JsonHelper.putQuietly(json, "fixTipBtns", ((TipConfigAdapter) fixTipButtonList.getAdapter()).toJson());

        JsonHelper.putQuietly(json, "isFlexTipEnabled", flexTipSwitch.isCheckedAndResetSilent(true));
        JsonHelper.putQuietly(json, "isTerminalTipEnabled", terminalTipSwitch.isCheckedAndResetSilent(true));
        return json;
    }

    /**
     * A single-method interface, so the constructor can pass a lambda to each TipConfigAdapter.
     */
    interface RefreshListener {
        void onRefresh();
    }
}
