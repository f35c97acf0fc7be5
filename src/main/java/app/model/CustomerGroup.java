/*
 * Keeps customer groups in the CustomerGroups table and in a static in-memory cache guarded by
 * LOCK. The first lookup loads every row into the cache, and later lookups scan only the cache.
 * Groups are created by inserting a row right away; setters change the in-memory object, write a
 * protocol entry where they do so, and call markChanged. saveToDatabase then writes all fields
 * back with one UPDATE. clearCache and deleteAll reset the loaded flag, so the next lookup reads
 * the table again.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Modell für eine Kundengruppe.
 *
 */
public class CustomerGroup extends ChangeTrackedEntity {

    /**
     * Orders groups by sortIndex and then by name, ignoring case; for example, indexes 10 and 20
     * sort by index, while two groups with index 10 named "bar" and "Alpha" give Alpha first.
     */
    public static class SortOrderComparator implements java.util.Comparator {
        public int compareGroups(CustomerGroup a, CustomerGroup b){
            if (a.getSortIndex() < b.getSortIndex()) {
                return -1;
            }
            else if (a.getSortIndex() > b.getSortIndex()) {
                return 1;
            }
            else {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        }

        @Override
        public int compare(Object a, Object b) {
            return compareGroups((CustomerGroup) a, (CustomerGroup) b);
        }
    }

    /**
     * Pending changes are flushed before the cache is emptied, so edits held only in memory are
     * not lost when the table is read again.
     */
    public static void clearCache(){
        CustomerGroup.flushPending();
        synchronized (LOCK) {
            cache.clear();
            loaded = false;
        }
    }

    /**
     * Picks the next id and sort index from the configured id range, inserts the row through
     * create, and names the new group with the localized "new" label.
     */
    public static CustomerGroup createNext() {
        DbManager.postProcessData();
        Cursor cursor = DbOpenHelper.getDB().query("CustomerGroups", new String[]{"MAX(CustomerGroupID)", "MAX(SortIndex)"},
                "CustomerGroupID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND CustomerGroupID<=" + Setting.NUMBER_RANGE_MAX_ID.getLong(),
                null, null, null, "CustomerGroupID DESC", "1");
        long newId = 1;
        long newSortIndex = 10;
        if (cursor.moveToFirst()) {
            // With no group yet in the range, numbering starts at the range minimum and the sort
            // index stays 10.
            if(cursor.getLong(0) == 0){
                newId = Setting.NUMBER_RANGE_MIN_ID.getLong();
            }else{
                // For example, with a highest id of 57 and a highest sort index of 120, the new
                // group gets id 58 and sort index 130.
                newId = cursor.getLong(0) + 1;
                newSortIndex = cursor.getInt(1) + 10;
            }
        }
        cursor.close();
        return CustomerGroup.create(newId, ContextManager.getString(R.string.lbl_new), (int) newSortIndex);
    }

    /**
     * Inserts the row at once and adds the group to the cache. An id of zero or less inserts
     * nothing and returns the NONE sentinel.
     */
    public static CustomerGroup create(final long id, String text, final int sortIndex) {
        if(id <= 0){
            return NONE;
        }

        if (text == null) {
            text = "";
        }

        ContentValues values = new ContentValues();
        values.put("CustomerGroupID", id);
        values.put("CustomerGroupText", text);
        values.put("SortIndex", sortIndex);
        DbOpenHelper.getDB().insert("CustomerGroups", null, values);

        CustomerGroup group = new CustomerGroup(id);
        group.name = text;
        group.sortIndex = sortIndex;
        // The row is inserted with only id, text and sort index; marking the group changed lets a
        // later save write the remaining columns.
        group.markChanged();
        synchronized (LOCK) {
            cache.add(group);
        }

        ProtocolEntry.logCreated(RecordType.CUSTOMERGROUP, id, group.name);
        return group;
    }

    private final static String[] COLUMNS = new String[]{"CustomerGroupID", "CustomerGroupText", "BgColor", "TextColor",
    "SortIndex", "Status", "DiscountID", "ChangedDateTimeUTC", "IsChangedLocally", "DisplayMode", "DisplaySettings", "Cashboxes"};

    /**
     * The column indexes follow the COLUMNS order, and the change state is built from
     * IsChangedLocally (8) and ChangedDateTimeUTC (7).
     */
    private static CustomerGroup fromCursor(Cursor cursor) {
        CustomerGroup group = new CustomerGroup(cursor.getLong(0));
        group.name = cursor.getString(1);
        group.bgColor = cursor.getString(2);
        group.textColor = cursor.getString(3);
        group.sortIndex = cursor.getInt(4);
        group.status = ObjectStatus.fromCode(cursor.getInt(5));
        group.discountId = cursor.getLong(6);
        group.displayMode = cursor.getInt(9);
        group.displaySettings = cursor.getString(10);
        group.cashboxes = cursor.getString(11);
        ChangeState state = new ChangeState(cursor.getInt(8), Utility.parseUtcDateTime(cursor.getString(7)));
        group.state.set(state);
        return group;
    }

    /**
     * Scans the cache in linear order and returns NONE, whose id is -1, instead of null when no
     * group matches.
     */
    public static CustomerGroup findById(final long id) {
        ensureLoaded();
        synchronized (LOCK) {
            for (CustomerGroup group : cache) {
                if (group.id == id) {
                    return group;
                }
            }
        }
        return NONE;
    }

    public static List getAll() {
        return getAllIncluding(false);
    }

    /**
     * Passing true returns every cached group, deleted ones included; false leaves out groups
     * whose status is DELETED. The list is new, but its elements are the cached objects.
     */
    public static List getAllIncluding(boolean bIncludeSystemGroup) {
        ensureLoaded();
        List list = new ArrayList();
        synchronized (LOCK) {
            for (CustomerGroup group : cache) {
                if (bIncludeSystemGroup == true || group.getStatus() != ObjectStatus.DELETED) {
                    list.add(group);
                }
            }
        }
        return list;
    }

    /**
     * Loads the whole table only once; the nested clearCache takes LOCK a second time, which Java
     * monitors allow for the thread already holding it.
     */
    private static void ensureLoaded() {
        synchronized (LOCK) {
            if (!CustomerGroup.loaded) {
                CustomerGroup.clearCache();
                Cursor cursor = DbOpenHelper.getDB().query("CustomerGroups", COLUMNS, null,
                        null, null, null, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        cache.add(fromCursor(cursor));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                loaded = true;
            }
        }
    }

    /**
     * Die Zuordnung zur aktuellen Kasse wird gecached.
     */
    public static void clearCashboxMatches(){
        // Resetting to null makes the next isVisibleInCashbox call compare against the current
        // cashbox name again.
        synchronized (LOCK) {
            for (CustomerGroup group : cache) {
                group.cashboxMatch = null;
            }
        }
    }

    /**
     * Removes the rows and the cache in one locked step. Because loaded is reset, the next lookup
     * reads the now empty table.
     */
    public static void deleteAll() {
        synchronized (LOCK) {
            DbOpenHelper.getDB().execSQL("DELETE FROM CustomerGroups");
            cache.clear();
            loaded = false;
        }
        // The protocol entry uses -1 as the id because it covers the whole table, not a single
        // group.
        ProtocolEntry.insert3(RecordType.CUSTOMERGROUP, -1, "", ContextManager.getString(R.string.txt_dataDeleted));
    }

    private final static List<CustomerGroup> cache = new ArrayList<>();
    private static boolean loaded = false;
    private static final Object LOCK = new Object();
    /**
     * Sentinel returned for unknown or invalid ids; it is never put in the cache.
     */
    private static final CustomerGroup NONE = new CustomerGroup(-1);

    private final long id;
    private String name = "";
    private String bgColor = "";
    private String textColor = "";
    private int sortIndex = 0;
    private ObjectStatus status = ObjectStatus.ACTIVE;

    private long discountId = -1;

    private int displayMode = 0;
    private String displaySettings = "";
    private String cashboxes = "";

    /**
     * Memoized result of isVisibleInCashbox; null means it has not been computed yet.
     */
    private Boolean cashboxMatch = null;

    public CustomerGroup(long id) {
        this.id = id;
    }

    /**
     * erzeugt eine Kopie mit neuer ID und um eins erhöhtem Sortierindex.
     * @return Kopie der CustomerGroup
     */
    public CustomerGroup copy(){
        ProtocolEntry.logCopied(RecordType.CUSTOMERGROUP, this.getId(), this.name);
        CustomerGroup customerGroup;
        customerGroup = CustomerGroup.createNext();
        customerGroup.name = this.name;
        customerGroup.bgColor = this.bgColor;
        customerGroup.textColor = this.textColor;
        // The copy sits right after the original, for example 41 for an original at 40, instead of
        // the index that createNext chose.
        customerGroup.sortIndex = this.sortIndex + 1;
        customerGroup.status = this.status;
        customerGroup.discountId = this.discountId;
        customerGroup.displayMode = this.displayMode;
        customerGroup.displaySettings = this.displaySettings;
        customerGroup.cashboxes = this.cashboxes;
        customerGroup.cashboxMatch = this.cashboxMatch;
        // The copied fields exist only in memory until the group is saved, which this call
        // arranges.
        customerGroup.markChanged();
        return customerGroup;
    }

    @Override
    public RecordType getEntityType() {
        return RecordType.CUSTOMERGROUP;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return getName();
    }

    public String getBgColor() {
        return bgColor;
    }

    /**
     * Color.BLACK is the fallback passed to Utility.parseColor; the text color uses white in the
     * same way.
     */
    public int getBgColorValue() {
        return Utility.parseColor(bgColor, Color.BLACK);
    }

    public String getCashboxes(){
        return cashboxes;
    }

    public String getName() {
        return name;
    }

    /**
     * liefert das Discount-Objekt zur gesetzten Discount-ID
     */
    public Discount getDiscount() {
        return Discount.findById(discountId);
    }

    public long getDiscountId(){
        return discountId;
    }

    public int getDisplayMode() { return displayMode; }

    public String getDisplaySettings() { return displaySettings; }

    /**
     * @return Liste aller aktiven Kunden, die dieser Gruppe zugeordnet sind
     */
    public List getProducts() {
        List products = new ArrayList();
        for (Customer customer: (List<Customer>) Customer.getAll()){
            if(customer.getStatus() == ObjectStatus.ACTIVE && customer.getCustomerGroupId() == this.getId()) {
                products.add(customer);
            }
        }
        return products;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public ObjectStatus getStatus() {
        return status;
    }

    public String getTextColor() {
        return textColor;
    }

    public int getTextColorValue() {
        return Utility.parseColor(textColor, Color.WHITE);
    }

    /**
     * The cashboxes field holds names separated by line breaks. An empty list makes the group
     * visible in every cashbox. Otherwise the trimmed entries are compared exactly, case included,
     * with the trimmed cashbox name. For example, "Bar\n Terrace " matches the name "Terrace".
     */
    public boolean isVisibleInCashbox(){
        if(cashboxMatch == null) {
            if (cashboxes == null || cashboxes.trim().length() == 0) {
                cashboxMatch = true;
            } else {
                String[] selectedValues = cashboxes.split("\n");
                String cashboxName = Setting.CASHBOX_NAME.getValue().trim();
                cashboxMatch = false;
                for (int i = 0; i < selectedValues.length; i++) {
                    if (selectedValues[i].trim().equals(cashboxName)) {
                        cashboxMatch = true;
                    }
                }
            }
        }
        return cashboxMatch;
    }

    public void setBgColor(String bgColor) {
        if (bgColor == null) {
            bgColor = "";
        }
        if (this.bgColor.equals(bgColor)) {
            return;
        }
        this.bgColor = bgColor;
        markChanged();
    }

    /**
     * Both values are normalized to "" so the equality check and the protocol text never see null.
     * The log shows line breaks as commas, and the cached visibility is reset.
     */
    public void setCashboxes(String cashboxes){
        if(this.cashboxes == null) {
            this.cashboxes = "";
        }
        if(cashboxes == null){
            cashboxes = "";
        }
        if (this.cashboxes.equals(cashboxes)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.CUSTOMERGROUP, id, name, R.string.lbl_cashboxes, this.cashboxes.replace("\n", ", "), cashboxes.replace("\n", ", "));
        this.cashboxes = cashboxes;
        this.cashboxMatch = null;
        markChanged();
    }

    public void setName(String name) {
        if (name == null) {
            name = "";
        }
        if (this.name.equals(name)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.CUSTOMERGROUP, id, this.name, R.string.lbl_customerGroup, this.name, name);
        this.name = name;
        markChanged();
    }

    /**
     * The protocol records the texts of the old and new discounts, looked up through
     * Discount.findById.
     */
    public void setDiscountId(final long discountId) {
        if(this.discountId == discountId){
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.CUSTOMERGROUP, id, name, R.string.lbl_discount, Discount.findById(this.discountId).getText(), Discount.findById(discountId).getText());
        this.discountId = discountId;
        markChanged();
    }

    /**
     * Unlike the other setters, this one marks the group changed even when the value is the same.
     */
    public void setDisplayMode(final int displayMode) {
        this.displayMode = displayMode;
        markChanged();
    }

    public void setDisplaySettings(String displaySettings) {
        if (displaySettings == null) {
            displaySettings = "";
        }
        if (displaySettings.equals(this.displaySettings)) {
            return;
        }
        this.displaySettings = displaySettings;
        markChanged();
    }

    public void setSortIndex(int sortIndex) {
        if(this.sortIndex == sortIndex){
            return;
        }
        this.sortIndex = sortIndex;
        markChanged();
    }

    public void setStatus(ObjectStatus status) {
        if (status == null) {
            return;
        }
        if(this.status == status){
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.CUSTOMERGROUP, id, name, R.string.lbl_status, this.status.getLabel(), status.getLabel());
        this.status = status;
        markChanged();
    }

    /**
     * Deletion only sets the status, so the row stays in place and getAll hides it.
     */
    public void markDeleted() {
        if(status == ObjectStatus.DELETED){
            return;
        }
        ProtocolEntry.logDeleted(RecordType.CUSTOMERGROUP, id, name);
        status = ObjectStatus.DELETED;
        markChanged();
    }

    public void setTextColor(String textColor) {
        if (textColor == null) {
            textColor = "";
        }
        if (this.textColor.equals(textColor)) {
            return;
        }
        this.textColor = textColor;
        markChanged();
    }

    @Override
    protected void saveToDatabase() {
        try {
            ChangeState st = state.get();
            String sql = "UPDATE CustomerGroups SET " +
                    " CustomerGroupText=" + Utility.escapeSql(name) +
                    ", BgColor=" + Utility.escapeSql(bgColor) +
                    ", TextColor=" + Utility.escapeSql(textColor) +
                    ", SortIndex=" + sortIndex +
                    ", Status=" + status.getCode() +
                    ", DiscountID=" + discountId +
                    ", ChangedDateTimeUTC='" + Utility.formatUtcDateTime(st.timestamp) + "'" +
                    ", IsChangedLocally=" + st.statusCode +
                    ", DisplayMode=" + displayMode +
                    ", DisplaySettings=" + Utility.escapeSql(displaySettings) +
                    ", Cashboxes=" + Utility.escapeSql(getCashboxes()) +
                    " "
                    + " WHERE CustomerGroupID=" + id;
            DbOpenHelper.getDB().execSQL(sql);
        } catch (SQLException e) {
            AppLog.errorTagged("Speedy", "SaveToDB: " + e.getClass().toString() + "! " + e.getMessage());
            e.printStackTrace();
        }
    }
}
