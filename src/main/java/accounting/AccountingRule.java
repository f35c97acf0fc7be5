/*
 * Keeps one process-wide, ordered list of booking rules. The list is parsed lazily from the
 * ACCOUNTING_RULES setting, which holds newline-separated rows of semicolon-separated fields, and
 * saveAll writes it back. Each rule has a category and optional criteria (payment methods, product
 * groups, products, customer groups, customers, an amount and a keyword), plus an account number
 * and an enabled flag. Callers take the first rule of a category whose match methods fit, so list
 * position is priority, and moveUp and moveDown change it within a category. A listener empties
 * the list whenever the setting changes elsewhere, forcing a reparse on next access.
 */
package accounting;

import app.core.AppLog;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.PaymentMethod;
import app.model.Product;
import app.model.ProductGroup;
import app.model.Setting;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class AccountingRule {
    /**
     * While false, the next getAll or getByCategory reparses the setting, and saveAll writes
     * nothing.
     */
    private static boolean loaded = false;
    /**
     * Shared by all callers; getAll returns it directly, while getByCategory returns a new
     * filtered list of the same rule objects.
     */
    private static List<AccountingRule> rules = new ArrayList<>();
    private static Setting.SettingListener reloadListener = new Setting.SettingListener() {
        @Override
        public void onSettingChanged() {
            // Drops in-memory rules, including any unsaved edits, so the next access reads the
            // changed setting.
            AccountingRule.getRules().clear();
            setLoaded(false);
        }
    };

    /**
     * The field names do not follow their element types; the serialized order used by both saveAll
     * and loadAll is taxes, groups, regions, products, receipts.
     */
    private AccountGroup category = null;
    private List<PaymentMethod> receipts = new ArrayList<>();
    private List<ProductGroup> taxes = new ArrayList<>();
    private List<Product> groups = new ArrayList<>();
    private List<CustomerGroup> regions = new ArrayList<>();
    private List<Customer> products = new ArrayList<>();
    /**
     * Null or empty means the keyword criterion matches generically.
     */
    private String keyword;
    /**
     * Null means the amount criterion matches generically; callers compare it with a tax rate.
     */
    private Double amount;
    /**
     * A value of 0 or below makes AccountingEntries fall back to its default accounts.
     */
    private int account;
    private boolean enabled;

    static {
        // Registered once when the class is initialized, so external changes to the setting clear
        // the cached rules.
        Setting.ACCOUNTING_RULES.addChangeListener(reloadListener);
    }


    /**
     * schreibt alle Regeln zeilenweise, Felder durch ";" getrennt, in die Einstellung
     */
    public static void saveAll() {
        // A list that was never parsed may be empty, so it is never written back over the stored
        // rules.
        if(!loaded) {
            return;
        }

        // Example row for a rule with one product group id 5, amount 19.0, no keyword and account
        // 8400: the category value, then ";5,;;;;;19.0;;8400;" followed by the enabled label and a
        // newline.
        StringBuilder rulesVal = new StringBuilder();
        for(AccountingRule rule : rules) {
            // id für die Kategorie
            rulesVal.append(rule.category.getValue());
            rulesVal.append(";");

            // comma-Seperated ids für die Steuergruppe
            if(rule.taxes != null) {
                for(ProductGroup group : rule.taxes) {
                    // Every id gets a trailing comma; loadAll skips the resulting empty parts.
                    rulesVal.append(group.getId()).append(",");
                }
            }
            rulesVal.append(";");

            // comma-Seperated ids für die Produkte
            if(rule.groups != null) {
                for(Product product : rule.groups) {
                    rulesVal.append(product.getId()).append(",");
                }
            }
            rulesVal.append(";");

            // comma-Seperated ids für die Kundengruppen
            if(rule.regions != null) {
                for(CustomerGroup region : rule.regions) {
                    rulesVal.append(region.getId()).append(",");
                }
            }
            rulesVal.append(";");

            // comma-Seperated ids für die Kunden
            if(rule.products != null) {
                for(Customer product : rule.products) {
                    rulesVal.append(product.getId()).append(",");
                }
            }
            rulesVal.append(";");

            // comma-Seperated Namen der Zahlungsarten
            if(rule.receipts != null) {
                for(PaymentMethod method : rule.receipts) {
                    // Payment methods are stored by label and resolved again by name in loadAll.
                    rulesVal.append(method.getLabel()).append(",");
                }
            }
            rulesVal.append(";");

            // Auswahlmöglichkeit für den Betrag
            if(rule.amount != null) {
                rulesVal.append(rule.amount);
            }
            rulesVal.append(";");

            // Auswahlmöglichkeit für den Keyword
            if(rule.keyword != null) {
                // Removing semicolons and newlines keeps the keyword from breaking the field and
                // row structure.
                rulesVal.append(rule.keyword.replace(";", "").replace("\n", " "));
            }
            rulesVal.append(";");

            rulesVal.append(rule.account).append(";");
            rulesVal.append(Utility.getTrueOrFalseLabel(rule.enabled));
            rulesVal.append("\n");
        }

        // Detaching the listener keeps this write from clearing the list that is being saved.
        Setting.ACCOUNTING_RULES.removeChangeListener(reloadListener);
        Setting.ACCOUNTING_RULES.setValue(rulesVal.toString());
        Setting.ACCOUNTING_RULES.addChangeListener(reloadListener);
        // setValue only changes the setting; this call persists it.
        Setting.saveAll();
    }

    static List<AccountingRule> getRules() {
        return rules;
    }

    static void setLoaded(boolean loaded) {
        AccountingRule.loaded = loaded;
    }

    /**
     * Saves first, then forces the next access to reparse what was just stored.
     */
    public static void reset() {
        saveAll();
        rules.clear();
        loaded = false;
    }

    /**
     * getAll runs first because a later lazy loadAll would clear the list and lose the new rule.
     * New rules are appended, so they have the lowest priority within their category.
     */
    public static AccountingRule create(AccountGroup category) {
        getAll();
        AccountingRule rule = new AccountingRule();
        rule.category = category;
        rules.add(rule);
        return rule;
    }

    public static List<AccountingRule> getAll() {
        if(!loaded) {
            loadAll();
        }
        return rules;
    }

    /**
     * Keeps the global order, which is the priority order callers rely on.
     */
    public static List<AccountingRule> getByCategory(AccountGroup category) {
        if(!loaded) {
            loadAll();
        }
        List<AccountingRule> resultRules = new ArrayList<>();
        for(AccountingRule rule : rules) {
            if(rule.category == category) {
                resultRules.add(rule);
            }
        }
        return resultRules;
    }

    private static void loadAll() {
        if(loaded) {
            return;
        }
        // Clears first so that rows are never duplicated when the list is reparsed.
        rules.clear();

        String value = Setting.ACCOUNTING_RULES.getValue();
        // An empty setting yields no rules but still counts as loaded.
        if(value.length() > 0) {
            String[] rulesArr = value.split("\n");
            for (int i = 0; i < rulesArr.length; i++) {
                String[] ruleArr = rulesArr[i].split(";");
                // Rows with fewer than two fields are logged here. Rows with two to nine fields
                // fail on a missing index inside the try and are logged there. String.split drops
                // trailing empty fields, so a full row depends on its last field being non-empty.
                if (ruleArr.length < 2) {
                    AppLog.warnTagged("Speedy", "AccountingRule.loadAllFromDB: ignore invalid row " + rulesArr[i]);
                    continue;
                }

                try {
                    AccountingRule rule = new AccountingRule();
                    // An unknown category value gives null and skips the row; a non-numeric value
                    // throws and is caught below.
                    rule.category = AccountGroup.fromValue(Integer.parseInt(ruleArr[0]));
                    if(rule.category == null) {
                        AppLog.warnTagged("Speedy", "AccountingRule.loadAllFromDB: wrong category. Ignore invalid row " + rulesArr[i]);
                        continue;
                    }

                    String[] parts = ruleArr[1].split(",");
                    for (String part : parts) {
                        if (part.length() > 0) {
                            rule.taxes.add(ProductGroup.findById(Long.parseLong(part)));
                        }
                    }

                    parts = ruleArr[2].split(",");
                    for (String part : parts) {
                        if (part.length() > 0) {
                            rule.groups.add(Product.getById(Long.parseLong(part)));
                        }
                    }

                    parts = ruleArr[3].split(",");
                    for (String part : parts) {
                        if (part.length() > 0) {
                            rule.regions.add(CustomerGroup.findById(Long.parseLong(part)));
                        }
                    }

                    parts = ruleArr[4].split(",");
                    for (String part : parts) {
                        if (part.length() > 0) {
                            rule.products.add(Customer.findById(Long.parseLong(part)));
                        }
                    }

                    parts = ruleArr[5].split(",");
                    for (String part : parts) {
                        if (part.length() > 0) {
                            rule.receipts.add(PaymentMethod.findByName(part, false));
                        }
                    }

                    // A blank amount field means no amount criterion.
                    if(ruleArr[6].trim().length() == 0) {
                        rule.amount = null;
                    } else {
                        rule.amount = Double.parseDouble(ruleArr[6]);
                    }

                    // Stored as read; an empty keyword acts as generic in matchKeyword.
                    rule.keyword = ruleArr[7];

                    rule.account = Integer.parseInt(ruleArr[8]);
                    rule.enabled = Utility.isTrueValue(ruleArr[9]);
                    rules.add(rule);
                } catch (Exception e) {
                    AppLog.warnTagged("Speedy", "AccountingRule.loadAllFromDB: exception " + e.getClass().toString() + " " + e.getMessage() + ". Ignore invalid row " + rulesArr[i]);
                }

            }
        }

        // Marked loaded even when rows were skipped, so bad rows are not retried until the setting
        // changes.
        loaded = true;
    }

    public void setAccount(int account) {
        this.account = account;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRegions(List<CustomerGroup> regions) {
        this.regions = regions;
    }

    public void setProducts(List<Customer> products) {
        this.products = products;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setReceipts(List<PaymentMethod> receipts) {
        this.receipts = receipts;
    }

    public void setTaxes(List<ProductGroup> taxes) {
        this.taxes = taxes;
    }

    public void setGroups(List<Product> groups) {
        this.groups = groups;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    /**
     * Only affects the in-memory list; the change is persisted by saveAll.
     */
    public void delete() {
        rules.remove(this);
    }

    public int getAccount() {
        return account;
    }

    public List<CustomerGroup> getRegions() {
        return regions;
    }

    public List<Customer> getProducts() {
        return products;
    }

    public String getKeyword() {
        return keyword;
    }

    public List<PaymentMethod> getReceipts() {
        return receipts;
    }

    public List<ProductGroup> getTaxes() {
        return taxes;
    }

    public List<Product> getGroups() {
        return groups;
    }

    public Double getAmount() {
        return amount;
    }

    public boolean isEnabled() {
        return enabled;
    }


    /**
     * @return RULE_APPLIES_GENERICLY if this rule lists no customers, RULE_APPLIES_EXACTLY if the customer is listed, else RULE_INAPPLICABLE
     */
    public RuleResult matchProducts(Customer customer) {
        if(products == null || products.size() == 0) {
            return RuleResult.RULE_APPLIES_GENERICLY;
        }

        for(Customer product : products) {
            if(product.getId() == customer.getId()) {
                return RuleResult.RULE_APPLIES_EXACTLY;
            }
        }
        return RuleResult.RULE_INAPPLICABLE;
    }

    /**
     * @return RULE_APPLIES_GENERICLY if this rule lists no customer groups, RULE_APPLIES_EXACTLY if the group is listed, else RULE_INAPPLICABLE
     */
    public RuleResult matchRegions(CustomerGroup group) {
        if(regions == null || regions.size() == 0) {
            return RuleResult.RULE_APPLIES_GENERICLY;
        }

        for(CustomerGroup region : regions) {
            if(region.getId() == group.getId()) {
                return RuleResult.RULE_APPLIES_EXACTLY;
            }
        }
        return RuleResult.RULE_INAPPLICABLE;
    }

    /**
     * @return RULE_APPLIES_GENERICLY if this rule has no keyword, RULE_APPLIES_EXACTLY if the text contains it (ignoring case), else RULE_INAPPLICABLE
     */
    public RuleResult matchKeyword(String compareToText) {
        if(keyword == null || keyword.length() == 0) {
            return RuleResult.RULE_APPLIES_GENERICLY;
        }

        // The compared text must not be null, since toLowerCase is called on it.
        String searchForText = compareToText.toLowerCase();
        if(searchForText.contains(keyword.toLowerCase())) {
            return RuleResult.RULE_APPLIES_EXACTLY;
        }
        return RuleResult.RULE_INAPPLICABLE;
    }

    /**
     * @return RULE_APPLIES_GENERICLY if this rule lists no payment methods, RULE_APPLIES_EXACTLY if one with the same label is listed, else RULE_INAPPLICABLE
     */
    public RuleResult matchReceipt(PaymentMethod method) {
        if(receipts == null || receipts.size() == 0) {
            return RuleResult.RULE_APPLIES_GENERICLY;
        }

        for(PaymentMethod receipt : receipts) {
            if(receipt.getLabel().equals(method.getLabel())) {
                return RuleResult.RULE_APPLIES_EXACTLY;
            }
        }
        return RuleResult.RULE_INAPPLICABLE;
    }

    /**
     * @return RULE_APPLIES_GENERICLY if this rule lists no products, RULE_APPLIES_EXACTLY if the product is listed, else RULE_INAPPLICABLE
     */
    public RuleResult matchGroup(Product product) {
        if(groups == null || groups.size() == 0) {
            return RuleResult.RULE_APPLIES_GENERICLY;
        }

        for(Product group : groups) {
            if(group.getId() == product.getId()) {
                return RuleResult.RULE_APPLIES_EXACTLY;
            }
        }
        return RuleResult.RULE_INAPPLICABLE;
    }


    /**
     * @return RULE_APPLIES_GENERICLY if this rule lists no product groups, RULE_APPLIES_EXACTLY if the group is listed, else RULE_INAPPLICABLE
     */
    public RuleResult matchTax(ProductGroup group) {
        if(taxes == null || taxes.size() == 0) {
            return RuleResult.RULE_APPLIES_GENERICLY;
        }

        for(ProductGroup tax : taxes) {
            if(tax.getId() == group.getId()) {
                return RuleResult.RULE_APPLIES_EXACTLY;
            }
        }
        return RuleResult.RULE_INAPPLICABLE;
    }

    /**
     * @return RULE_APPLIES_GENERICLY if this rule defines no amount, RULE_APPLIES_EXACTLY if the given amount equals it, else RULE_INAPPLICABLE
     */
    public RuleResult matchAmount(double ruleAmount) {
        if(amount == null) {
            return RuleResult.RULE_APPLIES_GENERICLY;
        }

        // The Double is unboxed and compared exactly, so 19 matches 19.0 but 7.0001 does not match
        // 7.
        if(amount == ruleAmount) {
            return RuleResult.RULE_APPLIES_EXACTLY;
        }
        return RuleResult.RULE_INAPPLICABLE;
    }

    /**
     * Moves this rule just past the next rule of the same category. For example, in [A1, B, A2]
     * moving A1 down gives [B, A2, A1], so rules of other categories in between shift forward.
     */
    public void moveDown() {
        int posOfThisRule = rules.indexOf(this);
        if(posOfThisRule == rules.size() - 1) {
            return;
        }

        int targetPos = -1;
        for(int i=posOfThisRule+1; i<rules.size(); i++) {
            AccountingRule nextRule = rules.get(i);
            if(nextRule.category == category) {
                targetPos = i;
                break;
            }
        }
        if(targetPos > -1) {
            rules.remove(this);
            rules.add(targetPos, this);
        }
    }

    /**
     * Moves this rule in front of the previous rule of the same category. For example, in [A1, B,
     * A2] moving A2 up gives [A2, A1, B].
     */
    public void moveUp() {
        int posOfThisRule = rules.indexOf(this);
        if(posOfThisRule == 0) {
            return;
        }

        int targetPos = -1;
        for(int i=posOfThisRule-1; i>=0; i--) {
            AccountingRule nextRule = rules.get(i);
            if(nextRule.category == category) {
                targetPos = i;
                break;
            }
        }
        if(targetPos > -1) {
            rules.remove(this);
            rules.add(targetPos, this);
        }
    }

    /**
     * RULE_INAPPLICABLE means the criterion excludes the rule, EXACTLY means a listed value
     * matched, and GENERICLY means the criterion is empty.
     */
    public enum RuleResult {RULE_INAPPLICABLE, RULE_APPLIES_EXACTLY, RULE_APPLIES_GENERICLY}
}
