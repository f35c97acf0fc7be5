/*
 * Android settings screen that copies stored Setting values into switches, spinners and text
 * fields and writes the user's changes back. onCreateView looks up every widget, and onViewCreated
 * fills the spinner adapters and attaches listeners. Each onResume pulls stored values in through
 * loadSettings, and each onPause pushes changed ones out through saveSettings, so the adapters
 * must exist before the first load. The payment strategy area is a dynamic view built by the
 * PaymentStrategy held in currentPaymentStrategy, rebuilt only when the selected strategy code
 * changes. After every load, applyEditionVisibility hides all options and re-shows those the
 * license edition and version allow.
 */
package app.settings;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import accounting.AccountingSystem;

import app.dialogs.PaddedAdapter;
import app.dialogs.TextDrawableAdapter;
import app.exchange.DatevExporter;
import app.model.ExportFormat;
import app.model.LicenseManager;
import app.model.ReportType;
import app.model.Setting;
import app.ui2.UiUtils;

import daldafen.payment.OpenReceiptsAction;
import daldafen.payment.PaymentStrategies;
import daldafen.payment.PaymentStrategy;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.accounting.AccountingEditActivity;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget fields are valid only between onCreateView and onDestroyView. Every method here except
 * the constructor and openAccountingEdit reads them, directly or through saveSettings and
 * loadSettings.
 */
public class DaldaFenSettingsFragment extends Fragment {
    /**
     * Sets all listed widgets to GONE first, so the result depends only on the current license and
     * never on an earlier call. An edition level other than 1, 2 or 3 leaves everything hidden.
     * accountingSystemEditButton is not touched here; updateAccountingEditButton alone controls
     * it.
     */
    private void applyEditionVisibility() {
        stepsTitleView.setVisibility(View.GONE);
        showOpenReceiptsSwitch.setVisibility(View.GONE);
        showPreviewSwitch.setVisibility(View.GONE);
        showCashCountSwitch.setVisibility(View.GONE);
        showPaymentSwitch.setVisibility(View.GONE);
        showMemoSwitch.setVisibility(View.GONE);
        showFinalCheckSwitch.setVisibility(View.GONE);

        miscTitleView.setVisibility(View.GONE);
        defaultOpenReceiptsActionSpinner.setVisibility(View.GONE);
        defaultCancelReasonField.setVisibility(View.GONE);
        paymentStrategySpinner.setVisibility(View.GONE);
        paymentStrategyContainer.setVisibility(View.GONE);
        defaultMemoField.setVisibility(View.GONE);
        accountingSystemSpinner.setVisibility(View.GONE);
        emailAddressField.setVisibility(View.GONE);
        emailFileTypeButton.setVisibility(View.GONE);
        autoSendSwitch.setVisibility(View.GONE);

        printTitleView.setVisibility(View.GONE);
        printProductGroupsSwitch.setVisibility(View.GONE);
        printProductsSwitch.setVisibility(View.GONE);
        printCustomerGroupsSwitch.setVisibility(View.GONE);
        printCustomersSwitch.setVisibility(View.GONE);
        printUsersSwitch.setVisibility(View.GONE);
        printCancelationsSwitch.setVisibility(View.GONE);
        printPaymentsSwitch.setVisibility(View.GONE);
        printMoneyCountSwitch.setVisibility(View.GONE);
        printCouponsSwitch.setVisibility(View.GONE);
        printCustomerCreditsSwitch.setVisibility(View.GONE);
        printPaymentMethodsAndTaxSwitch.setVisibility(View.GONE);
        printEndOfDaySwitch.setVisibility(View.GONE);
        printAverageTurnoverSwitch.setVisibility(View.GONE);
        printTurnoverPerHourSwitch.setVisibility(View.GONE);
        printPriceLevelsSwitch.setVisibility(View.GONE);
        printManualPriceSwitch.setVisibility(View.GONE);
        printDiscountsSwitch.setVisibility(View.GONE);

        // Level 1 shows only the print heading and the products switch. Level 3 adds the
        // accounting spinner, e-mail address, file type and auto-send, without the steps section.
        // Level 2 unlocks more with each licensed version.
        switch(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION)) {
            case 1 :
                printTitleView.setVisibility(View.VISIBLE);
                printProductsSwitch.setVisibility(View.VISIBLE);
                break;
            case 2 :
                miscTitleView.setVisibility(View.VISIBLE);
                // The accounting spinner also needs DatevExporter to report a supported edition;
                // otherwise it stays hidden even on level 2.
                if (DatevExporter.isSupportedEdition()) {
                    accountingSystemSpinner.setVisibility(View.VISIBLE);
                }
                emailAddressField.setVisibility(View.VISIBLE);
                emailFileTypeButton.setVisibility(View.VISIBLE);

                printTitleView.setVisibility(View.VISIBLE);
                printProductsSwitch.setVisibility(View.VISIBLE);
                // The version checks add up. For example, a 3.6 license passes both this check and
                // the next, showing auto-send plus the product group, cancelation, payment,
                // customer group, customer and money count switches.
                if(LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5)) {
                    autoSendSwitch.setVisibility(View.VISIBLE);

                    printProductGroupsSwitch.setVisibility(View.VISIBLE);
                    printCancelationsSwitch.setVisibility(View.VISIBLE);
                    printPaymentsSwitch.setVisibility(View.VISIBLE);
                }
                if(LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)) {
                    printCustomerGroupsSwitch.setVisibility(View.VISIBLE);
                    printCustomersSwitch.setVisibility(View.VISIBLE);
                    printMoneyCountSwitch.setVisibility(View.VISIBLE);
                }
                // The users switch needs both version 3.6 and the user management feature. A 3.6
                // license without that feature keeps it hidden.
                if(LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6) &&
                   LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)) {
                    printUsersSwitch.setVisibility(View.VISIBLE);
                }
                // Version 4.0 unlocks the workflow step switches, the open receipts default,
                // payment strategy, memo and the remaining report switches.
                if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0)) {
                    stepsTitleView.setVisibility(View.VISIBLE);
                    showOpenReceiptsSwitch.setVisibility(View.VISIBLE);
                    showPreviewSwitch.setVisibility(View.VISIBLE);
                    showCashCountSwitch.setVisibility(View.VISIBLE);
                    showPaymentSwitch.setVisibility(View.VISIBLE);
                    showMemoSwitch.setVisibility(View.VISIBLE);
                    showFinalCheckSwitch.setVisibility(View.VISIBLE);

                    defaultOpenReceiptsActionSpinner.setVisibility(View.VISIBLE);
                    // The cancel reason field appears only while the stored default action is
                    // CANCEL. onDefaultOpenReceiptsActionSelected applies the same rule when the
                    // user picks another action.
                    if(Setting.DALDAFEN_DEFAULT_OPEN_RECEIPTS_ACTION.getValue().equals(OpenReceiptsAction.CANCEL.name())) {
                        defaultCancelReasonField.setVisibility(View.VISIBLE);
                    }
                    paymentStrategySpinner.setVisibility(View.VISIBLE);
                    paymentStrategyContainer.setVisibility(View.VISIBLE);
                    defaultMemoField.setVisibility(View.VISIBLE);

                    printTurnoverPerHourSwitch.setVisibility(View.VISIBLE);
                    printPriceLevelsSwitch.setVisibility(View.VISIBLE);
                    printManualPriceSwitch.setVisibility(View.VISIBLE);
                    printDiscountsSwitch.setVisibility(View.VISIBLE);
                    printCouponsSwitch.setVisibility(View.VISIBLE);
                    printCustomerCreditsSwitch.setVisibility(View.VISIBLE);
                    printPaymentMethodsAndTaxSwitch.setVisibility(View.VISIBLE);
                    printEndOfDaySwitch.setVisibility(View.VISIBLE);
                    printAverageTurnoverSwitch.setVisibility(View.VISIBLE);
                }
                break;
            case 3 :
                printTitleView.setVisibility(View.VISIBLE);
                printProductsSwitch.setVisibility(View.VISIBLE);

                if (DatevExporter.isSupportedEdition()) {
                    accountingSystemSpinner.setVisibility(View.VISIBLE);
                }
                emailAddressField.setVisibility(View.VISIBLE);
                emailFileTypeButton.setVisibility(View.VISIBLE);
                autoSendSwitch.setVisibility(View.VISIBLE);
                break;
        }
    }


    // ui - components
    private View stepsTitleView;
    private SwitchWithLabel showOpenReceiptsSwitch;
    private SwitchWithLabel showPreviewSwitch;
    private SwitchWithLabel showCashCountSwitch;
    private SwitchWithLabel showPaymentSwitch;
    private SwitchWithLabel showMemoSwitch;
    private SwitchWithLabel showFinalCheckSwitch;

    /**
     * Miscellaneous section: defaults for the steps, payment strategy, accounting system and
     * e-mail export.
     */
    private View miscTitleView;
    private SpinnerWithLabel defaultOpenReceiptsActionSpinner;
    private EditTextWithLabel defaultCancelReasonField;
    private SpinnerWithLabel paymentStrategySpinner;
    private FrameLayout paymentStrategyContainer;
    private EditTextWithLabel defaultMemoField;
    private SpinnerWithLabel accountingSystemSpinner;
    private ButtonWithScaledImage accountingSystemEditButton;
    private EditTextWithLabel emailAddressField;
    private ButtonWithScaledImage emailFileTypeButton;
    private SwitchWithLabel autoSendSwitch;

    /**
     * One switch per report type. saveSettings joins them into the single DALDAFEN_PRINTMODE
     * string.
     */
    private View printTitleView;
    private SwitchWithLabel printProductGroupsSwitch;
    private SwitchWithLabel printProductsSwitch;
    private SwitchWithLabel printCustomerGroupsSwitch;
    private SwitchWithLabel printCustomersSwitch;
    private SwitchWithLabel printUsersSwitch;
    private SwitchWithLabel printCancelationsSwitch;
    private SwitchWithLabel printPaymentsSwitch;
    private SwitchWithLabel printMoneyCountSwitch;
    private SwitchWithLabel printCouponsSwitch;
    private SwitchWithLabel printCustomerCreditsSwitch;
    private SwitchWithLabel printAverageTurnoverSwitch;
    private SwitchWithLabel printPaymentMethodsAndTaxSwitch;
    private SwitchWithLabel printEndOfDaySwitch;
    private SwitchWithLabel printTurnoverPerHourSwitch;
    private SwitchWithLabel printPriceLevelsSwitch;
    private SwitchWithLabel printManualPriceSwitch;
    private SwitchWithLabel printDiscountsSwitch;

    /**
     * Strategy whose view currently sits in paymentStrategyContainer. Its name is compared with
     * the selected code to decide whether the container must be rebuilt, and saveSettings asks it
     * for its state string.
     */
    private PaymentStrategy currentPaymentStrategy;

    /**
     * No strategy exists until loadPaymentStrategy or a spinner selection creates one.
     */
    public DaldaFenSettingsFragment() {
        this.currentPaymentStrategy = null;
    }

    /****************************************************************************
     *
     * onCreateView(...)
     *
     ****************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle args) {
        // Inflates without attaching to the parent; the framework adds the returned view itself.
        // Every widget is looked up here and used from onViewCreated on, so an id missing from the
        // layout would leave a null field that fails there.
        View layoutView = inflater.inflate(R.layout.fragment_basicsettings_daldafen, parent, false);
        stepsTitleView = layoutView.findViewById(R.id.daldaFenStepsTitleTextView);
        showOpenReceiptsSwitch = layoutView.findViewById(R.id.daldaFenShowOpenReceiptsSwitch);
        showPreviewSwitch = layoutView.findViewById(R.id.daldaFenShowPreviewSwitch);
        showCashCountSwitch = layoutView.findViewById(R.id.daldaFenShowCashCountSwitch);
        showPaymentSwitch = layoutView.findViewById(R.id.daldaFenShowPaymentSwitch);
        showMemoSwitch = layoutView.findViewById(R.id.daldaFenShowMemoSwitch);
        showFinalCheckSwitch = layoutView.findViewById(R.id.daldaFenShowFinalCheckSwitch);

        miscTitleView = layoutView.findViewById(R.id.daldaFenMiscTitleTextView);
        defaultOpenReceiptsActionSpinner = layoutView.findViewById(R.id.daldaFenDefaultOpenReceiptsActionSpinner);
        defaultCancelReasonField = layoutView.findViewById(R.id.daldaFenDefaultCancelReceiptsReasonEditText);
        paymentStrategySpinner = layoutView.findViewById(R.id.daldaFenPaymentStrategySpinner);
        paymentStrategyContainer = (FrameLayout)layoutView.findViewById(R.id.daldaFenPaymentStrategyContainer);
        defaultMemoField = layoutView.findViewById(R.id.daldaFenDefaultMemoEditText);

        accountingSystemSpinner = layoutView.findViewById(R.id.accountingSystemSpinner);
        accountingSystemEditButton = layoutView.findViewById(R.id.accountingSystemEditBtn);

        emailAddressField = layoutView.findViewById(R.id.daldaFenEmailAddressEditText);
        emailFileTypeButton = layoutView.findViewById(R.id.daldaFenEmailFileTypeBtn);
        autoSendSwitch = layoutView.findViewById(R.id.enableDaldaFenAutoSendSwitch);

        printTitleView = layoutView.findViewById(R.id.daldaFenPrintTitleTextView);
        printProductGroupsSwitch = layoutView.findViewById(R.id.daldaFenPrintProductGroupsSwitch);
        printProductsSwitch = layoutView.findViewById(R.id.daldaFenPrintProductsSwitch);
        printCustomerGroupsSwitch = layoutView.findViewById(R.id.daldaFenPrintCustomerGroupsSwitch);
        printCustomersSwitch = layoutView.findViewById(R.id.daldaFenPrintCustomersSwitch);
        printUsersSwitch = layoutView.findViewById(R.id.daldaFenPrintUsersSwitch);
        printCancelationsSwitch = layoutView.findViewById(R.id.daldaFenPrintCancelationsSwitch);
        printPaymentsSwitch = layoutView.findViewById(R.id.daldaFenPrintPaymentsSwitch);
        printMoneyCountSwitch = layoutView.findViewById(R.id.daldaFenPrintMoneyCountSwitch);
        printCouponsSwitch = layoutView.findViewById(R.id.daldaFenPrintCoupons);
        printCustomerCreditsSwitch = layoutView.findViewById(R.id.daldaFenPrintCustomerCredits);
        printAverageTurnoverSwitch = layoutView.findViewById(R.id.daldaFenPrintAverageTurnover);
        printPaymentMethodsAndTaxSwitch = layoutView.findViewById(R.id.daldaFenPrintPaymentMethodsAndTax);
        printEndOfDaySwitch = layoutView.findViewById(R.id.daldaFenPrintEndOfDay);
        printTurnoverPerHourSwitch = layoutView.findViewById(R.id.daldaFenPrintTurnoverPerHour);
        printPriceLevelsSwitch = layoutView.findViewById(R.id.daldaFenPrintPriceLevels);
        printManualPriceSwitch = layoutView.findViewById(R.id.daldaFenPrintManualPrice);
        printDiscountsSwitch = layoutView.findViewById(R.id.daldaFenPrintDiscounts);

        return layoutView;
    }

    @Override
    public void onDestroyView() {
        // Drops all widget references so the destroyed view hierarchy is not held by the fragment,
        // which can outlive its view.
        super.onDestroyView();
        stepsTitleView = null;
        showOpenReceiptsSwitch = null;
        showPreviewSwitch = null;
        showCashCountSwitch = null;
        showPaymentSwitch = null;
        showMemoSwitch = null;
        showFinalCheckSwitch = null;

        miscTitleView = null;
        defaultOpenReceiptsActionSpinner = null;
        defaultCancelReasonField = null;
        paymentStrategySpinner = null;
        paymentStrategyContainer = null;
        defaultMemoField = null;
        accountingSystemSpinner = null;
        accountingSystemEditButton = null;
        emailAddressField = null;
        emailFileTypeButton = null;
        autoSendSwitch = null;

        printTitleView = null;
        printProductGroupsSwitch = null;
        printProductsSwitch = null;
        printCustomerGroupsSwitch = null;
        printCustomersSwitch = null;
        printUsersSwitch = null;
        printCancelationsSwitch = null;
        printPaymentsSwitch = null;
        printMoneyCountSwitch = null;
        printCouponsSwitch = null;
        printCustomerCreditsSwitch = null;
        printAverageTurnoverSwitch = null;
        printPaymentMethodsAndTaxSwitch = null;
        printEndOfDaySwitch = null;
        printTurnoverPerHourSwitch = null;
        printPriceLevelsSwitch = null;
        printManualPriceSwitch = null;
        printDiscountsSwitch = null;

        // Clearing the strategy makes the next load rebuild its view. The new layout's container
        // starts empty, and the name check would otherwise skip creation when the same strategy is
        // still selected.
        currentPaymentStrategy = null;
    }

    /****************************************************************************
     *
     * onPause()
     *
     ****************************************************************************/
    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause stores changes whenever the screen leaves the foreground. This runs
        // before onDestroyView clears the widgets.
        saveSettings();
    }

    /****************************************************************************
     *
     * onResume()
     *
     ****************************************************************************/
    @Override
    public void onResume() {
        super.onResume();
        // Re-reads every value on each resume, so the widgets always start from stored settings.
        // This runs after onViewCreated has installed the adapters that loadSettings casts and
        // indexes into.
        loadSettings();
    }

    /****************************************************************************
     *
     * onViewCreated(...)
     *
     ****************************************************************************/
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Toggling show-payment updates the strategy adapter's strike flag at once.
        // DALDAFEN_SHOW_PAYMENT itself is written only by saveSettings.
        showPaymentSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onShowPaymentToggled(buttonView, isChecked);
        });

        // register listener for open-receipts-action toggles
        OpenReceiptsAction[] openReceiptsActions = OpenReceiptsAction.values();
        // Spinner positions follow OpenReceiptsAction.values() order.
        // onDefaultOpenReceiptsActionSelected maps a position back with getByIndex and
        // loadSettings uses getIndex, so this label array must keep that order.
        int[] labels = new int[openReceiptsActions.length];
        for(int i = 0; i < openReceiptsActions.length; i++) {
            labels[i] = openReceiptsActions[i].getLabelResId();
        }
        defaultOpenReceiptsActionSpinner.setAdapter(new TextDrawableAdapter(view.getContext(), labels));
        defaultOpenReceiptsActionSpinner.setOnItemSelectedListener((spinner, view1, position, id) -> {
            onDefaultOpenReceiptsActionSelected(spinner, view1, position, id);
        });

        // register listener for payment-strategy-toggles
        PaymentStrategyAdapter adapter = new PaymentStrategyAdapter(view.getContext());
        // Seeded from the stored setting because showPaymentSwitch has not been loaded yet;
        // loadSettings only runs later, from onResume.
        adapter.setForceInputStrike(Setting.DALDAFEN_SHOW_PAYMENT.getBoolean());
        paymentStrategySpinner.setAdapter(adapter);
        paymentStrategySpinner.setOnItemSelectedListener((spinner, view1, position, id) -> {
            onPaymentStrategySelected(spinner, view1, position, id);
        });

        // register listener for accounting-system
        final String labelAccountingSystem = getString(R.string.lbl_accountingSystem);
        // One entry per AccountingSystem constant in values() order, with NONE shown as switched
        // off and the others prefixed by the accounting system label. saveSettings and
        // updateAccountingEditButton turn a position back into a constant with values()[position],
        // so no entry may be filtered out or reordered.
        List<String> entries = new ArrayList<>();
        for (AccountingSystem accountingSystem : AccountingSystem.values()) {
            if (accountingSystem == AccountingSystem.NONE) {
                entries.add(getString(R.string.lbl_switchedOff));
            } else {
                entries.add(labelAccountingSystem + " " + getString(accountingSystem.getLabelResId()));
            }
        }
        accountingSystemSpinner.setAdapter(new TextDrawableAdapter(view.getContext(), entries));
        accountingSystemSpinner.setOnItemSelectedListener((spinner, view1, position, id) -> {
            onAccountingSystemSelected(spinner, view1, position, id);
        });
        // Opens the separate accounting edit screen; nothing on this screen is saved by the click.
        accountingSystemEditButton.setOnClickListener(v -> {
            openAccountingEdit(v);
        });

        // register listener for file-type changes
        emailFileTypeButton.setOnClickListener(v -> {
            onEmailFileTypeClicked(v);
        });
    }

    /**
     * Static because it needs only the clicked view's context to start AccountingEditActivity.
     */
    private static void openAccountingEdit(View view) {
        Intent accountingEditIntent = new Intent(view.getContext(), AccountingEditActivity.class);
        view.getContext().startActivity(accountingEditIntent);
    }

    /**
     * Only refreshes the edit button's visibility; saveSettings stores the chosen system later, on
     * pause.
     */
    private void onAccountingSystemSelected(SpinnerWithLabel ref, View selectedItemView, int selectedIndex, long selectedId) {
        updateAccountingEditButton();
    }

    /**
     * Unlike most widgets on this screen, this selection is written to its Setting immediately
     * rather than on pause. The cancel reason field's visibility follows it at once.
     */
    private void onDefaultOpenReceiptsActionSelected(SpinnerWithLabel ref, View selectedItemView, int selectedIndex, long selectedId) {
        OpenReceiptsAction openReceiptsAction = OpenReceiptsAction.getByIndex(selectedIndex);
        Setting.DALDAFEN_DEFAULT_OPEN_RECEIPTS_ACTION.setValue(openReceiptsAction.name());

        if(openReceiptsAction.equals(OpenReceiptsAction.CANCEL)) {
            defaultCancelReasonField.setVisibility(View.VISIBLE);
        } else {
            defaultCancelReasonField.setVisibility(View.GONE);
        }
    }

    /**
     * Flips the stored export format: EXCEL becomes CSV, and any other value, including null,
     * becomes EXCEL.
     */
    private void onEmailFileTypeClicked(View view) {
        Setting setting = Setting.DALDAFEN_SEND_FILETYPE;
        String fileTypeString = setting.getValue();
        if(ExportFormat.EXCEL.name().equals(fileTypeString)) {
            setting.setValue(ExportFormat.CSV.name());
        } else {
            setting.setValue(ExportFormat.EXCEL.name());
        }

        // Saves first so pending edits in other widgets survive, because loadSettings overwrites
        // widgets with stored values. The reload then swaps the file type icon.
        saveSettings();
        loadSettings();
    }

    /**
     * Rebuilds the dynamic strategy view only when the selected code differs from the current
     * strategy's name. Reselecting the same entry keeps the existing view and whatever was entered
     * in it. The selected code itself is stored by saveSettings, not here.
     */
    private void onPaymentStrategySelected(SpinnerWithLabel ref, View selectedItemView, int selectedIndex, long selectedId) {
        PaymentStrategyAdapter.PaymentStrategy entry = (PaymentStrategyAdapter.PaymentStrategy)(ref.getAdapter().getItem(selectedIndex));
        if(entry != null) {
            if(currentPaymentStrategy == null || !entry.getCode().equals(currentPaymentStrategy.getName())) {
                // create new dynamic ui for the payment strategy
                String strategySaveState = Setting.DALDAFEN_PAYMENT_STRATEGY_SETTINGS.getValue();
                // The same stored state string is handed to whichever strategy is created,
                // whatever its code.
                currentPaymentStrategy = PaymentStrategies.createStrategy(entry.getCode(), strategySaveState);
                // The old view is removed before the new one is added, so the container holds one
                // strategy view at a time.
                paymentStrategyContainer.removeAllViews();
                View newView = currentPaymentStrategy.createView(ref.getContext(), paymentStrategyContainer);
                // Full width, with the height wrapped to the strategy's own content.
                ViewGroup.LayoutParams layoutParms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                paymentStrategyContainer.addView(newView, layoutParms);
            }
        }
    }

    private void onShowPaymentToggled(CompoundButton buttonView, boolean isChecked) {
        final PaddedAdapter adapter = (PaddedAdapter) paymentStrategySpinner.getAdapter();
        // Only a PaymentStrategyAdapter receives the flag. The current position is then set again
        // so the spinner's shown item reflects the change without moving the selection.
        if(adapter instanceof PaymentStrategyAdapter) {
            ((PaymentStrategyAdapter)adapter).setForceInputStrike(isChecked);
            int index = paymentStrategySpinner.getSelectedItemPosition();
            paymentStrategySpinner.setSelection(index, false, false);
        }
    }

    /**
     * Each widget is written only when its change check passes, so settings left untouched keep
     * their stored values. The order of blocks does not matter because each writes its own
     * Setting.
     */
    private void saveSettings() {
        if(showOpenReceiptsSwitch.getSilentChange()) {
            Setting.DALDAFEN_SHOW_OPEN_RECEIPTS.setBoolean(showOpenReceiptsSwitch.isCheckedAndResetSilent(true));
        }
        if(showPreviewSwitch.getSilentChange()) {
            Setting.DALDAFEN_SHOW_PREVIEW.setBoolean(showPreviewSwitch.isCheckedAndResetSilent(true));
        }
        if(showCashCountSwitch.getSilentChange()) {
            Setting.DALDAFEN_SHOW_CASH_COUNT.setBoolean(showCashCountSwitch.isCheckedAndResetSilent(true));
        }
        if(showPaymentSwitch.getSilentChange()) {
            Setting.DALDAFEN_SHOW_PAYMENT.setBoolean(showPaymentSwitch.isCheckedAndResetSilent(true));
        }
        if(showMemoSwitch.getSilentChange()) {
            Setting.DALDAFEN_SHOW_MEMO.setBoolean(showMemoSwitch.isCheckedAndResetSilent(true));
        }
        if(showFinalCheckSwitch.getSilentChange()) {
            Setting.DALDAFEN_SHOW_FINAL_CHECK.setBoolean(showFinalCheckSwitch.isCheckedAndResetSilent(true));
        }

        if(defaultCancelReasonField.isUserEdited()) {
            Setting.DALDAFEN_DEFAULT_CANCEL_RECEIPTS_REASON.setValue(defaultCancelReasonField.getTextAndResetEdited(true).toString());
        }
        if(defaultMemoField.isUserEdited()) {
            Setting.DALDAFEN_DEFAULT_MEMO.setValue(defaultMemoField.getTextAndResetEdited(true).toString());
        }
        if(paymentStrategySpinner.isSelectionChanged()) {
            // Only a PaymentStrategy item yields a code; any other object leaves
            // DALDAFEN_PAYMENT_STRATEGY as it was.
            Object selected = paymentStrategySpinner.getSelection(true);
            if(selected instanceof PaymentStrategyAdapter.PaymentStrategy) {
                Setting.DALDAFEN_PAYMENT_STRATEGY.setValue(((PaymentStrategyAdapter.PaymentStrategy)selected).getCode());
            }
        }
        // Strategy state is written on every save while a strategy exists, with no change check.
        if(currentPaymentStrategy != null) {
            final String stateStr = currentPaymentStrategy.saveState();
            Setting.DALDAFEN_PAYMENT_STRATEGY_SETTINGS.setValue(stateStr);
        }

        if (accountingSystemSpinner.isSelectionChanged()) {
            // The spinner position indexes straight into values(), matching the entry list built
            // in onViewCreated.
            AccountingSystem system = AccountingSystem.values()[accountingSystemSpinner.getSelectedItemPosition()];
            Setting.ACCOUNTING_SYSTEM.setValue(system.name());
        }

        if(autoSendSwitch.getSilentChange()) {
            Setting.DALDAFEN_AUTO_SEND.setBoolean(autoSendSwitch.isCheckedAndResetSilent(true));
        }
        if(emailAddressField.isUserEdited()) {
            Setting.DALDAFEN_SEND_EMAIL_ADDRESS.setValue(emailAddressField.getTextAndResetEdited(true).toString());
        }

        // A change in any one of the seventeen print switches rebuilds the whole list from all of
        // them, because the setting stores them together as a single string.
        if(printProductGroupsSwitch.getSilentChange() ||
           printProductsSwitch.getSilentChange() ||
           printCustomerGroupsSwitch.getSilentChange() ||
           printCustomersSwitch.getSilentChange() ||
           printUsersSwitch.getSilentChange() ||
           printCancelationsSwitch.getSilentChange() ||
           printPaymentsSwitch.getSilentChange() ||
           printMoneyCountSwitch.getSilentChange() ||
           printTurnoverPerHourSwitch.getSilentChange() ||
           printPriceLevelsSwitch.getSilentChange() ||
           printManualPriceSwitch.getSilentChange() ||
           printDiscountsSwitch.getSilentChange() ||

           printCouponsSwitch.getSilentChange() ||
           printCustomerCreditsSwitch.getSilentChange() ||
           printPaymentMethodsAndTaxSwitch.getSilentChange() ||
           printEndOfDaySwitch.getSilentChange() ||
           printAverageTurnoverSwitch.getSilentChange() ) {
            // comma separated list of the report types to print
            String modes = "";
            // The first entry never gets a separator. Each later step adds a comma whenever the
            // string is already non-empty, then the type name if its switch is on or nothing if it
            // is off. loadSettings reads the result back with a substring search, not by
            // splitting.
            modes += printProductGroupsSwitch.isCheckedAndResetSilent(true) ? ReportType.PRODUCTGROUPS.name() : "";
            modes += (modes.length() > 0 ? "," : "") + (printProductsSwitch.isCheckedAndResetSilent(true) ? ReportType.PRODUCTS.name() : "");
            modes += (modes.length() > 0 ? "," : "") + (printCustomerGroupsSwitch.isCheckedAndResetSilent(true) ? ReportType.CUSTOMERGROUPS.name() : "");
            modes += (modes.length() > 0 ? "," : "") + (printCustomersSwitch.isCheckedAndResetSilent(true) ? ReportType.CUSTOMERS.name() : "");
            modes += (modes.length() > 0 ? "," : "") + (printUsersSwitch.isCheckedAndResetSilent(true) ? ReportType.USERS.name() : "");
            modes += (modes.length() > 0 ? "," : "") + (printCancelationsSwitch.isCheckedAndResetSilent(true) ? ReportType.CANCELATIONS.name() : "");
            modes += (modes.length() > 0 ? "," : "") + (printPaymentsSwitch.isCheckedAndResetSilent(true) ? ReportType.PAYMENTS.name() : "");
            modes += (modes.length() > 0 ? "," : "") + (printMoneyCountSwitch.isCheckedAndResetSilent(true) ? ReportType.MONEYCOUNT.name() : "");
            modes += (modes.length() > 0 ? "," : "") + (printTurnoverPerHourSwitch.isCheckedAndResetSilent(true) ? ReportType.TURNOVERPERHOUR.name() : "");
            modes += (modes.length() > 0 ? "," : "") + (printPriceLevelsSwitch.isCheckedAndResetSilent(true) ? ReportType.PRICELEVELS.name() : "");
            modes += (modes.length() > 0 ? "," : "") + (printManualPriceSwitch.isCheckedAndResetSilent(true) ? ReportType.MANUALPRICE.name() : "");
            modes += (modes.length() > 0 ? "," : "") + (printDiscountsSwitch.isCheckedAndResetSilent(true) ? ReportType.DISCOUNTS.name() : "");
            modes += (modes.length() > 0 ? "," : "") + (printCouponsSwitch.isCheckedAndResetSilent(true) ? ReportType.COUPON.name() : "");
            modes += (modes.length() > 0 ? "," : "") + (printCustomerCreditsSwitch.isCheckedAndResetSilent(true) ? ReportType.CUSTOMERCREDIT.name() : "");
            modes += (modes.length() > 0 ? "," : "") + (printPaymentMethodsAndTaxSwitch.isCheckedAndResetSilent(true) ? ReportType.PAYMENTMETHODSANDTAX.name() : "");
            modes += (modes.length() > 0 ? "," : "") + (printEndOfDaySwitch.isCheckedAndResetSilent(true) ? ReportType.ENDOFDAY.name() : "");
            modes += (modes.length() > 0 ? "," : "") + (printAverageTurnoverSwitch.isCheckedAndResetSilent(true) ? ReportType.AVERAGETURNOVER.name() : "");

            // Written only inside this block, so the stored list stays untouched when no print
            // switch changed.
            Setting.DALDAFEN_PRINTMODE.setValue(modes);
        }
    }

    /**
     * Shows the button only for a real system on a supported edition-2, version-3.6 license.
     * Example: DatevExporter.isSupportedEdition() true, edition 2, version 3.6 and any system
     * other than NONE shows it; the same with version 3.5, edition 3 or NONE hides it.
     */
    private void updateAccountingEditButton() {
        final AccountingSystem system = AccountingSystem.values()[accountingSystemSpinner.getSelectedItemPosition()];

        if (system != AccountingSystem.NONE &&
            DatevExporter.isSupportedEdition() &&
            LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 &&
            LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)) {
            accountingSystemEditButton.setVisibility(View.VISIBLE);
        } else {
            accountingSystemEditButton.setVisibility(View.GONE);
        }
    }

    /**
     * Selects the stored strategy code in the spinner, then makes the container show that
     * strategy, using the same name check as onPaymentStrategySelected.
     */
    private void loadPaymentStrategy() {
        final String paymentStrategy = Setting.DALDAFEN_PAYMENT_STRATEGY.getValue();
        final PaymentStrategyAdapter adapter = (PaymentStrategyAdapter)paymentStrategySpinner.getAdapter();
        // The container is rebuilt only if the item at the index from indexOfCode is a
        // PaymentStrategy entry.
        final int index = adapter.indexOfCode(paymentStrategy);

        paymentStrategySpinner.setSelection(index, false, true);

        // update strategy
        Object selected = paymentStrategySpinner.getAdapter().getItem(index);
        if(selected instanceof PaymentStrategyAdapter.PaymentStrategy) {
            PaymentStrategyAdapter.PaymentStrategy strategyDef = (PaymentStrategyAdapter.PaymentStrategy)selected;

            if(currentPaymentStrategy == null || !strategyDef.getCode().equals(currentPaymentStrategy.getName())) {
                // create new dynamic ui for the payment strategy
                paymentStrategyContainer.removeAllViews();
                // Reads the shared state string only when a new strategy must be built; an
                // unchanged strategy keeps its live state.
                String strategyState = Setting.DALDAFEN_PAYMENT_STRATEGY_SETTINGS.getValue();
                currentPaymentStrategy = PaymentStrategies.createStrategy(strategyDef.getCode(), strategyState);
                View newView = currentPaymentStrategy.createView(paymentStrategyContainer.getContext(), paymentStrategyContainer);
                ViewGroup.LayoutParams layoutParms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                paymentStrategyContainer.addView(newView, layoutParms);
            }

        }
    }

    /**
     * Copies each stored value into its widget using the quiet setter variants, mirroring
     * saveSettings field by field.
     */
    private void loadSettings() {
        showOpenReceiptsSwitch.setCheckedQuietly(Setting.DALDAFEN_SHOW_OPEN_RECEIPTS.getBoolean(), true);
        showPreviewSwitch.setCheckedQuietly(Setting.DALDAFEN_SHOW_PREVIEW.getBoolean(), true);
        showCashCountSwitch.setCheckedQuietly(Setting.DALDAFEN_SHOW_CASH_COUNT.getBoolean(), true);
        showPaymentSwitch.setCheckedQuietly(Setting.DALDAFEN_SHOW_PAYMENT.getBoolean(), true);
        showMemoSwitch.setCheckedQuietly(Setting.DALDAFEN_SHOW_MEMO.getBoolean(), true);
        showFinalCheckSwitch.setCheckedQuietly(Setting.DALDAFEN_SHOW_FINAL_CHECK.getBoolean(), true);

        final String openReceiptsActionStr = Setting.DALDAFEN_DEFAULT_OPEN_RECEIPTS_ACTION.getValue();
        // The stored name is turned into an action and then into its spinner position, the same
        // index scheme as getByIndex on selection.
        final OpenReceiptsAction action = OpenReceiptsAction.getByName(openReceiptsActionStr);
        int index = action.getIndex();
        defaultOpenReceiptsActionSpinner.setSelection(index, false, true);

        defaultCancelReasonField.setTextKeepSelection(Setting.DALDAFEN_DEFAULT_CANCEL_RECEIPTS_REASON.getValue(), true);
        defaultMemoField.setTextKeepSelection(Setting.DALDAFEN_DEFAULT_MEMO.getValue(), true);

        // Depends on the adapter set in onViewCreated, which it casts to PaymentStrategyAdapter.
        loadPaymentStrategy();

        final AccountingSystem accountingSystem = AccountingSystem.fromName(Setting.ACCOUNTING_SYSTEM.getValue());
        // fromName converts the stored name; getIndex must agree with the values() order
        // saveSettings uses to map positions back.
        accountingSystemSpinner.setSelection(accountingSystem.getIndex(), true, true);
        // Must come after the selection is set, because the button's visibility depends on the
        // selected system.
        updateAccountingEditButton();

        emailAddressField.setTextKeepSelection(Setting.DALDAFEN_SEND_EMAIL_ADDRESS.getValue(), true);
        final String emailFileType = Setting.DALDAFEN_SEND_FILETYPE.getValue();
        // The icon shows EXCEL only for an exact EXCEL value; anything else shows the CSV icon,
        // matching the toggle rule in onEmailFileTypeClicked.
        if(ExportFormat.EXCEL.name().equals(emailFileType)) {
            emailFileTypeButton.setDrawables(null, UiUtils.getDrawable(emailFileTypeButton.getContext(), R.drawable.filetype_excel), null, null);
        } else {
            emailFileTypeButton.setDrawables(null, UiUtils.getDrawable(emailFileTypeButton.getContext(), R.drawable.filetype_csv), null, null);
        }
        autoSendSwitch.setCheckedQuietly(Setting.DALDAFEN_AUTO_SEND.getBoolean(), true);

        // Each print switch is checked when the stored string contains its report type name; an
        // empty string leaves all of them unchecked.
        printProductGroupsSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.PRODUCTGROUPS.name()), true);
        printProductsSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.PRODUCTS.name()), true);
        printCustomerGroupsSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.CUSTOMERGROUPS.name()), true);
        printCustomersSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.CUSTOMERS.name()), true);
        printUsersSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.USERS.name()), true);
        printCancelationsSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.CANCELATIONS.name()), true);
        printPaymentsSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.PAYMENTS.name()), true);
        printMoneyCountSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.MONEYCOUNT.name()), true);
        printCouponsSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.COUPON.name()), true);
        printCustomerCreditsSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.CUSTOMERCREDIT.name()), true);
        printAverageTurnoverSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.AVERAGETURNOVER.name()), true);
        printPaymentMethodsAndTaxSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.PAYMENTMETHODSANDTAX.name()), true);
        printEndOfDaySwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.ENDOFDAY.name()), true);
        printTurnoverPerHourSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.TURNOVERPERHOUR.name()), true);
        printPriceLevelsSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.PRICELEVELS.name()), true);
        printManualPriceSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.MANUALPRICE.name()), true);
        printDiscountsSwitch.setCheckedQuietly(Setting.DALDAFEN_PRINTMODE.getValue().contains(ReportType.DISCOUNTS.name()), true);

        // Runs last so the edition and license rules override any visibility set earlier in the
        // load, such as the cancel reason field.
        applyEditionVisibility();
    }
}
