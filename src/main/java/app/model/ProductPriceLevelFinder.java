/*
 * Chooses which numbered price level applies to a product line. findPriceLevel returns 1 unless
 * the licensed edition is 2 or 3 and the licensed version is at least 4.0. A positive manual
 * level, held in static state that setManualPriceLevel sets and reset clears, overrides everything
 * else. Otherwise the active pricing rules are tried in order and the first that passes every
 * filter wins, with a fallback to the default level and then to 1. The group and receipt variants
 * only gather the IDs and delegate.
 */
package app.model;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ObjectStatus;
import app.devices.printing.ServerTimeSync;
import org.joda.time.DateTime;

import java.util.List;

public abstract class ProductPriceLevelFinder {
    /**
     * Each mode pairs a stored integer with a label resource id; nothing in this class reads the
     * mode itself.
     */
    public enum PriceLevelMode {
        PRICE_LEVEL_MANUAL_DISABLED(0, R.string.lbl_priceLevelMode_disabled),
        PRICE_LEVEL_MANUAL_NEXT_BOOKING_ONLY(1, R.string.lbl_priceLevelMode_nextBookingOnly),
        PRICE_LEVEL_MANUAL_THIS_RECEIPT_ONLY(2, R.string.lbl_priceLevelMode_nextReceiptOnly),
        PRICE_LEVEL_MANUAL_PERMANENT(3, R.string.lbl_priceLevelMode_permanent);

        private final int value;
        private final int labelResId;

        PriceLevelMode(int value, int labelResId) {
            this.labelResId = labelResId;
            this.value = value;
        }

        public int getLabelResId() {
            return labelResId;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * -1 means no manual override; only values above zero are treated as set, and the value is
     * shared by every caller.
     */
    private static int manualPriceLevel = -1;

    /**
     * An empty customer list matches any id; findPriceLevel passes the customer id here.
     */
    private static boolean matchesGroup(ProductPricingRule productPricingRule, long groupId) {
        if (productPricingRule.getCustomers().isEmpty()) {
            return true;
        }
        List<Customer> customers = productPricingRule.getCustomers();
        for (Customer customer : customers) {
            if (customer.getId() == groupId) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty customer-group list matches any id; findPriceLevel passes the customer group id
     * here.
     */
    private static boolean matchesCategory(ProductPricingRule productPricingRule, long categoryId) {
        if (productPricingRule.getCustomerGroups().isEmpty()) {
            return true;
        }
        List<CustomerGroup> customerGroups = productPricingRule.getCustomerGroups();
        for (CustomerGroup customerGroup : customerGroups) {
            if (customerGroup.getId() == categoryId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive substring test of the rule keywords within the text, so empty keywords
     * match any text; null text throws, which findPriceLevel catches.
     */
    private static boolean matchesName(ProductPricingRule productPricingRule, String text) {
        return text.toLowerCase().contains(productPricingRule.getKeywords().toLowerCase());
    }

    /**
     * An empty product list matches any id; this receives the product id.
     */
    private static boolean matchesSubGroup(ProductPricingRule productPricingRule, long productId) {
        if (productPricingRule.getProducts().isEmpty()) {
            return true;
        }
        List<Product> products = productPricingRule.getProducts();
        for (Product product : products) {
            if (product.getId() == productId) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty product-group list matches any id; this receives the product's group id.
     */
    private static boolean matchesAttribute(ProductPricingRule productPricingRule, long productGroupId) {
        if (productPricingRule.getProductGroups().isEmpty()) {
            return true;
        }
        List<ProductGroup> productGroups = productPricingRule.getProductGroups();
        for (ProductGroup productGroup : productGroups) {
            if (productGroup.getId() == productGroupId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every constraint the rule defines must hold at the synced client time; a rule with none is
     * always available.
     */
    private static boolean isAvailableNow(ProductPricingRule productPricingRule) {
        DateTime now = ServerTimeSync.getClientTime();

        boolean available = true;
        // Start midnight must be strictly before now and the day after the end date must be after
        // now, so the end date is inclusive: start=end=one day covers just after its 00:00 until
        // the next 00:00.
        if (productPricingRule.hasDateInterval()) {
            available = productPricingRule.getStartDate().withTimeAtStartOfDay().isBefore(now) && productPricingRule.getEndDate().withTimeAtStartOfDay().plusDays(1).isAfter(now) && available;
        }

        // Both times are moved onto today's date with strict comparisons, so a window such as
        // 22:00 to 02:00 whose end falls before its start is never satisfied.
        if (productPricingRule.hasTimeInterval()) {
            available = productPricingRule.getStartTime().withDate(now.toLocalDate()).isBefore(now) && productPricingRule.getEndTime().withDate(now.toLocalDate()).isAfter(now) && available;
        }
        // Joda day of week runs from 1 (Monday) to 7 (Sunday), so the stored days must use that
        // numbering.
        if (productPricingRule.getDays().size() > 0) {
            available = productPricingRule.getDays().contains(Integer.valueOf(now.getDayOfWeek())) && available;
        }
        return available;
    }

    /**
     * An empty user list matches any id; findPriceLevel passes the user id here.
     */
    private static boolean matchesLocation(ProductPricingRule productPricingRule, long storeId) {
        if (productPricingRule.getUsers().isEmpty()) {
            return true;
        }
        List<User> users = productPricingRule.getUsers();
        for (User user : users) {
            if (user.getId() == storeId) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty user-group list matches any id; findPriceLevel passes the user group id here.
     */
    private static boolean matchesSeason(ProductPricingRule productPricingRule, long seasonId) {
        if (productPricingRule.getUserGroups().isEmpty()) {
            return true;
        }
        List<UserGroup> userGroups = productPricingRule.getUserGroups();
        for (UserGroup userGroup : userGroups) {
            if (userGroup.getId() == seasonId) {
                return true;
            }
        }
        return false;
    }

    public static void reset() {
        manualPriceLevel = -1;
    }

    /**
     * Rule order from getActive sets priority, because the loop returns on the first rule passing
     * all checks; quantity is taken as an absolute value, so returns get the same level as sales.
     */
    public static int findPriceLevel(long customerGroupId, long customerId, long userGroupId, long userId, Product product, String posText, double quantity) {
        if ((LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 2 && LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 3) || !LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0)) {
            return 1;
        }
        if (ProductPriceLevelFinder.manualPriceLevel > 0) {
            return ProductPriceLevelFinder.manualPriceLevel;
        }

        int priceLevel = 1;
        try {
            List<ProductPricingRule> activeProductPricingRules = ProductPricingRule.getActive();
            for (ProductPricingRule productPricingRule : activeProductPricingRules) {
                if (!matchesCategory(productPricingRule, customerGroupId)) {
                    continue;
                }
                if (!matchesGroup(productPricingRule, customerId)) {
                    continue;
                }
                if (!matchesAttribute(productPricingRule, product.getGroupId())) {
                    continue;
                }
                if (!matchesSubGroup(productPricingRule, product.getId())) {
                    continue;
                }
                if (!matchesSeason(productPricingRule, userGroupId)) {
                    continue;
                }
                if (!matchesLocation(productPricingRule, userId)) {
                    continue;
                }
                if (!matchesName(productPricingRule, posText)) {
                    continue;
                }
                if (!isAvailableNow(productPricingRule)) {
                    continue;
                }
                // Rule levels are 1-based, so level 1 reads element 0; a level outside the array
                // throws and ends the search through the catch below.
                PriceLevel productPriceLevel = PriceLevel.getAll()[productPricingRule.getPriceLevel() - 1];
                if (productPriceLevel.getStatus() == ObjectStatus.INVISIBLE) {
                    continue;
                }
                // A rule is skipped when the product has no price for that level at this quantity,
                // letting a later rule apply.
                if (!product.hasBulkPriceFor(productPricingRule.getPriceLevel(), Math.abs(quantity))) {
                    continue;
                }
                return productPricingRule.getPriceLevel();
            }
        } catch (Exception e) {
            AppLog.error("Speedy", "ProductPriceLevelFinder.findPriceLevel failed with " + e.getClass() + " " + e.getMessage());
        }

        // Reached when no rule matched or the search failed; if the default level has no price for
        // the quantity, level 1 is returned.
        if(product.hasBulkPriceFor(PriceLevel.getDefault().getLevel(), Math.abs(quantity))) {
            return PriceLevel.getDefault().getLevel();
        }

        return priceLevel;
    }

    /**
     * Uses the logged-in user's group and id.
     */
    public static int findPriceLevelForGroup(Customer group, Product product, String posText, double quantity) {
        User user = User.getLoggedIn();

        return findPriceLevel(group.getCustomerGroupId(), group.getId(), user.getUserGroupID(), user.getId(), product, posText, quantity);
    }

    /**
     * Takes the customer from the position's receipt and the short position text as the keyword
     * match target.
     */
    public static int findPriceLevelForReceipt(ReceiptPosition receiptPosition) {
        return findPriceLevelForGroup(receiptPosition.getReceipt().getCustomer(), receiptPosition.getProduct(), receiptPosition.getPosTextShort(), receiptPosition.getQuantity());
    }

    public static int getManualPriceLevel() {
        return manualPriceLevel;
    }

    /**
     * Zero or negative values stored via setManualPriceLevel count as no override.
     */
    public static boolean hasManualPriceLevel() {
        return manualPriceLevel > 0;
    }

    /**
     * The value is stored without checks and is logged at info level.
     */
    public static void setManualPriceLevel(int newAppliedPriceLevel) {
        ProductPriceLevelFinder.manualPriceLevel = newAppliedPriceLevel;
        AppLog.info("Speedy", "ProductPriceLevelFinder.setManualPriceLevel to " + newAppliedPriceLevel);
    }
}
