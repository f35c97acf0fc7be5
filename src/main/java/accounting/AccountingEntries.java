/*
 * Builds an in-memory list of bookings, each with a debit account, a credit account, an amount and
 * texts. create binds one AccountingSystem and passes it to AccountType, so fallback account
 * numbers resolved later come from that chart. Each add method gets the debit account from a
 * payment method via findAccount. It gets the credit account from the first fitting AccountingRule
 * of one category, or from a fixed AccountType chosen by tax rate. It then passes everything to
 * addEntry, which drops amounts that round to zero and can merge a booking into an identical
 * earlier one.
 */
package accounting;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import accounting.AccountingRule.RuleResult;

import app.devices.printing.ContextManager;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.PaymentMethod;
import app.model.Product;
import app.model.Product.ProductType;
import app.model.ProductGroup;
import app.util.Utility;


import java.util.ArrayList;
import java.util.List;
import org.joda.time.DateTime;

public class AccountingEntries {
    private Context context = null;
    private AccountingSystem accountingSystem = AccountingSystem.SKR03;
    /**
     * Bookings in the order they were added; getEntries hands out this same list, so changes made
     * by a caller show up here.
     */
    private List<Entry> entries = new ArrayList<>();

    /**
     * One booking row with public mutable fields; addEntry may later raise amount in place when an
     * identical booking is merged into it.
     */
    public static class Entry {
        /**
         * Booking time; addEntry compares it with isEqual, so two DateTime values for the same
         * instant merge even if their time zones differ.
         */
        public DateTime contact = null;
        public double amount = 0.0;
        public int debitNumber = 0;
        public int creditNumber = 0;
        public String description = "";
        public String text = "";
        public String reference = "";
    }

    /**
     * Private, so every instance comes from create and AccountType has been given a provider
     * before any add method resolves a fallback account.
     */
    private AccountingEntries() {}

    public static AccountingEntries create(Context context, AccountingSystem accountingSystem) {
        AccountingEntries entries = new AccountingEntries();
        entries.context = context;
        entries.accountingSystem = accountingSystem;
        // Called statically on AccountType before any add method looks up fallback numbers such as
        // AccountType.CASH.
        AccountType.setProvider(accountingSystem);
        entries.entries.clear();
        return entries;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Entry> getEntries() {
        return entries;
    }

    /**
     * sucht zur Zahlungsart aus den Regeln der Finanzkonten das passende Konto; ohne Treffer das Kassen- bzw. Unbar-Konto
     */
    private int findAccount(PaymentMethod method) {
        // The first FINANCIAL_ACCOUNTS rule whose payment-method criterion is not inapplicable
        // decides; a rule listing no payment methods matches every method generically, so rules
        // after it are never reached.
        List<AccountingRule> rules = AccountingRule.getByCategory(AccountGroup.FINANCIAL_ACCOUNTS);
        for(AccountingRule rule : rules) {
            if(RuleResult.RULE_INAPPLICABLE != rule.matchReceipt(method)) {
                // A matching rule with account 0 or below does not pass control to later rules;
                // the break falls through to the cash or non-cash default.
                if(rule.getAccount() > 0) {
                    return rule.getAccount();
                }
                break;
            }
        }
        // Default when no rule supplies an account: with SKR03 a cash method gives 1000 and any
        // other method gives 1360.
        if(method.isCashMethod()) {
            return AccountType.CASH.getAccountNumber();
        }
        else {
            return AccountType.NON_CASH.getAccountNumber();
        }
    }

    /**
     * fügt eine Buchung hinzu; bei mergeEnabled wird der Betrag einer gleichen Buchung aufaddiert
     */
    private void addEntry(DateTime contact, int debitNumber, int creditNumber, double amount, String reference, String description, String text, boolean mergeEnabled) {
        // Amounts that round to zero at two decimals are not booked, e.g. 0.004 is dropped while
        // -0.01 is kept.
        if(Utility.roundDouble(amount, 2) == 0.0) {
            return;
        }
        // Truncation happens before the merge comparison, so texts that differ only beyond the cut
        // compare as equal and merge.
        text = Utility.truncate(text, 60,true,"...");

        if(mergeEnabled) {
            for (Entry entry : entries) {
                // All six keys must match; the first matching entry absorbs the amount, and only
                // the amount changes.
                if (entry.contact.isEqual(contact) &&
                        entry.debitNumber == debitNumber &&
                        entry.creditNumber == creditNumber &&
                        entry.reference.equals(reference) &&
                        entry.description.equals(description) &&
                        entry.text.equals(text)) {
                    // Amounts are summed unrounded; rounding is only used for the zero check
                    // above.
                    entry.amount += amount;
                    return;
                }
            }
        }
        Entry entry = new Entry();
        entry.contact = contact;
        entry.debitNumber = debitNumber;
        entry.creditNumber = creditNumber;
        entry.amount = amount;
        entry.reference = reference;
        entry.description = description;
        entry.text = text;
        entries.add(entry);
    }

    /**
     * Books one sold item: debit from the payment method, credit from the first fitting revenue or
     * coupon rule, otherwise a revenue or coupon account chosen by tax rate. The booked amount is
     * the net price grossed up by the tax rate.
     */
    public void addRevenue(DateTime contact, String reference, String customerLabel,
                           DateTime saleDate, DateTime closureDate,
                           String paymentMethodName, long customerId,
                           long productId, long productGroupId, String productLabel,
                           String sellingPriceRoundedLabel, double sellingPriceRounded, double taxRate, int productTypeCode) {
        // The resolved payment method feeds both the debit account and the label at the end of the
        // description.
        PaymentMethod paymentMethod = PaymentMethod.findByName(paymentMethodName, false);
        int debitAccount =  findAccount(paymentMethod);

        // Gutschein oder Guthaben -> lade die BuchhaltungsRegeln aus Kategorie Verbindlichkeit..
        List<AccountingRule> rules;
        // Coupons and customer credit are matched against the COUPONANDPAYABLES rules instead of
        // the revenue rules, and they use separate fallback accounts below.
        if(productTypeCode == ProductType.COUPON.getCode() || productTypeCode == ProductType.CUSTOMER_CREDIT.getCode()){
            rules = AccountingRule.getByCategory(AccountGroup.COUPONANDPAYABLES_ACCOUNTS);
        }
        // sonst -> lade die Regeln für die Erlöse...
        else {
            rules = AccountingRule.getByCategory(AccountGroup.REVENUE_ACCOUNTS);
        }

        // lade Kunde, Kundengruppe, Produkt und Produktgruppe
        Customer customer = Customer.findById(customerId);
        // The customer and its group feed the customer-side criteria; the product and its product
        // group feed the product-side criteria.
        CustomerGroup group = customer.getCustomerGroup();
        Product product = Product.getById(productId);
        ProductGroup taxGroup = ProductGroup.findById(productGroupId);

        // -1 means no rule has supplied an account yet; merging defaults to on when no rule
        // matches.
        int account = -1;
        String accountRuleLabel = "";
        boolean mergeEnabled = true;
        for(AccountingRule rule : rules) {
            RuleResult productResult = rule.matchGroup(product);
            RuleResult taxResult = rule.matchTax(taxGroup);
            RuleResult customerResult = rule.matchProducts(customer);
            RuleResult groupResult = rule.matchRegions(group);
            RuleResult amountResult = rule.matchAmount(taxRate);
            RuleResult keywordResult = rule.matchKeyword(productLabel);

            // The product side passes if the product or the product group is listed exactly, or if
            // both criteria are empty. For example, a listed product with an unlisted product
            // group passes, but an empty product list with an unlisted product group is skipped.
            if((productResult != RuleResult.RULE_APPLIES_EXACTLY && taxResult != RuleResult.RULE_APPLIES_EXACTLY) &&
                    (productResult != RuleResult.RULE_APPLIES_GENERICLY || taxResult != RuleResult.RULE_APPLIES_GENERICLY)) {
                continue;
            }
            // The same either-exact-or-both-generic test, applied to the customer and the customer
            // group.
            if((customerResult != RuleResult.RULE_APPLIES_EXACTLY && groupResult != RuleResult.RULE_APPLIES_EXACTLY) &&
                    (customerResult != RuleResult.RULE_APPLIES_GENERICLY || groupResult != RuleResult.RULE_APPLIES_GENERICLY)) {
                continue;
            }
            // The rule amount is compared with the tax rate and the keyword with the product
            // label; an empty criterion passes.
            if(amountResult == RuleResult.RULE_INAPPLICABLE || keywordResult == RuleResult.RULE_INAPPLICABLE) {
                continue;
            }

            // The first passing rule wins, so the rule order kept by AccountingRule is the
            // priority. An account of 0 or below still triggers the tax-rate fallback below.
            account = rule.getAccount();
            // A rule that is not enabled switches merging off and appends the product label to the
            // text, so each such item becomes its own booking.
            mergeEnabled = rule.isEnabled();
            // Exactly matched criteria add their labels to the text, so bookings from different
            // rules stay distinguishable and are not merged together.
            if(productResult == RuleResult.RULE_APPLIES_EXACTLY) {
                accountRuleLabel += " " + product.getLabel();
            }
            if(taxResult == RuleResult.RULE_APPLIES_EXACTLY) {
                accountRuleLabel += " " + taxGroup.getLabel();
            }
            if(customerResult == RuleResult.RULE_APPLIES_EXACTLY) {
                accountRuleLabel += " " + customer.getLabel();
            }
            if(groupResult == RuleResult.RULE_APPLIES_EXACTLY) {
                accountRuleLabel += " " + group.getLabel();
            }
            // The keyword is only added when merging; otherwise the product label appended later
            // already carries it.
            if(mergeEnabled && keywordResult == RuleResult.RULE_APPLIES_EXACTLY) {
                accountRuleLabel += " " + rule.getKeyword();
            }
            break;
        }
        // nur wenn keine Regel ein Konto geliefert hat
        if(account <= 0) {
            //Sonderbehandlung für Gutschein / Guthaben
            if(productTypeCode == ProductType.CUSTOMER_CREDIT.getCode() || productTypeCode == ProductType.COUPON.getCode()){
                // Exact double comparison: a tax rate of 7 gives the 7 percent account, 7.5 gives
                // the OTHER account, and because this branch has no 16 case, a 16 percent coupon
                // also lands on OTHER.
                if(taxRate == 0) {
                    account = AccountType.COUPONANDPAYABLES_0_PERCENT.getAccountNumber();
                }
                else if(taxRate == 7) {
                    account = AccountType.COUPONANDPAYABLES_7_PERCENT.getAccountNumber();
                }
                else if(taxRate == 19) {
                    account = AccountType.COUPONANDPAYABLES_19_PERCENT.getAccountNumber();
                }
                else {
                    account = AccountType.COUPONANDPAYABLES_OTHER_PERCENT.getAccountNumber();
                }
            }
            //Erlöskonto nach Steuersatz
            else{
                // Revenue fallback by rate; with SKR03 a 19 percent item credits 8400, and any
                // rate not listed here credits REVENUES_OTHER_PERCENT.
                if (taxRate == 0) {
                    account = AccountType.REVENUES_0_PERCENT.getAccountNumber();
                } else if (taxRate == 7) {
                    account = AccountType.REVENUES_7_PERCENT.getAccountNumber();
                } else if (taxRate == 16) {
                    account = AccountType.REVENUES_16_PERCENT.getAccountNumber();
                } else if (taxRate == 19) {
                    account = AccountType.REVENUES_19_PERCENT.getAccountNumber();
                } else {
                    account = AccountType.REVENUES_OTHER_PERCENT.getAccountNumber();
                }
            }
        }
        String description = sellingPriceRoundedLabel + " " + Utility.formatRounded(taxRate, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "%" + accountRuleLabel + " " + paymentMethod.getLabel();
        // Unmerged bookings get the product label so they can be told apart.
        if(!mergeEnabled) {
            description += ", " + productLabel;
        }
        // Converts the net price to gross, e.g. 10.00 at 19 percent gives 10.00 × 1.19 = 11.90;
        // the result is not rounded here.
        double amount = sellingPriceRounded * (1 + (taxRate/100));
        // customerLabel goes into Entry.description and the built text into Entry.text.
        addEntry(contact, debitAccount, account, amount, reference, customerLabel, description, mergeEnabled);
    }

    /**
     * Books a cash payout: the debit comes from the cash payment method, and the credit comes from
     * the first EXPENSE_ACCOUNTS rule whose amount matches the rate and whose keyword occurs in
     * the note.
     */
    public void addPaymentOut(DateTime contact, String reference, String customerLabel,
                              DateTime saleDate, DateTime closureDate,
                              String note, double sellingPriceRounded,
                              double rate) {
        PaymentMethod paymentMethod = PaymentMethod.getCashMethod();
        int debitAccount = findAccount(paymentMethod);

        int account = -1;
        String accountRuleLabel = "";
        // Unlike addRevenue, payouts are not merged unless an enabled rule matches.
        boolean mergeEnabled = false;
        List<AccountingRule> rules = AccountingRule.getByCategory(AccountGroup.EXPENSE_ACCOUNTS);
        for(AccountingRule rule : rules) {
            RuleResult taxResult = rule.matchAmount(rate);
            RuleResult keywordResult = rule.matchKeyword(note);

            // Only the amount and keyword criteria are checked here; the other rule criteria are
            // ignored for payouts.
            if(taxResult == RuleResult.RULE_INAPPLICABLE || keywordResult == RuleResult.RULE_INAPPLICABLE) {
                continue;
            }

            account = rule.getAccount();
            mergeEnabled = rule.isEnabled();
            if(mergeEnabled && keywordResult == RuleResult.RULE_APPLIES_EXACTLY) {
                accountRuleLabel += " " + rule.getKeyword();
            }
            break;
        }
        // Fallback by rate with exact comparison; with SKR03, 19 percent gives 3400 and an
        // unlisted rate such as 10 gives 1590.
        if(account <= 0) {
            // Wenn keine Regel angewendet werden konnte,
            // wird das Konto in Abhängigkeit vom Steuersatz bestimmt
            if(rate == 0 ) {
                account = AccountType.PAYMENT_OUT_0_PERCENT.getAccountNumber();
            }
            else if(rate == 7) {
                account = AccountType.PAYMENT_OUT_7_PERCENT.getAccountNumber();
            }
            else if(rate == 16) {
                account = AccountType.PAYMENT_OUT_16_PERCENT.getAccountNumber();
            }
            else if(rate == 19) {
                account = AccountType.PAYMENT_OUT_19_PERCENT.getAccountNumber();
            }
            else {
                account = AccountType.PAYMENT_OUT_OTHER_PERCENT.getAccountNumber();
            }

        }
        String description = ContextManager.getString(R.string.lbl_paymentOut) + " " + Utility.formatRounded(rate, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "%" + accountRuleLabel + " " + paymentMethod.getLabel();
        if(!mergeEnabled) {
            description += ", " + note;
        }
        // The same net-to-gross step as for revenue: 50.00 at 7 percent gives 53.50.
        double amount = sellingPriceRounded * (1 + (rate/100));
        addEntry(contact, debitAccount, account, amount, reference, customerLabel, description, mergeEnabled);
    }

    /**
     * Books cash paid in against the fixed PAYMENT_IN account, with no rules and no tax. Each call
     * yields its own booking because merging is off.
     */
    public void addPaymentIn(DateTime contact, String reference, String customerLabel,
                             DateTime saleDate, DateTime closureDate,
                             String note, double sellingPriceRounded) {
        PaymentMethod paymentMethod = PaymentMethod.getCashMethod();
        int debitAccount = findAccount(paymentMethod);

        String description = ContextManager.getString(R.string.lbl_paymentIn) + ", " + note;
        int account = AccountType.PAYMENT_IN.getAccountNumber();
        addEntry(contact, debitAccount, account, sellingPriceRounded, reference, customerLabel, description, false);
    }

    public void addPaymentOutFinal(DateTime contact, String reference, String customerLabel,
                             DateTime saleDate, DateTime closureDate,
                             String note, double sellingPriceRounded) {
        // An exact zero returns early; tiny non-zero amounts are still dropped by addEntry.
        if(sellingPriceRounded == 0.0) {
            return;
        }
        PaymentMethod paymentMethod = PaymentMethod.getCashMethod();
        int debitAccount = findAccount(paymentMethod);

        String description = "" + note;
        int account = AccountType.PAYMENT_OUT_FINAL.getAccountNumber();
        addEntry(contact, debitAccount, account, sellingPriceRounded, reference, customerLabel, description, false);
    }

    /**
     * Books tips paid with the named payment method to the fixed TIPS account, merging tips with
     * identical keys.
     */
    public void addTips(DateTime contact, String reference, String customerLabel,
                        DateTime saleDate, DateTime closureDate, String paymentMethodName, double sellingPriceRounded) {
        if(sellingPriceRounded == 0.0) {
            return;
        }
        PaymentMethod paymentMethod = PaymentMethod.findByName(paymentMethodName, false);
        int debitAccount = findAccount(paymentMethod);

        String description = ContextManager.getString(R.string.lbl_tip) + " " + paymentMethod.getLabel();
        int account = AccountType.TIPS.getAccountNumber();
        addEntry(contact, debitAccount, account, sellingPriceRounded, reference, customerLabel, description, true);
    }

    /**
     * Moves change between accounts: the debit is the plain NON_CASH number and the credit the
     * CASH number, both taken directly from AccountType, so FINANCIAL_ACCOUNTS rules do not apply
     * here.
     */
    public void addCashChange(DateTime contact, String reference, String customerLabel,
                              DateTime saleDate, double amount) {
        if(amount == 0.0) {
            return;
        }

        String description = "" + ContextManager.getString(R.string.lbl_closingChangeCash);
        int debitAccount = AccountType.NON_CASH.getAccountNumber();
        int account = AccountType.CASH.getAccountNumber();
        addEntry(contact, debitAccount, account, amount, reference, customerLabel, description, true);
    }

    /**
     * The debit side goes through findAccount for the cash method, so a financial rule can
     * redirect it; the amount is booked with its sign unchanged.
     */
    public void addBalanceDiff(DateTime contact, String reference, String customerLabel,
                               DateTime saleDate, double amount) {
        if(amount == 0.0) {
            return;
        }
        PaymentMethod cash = PaymentMethod.getCashMethod();
        int debitAccount = findAccount(cash);

        String description = "" + ContextManager.getString(R.string.lbl_closingBalanceDiff);
        int account = AccountType.BALANCE_DIFF.getAccountNumber();
        addEntry(contact, debitAccount, account, amount, reference, customerLabel, description, true);
    }


}
