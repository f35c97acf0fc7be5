/*
 * Edits one AccountingRule in a dialog whose visible fields depend on the account group. loadRule
 * stores the rule and group; show then calls updateScreen, which picks the visible fields and
 * copies the rule's values into them, and saveScreen copies the fields back into the same rule
 * object. Any change in the four product or customer selections runs saveScreen and then
 * updateScreen, so the rule object changes while the dialog is still open. The close button saves
 * once more after checking the account number, while cancel only dismisses.
 */
package accounting2;

import android.content.Context;
import android.view.View;
import android.view.Window;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;

import app.model.Customer;
import app.model.CustomerGroup;
import app.model.RecordType;
import app.model.PaymentMethod;
import app.model.Product;
import app.model.ProductGroup;

import accounting.AccountGroup;
import accounting.AccountingRule;

import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;

import app.util.Utility;

import java.util.List;

public class AccountingRuleEditDialog extends ImmersiveDialog {

    private Context context;

    private SelectionButtonWithLabel productGroupSelection;
    private SelectionButtonWithLabel productSelection;
    private SelectionButtonWithLabel customerGroupSelection;
    private SelectionButtonWithLabel customerSelection;
    private EditTextWithLabel taxPercentageInput;
    private SelectionButtonWithLabel paymentMethodSelection;
    private EditTextWithLabel keywordInput;
    private NumberPickerWithLabel accountNumberPicker;
    private SwitchWithLabel aggregateBookingsSwitch;
    private ButtonWithScaledImage closeButton;
    private ButtonWithScaledImage cancelButton;

    /**
     * Null until loadRule; saveScreen and updateScreen do nothing while it is null.
     */
    private AccountingRule rule = null;
    /**
     * Default group with no case in updateScreen, so every optional field stays hidden and only
     * the account number picker shows.
     */
    private AccountGroup accountType = AccountGroup.OTHER_ACCOUNTS;

    private SelectionButtonWithLabel.SelectionChangedListener selectionListener = new SelectionButtonWithLabel.SelectionChangedListener() {

        @Override
        public void onSelectionCleared() {
        }

        @Override
        public void onSelectionChanged(List selectedEntities) {
            // Saving first keeps text, number and switch edits: updateScreen rewrites every field
            // from the rule, so unsaved input would be replaced by the rule's old values.
            // Rerunning updateScreen also re-applies the group-or-single visibility after the
            // selection changed.
            saveScreen();
            updateScreen();
        }
    };

    public AccountingRuleEditDialog(Context context) {
        super(context);

        this.context = context;

        // Window features must be requested before setContentView, so the title bar is removed
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_accounting_rule_edit_dialog);

        productGroupSelection = (SelectionButtonWithLabel) findViewById(R.id.productGroupSelection);
        productSelection = (SelectionButtonWithLabel) findViewById(R.id.productSelection);
        customerGroupSelection = (SelectionButtonWithLabel) findViewById(R.id.customerGroupSelection);
        customerSelection = (SelectionButtonWithLabel) findViewById(R.id.customerSelection);

        taxPercentageInput = (EditTextWithLabel) findViewById(R.id.taxPercentageInput);
        keywordInput = (EditTextWithLabel) findViewById(R.id.keywordEditText);
        paymentMethodSelection = (SelectionButtonWithLabel) findViewById(R.id.paymentMethodSelection);
        accountNumberPicker = (NumberPickerWithLabel)findViewById(R.id.accountNumberPicker);
        aggregateBookingsSwitch = (SwitchWithLabel) findViewById(R.id.aggregateBookingsSwitch);
        closeButton = (ButtonWithScaledImage) findViewById(R.id.closeBtn);
        cancelButton = (ButtonWithScaledImage) findViewById(R.id.cancelBtn);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An account number of 0, the picker's minimum, is rejected with a toast and the
                // dialog stays open; any value from 1 to 9999999 saves and closes.
                if(getAccountNumberPicker(AccountingRuleEditDialog.this).getValue(false) <= 0) {
                    ToastHelper.showMessageWithDuration(getContext(), R.string.txt_accountingEnterAccountNumber, 900);
                } else {
                    saveScreen();
                    dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without saveScreen, but selection changes were already written into the
                // rule by selectionListener, so cancelling does not undo those.
                dismiss();
            }
        });

        // Each selection list gets all entities of its type, allows several choices and may stay
        // empty; an empty list is what updateScreen treats as an unused product or customer
        // criterion.
        productGroupSelection.setEntities(RecordType.PRODUCTGROUP, ProductGroup.getAll(), ProductGroup.findById(-1L));
        productGroupSelection.setMultiselect(true);
        productGroupSelection.setAllowEmpty(true);
        productSelection.setEntities(RecordType.PRODUCT, Product.getSortedProducts(), Product.getById(-1L));
        productSelection.setMultiselect(true);
        productSelection.setAllowEmpty(true);
        customerGroupSelection.setEntities(RecordType.CUSTOMERGROUP, CustomerGroup.getAll(), CustomerGroup.findById(-1L));
        customerGroupSelection.setMultiselect(true);
        customerGroupSelection.setAllowEmpty(true);
        customerSelection.setEntities(RecordType.CUSTOMER, Customer.getAll(), Customer.findById(-1L));
        customerSelection.setMultiselect(true);
        customerSelection.setAllowEmpty(true);
        paymentMethodSelection.setEntities(RecordType.PAYMENTMETHOD, PaymentMethod.getAll(true, true, true), null);
        paymentMethodSelection.setMultiselect(true);
        paymentMethodSelection.setAllowEmpty(true);

        // Only these four selections trigger save and refresh; the payment method selection has no
        // listener, and its value is copied into the rule whenever saveScreen runs.
        productGroupSelection.setOnSelectionChangedListener(selectionListener);
        productSelection.setOnSelectionChangedListener(selectionListener);
        customerGroupSelection.setOnSelectionChangedListener(selectionListener);
        customerSelection.setOnSelectionChangedListener(selectionListener);

        taxPercentageInput.setSuffixText("%");
        // On leaving a non-empty field, the text is reformatted rounded to two decimals; text that
        // does not parse becomes 0.0, so "abc" turns into a formatted zero. Empty text is left
        // alone so it still means no amount.
        taxPercentageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && getTaxPercentageInput(AccountingRuleEditDialog.this).getText().toString().trim().length() > 0) {
                    getTaxPercentageInput(AccountingRuleEditDialog.this).setText(Utility.formatRounded(
                            Utility.parseDoubleOrDefault(getTaxPercentageInput(AccountingRuleEditDialog.this).getText().toString(), 0.0),
                            2,
                            Utility.UP_TO_TWO_DECIMAL_FORMAT));
                }
            }
        });
        
      	// Whole numbers from 0 to 9999999 are typed in directly, since the step buttons are
      	// hidden; that range fits the int cast in saveScreen.
      	accountNumberPicker.setButtonsVisible(false);
      	accountNumberPicker.setMinValue(0);
      	accountNumberPicker.setMaxValue(9999999);
      	accountNumberPicker.setNumberOfAllowedDecimalPlaces(0);
    }
    
    /**
     * Static accessors the anonymous listeners use to reach this dialog's private widgets.
     */
    static NumberPickerWithLabel getAccountNumberPicker(AccountingRuleEditDialog dialog) {
    	return dialog.accountNumberPicker;
    }
    
    static EditTextWithLabel getTaxPercentageInput(AccountingRuleEditDialog d) {
        return d.taxPercentageInput;
    }

    /**
     * Package-level entry points that run saveScreen or updateScreen on the given dialog.
     */
    static void invokeSaveScreen(AccountingRuleEditDialog d) {
        d.saveScreen();
    }

    static void invokeUpdateScreen(AccountingRuleEditDialog d) {
        d.updateScreen();
    }


    /**
     * The product group selection is stored through setTaxes, products through setGroups, customer
     * groups through setRegions and customers through setProducts; updateScreen reads them back
     * through the matching getters, so each pair must be changed together.
     */
    private void saveScreen() {
        if (rule == null) {
            return;
        }

        rule.setTaxes(productGroupSelection.getSelectedList(true));
        rule.setGroups(productSelection.getSelectedList(true));
        rule.setRegions(customerGroupSelection.getSelectedList(true));
        rule.setProducts(customerSelection.getSelectedList(true));
        // Blank text stores null, meaning no amount, while non-numeric text stores 0.0, so "" and
        // "abc" are saved differently.
        if (taxPercentageInput.getText().toString().trim().length() == 0) {
            rule.setAmount(null);
        } else {
            rule.setAmount(Utility.parseDoubleOrDefault(taxPercentageInput.getText().toString(), 0.0));
        }
        rule.setReceipts(paymentMethodSelection.getSelectedList(true));
        rule.setKeyword(keywordInput.getText().toString());
        rule.setAccount((int)accountNumberPicker.getValue(true));
        // The aggregate bookings switch drives the rule's enabled flag, which onAddRuleClicked
        // sets to true for new rules.
        rule.setEnabled(aggregateBookingsSwitch.isCheckedAndResetSilent(true));
    }

    /**
     * Chooses the visible fields for accountType, then fills every field from the rule; runs on
     * show and after each change in the four product or customer selections.
     */
    private void updateScreen() {
        if (rule == null) {
            return;
        }

        // All optional fields start hidden so each case only lists what it shows; the account
        // number picker is never hidden here.
        productGroupSelection.setVisibility(View.GONE);
        productSelection.setVisibility(View.GONE);
        customerGroupSelection.setVisibility(View.GONE);
        customerSelection.setVisibility(View.GONE);
        taxPercentageInput.setVisibility(View.GONE);
        paymentMethodSelection.setVisibility(View.GONE);
        keywordInput.setVisibility(View.GONE);
        aggregateBookingsSwitch.setVisibility(View.GONE);

        switch (accountType) {
            case EXPENSE_ACCOUNTS:
                taxPercentageInput.setVisibility(View.VISIBLE);
                keywordInput.setVisibility(View.VISIBLE);
                aggregateBookingsSwitch.setVisibility(View.VISIBLE);
                break;

            case REVENUE_ACCOUNTS:
                productGroupSelection.setVisibility(View.VISIBLE);
                productSelection.setVisibility(View.VISIBLE);
                customerGroupSelection.setVisibility(View.VISIBLE);
                customerSelection.setVisibility(View.VISIBLE);
                taxPercentageInput.setVisibility(View.VISIBLE);
                keywordInput.setVisibility(View.VISIBLE);
                aggregateBookingsSwitch.setVisibility(View.VISIBLE);
                break;

            case FINANCIAL_ACCOUNTS:
                paymentMethodSelection.setVisibility(View.VISIBLE);
                break;

            case COUPONANDPAYABLES_ACCOUNTS:
                productGroupSelection.setVisibility(View.VISIBLE);
                productSelection.setVisibility(View.VISIBLE);
                customerGroupSelection.setVisibility(View.VISIBLE);
                customerSelection.setVisibility(View.VISIBLE);
                taxPercentageInput.setVisibility(View.VISIBLE);
                keywordInput.setVisibility(View.VISIBLE);
                aggregateBookingsSwitch.setVisibility(View.VISIBLE);

                break;
        }

        // Loaded before the visibility checks below, which read the same rule lists.
        productGroupSelection.setSelectedEntities(rule.getTaxes(), true);
        productSelection.setSelectedEntities(rule.getGroups(), true);
        customerGroupSelection.setSelectedEntities(rule.getRegions(), true);
        customerSelection.setSelectedEntities(rule.getProducts(), true);

        // a rule is bound either to groups or to single entries, so only the filled selection is shown
        if (rule.getTaxes().size() > 0) {
            productGroupSelection.setVisibility(View.VISIBLE);
            productSelection.setVisibility(View.GONE);
        } else if (rule.getGroups().size() > 0) {
            productGroupSelection.setVisibility(View.GONE);
            productSelection.setVisibility(View.VISIBLE);
        }

        // As with products, a filled customer-group list hides the single-customer selection and
        // the reverse; with both empty, the switch's choice stands. Because this runs after the
        // switch, a filled list shows its selection even where the case hid it.
        if (rule.getRegions().size() > 0) {
            customerGroupSelection.setVisibility(View.VISIBLE);
            customerSelection.setVisibility(View.GONE);
        } else if (rule.getProducts().size() > 0) {
            customerGroupSelection.setVisibility(View.GONE);
            customerSelection.setVisibility(View.VISIBLE);
        }

        // A null amount shows as an empty field, which saveScreen turns back into null, so "no
        // amount" survives a save and reload.
        if (rule.getAmount() == null) {
            taxPercentageInput.setText("");
        } else {
            taxPercentageInput.setText(Utility.formatRounded(rule.getAmount(), 2, Utility.UP_TO_TWO_DECIMAL_FORMAT));
        }

        paymentMethodSelection.setSelectedEntities(rule.getReceipts(), true);
        keywordInput.setText(rule.getKeyword());
        accountNumberPicker.setValue(rule.getAccount(), false, true);
        aggregateBookingsSwitch.setCheckedQuietly(rule.isEnabled(), true);
    }

    /**
     * Only stores the rule and group; show fills the fields through updateScreen, so this must be
     * called before show.
     */
    public void loadRule(AccountGroup accountType, AccountingRule rule) {
        this.rule = rule;
        this.accountType = accountType;
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show, so every show refills the fields from the rule's current values.
        updateScreen();
    }

}
