/*
 * Keeps the pricing rules that pick a price level from filters on customers, products, users,
 * keywords, dates, times and weekdays, each rule backed by one row of the ProductPricingRules
 * table. The static getters fill a shared cache list on first use through loadAll, and that list
 * is kept in SortIndex order. create inserts a row holding only the id and sort index.
 * saveToDatabase later writes every field back with a single UPDATE on that id. Setters compare
 * the old and new values, log a protocol entry for rule ids other than -1 and call markChanged,
 * while moveUp and moveDown swap sort indexes between neighbouring rules in the cache.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.joda.time.DateTime;

/**
 * The change-tracking state inherited from ChangeTrackedEntity is restored from the row's
 * ChangedDateTimeUTC and IsChangedLocally columns in fromCursor and written back to the same
 * columns in saveToDatabase.
 */
public class ProductPricingRule extends ChangeTrackedEntity {

    /**
     * Shared cache of rules, in SortIndex order once loadAll has run; create appends to it,
     * release removes from it, and moveUp/moveDown reorder it.
     */
    private static List<ProductPricingRule> rules = new ArrayList<>();
    /**
     * Set by each static getter right after loadAll, and cleared by deleteAll so the next getter
     * reads the table again.
     */
    private static boolean loaded = false;


    /**
     * The order here fixes the column indexes read in fromCursor, because loadAll queries with
     * exactly this array; a reorder must be mirrored there.
     */
    public static final String[] columnNames =
            {"ProductPricingRuleID", "CustomerGroupIDs", "CustomerIDs", "ProductGroupIDs", "ProductIDs", "UserGroupIDs", "UserIDs", "Keywords", "StartDate", "EndDate", "StartTime", "EndTime", "DaysOfWeek", "SortIndex", "PriceLevel", "Status", "ChangedDateTimeUTC", "IsChangedLocally"};

    /**
     * -1 marks the placeholder that findById returns when nothing matches; the list, keyword,
     * price level and sort index setters skip protocol logging for that id.
     */
    private final long ruleId;
    private int sortIndex;
    private ObjectStatus status = ObjectStatus.ACTIVE;

    private List<ProductGroup> productGroups = new ArrayList<>();
    private List<Product> products = new ArrayList<>();

    private List<CustomerGroup> customerGroups = new ArrayList<>();
    private List<Customer> customers = new ArrayList<>();

    private List<UserGroup> userGroups = new ArrayList<>();
    private List<User> users = new ArrayList<>();

    private String keywords = "";

    private DateTime startDate = null;
    private DateTime endDate = null;
    /**
     * True only while both startDate and endDate are set; fromCursor, setDateInterval and
     * saveToDatabase keep the flag and the two fields in step.
     */
    private boolean hasDateInterval = false;

    private boolean hasTimeInterval = false;
    private DateTime startTime = null;
    private DateTime endTime = null;

    /**
     * Day numbers, each used as an index into Utility.getWeekdayNames in getDaysText and stored as
     * a comma-separated list in DaysOfWeek.
     */
    private List<Integer> days = new ArrayList<>();

    /**
     * Level number passed to PriceLevel.getByLevel when a change is logged; a new rule starts at
     * 1.
     */
    private int priceLevel = 1;


    /**
     * Only reached through create, fromCursor and the findById fallback, so every other field
     * keeps its default until one of those sets it.
     */
    private ProductPricingRule(long id) {
        this.ruleId = id;
    }

    /**
     * Deletes all pricing rules from the database and clears the cached list.
     */
    public static void deleteAll() {
        DbOpenHelper.getDB().execSQL("DELETE FROM ProductPricingRules");
        // Clearing the flag makes the next static getter reload, which now finds an empty table,
        // instead of serving stale cached rules.
        loaded = false;
        rules.clear();
        ProtocolEntry.insert3(RecordType.PRODUCTPRICINGRULE, -1L, "", ContextManager.getString(R.string.txt_dataDeleted));
    }


    /**
     * Creates a new pricing rule with the next available id and adds it to the list of pricing rules.
     * @return The newly created pricing rule.
     */
    public static ProductPricingRule createWithNextId() {
        flushPending();
        long id;
        int sortIx;
        // Takes the highest id and highest sort index, but only among rows whose id lies inside
        // the configured number range, so ids outside that range never raise the next id.
        Cursor c = DbOpenHelper.getDB().query("ProductPricingRules", new String[]{"MAX(ProductPricingRuleID)","MAX(SortIndex)"}, "ProductPricingRuleID>=" + Setting.NUMBER_RANGE_MIN_ID.getValue() + " AND ProductPricingRuleID<=" + Setting.NUMBER_RANGE_MAX_ID.getValue(), null, null, null, "ProductPricingRuleID DESC", "1");
        try{
            if(c.moveToFirst()){
                // no rule in the local number range yet
                if(c.getLong(0) == 0){
                    id = Setting.NUMBER_RANGE_MIN_ID.getLong();
                    sortIx = 10;
                }
                else {
                    // Example: if the range holds ids up to 5003 and the highest SortIndex there
                    // is 70, the new rule gets id 5004 and sort index 80, which places it after
                    // those rules.
                    id = c.getLong(0) + 1;
                    sortIx = 10 + c.getInt(1);
                }
            }
            else {
                // Fallback used only when the query yields no row at all, giving id 1 and the
                // first sort step of 10.
                id = 1;
                sortIx = 10;
            }
        }
        finally{
            if(c != null) { c.close(); }
        }

        return create(id, sortIx);
    }

    /**
     * Creates a new pricing rule and adds it to the list of pricing rules.
     * @param id The new pricing rule's id. Must not exist in the table already.
     * @return The newly created pricing rule.
     */
    public static ProductPricingRule create(long id, int sortIx) {
        // Only the id and sort index go into the insert; every other column is filled by the first
        // saveToDatabase call, which needs this row to exist because it issues an UPDATE.
        ContentValues cv = new ContentValues();
        cv.put("ProductPricingRuleID", id);
        cv.put("SortIndex", sortIx);
        DbOpenHelper.getDB().insert("ProductPricingRules", null, cv);

        ProductPricingRule r = new ProductPricingRule(id);
        r.sortIndex = sortIx;
        // The new rule starts out flagged as changed, so its change state records it as locally
        // modified.
        r.markChanged();
        // The rule is appended even if the cache has not been loaded yet; in that case a later
        // loadAll replaces the list and reads the new row from the table instead.
        rules.add(r);
        ProtocolEntry.insert3(RecordType.PRODUCTPRICINGRULE, id, "", "");
        return r;
    }


    /**
     * Creates a pricing rule instance from the given cursor's current line.
     * @param c A cursor that gives access to the database row.
     * @return The pricing rule created from this row.
     */
    private static ProductPricingRule fromCursor(Cursor c) {
        // Indexes follow columnNames: 0 is the id, 1 to 6 are comma-separated id lists, 7 the
        // keywords, 8 to 11 the date and time strings, and 12 to 17 the days, sort index, price
        // level, status and change-state columns.
        ProductPricingRule i = new ProductPricingRule(c.getLong(0));
        i.customerGroups = parseCustomerGroupIds(c.getString(1));
        i.customers = parseCustomerIds(c.getString(2));
        i.productGroups = parseProductGroupIds(c.getString(3));
        i.products = parseProductIds(c.getString(4));
        i.userGroups = parseUserGroupIds(c.getString(5));
        i.users = parseUserIds(c.getString(6));
        i.keywords = c.getString(7);

        String s = c.getString(8);
        String e = c.getString(9);
        // A date interval counts only if both strings are non-empty; saveToDatabase writes both as
        // empty strings when there is no interval, so a rule without one loads back the same way.
        if (s.isEmpty() || e.isEmpty()) {
            i.hasDateInterval = false;
            i.startDate = null;
            i.endDate = null;
        } else {
            i.hasDateInterval = true;
            i.startDate = Utility.parseDateTime(s, Utility.ISO_DATE_FORMAT, true);
            i.endDate = Utility.parseDateTime(e, Utility.ISO_DATE_FORMAT, true);
        }

        s = c.getString(10);
        e = c.getString(11);
        if (s.isEmpty() || e.isEmpty()) {
            i.hasTimeInterval = false;
            i.startTime = null;
            i.endTime = null;
        } else {
            i.hasTimeInterval = true;
            i.startTime = Utility.parseDateTime(s, Utility.TIME_FORMAT_SECONDS, true);
            i.endTime = Utility.parseDateTime(e, Utility.TIME_FORMAT_SECONDS, true);
        }

        // Day numbers come back in the order stored in DaysOfWeek.
        i.days = parseDays(c.getString(12));
        i.sortIndex = c.getInt(13);
        i.priceLevel = c.getInt(14);
        i.status = ObjectStatus.fromCode(c.getInt(15));


        ChangeState s2 = new ChangeState(c.getInt(17), Utility.parseUtcDateTime(c.getString(16))); // IsChangedLocally is column 17, ChangedDateTimeUTC column 16
        i.state.set(s2);

        return i;
    }

    /**
     * Turns a comma-separated id string, as written by joinIds, into entities. A null value is
     * treated as empty, empty tokens are skipped, and any exception from parsing or lookup is
     * logged and only that token is dropped. Example: "4,x,9" yields the groups for 4 and 9 and
     * logs a warning for "x". The five parse methods below follow the same pattern with their own
     * lookups.
     */
    public static List<CustomerGroup> parseCustomerGroupIds(String customerGrpAsString) {
        if (customerGrpAsString == null) customerGrpAsString = "";
        // String.split drops trailing empty strings, and splitting "" yields one empty token,
        // which the isEmpty check then skips.
        String[] customerGrpIds = customerGrpAsString.split(",");
        List<CustomerGroup> grps = new ArrayList<>();
        for(String id : customerGrpIds) {
            try {
                if (!id.isEmpty()) {
                    grps.add(CustomerGroup.findById(Long.parseLong(id)));
                }
            } catch (Exception e) {
                AppLog.warnTagged("Speedy", "setCustomerGroupListByString: Failed to parse CustomerGroupID, skipping: "+id);
            }
        }

        return grps;
    }

    /**
     * Same scheme as parseCustomerGroupIds, with each id looked up through Customer.findById.
     */
    public static List<Customer> parseCustomerIds(String ids) {
        if (ids == null) ids = "";
        String[] idS = ids.split(",");
        List<Customer> items = new ArrayList<>();
        for(String id : idS) {
            try {
                if (!id.isEmpty()) {
                    items.add(Customer.findById(Long.parseLong(id)));
                }
            } catch (Exception e) {
                AppLog.warnTagged("Speedy", "setCustomerListByString: Failed to parse CustomerID, skipping: "+id);
            }
        }

        return items;    }

    /**
     * Unlike the id parsers, an empty token is not skipped up front: "1,,3" yields [1, 3] and logs
     * an error for the empty token when its parse fails.
     */
    public static List<Integer> parseDays(String d) {
        List<Integer> days = new ArrayList<>();
        if (d != null && d.length() > 0) {
            String[] sDays = d.split(",");
            for(String sd : sDays) {
                try {
                    int i = Integer.parseInt(sd);
                    days.add(i);
                } catch(Exception e) {
                    AppLog.errorTagged("Speedy", "cursorToInstance: failed to parse day: '"+sd+"'. skipping. Full days content: '"+d+"'");
                }
            }
        }
        return days;
    }

    /**
     * Same scheme as parseCustomerGroupIds, using ProductGroup.findById.
     */
    public static List<ProductGroup> parseProductGroupIds(String idsAsStr) {
        if (idsAsStr == null) idsAsStr = "";
        String[] ids = idsAsStr.split(",");
        List<ProductGroup> items = new ArrayList<>();
        for(String id : ids) {
            try {
                if (!id.isEmpty()) {
                    items.add(ProductGroup.findById(Long.parseLong(id)));
                }
            } catch (Exception e) {
                AppLog.warnTagged("Speedy", "setProductGroupListByString: Failed to parse ProductGroupID, skipping: "+id);
            }
        }

        return items;
    }

    /**
     * Same scheme as parseCustomerGroupIds, but the lookup goes through Product.getById.
     */
    public static List<Product> parseProductIds(String ids) {
        if (ids == null) ids = "";
        String[] idS = ids.split(",");
        List<Product> items = new ArrayList<>();
        for(String id : idS) {
            try {
                if (!id.isEmpty()) {
                    items.add(Product.getById(Long.parseLong(id)));
                }
            } catch (Exception e) {
                AppLog.warnTagged("Speedy", "setProductListByString: Failed to parse ProductID, skipping: "+id);
            }
        }

        return items;
    }

    /**
     * Same scheme as parseCustomerGroupIds, with lookups through UserGroup.getById.
     */
    public static List<UserGroup> parseUserGroupIds(String idS) {
        if (idS == null) idS = "";
        String[] ids = idS.split(",");
        List<UserGroup> items = new ArrayList<>();
        for(String id : ids) {
            try {
                if (!id.isEmpty()) {
                    items.add(UserGroup.getById(Long.parseLong(id)));
                }
            } catch (Exception e) {
                AppLog.warnTagged("Speedy", "setUserGroupListByString: Failed to parse UserGroupID, skipping: "+id);
            }
        }
        return items;
    }

    /**
     * Same scheme as parseCustomerGroupIds, using User.findById.
     */
    public static List<User> parseUserIds(String ids) {
        if (ids == null) ids = "";
        String[] idS = ids.split(",");
        List<User> items = new ArrayList<>();
        for(String id : idS) {
            try {
                if (!id.isEmpty()) {
                    items.add(User.findById(Long.parseLong(id)));
                }
            } catch (Exception e) {
                AppLog.warnTagged("Speedy", "setUserListByString: Failed to parse UserID, skipping: "+id);
            }
        }

        return items;    }




    /**
     * Find a specific pricing rule with the given id.
     * @param id The pricing rule's id.
     * @return The pricing rule with matching id; or a new pricing rule with id -1, if no such rule exists.
     */
    public static ProductPricingRule findById(long id) {
        // Each static getter fills the cache on first use and then sets the flag itself, since
        // loadAll does not set it.
        if (!loaded) {
            loadAll();
            loaded = true;
        }
        // Linear scan of the cache; the first rule with a matching id wins.
        for (ProductPricingRule r : rules) {
            if (r.getId() == id) return r;
        }
        // The placeholder is never added to the cache or the table, and its id of -1 makes most
        // setters skip logging.
        return new ProductPricingRule(-1);
    }


    /**
     * Find all pricing rules with status ACTIVE.
     * @return A list containing all active pricing rules.
     */
    public static List<ProductPricingRule> getActive() {
        if (!loaded) {
            loadAll();
            loaded = true;
        }

        // Builds a fresh list, so callers may change it without touching the cache.
        List<ProductPricingRule> l = new ArrayList<>();
        for(ProductPricingRule i : rules) {
            if(i.getStatus()==ObjectStatus.ACTIVE) {
                l.add(i);
            }
        }
        return l;
    }


    /**
     * Return a list of all pricing rules, no matter what their status might be.
     * @return A list with all pricing rules.
     */
    public static List<ProductPricingRule> getAll() {
        if (!loaded) {
            loadAll();
            loaded = true;
        }
        // Unlike getActive and getNotDeleted, this hands out the cache itself, so changes to the
        // returned list change the shared rule list.
        return rules;
    }

    /**
     * Return a list of all pricing rules, but exclude those with status DELETED.
     * @return A list of all non-deleted pricing rules.
     */
    public static List<ProductPricingRule> getNotDeleted() {
        if (!loaded) {
            loadAll();
            loaded = true;
        }
        List<ProductPricingRule> l = new ArrayList<>();
        for(ProductPricingRule i : rules) {
            if(i.getStatus()!=ObjectStatus.DELETED) {
                l.add(i);
            }
        }
        return l;
    }


    /**
     * Loads all pricing rules from the database, ordered by sort index.
     */
    private static void loadAll() {
        // Returns at once if the cache is already flagged as loaded, so calling it again does not
        // re-read the table.
        if (loaded) return;

        List<ProductPricingRule> l = new ArrayList<>();
        // Ordering by SortIndex makes list position match sort order, which moveUp and moveDown
        // rely on when they swap neighbours.
        Cursor c = DbOpenHelper.getDB().query("ProductPricingRules", columnNames, "", null, null, null, "SortIndex ASC", null);
        try{
            while(c.moveToNext()) {
                ProductPricingRule i = fromCursor(c);
                l.add(i);
            }
        } finally {
            c.close();
        }
        // The whole list is replaced only after every row has been read, so the old cache stays in
        // place until then.
        rules = l;
    }




    /**
     * Example: entities with ids 3 and 7 give "3,7", the format the parse methods read back.
     */
    public static String joinIds(List<? extends ChangeTrackedEntity> items) {
        StringBuilder itemIdList = new StringBuilder();
        for (ChangeTrackedEntity i : items) {
            if(itemIdList.length()>0) itemIdList.append(",");
            itemIdList.append(i.getId());
        }
        return itemIdList.toString();
    }
    /**
     * Uses ", " between labels; the setters pass the result to the protocol log as the old and new
     * values.
     */
    public static String joinNames(List<? extends ChangeTrackedEntity> items) {
        StringBuilder itemNameList = new StringBuilder();
        for(ChangeTrackedEntity i : items) {
            if(itemNameList.length()>0) itemNameList.append(", ");
            itemNameList.append(i.getLabel());
        }
        return itemNameList.toString();
    }


    /**
     * A list of a different size always counts as a change. At equal size, the new list is treated
     * as unchanged when every new id also appears in the old list, so [5, 3] replacing [3, 5]
     * returns early without logging.
     */
    public void setUsers(List<User> u) {
        if (u.size() == this.users.size()) {
            boolean hasChanged = false;

            for (User NewUser : u) {
                boolean isInList = false;
                for (User OldUser : this.users) {
                    if (OldUser.getId() == NewUser.getId()) {
                        isInList = true;
                        break;
                    }
                }
                if (!isInList) {
                    hasChanged = true;
                    break;
                }
            }
            if (!hasChanged) return;
        }

        // The old names are taken before the assignment, so the log shows both the previous and
        // the new selection.
        if (ruleId != -1) {
            ProtocolEntry.logChangeWithResource(RecordType.PRODUCTPRICINGRULE, ruleId, "", R.string.lbl_users, joinNames(users), joinNames(u));
        }
        // The passed list becomes this rule's list by reference, so later changes by the caller
        // show up here without logging.
        this.users = u;
        markChanged();
    }

    public List<CustomerGroup> getCustomerGroups() {
        return customerGroups;
    }

    public List<Customer> getCustomers() {
        return customers;
    }

    /**
     * Returns a copy, unlike the other list getters, which return the rule's own lists.
     */
    public List<Integer> getDays() {
        return new ArrayList<>(days);
    }

    /**
     * Example: days [1, 3] give "1,3", which parseDays turns back into [1, 3].
     */
    public String getDaysCsv() {
        StringBuilder dayList = new StringBuilder();
        for(Integer i : this.days) {
            if(dayList.length()>0) dayList.append(",");
            dayList.append(i);
        }
        return dayList.toString();
    }

    /**
     * Each stored number indexes the array from Utility.getWeekdayNames directly, so the stored
     * numbers must be valid positions in that array.
     */
    public String getDaysText() {
        StringBuilder dayText = new StringBuilder();
        String[] daynames = Utility.getWeekdayNames();
        for(Integer i : this.days) {
            if (dayText.length() > 0) dayText.append(", ");
            dayText.append(daynames[i]);
        }
        return dayText.toString();
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public String getKeywords() {
        return keywords;
    }

    public int getPriceLevel() {
        return priceLevel;
    }

    public List<ProductGroup> getProductGroups() {
        return productGroups;
    }

    public List<Product> getProducts() {
        return products;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public ObjectStatus getStatus() {
        return status;
    }

    public List<UserGroup> getUserGroups() {
        return userGroups;
    }

    public List<User> getUsers() {
        return users;
    }

    @Override
    public void release() {
        // The deletion is logged first; the rule is then marked DELETED (which marks it changed)
        // and dropped from the cache, while its table row is not removed here.
        ProtocolEntry.logDeleted(RecordType.PRODUCTPRICINGRULE, ruleId, "");

        setStatus(ObjectStatus.DELETED);
        rules.remove(this);
    }

    public boolean hasDateInterval() {
        return hasDateInterval;
    }

    @Override
    public String getLabel() {
        return "";
    }

    public boolean hasTimeInterval() {
        return hasTimeInterval;
    }

    /**
     * Swaps both sort index and list position with the next rule, so the cache stays sorted.
     * Example: this rule at index 2 with sort 30 and the next at index 3 with sort 40 end up as 40
     * at index 3 and 30 at index 2. Both setSortIndex calls log and mark changed.
     */
    public void moveDown() {
        int i = rules.indexOf(this);
        // A rule not in the cache, or already last, stays where it is.
        if (i < 0 || i >= rules.size() - 1) {
            return;
        }

        int s = sortIndex;
        setSortIndex(rules.get(i + 1).getSortIndex());
        rules.get(i + 1).setSortIndex(s);

        Collections.swap(rules, i + 1, i);
    }

    @Override
    public RecordType getEntityType() {
        return RecordType.PRODUCTPRICINGRULE;
    }

    /**
     * Mirror of moveDown with the previous rule; a rule not in the cache (index -1) or already
     * first stays put.
     */
    public void moveUp() {
        int i = rules.indexOf(this);
        if (i <= 0) {
            return;
        }

        int s = sortIndex;
        setSortIndex(rules.get(i - 1).getSortIndex());
        rules.get(i - 1).setSortIndex(s);
        Collections.swap(rules, i - 1, i);
    }

    @Override
    public long getId() {
        return ruleId;
    }



    /**
     * Same change test and logging as setUsers, applied to customer groups.
     */
    public void setCustomerGroups(List<CustomerGroup> u) {
        if (u.size() == this.customerGroups.size()) {
            boolean hasChanged = false;

            for (CustomerGroup NewCustomerGroup : u) {
                boolean isInList = false;
                for (CustomerGroup OldCustomerGroup : this.customerGroups) {
                    if (OldCustomerGroup.getId() == NewCustomerGroup.getId()) {
                        isInList = true;
                        break;
                    }
                }
                if (!isInList) {
                    hasChanged = true;
                    break;
                }
            }
            if (!hasChanged) return;
        }

        if (ruleId != -1) {
            ProtocolEntry.logChangeWithResource(RecordType.PRODUCTPRICINGRULE, ruleId, "", R.string.lbl_customerGroups, joinNames(customerGroups), joinNames(u));
        }
        this.customerGroups = u;
        markChanged();
    }

    /**
     * Same change test and logging as setUsers, applied to customers.
     */
    public void setCustomers(List<Customer> u) {
        if (u.size() == this.customers.size()) {
            boolean hasChanged = false;

            for (Customer NewCustomer : u) {
                boolean isInList = false;
                for (Customer OldCustomer : this.customers) {
                    if (OldCustomer.getId() == NewCustomer.getId()) {
                        isInList = true;
                        break;
                    }
                }
                if (!isInList) {
                    hasChanged = true;
                    break;
                }
            }
            if (!hasChanged) return;
        }

        if (ruleId != -1) {
            ProtocolEntry.logChangeWithResource(RecordType.PRODUCTPRICINGRULE, ruleId, "", R.string.lbl_customers, joinNames(customers), joinNames(u));
        }
        this.customers = u;
        markChanged();
    }

    /**
     * Passing null for either date clears the whole interval. Unlike the list setters, it logs and
     * marks changed on every call, whether or not the value differs, and it logs even for the -1
     * placeholder; an empty side is shown as "<Empty>".
     */
    public void setDateInterval(DateTime startDate, DateTime endDate) {
        String oldValue = "<Empty>";
        if (this.startDate != null && this.endDate != null) {
            oldValue = this.startDate.toString(Utility.ISO_DATE_FORMAT) + " - " + this.endDate.toString(Utility.ISO_DATE_FORMAT);
        }

        String newValue = "<Empty>";
        if (startDate != null && endDate != null) {
            this.hasDateInterval = true;
            this.startDate = startDate;
            this.endDate = endDate;
            newValue = startDate.toString(Utility.ISO_DATE_FORMAT) + " - " + endDate.toString(Utility.ISO_DATE_FORMAT);
        } else {
            this.hasDateInterval = false;
            this.startDate = null;
            this.endDate = null;
        }
        ProtocolEntry.logChangeWithResource(RecordType.PRODUCTPRICINGRULE, ruleId, "", R.string.lbl_dateInterval, oldValue, newValue);
        markChanged();
    }

    /**
     * Compares in the other direction from the list setters: at equal size, it checks that every
     * old day appears in the new list, so [1, 3] replaced by [3, 1] returns early.
     */
    public void setDays(List<Integer> dayList) {
        if (dayList.size() == this.days.size()) {
            boolean hasChanged = false;

            for (Integer i : this.days) {
                boolean isInList = false;
                for (Integer i2 : dayList) {
                    if (i2.intValue() == i.intValue()) {
                        isInList = true;
                        break;
                    }
                }
                if (!isInList) {
                    hasChanged = true;
                    break;
                }
            }
            if (!hasChanged) return;
        }


        // getDaysText reads this.days, so the old text must be captured before the assignment.
        String old = getDaysText();
        this.days = dayList;

        if (ruleId != -1) {
            ProtocolEntry.logChangeWithResource(RecordType.PRODUCTPRICINGRULE, ruleId, "", R.string.lbl_days, old, getDaysText());
        }
        markChanged();
    }

    /**
     * Null is stored as "", matching the empty default; assigning the current text is a no-op.
     */
    public void setKeywords(String k) {
        if (k == null) k = "";

        if (k.equals(this.keywords)) return;
        if (ruleId != -1) {
            ProtocolEntry.logChangeWithResource(RecordType.PRODUCTPRICINGRULE, ruleId, "", R.string.lbl_keywords, this.keywords, k);
        }

        this.keywords = k;
        markChanged();
    }

    /**
     * Both levels are turned into labels through PriceLevel.getByLevel for the log; the same level
     * returns early without logging.
     */
    public void setPriceLevel(int lvl) {
        if (this.priceLevel == lvl) return;
        if (ruleId != -1) {
            ProtocolEntry.logChangeWithResource(RecordType.PRODUCTPRICINGRULE, ruleId, "", R.string.lbl_priceLevel,
                    PriceLevel.getByLevel(this.priceLevel).getLabel(),
                    PriceLevel.getByLevel(lvl).getLabel()
            );
        }

        this.priceLevel = lvl;
        markChanged();
    }

    /**
     * Same change test and logging as setUsers, applied to product groups.
     */
    public void setProductGroups(List<ProductGroup> u) {
        if (u.size() == this.productGroups.size()) {
            boolean hasChanged = false;

            for (ProductGroup NewProductGroup : u) {
                boolean isInList = false;
                for (ProductGroup OldProductGroup : this.productGroups) {
                    if (OldProductGroup.getId() == NewProductGroup.getId()) {
                        isInList = true;
                        break;
                    }
                }
                if (!isInList) {
                    hasChanged = true;
                    break;
                }
            }
            if (!hasChanged) return;
        }

        if (ruleId != -1) {
            ProtocolEntry.logChangeWithResource(RecordType.PRODUCTPRICINGRULE, ruleId, "", R.string.lbl_productGroups, joinNames(productGroups), joinNames(u));
        }
        this.productGroups = u;
        markChanged();
    }

    /**
     * Same change test and logging as setUsers, applied to products.
     */
    public void setProducts(List<Product> u) {
        if (u.size() == this.products.size()) {
            boolean hasChanged = false;

            for (Product NewProduct : u) {
                boolean isInList = false;
                for (Product OldProduct : this.products) {
                    if (OldProduct.getId() == NewProduct.getId()) {
                        isInList = true;
                        break;
                    }
                }
                if (!isInList) {
                    hasChanged = true;
                    break;
                }
            }
            if (!hasChanged) return;
        }

        if (ruleId != -1) {
            ProtocolEntry.logChangeWithResource(RecordType.PRODUCTPRICINGRULE, ruleId, "", R.string.lbl_products, joinNames(products), joinNames(u));
        }

        this.products = u;
        markChanged();
    }

    /**
     * Called in pairs by moveUp and moveDown; each changed value is logged and marked on its own.
     */
    public void setSortIndex(int s) {
        if (this.sortIndex == s) return;
        if (ruleId != -1) {
            ProtocolEntry.logChangeWithResource(RecordType.PRODUCTPRICINGRULE, ruleId, "", R.string.lbl_fieldNameSortIndex, Integer.toString(sortIndex), Integer.toString(s));
        }
        this.sortIndex = s;
        markChanged();
    }

    /**
     * Marks the change but writes no protocol entry; release logs the deletion itself before
     * calling this.
     */
    public void setStatus(ObjectStatus s) {
        if (s == this.status) return;
        this.status = s;
        markChanged();
    }

    /**
     * Writes every field of this rule to its existing row in one UPDATE; when no row with this id
     * exists, nothing is written. Lists are stored through joinIds and days through getDaysCsv,
     * and text values pass through Utility.escapeSql before being joined into the statement.
     */
    @Override public void saveToDatabase() {
        String sDate="";
        String eDate="";
        // An unset interval is stored as two empty strings, which fromCursor reads back as no
        // interval.
        if(hasDateInterval) {
            sDate = Utility.formatDateTime(startDate, Utility.ISO_DATE_FORMAT);
            eDate = Utility.formatDateTime(endDate, Utility.ISO_DATE_FORMAT);
        }

        String sTime="";
        String eTime="";
        if(hasTimeInterval) {
            sTime = Utility.formatDateTime(startTime, Utility.TIME_FORMAT_SECONDS);
            eTime = Utility.formatDateTime(endTime, Utility.TIME_FORMAT_SECONDS);
        }

        // The change state is read once, so the timestamp and status code written together come
        // from the same snapshot.
        ChangeTrackedEntity.ChangeState cs = state.get();
        DbOpenHelper.getDB().execSQL("UPDATE ProductPricingRules SET CustomerGroupIDs=" + Utility.escapeSql(joinIds(customerGroups)) + ", CustomerIDs=" + Utility.escapeSql(joinIds(customers)) + ", ProductGroupIDs=" + Utility.escapeSql(joinIds(productGroups)) +
                ", ProductIDs=" + Utility.escapeSql(joinIds(products)) + ", UserGroupIDs=" + Utility.escapeSql(joinIds(userGroups)) + ", UserIDs=" + Utility.escapeSql(joinIds(users)) + ", Keywords=" + Utility.escapeSql(keywords) +
                ", StartDate=" + Utility.escapeSql(sDate) + ", EndDate=" + Utility.escapeSql(eDate) + ", StartTime=" + Utility.escapeSql(sTime) + ", EndTime=" + Utility.escapeSql(eTime) +
                ", DaysOfWeek=" + Utility.escapeSql(getDaysCsv()) + ", SortIndex=" + sortIndex + ", PriceLevel=" + priceLevel +
                ", Status=" + getStatus().getCode() + ", ChangedDateTimeUTC=" + Utility.escapeSql(Utility.formatUtcDateTime(cs.timestamp)) + ", IsChangedLocally=" + cs.statusCode +
                " WHERE ProductPricingRuleID="+ruleId
        );

    }


    /**
     * Same scheme as setDateInterval, but with time-of-day values formatted with seconds; a null
     * start or end clears the interval, and every call is logged and marked changed.
     */
    public void setTimeInterval(DateTime start, DateTime end) {
        String oldValue = "<Empty>";
        if (this.startTime != null && this.endTime != null) {
            oldValue = this.startTime.toString(Utility.TIME_FORMAT_SECONDS) + " - " + this.endTime.toString(Utility.TIME_FORMAT_SECONDS);
        }
        String newValue = "<Empty>";
        if (start != null && end != null) {
            this.hasTimeInterval = true;
            this.startTime = start;
            this.endTime = end;
            newValue = start.toString(Utility.TIME_FORMAT_SECONDS) + " - " + end.toString(Utility.TIME_FORMAT_SECONDS);
        } else {
            this.hasTimeInterval = false;
            this.startTime = null;
            this.endTime = null;
        }
        ProtocolEntry.logChangeWithResource(RecordType.PRODUCTPRICINGRULE, ruleId, "", R.string.lbl_timeInterval, oldValue, newValue);
        markChanged();
    }

    /**
     * Same change test and logging as setUsers, applied to user groups.
     */
    public void setUserGroups(List<UserGroup> u) {
        if (u.size() == this.userGroups.size()) {
            boolean hasChanged = false;

            for (UserGroup NewUserGroup : u) {
                boolean isInList = false;
                for (UserGroup OldUserGroup : this.userGroups) {
                    if (OldUserGroup.getId() == NewUserGroup.getId()) {
                        isInList = true;
                        break;
                    }
                }
                if (!isInList) {
                    hasChanged = true;
                    break;
                }
            }
            if (!hasChanged) return;
        }

        if (ruleId != -1) {
            ProtocolEntry.logChangeWithResource(RecordType.PRODUCTPRICINGRULE, ruleId, "", R.string.lbl_userGroups, joinNames(userGroups), joinNames(u));
        }
        this.userGroups = u;
        markChanged();
    }
}
