/*
 * Shows and edits the receipt-related settings. onCreateView looks up the controls, onViewCreated
 * attaches spinner adapters and listeners, onResume fills every control from its Setting through
 * loadSettings, and onPause writes back through saveSettings only the controls flagged as changed.
 * Which controls appear depends on the license edition level, the licensed version, the scale
 * feature and two stored settings, so updateVisibility runs after every load and after each
 * handling spinner change. Editing the number format updates a live preview and a warning line. A
 * confirmed reset sets the next receipt number to 1, logs a protocol entry and shows a toast.
 */
package app.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;

import app.model.LicenseManager;
import app.model.RecordType;
import app.model.Product;
import app.model.Receipt;
import app.model.Setting;
import app.model.ProtocolEntry;

import app.util.Utility;

import app.db.DbManager;

import app.dialogs.BaseThemedActivity;
import app.dialogs.TextDrawableAdapter;

import app.ui2.ActionDialog;
import app.ui2.ToastHelper;

import app.devices.printing.ReceiptStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment zur Eingabe von globalen Rechnungseinstellungen.
 */
public class ReceiptSettingsFragment extends Fragment {
    private EditTextWithLabel formatEdit;
    private EditTextWithLabel previewEdit;
    /**
     * Hidden when the view is set up and again at the start of each format edit; shown only when
     * the watcher finds an invalid character, or a null or repeated formatted number.
     */
    private TextView formatWarningText;
    private SpinnerWithLabel receiptNumberHandling;
    /**
     * Visible only when the stored RECEIPT_NUMBER_HANDLING value is 1 and the edition level 2 or
     * the scale feature shows the number controls.
     */
    private ButtonWithScaledImage resetButton;
    private SpinnerWithLabel customerHandling;
    private SwitchWithLabel customerOverviewAutoDisplay;
    /**
     * Both age pickers take their bounds and values from their Setting in loadSettings. They
     * appear only at edition level 2 with version 3.5 or later and customer handling other than 0.
     */
    private NumberPickerWithLabel ageHintMinutesPicker;
    private NumberPickerWithLabel ageWarningMinutesPicker;
    private SpinnerWithLabel productBookingAction;
    private EditTextWithLabel cancelReasonsEdit;
    private SwitchWithLabel receiptAutoCreate;
    private SwitchWithLabel productAutoCreate;
    private SwitchWithLabel cashDialog;
    private SwitchWithLabel manuallyCloseCashDialog;
    private SwitchWithLabel forceDrawerClose;
    private SwitchWithLabel invoiceDisplay;
    private SwitchWithLabel productGroupAutoHome;

    /**
     * Runs after each edit of the format field. It refreshes the preview from
     * Receipt.formatReceiptNumber, then decides whether the warning line shows. An empty format
     * still gets a preview but never a warning.
     */
    private final TextWatcher formatTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            previewEdit.setText(Receipt.formatReceiptNumber(formatEdit.getText().toString()));
            formatWarningText.setVisibility(View.GONE);
            if (formatEdit.getText().length() > 0) {
                // check for invalid chars
                if (Utility.hasInvalidChars(formatEdit.getTextAndResetEdited(false).toString())) {
                    formatWarningText.setVisibility(View.VISIBLE);
                    formatWarningText.setText(R.string.txt_numberFormattingWarning);
                } else {
                    // check for duplicate results
                    List<String> testList = new ArrayList<String>();
                    for (int i = 0; i < 20; i++) {
                        testList.add(Utility.formatNumber(i, formatEdit.getTextAndResetEdited(false).toString()));
                    }
                    for (int i = 1; i < testList.size(); i++) {
                        if (testList.get(i - 1) == null || testList.get(i) == null || testList.get(i - 1).equals(testList.get(i))) {
                            formatWarningText.setVisibility(View.VISIBLE);
                            formatWarningText.setText(R.string.txt_numberFormattingWarning);
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // nothing to do
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // nothing to do
        }
    };

    /**
     * Hides every control first, so the outcome depends only on the current license and settings,
     * not on what was visible before. The edition level then picks a base set. Levels 0 and 1 show
     * the auto-create and cash dialog switches, and 1 adds customer handling. Level 2 shows the
     * full set, with some controls gated by licensed version. Level 3 shows customer handling,
     * cancel reasons and manual cash-dialog closing. Any other level shows nothing from this
     * switch.
     */
    private void updateVisibility() {
        formatEdit.setVisibility(View.GONE);
        previewEdit.setVisibility(View.GONE);
        receiptNumberHandling.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        customerHandling.setVisibility(View.GONE);
        customerOverviewAutoDisplay.setVisibility(View.GONE);
        ageHintMinutesPicker.setVisibility(View.GONE);
        ageWarningMinutesPicker.setVisibility(View.GONE);
        productBookingAction.setVisibility(View.GONE);
        cancelReasonsEdit.setVisibility(View.GONE);
        receiptAutoCreate.setVisibility(View.GONE);
        productAutoCreate.setVisibility(View.GONE);
        cashDialog.setVisibility(View.GONE);
        manuallyCloseCashDialog.setVisibility(View.GONE);
        forceDrawerClose.setVisibility(View.GONE);
        invoiceDisplay.setVisibility(View.GONE);
        productGroupAutoHome.setVisibility(View.GONE);

        switch (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION)) {
            case 0:
                receiptAutoCreate.setVisibility(View.VISIBLE);
                cashDialog.setVisibility(View.VISIBLE);
                manuallyCloseCashDialog.setVisibility(View.VISIBLE);
                break;
            case 1:
                customerHandling.setVisibility(View.VISIBLE);
                receiptAutoCreate.setVisibility(View.VISIBLE);
                cashDialog.setVisibility(View.VISIBLE);
                manuallyCloseCashDialog.setVisibility(View.VISIBLE);
                break;
            case 2:
                formatEdit.setVisibility(View.VISIBLE);
                previewEdit.setVisibility(View.VISIBLE);
                receiptNumberHandling.setVisibility(View.VISIBLE);
                // Reads the stored handling value, not the spinner, so a spinner change must be
                // saved before this runs, as onHandlingSelected does.
                if (Setting.RECEIPT_NUMBER_HANDLING.getIntValue() == 1) {
                    resetButton.setVisibility(View.VISIBLE);
                }
                customerHandling.setVisibility(View.VISIBLE);
                productBookingAction.setVisibility(View.VISIBLE);
                receiptAutoCreate.setVisibility(View.VISIBLE);
                cashDialog.setVisibility(View.VISIBLE);
                manuallyCloseCashDialog.setVisibility(View.VISIBLE);
                productGroupAutoHome.setVisibility(View.VISIBLE);
                if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
                    cancelReasonsEdit.setVisibility(View.VISIBLE);
                }
                if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5)) {
                    customerOverviewAutoDisplay.setVisibility(View.VISIBLE);
                    invoiceDisplay.setVisibility(View.VISIBLE);
                }
                // Age pickers also need customer handling to be non-zero, which is why a customer
                // handling change refreshes visibility.
                if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5) && Setting.CUSTOMER_HANDLING.getIntValue() != 0) {
                    ageHintMinutesPicker.setVisibility(View.VISIBLE);
                    ageWarningMinutesPicker.setVisibility(View.VISIBLE);
                }
                if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)) {
                    productAutoCreate.setVisibility(View.VISIBLE);
                }
                if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_7)) {
                    forceDrawerClose.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                customerHandling.setVisibility(View.VISIBLE);
                cancelReasonsEdit.setVisibility(View.VISIBLE);
                manuallyCloseCashDialog.setVisibility(View.VISIBLE);
                break;
        }

        // The scale feature adds its controls on top of whatever the edition showed. For example,
        // at edition level 0 with the scale feature, the number format, handling and customer
        // controls appear, receipt auto-create stays, and both cash dialog switches are hidden
        // again.
        if (LicenseManager.hasFeature(LicenseManager.Feature.SCALE)) {
            formatEdit.setVisibility(View.VISIBLE);
            previewEdit.setVisibility(View.VISIBLE);
            receiptNumberHandling.setVisibility(View.VISIBLE);
            if (Setting.RECEIPT_NUMBER_HANDLING.getIntValue() == 1) {
                resetButton.setVisibility(View.VISIBLE);
            }
            customerHandling.setVisibility(View.VISIBLE);
            customerOverviewAutoDisplay.setVisibility(View.VISIBLE);
            productBookingAction.setVisibility(View.VISIBLE);
            cancelReasonsEdit.setVisibility(View.VISIBLE);
            productGroupAutoHome.setVisibility(View.VISIBLE);
            if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0) {
                cashDialog.setVisibility(View.GONE);
                manuallyCloseCashDialog.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared by both the receipt number and the customer handling spinners. Either change triggers
     * a save and a visibility refresh.
     */
    private final SpinnerWithLabel.SpinnerItemSelectedListener itemSelectedListener = this::onHandlingSelected;

    /**
     * Acts only when the hosting activity is a BaseThemedActivity whose userInteracted flag is
     * set; selections made while that flag is unset are neither saved nor acted upon. Saving comes
     * before updateVisibility because the visibility rules read the stored handling values.
     */
    private void onHandlingSelected(SpinnerWithLabel spinner, View itemView, int position, long id) {
        Activity activity = getActivity();
        if (activity instanceof BaseThemedActivity && ((BaseThemedActivity) activity).userInteracted) {
            saveSettings();
            updateVisibility();
        }
    }

    /**
     * Called on every dismissal of the reset dialog. Only result code 3 performs the reset, and
     * any other code leaves the counter untouched. The old number is read before it is overwritten
     * so the message can report it.
     */
    private void onResetConfirmed(ActionDialog dialog, DialogInterface dialogInterface) {
        if (dialog.getResultCode() == 3) {
            Setting nextReceiptNumberSetting = Setting.RECEIPT_NUMBER_NEXT;
            int oldNumber = nextReceiptNumberSetting.getIntValue();
            nextReceiptNumberSetting.setIntValue(1);
            Receipt lastReceipt = Receipt.findLast();
            // Only a last receipt that is stored (id other than -1), still open and without any
            // positions is released. One with positions or any other status stays as it is.
            if (lastReceipt != null && lastReceipt.getId() != -1L && lastReceipt.getStatusValue() == ReceiptStatus.OPEN && lastReceipt.getPosCount() == 0) {
                lastReceipt.release();
            }
            DbManager.postProcessData();
            // Pending edits in other controls are saved first, because loadSettings refills every
            // control from the stored settings and would otherwise overwrite them.
            saveSettings();
            loadSettings();
            // Fills $1 with the old number and $2 with the new one. For example, an old value of
            // 57 turns the placeholders into 57 and 1, followed by the manual label in brackets.
            // The same text goes to the protocol and the toast.
            String text = getString(R.string.txt_receiptNumberResetSuccess).replace("$1", Integer.toString(oldNumber)).replace("$2", Integer.toString(1)) + " (" + getString(R.string.lbl_manual) + ")";
            ProtocolEntry.insert3(RecordType.NONE, 0L, "", text);
            ToastHelper.showMessageText(getActivity(), text);
        }
    }

    /**
     * Only opens the warning dialog; the reset itself happens in onResetConfirmed once the dialog
     * is dismissed.
     */
    private void onResetClicked(View view) {
        ActionDialog dialog = new ActionDialog(getActivity());
        dialog.setTitleIconRes(R.drawable.warning);
        dialog.setTitle(R.string.lbl_warning);
        dialog.setMessageRes(R.string.txt_receiptNumberResetWarning);
        dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        dialog.setActionButtonTextRes(R.string.lbl_receiptNumberReset);
        dialog.setOnDismissListener(dialogInterface -> onResetConfirmed(dialog, dialogInterface));
        dialog.show();
    }

    /**
     * Writes back only the controls whose change flag is set, so settings left untouched on this
     * screen keep their stored values. Also called from the handling listener and the reset, not
     * only on pause.
     */
    private void saveSettings() {
        if (formatEdit.isUserEdited()) {
            Setting.RECEIPT_NUMBER_FORMATTING.setValue(formatEdit.getTextAndResetEdited(true).toString());
        }
        if (receiptNumberHandling.isSelectionChanged()) {
            Setting.RECEIPT_NUMBER_HANDLING.setIntValue(receiptNumberHandling.getSelectedValue(true));
        }
        if (customerHandling.isSelectionChanged()) {
            Setting.CUSTOMER_HANDLING.setIntValue(customerHandling.getSelectedValue(true));
        }
        if (customerOverviewAutoDisplay.getSilentChange()) {
            Setting.ENABLE_CUSTOMEROVERVIEW_AUTO_DISPLAY.setBoolean(customerOverviewAutoDisplay.isCheckedAndResetSilent(true));
        }
        // Picker values are narrowed to int before they are stored.
        if (ageHintMinutesPicker.isDirty()) {
            Setting.RECEIPT_AGE_MINUTES_HINT.setIntValue((int) ageHintMinutesPicker.getValue(true));
        }
        if (ageWarningMinutesPicker.isDirty()) {
            Setting.RECEIPT_AGE_MINUTES_WARNING.setIntValue((int) ageWarningMinutesPicker.getValue(true));
        }
        if (productBookingAction.isSelectionChanged()) {
            Setting.PRODUCT_BOOKING_FOCUS.setIntValue(productBookingAction.getSelectedValue(true));
        }
        if (cancelReasonsEdit.isUserEdited()) {
            Setting.CANCEL_REASON_TEXTS.setValue(cancelReasonsEdit.getTextAndResetEdited(true).toString());
        }
        if (receiptAutoCreate.getSilentChange()) {
            Setting.ENABLE_RECEIPT_AUTOCREATE.setBoolean(receiptAutoCreate.isCheckedAndResetSilent(true));
        }
        if (productAutoCreate.getSilentChange()) {
            Setting.ENABLE_PRODUCT_AUTOCREATE.setBoolean(productAutoCreate.isCheckedAndResetSilent(true));
        }
        if (cashDialog.getSilentChange()) {
            Setting.ENABLE_CASH_CALC.setBoolean(cashDialog.isCheckedAndResetSilent(true));
        }
        if (manuallyCloseCashDialog.getSilentChange()) {
            Setting.MANUALLY_CLOSE_CASH_CALC.setBoolean(manuallyCloseCashDialog.isCheckedAndResetSilent(true));
        }
        if (forceDrawerClose.getSilentChange()) {
            Setting.ENABLE_FORCE_DRAWER_CLOSE.setBoolean(forceDrawerClose.isCheckedAndResetSilent(true));
        }
        if (invoiceDisplay.getSilentChange()) {
            Setting.ENABLE_INVOICE_AUTO_DISPLAY.setBoolean(invoiceDisplay.isCheckedAndResetSilent(true));
        }
        if (productGroupAutoHome.getSilentChange()) {
            Setting.ENABLE_PRODUCTGROUP_AUTO_HOME.setBoolean(productGroupAutoHome.isCheckedAndResetSilent(true));
        }
    }

    /**
     * Fills every control from its Setting, whether or not it will be visible. It ends with
     * updateVisibility because several visibility rules depend on the handling values just loaded.
     */
    private void loadSettings() {
        formatEdit.setTextKeepSelection(Setting.RECEIPT_NUMBER_FORMATTING.getValue(), true);
        previewEdit.setText(Receipt.formatReceiptNumber(formatEdit.getText().toString()));
        receiptNumberHandling.setSelectedValue(Setting.RECEIPT_NUMBER_HANDLING.getIntValue(), false, true);
        customerHandling.setSelectedValue(Setting.CUSTOMER_HANDLING.getIntValue(), false, true);
        customerOverviewAutoDisplay.setCheckedQuietly(Setting.ENABLE_CUSTOMEROVERVIEW_AUTO_DISPLAY.getBoolean(), true);
        // Each picker's bounds come from its own Setting and are applied before its value.
        ageHintMinutesPicker.setMinValue(Setting.RECEIPT_AGE_MINUTES_HINT.getMinValue());
        ageHintMinutesPicker.setMaxValue(Setting.RECEIPT_AGE_MINUTES_HINT.getMaxValue());
        ageHintMinutesPicker.setValue(Setting.RECEIPT_AGE_MINUTES_HINT.getIntValue(), false, true);
        ageHintMinutesPicker.setSuffixText(getString(R.string.lbl_minutesShort));
        ageWarningMinutesPicker.setMinValue(Setting.RECEIPT_AGE_MINUTES_WARNING.getMinValue());
        ageWarningMinutesPicker.setMaxValue(Setting.RECEIPT_AGE_MINUTES_WARNING.getMaxValue());
        ageWarningMinutesPicker.setValue(Setting.RECEIPT_AGE_MINUTES_WARNING.getIntValue(), false, true);
        ageWarningMinutesPicker.setSuffixText(getString(R.string.lbl_minutesShort));
        productBookingAction.setSelectedValue(Setting.PRODUCT_BOOKING_FOCUS.getIntValue(), false, true);
        cancelReasonsEdit.setTextKeepSelection(Setting.CANCEL_REASON_TEXTS.getValue(), true);
        receiptAutoCreate.setCheckedQuietly(Setting.ENABLE_RECEIPT_AUTOCREATE.getBoolean(), true);
        productAutoCreate.setCheckedQuietly(Setting.ENABLE_PRODUCT_AUTOCREATE.getBoolean(), true);
        cashDialog.setCheckedQuietly(Setting.ENABLE_CASH_CALC.getBoolean(), true);
        manuallyCloseCashDialog.setCheckedQuietly(Setting.MANUALLY_CLOSE_CASH_CALC.getBoolean(), true);
        forceDrawerClose.setCheckedQuietly(Setting.ENABLE_FORCE_DRAWER_CLOSE.getBoolean(), true);
        invoiceDisplay.setCheckedQuietly(Setting.ENABLE_INVOICE_AUTO_DISPLAY.getBoolean(), true);
        productGroupAutoHome.setCheckedQuietly(Setting.ENABLE_PRODUCTGROUP_AUTO_HOME.getBoolean(), true);
        updateVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up the controls. onViewCreated and onResume then attach adapters, listeners
        // and values, and they rely on these fields being set.
        View view = inflater.inflate(R.layout.fragment_basicsettings_receipts, container, false);
        formatEdit = view.findViewById(R.id.receiptNumberFormatEditText);
        previewEdit = view.findViewById(R.id.receiptNumberPreviewTextView);
        formatWarningText = view.findViewById(R.id.receiptNumberFormatWarningTextView);
        receiptNumberHandling = view.findViewById(R.id.receiptNumberHandlingSpinner);
        resetButton = view.findViewById(R.id.receiptNumberResetBtn);
        customerHandling = view.findViewById(R.id.customerHandlingSpinner);
        customerOverviewAutoDisplay = view.findViewById(R.id.enableCustomerOverviewAutoDisplaySwitch);
        ageHintMinutesPicker = view.findViewById(R.id.receiptAgeHintMinutesPicker);
        ageWarningMinutesPicker = view.findViewById(R.id.receiptAgeWarningMinutesPicker);
        productBookingAction = view.findViewById(R.id.productBookingActionSpinner);
        cancelReasonsEdit = view.findViewById(R.id.cancelReasonsEditText);
        receiptAutoCreate = view.findViewById(R.id.enableReceiptAutoCreateSwitch);
        productAutoCreate = view.findViewById(R.id.enableProductAutoCreateSwitch);
        cashDialog = view.findViewById(R.id.enableCashDialogSwitch);
        manuallyCloseCashDialog = view.findViewById(R.id.manuallyCloseCashDialogSwitch);
        forceDrawerClose = view.findViewById(R.id.forceDrawerCloseSwitch);
        invoiceDisplay = view.findViewById(R.id.enableInvoiceDisplaySwitch);
        productGroupAutoHome = view.findViewById(R.id.enableProductGroupAutoHomeSwitch);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        formatEdit = null;
        previewEdit = null;
        formatWarningText = null;
        receiptNumberHandling = null;
        resetButton = null;
        customerHandling = null;
        customerOverviewAutoDisplay = null;
        ageHintMinutesPicker = null;
        ageWarningMinutesPicker = null;
        productBookingAction = null;
        cancelReasonsEdit = null;
        receiptAutoCreate = null;
        productAutoCreate = null;
        cashDialog = null;
        manuallyCloseCashDialog = null;
        forceDrawerClose = null;
        invoiceDisplay = null;
        productGroupAutoHome = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveSettings();
    }

    @Override
    public void onResume() {
        // Reloads from the stored settings on every return, so values changed elsewhere show up in
        // the controls.
        super.onResume();
        loadSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        formatEdit.addTextChangedListener(formatTextWatcher);
        formatWarningText.setVisibility(View.GONE);
        // Five entries in display order, turned into spinner rows by TextDrawableAdapter.
        int[] handlingResIds = new int[5];
        handlingResIds[0] = R.string.txt_receiptNumberHandling_none;
        handlingResIds[1] = R.string.txt_receiptNumberHandling_manual;
        handlingResIds[2] = R.string.txt_receiptNumberHandling_daldaFen;
        handlingResIds[3] = R.string.txt_receiptNumberHandling_daily;
        handlingResIds[4] = R.string.txt_receiptNumberHandling_yearly;
        receiptNumberHandling.setAdapter(new TextDrawableAdapter(view.getContext(), handlingResIds));
        receiptNumberHandling.setOnItemSelectedListener(itemSelectedListener);
        // The button only opens the confirmation dialog; nothing changes until that dialog is
        // dismissed with result code 3.
        resetButton.setOnClickListener(this::onResetClicked);
        int[] customerHandlingResIds = new int[5];
        customerHandlingResIds[0] = R.string.txt_customerHandling_none;
        customerHandlingResIds[1] = R.string.txt_customerHandling_optional;
        customerHandlingResIds[2] = R.string.txt_customerHandling_mandatory;
        customerHandlingResIds[3] = R.string.txt_customerHandling_mandatorySingletonOptional;
        customerHandlingResIds[4] = R.string.txt_customerHandling_mandatorySingletonForce;
        customerHandling.setAdapter(new TextDrawableAdapter(view.getContext(), customerHandlingResIds));
        customerHandling.setOnItemSelectedListener(itemSelectedListener);
        // This spinner gets no selection listener, so its change is stored only when saveSettings
        // runs for another reason, such as on pause.
        productBookingAction.setAdapter(new TextDrawableAdapter(view.getContext(), Product.BOOKING_FOCUS_RES_IDS));
    }

}
