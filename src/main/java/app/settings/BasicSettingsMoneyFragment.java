/*
 * Lets the user edit money settings: currency, tax handling, alternative tax labels, price levels,
 * price level mode, payment process mode and payment methods. onCreateView binds the views and
 * onViewCreated attaches adapters and listeners. onResume then runs loadSettings, which copies
 * stored Setting values into the widgets and recomputes visibility. saveSettings writes back only
 * the widgets whose change flags are set; it runs on pause, after a tax spinner change made by the
 * user, and before the currency dialog opens. Which controls appear depends on the licensed
 * edition level, the stored tax settings, the licensed version and the payment feature.
 */
package app.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.dialogs.BaseThemedActivity;
import app.dialogs.PaddedAdapter;
import app.dialogs.TextDrawableAdapter;
import app.model.LicenseManager;
import app.model.PaymentMethod;
import app.model.PriceLevel;
import app.model.Setting;
import app.ui2.ActionDialog;
import app.ui2.HtmlDialogs;
import ui.tse.PaymentModeAdapter;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.products.ProductPriceLevelRuleEditActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewWithoutSlider;

public class BasicSettingsMoneyFragment extends Fragment {
    private EditTextWithLabel currencyEdit;
    private SpinnerWithLabel taxHandlingSpinner;
    private SpinnerWithLabel taxAlternativeHandlingSpinner;
    private EditTextWithLabel taxAlternative1Edit;
    private EditTextWithLabel taxAlternative2Edit;
    private ViewGroup priceLevelContainer;
    private ImageView priceLevelHelpIcon;
    private ListViewWithoutSlider priceLevelList;
    private ButtonWithScaledImage priceLevelRulesButton;
    private SpinnerWithLabel priceLevelModeSpinner;
    private SpinnerWithLabel paymentProcessModeSpinner;
    private ViewGroup paymentMethodsContainer;
    private ImageView paymentMethodsHelpIcon;
    private ListViewWithoutSlider paymentMethodsList;
    private ButtonWithScaledImage paymentMethodsAddButton;

    /**
     * Shared by both tax spinners, because a change to either one can show or hide other controls.
     */
    private final SpinnerWithLabel.SpinnerItemSelectedListener spinnerItemSelectedListener =
            this::onSpinnerItemSelected;

    /**
     * Attached to priceLevelList as its item click listener in onViewCreated. Selection is
     * compared by identity: tapping the level that is already selected clears the selection, and
     * tapping any other level selects it.
     */
    private final AdapterView.OnItemSelectedListener priceLevelItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapterView, View selectedView, int position, long id) {
            PriceLevelAdapter priceLevelAdapter = (PriceLevelAdapter) priceLevelList.getAdapter();
            PriceLevel priceLevel = (PriceLevel) priceLevelAdapter.getItem(position);

            if(priceLevelAdapter.getSelectedPriceLevel() == priceLevel) {
                priceLevelAdapter.setSelectedPriceLevel(null);
            }
            else {
                priceLevelAdapter.setSelectedPriceLevel(priceLevel);
            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Same toggle logic as the price level listener, applied to the payment method list's adapter.
     */
    private final AdapterView.OnItemSelectedListener paymentMethodItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapterView, View selectedView, int position, long id) {
            PaymentMethodAdapter paymentMethodAdapter = ((PaymentMethodAdapter) paymentMethodsList.getAdapter());
            PaymentMethod paymentMethod = (PaymentMethod) paymentMethodAdapter.getItem(position);

            if(paymentMethodAdapter.getSelectedItem() == paymentMethod) {
                paymentMethodAdapter.setSelectedItem(null);
            }
            else {
                paymentMethodAdapter.setSelectedItem(paymentMethod);
            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };


    /**
     * Everything is hidden first, so each edition case only has to switch on what it offers.
     * Edition levels outside 0 to 3 leave every control hidden, except the payment methods when
     * the payment feature is licensed. Example: edition 2 with TAX_HANDLING 1 and
     * TAX_ALTERNATIVE_HANDLING 0 shows the currency, the tax handling spinner, the alternative
     * handling spinner and the payment methods, but not the two label fields.
     */
    private void updateVisibility() {
        currencyEdit.setVisibility(View.GONE);
        taxHandlingSpinner.setVisibility(View.GONE);
        taxAlternativeHandlingSpinner.setVisibility(View.GONE);
        taxAlternative1Edit.setVisibility(View.GONE);
        taxAlternative2Edit.setVisibility(View.GONE);
        priceLevelContainer.setVisibility(View.GONE);
        priceLevelRulesButton.setVisibility(View.GONE);
        priceLevelModeSpinner.setVisibility(View.GONE);
        paymentProcessModeSpinner.setVisibility(View.GONE);
        paymentMethodsContainer.setVisibility(View.GONE);

        switch(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION)) {
            case 0:
            case 1:
                currencyEdit.setVisibility(View.VISIBLE);
                break;
            case 2:
                currencyEdit.setVisibility(View.VISIBLE);
                taxHandlingSpinner.setVisibility(View.VISIBLE);

                // A stored value of 0 is position 0 of the tax handling spinner. Any other value
                // reveals the alternative handling spinner, and a nonzero alternative handling
                // value also reveals both label fields.
                if(Setting.TAX_HANDLING.getLong() != 0) {
                    taxAlternativeHandlingSpinner.setVisibility(View.VISIBLE);
                    if(Setting.TAX_ALTERNATIVE_HANDLING.getLong() != 0) {
                        taxAlternative1Edit.setVisibility(View.VISIBLE);
                        taxAlternative2Edit.setVisibility(View.VISIBLE);
                    }
                }

                // The price level list, the rules button and both mode spinners require a licensed
                // version of at least 4.0.
                if(LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0)) {
                    priceLevelContainer.setVisibility(View.VISIBLE);
                    priceLevelRulesButton.setVisibility(View.VISIBLE);
                    priceLevelModeSpinner.setVisibility(View.VISIBLE);
                    paymentProcessModeSpinner.setVisibility(View.VISIBLE);
                }

                paymentMethodsContainer.setVisibility(View.VISIBLE);
                break;
            // Edition 3 shows the alternative handling spinner based on the stored value, but
            // never the main tax handling spinner, the rules button, the label fields or the
            // payment process mode.
            case 3:
                currencyEdit.setVisibility(View.VISIBLE);

                if(Setting.TAX_HANDLING.getLong() != 0) {
                    taxAlternativeHandlingSpinner.setVisibility(View.VISIBLE);
                }

                priceLevelContainer.setVisibility(View.VISIBLE);
                priceLevelModeSpinner.setVisibility(View.VISIBLE);
                paymentMethodsContainer.setVisibility(View.VISIBLE);
                break;
        }

        // Applied after the switch, so the payment feature shows payment methods for every edition
        // level.
        if(LicenseManager.hasFeature(LicenseManager.Feature.PAYMENT)) {
            paymentMethodsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saving and relayout happen only when the owning activity is a BaseThemedActivity that
     * reports user interaction. Selection events that arrive before that are ignored. In any other
     * activity this path never saves, and values are stored on pause instead.
     */
    private void onSpinnerItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int i, long l) {
        Activity activity = getActivity();
        if(activity instanceof BaseThemedActivity && (((BaseThemedActivity) activity).userInteracted)) {
            saveSettings();
            updateVisibility();
        }
    }

    /**
     * Only result code 3 applies the entered text; any other dismissal leaves the currency
     * untouched. Unsaved widget edits are written first, because loadSettings afterwards reloads
     * every widget from storage and would otherwise overwrite them. An unchanged value skips both
     * steps.
     */
    private void onCurrencyDialogDismiss(final ActionDialog dialog, DialogInterface dialogInterface) {
        if(dialog.getResultCode() == 3) {
            String newValue = dialog.getInputText().trim();
            Setting setting = Setting.CURRENCY;
            if (!setting.getValue().equals(newValue)) {
                saveSettings();
                setting.setValue(newValue);
                loadSettings();
            }
        }
    }

    /**
     * Refreshes the list so that a name or other change made in the edit dialog appears in the
     * list.
     */
    private void onPaymentMethodDialogDismiss(DialogInterface dialog) {
        paymentMethodsList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Pending edits are saved before the dialog opens, and input is limited to 10 characters.
     */
    private void showCurrencyDialog(View v) {
        saveSettings();
        final ActionDialog dialog = new ActionDialog(v.getContext());
        dialog.setTitle(R.string.lbl_currency);
        dialog.setInputHelpTextRes(R.string.helpTxt_currency);
        dialog.setInputMaxLength(10);
        dialog.setInputText(Setting.CURRENCY.getValue());
        dialog.showInputField(true);
        dialog.setMessageRes(R.string.txt_currencyHint);
        dialog.setActionButtonTextRes(R.string.lbl_OK);
        dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        dialog.getInputField().setSingleLine(true);
        dialog.show();
        dialog.setOnDismissListener(dialogInterface -> onCurrencyDialogDismiss(dialog, dialogInterface));
    }

    private static void openPriceLevelRules(View view) {
        Intent editIntent = new Intent(view.getContext(), ProductPriceLevelRuleEditActivity.class);
        view.getContext().startActivity(editIntent);
    }

    private static void showPriceLevelHelp(View v) {
        HtmlDialogs.showHtmlResourceDialog(v.getContext(), R.string.helpTxt_priceLevels);
    }

    /**
     * The new method gets the localized "new" label as its name. Pending PaymentMethod changes are
     * flushed and the list selection is cleared before the editor opens on it. When the editor is
     * dismissed, the list is refreshed.
     */
    private void addPaymentMethod(View view) {
        PaymentMethod paymentMethod = PaymentMethod.create();
        paymentMethod.setName(getString(R.string.lbl_new));
        PaymentMethod.flushPending();

        ((PaymentMethodAdapter)paymentMethodsList.getAdapter()).setSelectedItem(null);

        PaymentMethodEditDialog paymentMethodEditDialog = new PaymentMethodEditDialog(view.getContext());
        paymentMethodEditDialog.setPaymentMethod(paymentMethod);
        paymentMethodEditDialog.setOnDismissListener(this::onPaymentMethodDialogDismiss);
        paymentMethodEditDialog.show();
    }

    private static void showPaymentMethodsHelp(View view) {
        HtmlDialogs.showHtmlResourceDialog(view.getContext(), R.string.helpTxt_paymentMethods);
    }


    /**
     * The tax spinners store their position, while the price level mode and payment process mode
     * spinners store the selected item id cast to int, because their adapters map ids to mode
     * values.
     */
    private void saveSettings() {
        if(taxHandlingSpinner.isSelectionChanged()) {
            Setting.TAX_HANDLING.setLongValue(taxHandlingSpinner.getSelectedPosition(true));
        }
        if(taxAlternativeHandlingSpinner.isSelectionChanged()) {
            Setting.TAX_ALTERNATIVE_HANDLING.setLongValue(taxAlternativeHandlingSpinner.getSelectedPosition(true));
        }

        if(taxAlternative1Edit.isUserEdited()) {
            Setting.TAX_ALTERNATIVE_LABEL1.setValue(taxAlternative1Edit.getTextAndResetEdited(true).toString());
        }
        if(taxAlternative2Edit.isUserEdited()) {
            Setting.TAX_ALTERNATIVE_LABEL2.setValue(taxAlternative2Edit.getTextAndResetEdited(true).toString());
        }

        if(priceLevelModeSpinner.isSelectionChanged()) {
            Setting.PRODUCT_PRICE_LEVEL_MODE.setLongValue(
                    (int) priceLevelModeSpinner.getSelectedId(true)
            );
        }

        if(paymentProcessModeSpinner.isSelectionChanged()) {
            Setting.PAYMENT_PROCESS_MODE.setLongValue(
                    (int) paymentProcessModeSpinner.getSelectedId(true)
            );
        }

        // alternative handling only available and useful when normal Tax handling is set
        if(Setting.TAX_HANDLING.getLong() == 0) {
            // This overrides whatever the alternative spinner just stored. For example, with
            // TAX_HANDLING 0 and the alternative spinner changed to 2, the stored value is 2 for a
            // moment and then reset to 0.
            Setting.TAX_ALTERNATIVE_HANDLING.setLongValue(0L);
        }
    }

    /**
     * Pushes stored values into every widget, then recomputes visibility, so the shown controls
     * match the settings just loaded.
     */
    private void loadSettings() {
        currencyEdit.setTextKeepSelection(Setting.CURRENCY.getValue(), true);
        taxHandlingSpinner.setSelection((int) Setting.TAX_HANDLING.getLong(), false, true);
        taxAlternativeHandlingSpinner.setSelection((int) Setting.TAX_ALTERNATIVE_HANDLING.getLong(), false, true);

        Setting setting = Setting.TAX_ALTERNATIVE_LABEL1;
        // A null or empty label is replaced by its localized default and saved to the Setting, so
        // the field never shows blank.
        if(setting.getValue() == null || setting.getValue().isEmpty()) {
            setting.setValue(getString(R.string.txt_taxAlternativeLabel1_defaultValue));
        }
        setting = Setting.TAX_ALTERNATIVE_LABEL2;
        if(setting.getValue() == null || setting.getValue().isEmpty()) {
            setting.setValue(getString(R.string.txt_taxAlternativeLabel2_defaultValue));
        }
        taxAlternative1Edit.setTextKeepSelection(Setting.TAX_ALTERNATIVE_LABEL1.getValue(), true);
        taxAlternative2Edit.setTextKeepSelection(Setting.TAX_ALTERNATIVE_LABEL2.getValue(), true);

        // The list is only refreshed when it holds a PriceLevelAdapter, which onViewCreated
        // installs.
        BaseAdapter priceLevelAdapter = priceLevelList.getAdapter();
        if (priceLevelAdapter instanceof PriceLevelAdapter) {
            priceLevelAdapter.notifyDataSetChanged();
        }

        // PRODUCT_PRICE_LEVEL_MODE holds a mode value, not a position; positionOf converts it into
        // the spinner position to select.
        PaddedAdapter adapter = (PaddedAdapter) priceLevelModeSpinner.getAdapter();
        if(adapter instanceof EnumSpinnerAdapter) {
            int index = ((EnumSpinnerAdapter) adapter)
                    .positionOf(
                            Setting.PRODUCT_PRICE_LEVEL_MODE.getIntValue()
                    );
            priceLevelModeSpinner.setSelection(index, false, true);
        }

        adapter = (PaddedAdapter) paymentProcessModeSpinner.getAdapter();
        // PAYMENT_PROCESS_MODE holds a code, which indexOfCode maps to the matching spinner index.
        if(adapter instanceof PaymentModeAdapter) {
            int index = ((PaymentModeAdapter) adapter).indexOfCode(
                            Setting.PAYMENT_PROCESS_MODE.getIntValue()
                    );
            paymentProcessModeSpinner.setSelection(index, false, true);
        }

        updateVisibility();
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewContainer, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View rootView = layoutInflater.inflate(R.layout.fragment_basicsettings_money, viewContainer, false);

        currencyEdit = rootView.findViewById(R.id.currencyEditText);
        taxHandlingSpinner = rootView.findViewById(R.id.taxHandlingSpinner);
        taxAlternativeHandlingSpinner = rootView.findViewById(R.id.taxAlternativeHandlingSpinner);
        taxAlternative1Edit = rootView.findViewById(R.id.taxAlternative1EditText);
        taxAlternative2Edit = rootView.findViewById(R.id.taxAlternative2EditText);

        priceLevelContainer = rootView.findViewById(R.id.priceLevelContainer);
        priceLevelHelpIcon = rootView.findViewById(R.id.priceLevelHelpIcon);
        priceLevelList = rootView.findViewById(R.id.priceLevelListView);
        priceLevelRulesButton = rootView.findViewById(R.id.priceLevelEditRulesBtn);
        priceLevelModeSpinner = rootView.findViewById(R.id.priceLevelModeSpinner);
        paymentProcessModeSpinner = rootView.findViewById(R.id.paymentProcessModeSpinner);

        paymentMethodsContainer = rootView.findViewById(R.id.paymentMethodsContainer);
        paymentMethodsHelpIcon = rootView.findViewById(R.id.paymentMethodsHelpIcon);
        paymentMethodsList = rootView.findViewById(R.id.paymentMethodsListView);
        paymentMethodsAddButton = rootView.findViewById(R.id.paymentMethodsAddBtn);

        return rootView;
    }


    @Override
    public void onDetach() {
        // All view references are cleared here; onCreateView binds them again when a new view is
        // created.
        super.onDetach();
        currencyEdit = null;
        taxHandlingSpinner = null;
        taxAlternativeHandlingSpinner = null;
        taxAlternative1Edit = null;
        taxAlternative2Edit = null;
        priceLevelContainer = null;
        priceLevelHelpIcon = null;
        priceLevelList = null;
        priceLevelRulesButton = null;
        priceLevelModeSpinner = null;
        paymentProcessModeSpinner = null;
        paymentMethodsContainer = null;
        paymentMethodsHelpIcon = null;
        paymentMethodsList = null;
        paymentMethodsAddButton = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps edits when the user leaves the screen.
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made elsewhere, such as in the rule editor
        // activity.
        loadSettings();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Runs before onResume, so the adapters installed here are in place when loadSettings
        // selects entries by position.
        super.onViewCreated(view, savedInstanceState);

        // The currency field is read-only and clickable, so it can only be changed through the
        // currency dialog.
        currencyEdit.setClickable(true);
        currencyEdit.setIsReadonly(true);
        currencyEdit.setOnClickListener(this::showCurrencyDialog);

        // Caption order defines the stored TAX_HANDLING value: 0 gross hidden, 1 gross, 2 net.
        // Only 0 keeps alternative handling off.
        int[] captions = {R.string.txt_taxHandling_gross_hide, R.string.txt_taxHandling_gross, R.string.txt_taxHandling_net};
        TextDrawableAdapter adapter = new TextDrawableAdapter(view.getContext(), captions);
        taxHandlingSpinner.setAdapter(adapter);
        taxHandlingSpinner.setOnItemSelectedListener(spinnerItemSelectedListener);

        // Caption order defines TAX_ALTERNATIVE_HANDLING: 0 switched off, 1 and 2 the two
        // defaults, 3 ask during payment. Any nonzero value reveals the label fields.
        captions = new int[] { R.string.lbl_switchedOff, R.string.txt_taxAlternativeHandling_default1, R.string.txt_taxAlternativeHandling_default2, R.string.txt_taxAlternativeHandling_askDuringPayment};
        adapter = new TextDrawableAdapter(view.getContext(), captions);
        taxAlternativeHandlingSpinner.setAdapter(adapter);
        taxAlternativeHandlingSpinner.setOnItemSelectedListener(spinnerItemSelectedListener);

        priceLevelHelpIcon.setOnClickListener(BasicSettingsMoneyFragment::showPriceLevelHelp);
        priceLevelList.setItemsClickable(true);
        // Price levels are picked by item click through priceLevelItemSelectedListener; the rules
        // button opens a separate editor activity.
        priceLevelList.setAdapter(new PriceLevelAdapter());
        priceLevelList.setOnItemClickListener(priceLevelItemSelectedListener);
        priceLevelRulesButton.setOnClickListener(BasicSettingsMoneyFragment::openPriceLevelRules);

        priceLevelModeSpinner.setAdapter(new EnumSpinnerAdapter(view.getContext()));
        paymentProcessModeSpinner.setAdapter(new PaymentModeAdapter(view.getContext()));

        paymentMethodsHelpIcon.setOnClickListener(BasicSettingsMoneyFragment::showPaymentMethodsHelp);
        paymentMethodsList.setItemsClickable(true);
        paymentMethodsList.setAdapter(new PaymentMethodAdapter());
        paymentMethodsList.setOnItemClickListener(paymentMethodItemSelectedListener);
        paymentMethodsAddButton.setOnClickListener(this::addPaymentMethod);

    }
}
