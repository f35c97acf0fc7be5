/*
 * Balances are accounts of a type such as warehouse, coupon or customer credit. Each one is a row
 * of the Balances table and is also held in a static in-memory cache keyed by id. The first read
 * calls ensureLoaded, which fills the cache from every row. After that, getById, the list methods
 * and findByCustomer scan the cache, while positions and totals come from BalancePosition queries.
 * create and createNew insert a row at once. Setters change fields in memory, write a protocol
 * entry and call markChanged, and saveToDatabase writes the whole row back with one UPDATE.
 * clearCache, deleteAll and deleteByType empty the cache and reset the loaded flag, so the next
 * read reloads from the table.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.joda.time.DateTime;

public class Balance extends ChangeTrackedEntity {
    /**
     * fromCursor reads these columns by position, so their order must not change: index 8 is the
     * change timestamp and index 9 the local-change flag, and both feed ChangeState. The IFNULL
     * wrappers give fixed defaults, such as -1 for no parent or customer and an empty string for
     * texts, so those getters never see SQL NULL; ValidFrom, ValidTo and ChangedDateTimeUTC come
     * through unwrapped.
     */
    public static String[] columns = new String[] {
            "BalanceID",
            "IFNULL(BalanceType,0)",
            "IFNULL(BalanceNumber,'')",
            "IFNULL(BalanceText,'')",
            "IFNULL(Status,0)",
            "IFNULL(SortIndex,0)",
            "IFNULL(MemoText,'')",
            "IFNULL(ParentBalanceID,-1)",
            "ChangedDateTimeUTC",
            "IsChangedLocally",
            "IFNULL(CustomerID,-1)",
            "IFNULL(ImagePath,'')",
            "IFNULL(Rating,0)",
            "ValidFrom",
            "ValidTo"
    };

    /**
     * Maps a Long balance id to its Balance; it holds deleted rows too, because ensureLoaded loads
     * every row of the table.
     */
    private static final Map cache;
    /**
     * False until ensureLoaded has read the table; clearing it is how clearCache and the delete
     * methods force a reload.
     */
    private static boolean loaded = false;
    private static final Object lock = new Object();
    /**
     * Shared sentinel with id -1 that is returned for unknown ids, non-positive ids and a customer
     * id of -1. Because one instance is handed to every such caller, any change made to it is seen
     * by all of them.
     */
    private static final Balance EMPTY = new Balance(-1L);

    private long balanceId;
    private AccountType type;
    private String number;
    private String text;
    private ObjectStatus status;
    private int sortIndex;
    private String memoText;
    private long parentId;
    private long customerId;
    private String imagePath;
    private int rating;
    private DateTime validFrom;
    private DateTime validTo;

    /**
     * Starts with defaults (warehouse type, active status, sort index 10, no parent or customer),
     * and the given id is stored last.
     */
    public Balance(long balanceId) {
        super();
        this.balanceId = -1L;
        this.type = AccountType.WAREHOUSE;
        this.number = "";
        this.text = "";
        this.status = ObjectStatus.ACTIVE;
        this.sortIndex = 10;
        this.memoText = "";
        this.parentId = -1L;
        this.customerId = -1L;
        this.imagePath = "";
        this.rating = 0;
        this.balanceId = balanceId;
    }

    /**
     * Finds or creates the position for this balance, product and variant, then applies the
     * difference between the old and new line values. For a warehouse product with old quantity 2
     * and new quantity 5, the stock changes by -3. For a coupon or credit with old quantity 0 and
     * new quantity 1 at price 50 and tax 10 percent, the amount grows by 1*50*1.1 - 0 = 55. Other
     * product types leave the position unchanged, but it is still created and returned.
     */
    public BalancePosition applyPosition(long productId, String variant, Product.ProductType productType, double oldQuantity, double newQuantity, double oldPrice, double newPrice, double oldTaxPercentage, double newTaxPercentage) {
        BalancePosition balancePosition = BalancePosition.find(balanceId, productId, variant);
        // An id of -1 is treated the same as no position found.
        if (balancePosition == null || balancePosition.getId() == -1L) {
            balancePosition = BalancePosition.create(balanceId, productId, variant);
        }
        switch (productType) {
            case PRODUCT_WITH_WAREHOUSE:
                balancePosition.addQuantity(-1 * (newQuantity - oldQuantity));
                break;
            case COUPON:
            case CUSTOMER_CREDIT:
                balancePosition.addAmount((newQuantity * newPrice  * (1.0 + newTaxPercentage/100.0)) - (oldQuantity * oldPrice * (1.0 + oldTaxPercentage/100.0)));
                break;
            default:
                break;

        }
        return balancePosition;
    }

    public static void clearCache() {
        // Pending changes are written before the cache is dropped, so no edited in-memory object
        // is lost.
        ChangeTrackedEntity.flushPending();
        synchronized (lock) {
            cache.clear();
            loaded = false;
        }
    }


    /**
     * Gets a fresh id and an inserted row from createNew, then copies every field except the
     * validity dates. The copy's sort index is the original plus 1, which replaces the one
     * createNew picked. Fields are set directly, so only the copy event is logged, and markChanged
     * makes the copied values persist on the next save.
     */
    public Balance duplicate()
    {
        ProtocolEntry.logCopied(getEntityType(), getId(), text);
        Balance copy = Balance.createNew(type);
        copy.number = number;
        copy.text = text;
        copy.status = status;
        copy.sortIndex = sortIndex + 1;
        copy.memoText = memoText;
        copy.parentId = parentId;
        copy.customerId = customerId;
        copy.imagePath = imagePath;
        copy.rating = rating;
        copy.markChanged();
        return copy;
    }

    /**
     * Ids of zero or below give EMPTY and insert nothing. The insert sets only id, type, text and
     * sort index, so the other columns stay NULL until saveToDatabase runs; markChanged schedules
     * that save, and putting the object into the cache lets getById find it without a reload.
     */
    public static Balance create(long balanceId, AccountType accountType, String text, int sortIndex) {
        if (balanceId <= 0) {
            return EMPTY;
        }
        if (text == null) {
            text = "";
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("BalanceID", Long.valueOf(balanceId));
        contentValues.put("BalanceType", Integer.valueOf(accountType.getValue()));
        contentValues.put("BalanceText", text);
        contentValues.put("SortIndex", Integer.valueOf(sortIndex));
        DbOpenHelper.getDB().insert("Balances", null, contentValues);
        Balance balance = new Balance(balanceId);
        balance.type = accountType;
        balance.text = text;
        balance.sortIndex = sortIndex;
        balance.markChanged();
        Balance.cache.put(balanceId, balance);
        ProtocolEntry.logCreated(RecordType.BALANCE, balanceId, balance.text);
        return balance;
    }

    /**
     * Picks the next id inside the configured number range. With a highest id of 1005 and highest
     * sort index 120 in the range, the new balance gets id 1006 and sort index 130. When the range
     * holds no rows, MAX returns NULL, which getLong reads as 0, so the range minimum is used with
     * sort index 10.
     */
    public static Balance createNew(AccountType accountType) {
        DbManager.postProcessData();
        Cursor cursor = DbOpenHelper.getDB().query("Balances", new String[]{"MAX(BalanceID)", "MAX(SortIndex)"}, "BalanceID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND BalanceID<=" + Setting.NUMBER_RANGE_MAX_ID.getLong(), null, null, null, "BalanceID DESC", "1");
        long id = 1;
        int sortIndex = 10;
        if (cursor.moveToFirst()) {
            if (cursor.getLong(0) == 0) {
                id = Setting.NUMBER_RANGE_MIN_ID.getLong();
            } else {
                id = cursor.getLong(0) + 1;
                sortIndex = cursor.getInt(1) + 10;
            }
        }
        cursor.close();
        return create(id, accountType, "", sortIndex);
    }

    /**
     * Positions 8 and 9 are read last into the change state, because the field reads before them
     * go through the object's setters only indirectly and the state must reflect the stored row.
     */
    private static Balance fromCursor(Cursor cursor) {
        Balance balance = new Balance(cursor.getLong(0));
        balance.type = AccountType.fromValue(cursor.getInt(1));
        balance.number = cursor.getString(2);
        balance.text = cursor.getString(3);
        balance.status = ObjectStatus.fromCode(cursor.getInt(4));
        balance.sortIndex = cursor.getInt(5);
        balance.memoText = cursor.getString(6);
        balance.parentId = cursor.getLong(7);
        balance.customerId = cursor.getLong(10);
        balance.imagePath = cursor.getString(11);
        balance.rating = cursor.getInt(12);
        balance.validFrom = Utility.parseDateTime(cursor.getString(13), DbOpenHelper.DATE_TIME_MILLIS_FORMAT, true);
        balance.validTo = Utility.parseDateTime(cursor.getString(14), DbOpenHelper.DATE_TIME_MILLIS_FORMAT, true);
        balance.state.set(new ChangeState(cursor.getInt(9), Utility.parseUtcDateTime(cursor.getString(8))));
        return balance;
    }

    /**
     * Loads the cache on first use and never returns null: a miss returns EMPTY, so callers test
     * getId() == -1.
     */
    public static Balance getById(long id) {
        ensureLoaded();
        Balance balance = (Balance) cache.get(id);
        return balance == null ? EMPTY : balance;
    }


    /**
     * Soft delete: the row remains and is only flagged DELETED, which the list methods then filter
     * out. A second call does nothing and writes no second protocol entry.
     */
    public void delete() {
        if (status == ObjectStatus.DELETED) {
            return;
        }
        ProtocolEntry.logDeleted(getEntityType(), getId(), this.text);
        this.status = ObjectStatus.DELETED;
        markChanged();
    }

    /**
     * customerId == -1 means no customer. If several balances match, which one is returned depends on
     * HashMap order. With createIfMissing set, a missing balance is created and linked to the customer.
     */
    public static Balance findByCustomer(AccountType accountType, long customerId, boolean createIfMissing) {
        if (customerId == -1) {
            return EMPTY;
        }
        ensureLoaded();
        Iterator it = cache.values().iterator();
        Balance balance = null;
        // Stops at the first live balance of the matching type and customer.
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Balance next = (Balance) it.next();
            if (next.getStatus() != ObjectStatus.DELETED && next.type == accountType && next.customerId == customerId) {
                balance = next;
                break;
            }
        }
        if (balance == null && createIfMissing) {
            balance = createNew(accountType);
            // Linking goes through the setter, so the new balance also gets a customer-change
            // protocol entry and is marked changed.
            balance.setCustomerId(customerId);
        }
        return balance == null ? EMPTY : balance;
    }

    public static List getAll() {
        return getList(false);
    }

    /**
     * Unlike getVisibleListByType, this also returns INVISIBLE balances; the order follows the
     * HashMap, so sort with one of the comparators when order matters.
     */
    public static List<Balance> getListByType(AccountType accountType) {
        ensureLoaded();
        ArrayList arrayList = new ArrayList();
        Iterator it = cache.values().iterator();
        while (it.hasNext()) {
            Balance balance = (Balance) it.next();
            if (balance.getStatus() != ObjectStatus.DELETED) {
                if (balance.type == accountType) {
                    arrayList.add(balance);
                }
            }
        }
        return arrayList;
    }

    /**
     * Returns balances of the type that are not deleted and either have a position whose product
     * has the same tax rate as the given product, or have no positions at all. Tax number 2
     * compares the second tax rate, and any other value compares the first. Grouping by BalanceID
     * lists each balance once. Any exception is logged and the list built so far is returned.
     */
    public static List getListByTax(AccountType type, Product product, int taxNumber) {
        AppLog.debug("Balance.getList started");
        ArrayList arrayList = new ArrayList();
        try {
            String str;
            if (taxNumber != 2) {
                str = " AND (p.TaxPercentage=" + product.getTaxPercentage();
            } else {
                str = " AND (p.TaxPercentage2=" + product.getTaxPercentage2();
            }
            // Together with the prefix, the condition reads: type and not deleted AND (tax rate
            // matches OR p.ProductID is null). The LEFT JOINs are what make a balance with no
            // positions yield a null product.
            Cursor query = DbOpenHelper.getDB().query("Balances AS b LEFT OUTER JOIN BalancePositions AS bp ON bp.BalanceID=b.BalanceID LEFT OUTER JOIN Products AS p ON bp.ProductID=p.ProductID", new String[]{"b.BalanceID"}, "b.BalanceType=" + type.getValue() + " AND b.Status<>" + ObjectStatus.DELETED.getCode() + str + " OR p.ProductID is null)", null, "b.BalanceID", null, null);
            while (query.moveToNext()) {
                // Goes through getById, so the returned objects are the cached instances and not
                // fresh copies.
                arrayList.add(getById(query.getLong(0)));
            }
            query.close();
        } catch (Exception e) {
            AppLog.errorThrowable("Balance.getList failed with: ", e);
        }
        AppLog.debug("Balance.getList finished");
        return arrayList;
    }

    public static List getVisibleListByType(AccountType accountType, boolean includeInvisible) {
        ensureLoaded();
        ArrayList arrayList = new ArrayList();
        Iterator it = cache.values().iterator();
        while (it.hasNext()) {
            Balance balance = (Balance) it.next();
            // includeInvisible also includes INVISIBLE balances; DELETED ones are always excluded.
            if (balance.getStatus() != ObjectStatus.DELETED && ((includeInvisible || balance.getStatus() != ObjectStatus.INVISIBLE) && balance.type == accountType)) {
                arrayList.add(balance);
            }
        }
        return arrayList;
    }

    public static List getList(boolean includeDeleted) {
        ensureLoaded();
        ArrayList arrayList = new ArrayList();
        Iterator it = cache.values().iterator();
        while (it.hasNext()) {
            Balance balance = (Balance) it.next();
            // includeDeleted also includes DELETED balances.
            if (includeDeleted || balance.getStatus() != ObjectStatus.DELETED) {
                arrayList.add(balance);
            }
        }
        return arrayList;
    }

    /**
     * Java monitors are reentrant, so calling clearCache while already holding lock does not
     * block. That call first flushes pending changes, so the reload reads their saved values.
     * Every row is loaded, including deleted ones.
     */
    private static void ensureLoaded() {
        synchronized (lock) {
            if (!loaded) {
                clearCache();
                Cursor query = DbOpenHelper.getDB().query("Balances", columns, null, null, null, null, null);
                while (query.moveToNext()) {
                    Balance fromCursor = fromCursor(query);
                    cache.put(fromCursor.balanceId, fromCursor);
                }
                query.close();
                loaded = true;
            }
        }
    }

    /**
     * Unlike delete(), this removes all rows physically and writes a single protocol entry with id
     * -1. Objects that callers still hold are no longer in the cache.
     */
    public static void deleteAll() {
        synchronized (lock) {
            DbOpenHelper.getDB().execSQL("DELETE FROM Balances");
            cache.clear();
            loaded = false;
        }
        ProtocolEntry.insert3(RecordType.BALANCE, -1L, "", ContextManager.getString(R.string.txt_dataDeleted));
    }

    /**
     * Only rows of the given type are removed, but the whole cache is dropped, so the other types
     * are reloaded from the table on the next read.
     */
    public static void deleteByType(AccountType accountType) {
        synchronized (lock) {
            DbOpenHelper.getDB().execSQL("DELETE FROM Balances WHERE BalanceType = " + accountType.getValue());
            cache.clear();
            loaded = false;
        }
        ProtocolEntry.insert3(RecordType.BALANCE, -1L, "", ContextManager.getString(accountType.getLabelResId()) + ": " + ContextManager.getString(R.string.txt_dataDeleted));
    }

    /**
     * Sums the available amount of every position, queried afresh on each call; a balance with no
     * positions gives 0.
     */
    public double getTotal() {
        double d = 0.0d;
        Iterator it = getPositions().iterator();
        while (it.hasNext()) {
            d += ((BalancePosition) it.next()).getAvailableAmount();
        }
        return d;
    }

    /**
     * The same sum as getTotal, limited to the positions of one product.
     */
    public double getTotalByProduct(long productId) {
        double d = 0.0d;
        Iterator it = getPositionsByProduct(productId).iterator();
        while (it.hasNext()) {
            d += ((BalancePosition) it.next()).getAvailableAmount();
        }
        return d;
    }

    public String getNumber() {
        return this.number;
    }

    public String getText() {
        return this.text;
    }

    public AccountType getType() {
        return this.type;
    }

    /**
     * Scans all non-deleted balances for those whose parent id is this one's, so deleted children
     * are never returned.
     */
    public List getChildren() {
        List list = Balance.getList(false);
        ArrayList arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Balance balance = (Balance) it.next();
            if (balance.parentId == this.balanceId) {
                arrayList.add(balance);
            }
        }
        return arrayList;
    }

    /**
     * Follows the parent chain until -1 or a missing id, which yields EMPTY with parent -1, and
     * stops when a balance repeats. setParentId blocks only direct self-parenting.
     */
    public int getDepth() {
        int depth = 0;
        Balance current = this;
        Set<Long> seen = new HashSet<>();
        // For A whose parent is B, and B whose parent is -1, the result is 1. If A and B point at
        // each other, the walk goes A to B to A, and the set then refuses A again, giving 2.
        while (current.getParentId() != -1 && seen.add(current.getId())) {
            current = current.getParent();
            depth++;
        }
        return depth;
    }

    public Customer getCustomer() {
        return Customer.findById(customerId);
    }

    public long getCustomerId() {
        return this.customerId;
    }

    public String getImagePath() {
        if (this.imagePath == null) {
            return "";
        }
        return this.imagePath;
    }

    public String getMemoText() {
        return this.memoText;
    }

    public Balance getParent() {
        return Balance.getById(getParentId());
    }

    public long getParentId() {
        return this.parentId;
    }

    public List<BalancePosition> getPositions() {
        return BalancePosition.listByBalance(getId());
    }

    public List getPositionsByProduct(long productId) {
        return BalancePosition.listByBalanceAndProduct(getId(), productId);
    }

    /**
     * Sums getTotalQuantity over the positions, while getTotal sums available amounts.
     */
    public double getTotalValue() {
        double d = 0.0d;
        Iterator it = getPositions().iterator();
        while (it.hasNext()) {
            d += ((BalancePosition) it.next()).getTotalQuantity();
        }
        return d;
    }

    public int getRating() {
        return this.rating;
    }

    public int getSortIndex() {
        return this.sortIndex;
    }

    public ObjectStatus getStatus() {
        return this.status;
    }

    /**
     * A coupon label reads "<coupon label> <number> - <text> (12.50 <currency>)", and the " -
     * text" part is left out when the text is empty. A customer credit shows the customer's label
     * with the same total. Every other type shows only the text. Both totals query the positions
     * on each call.
     */
    @Override
    public String getLabel() {
        switch (getType()) {
            case COUPON:
                return ContextManager.getString(R.string.lbl_coupon) + " " + getNumber() + (getText().length() > 0 ? " - " + getText() : "") + " (" + Utility.formatRounded(getTotal(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue() + ")";
            case CUSTOMER_CREDIT:
                return ContextManager.getString(R.string.lbl_credit) + " " + Balance.this.getCustomer().getLabel() + " (" + Utility.formatRounded(getTotal(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue() + ")";
            default:
                return getText();
        }
    }

    public DateTime getValidFrom() {
        return this.validFrom;
    }

    public DateTime getValidTo() {
        return this.validTo;
    }

    // The number may hold several newline-separated entries; checks whether line is one of them.
    public boolean containsLine(String line) {
        if (line != null && line.length() != 0) {
            if (this.number.length() == 0) {
                return false;
            }
            // With number "A1\nB2\nC3", the line "B2" matches through the middle-entry test and
            // "C3" through the suffix test, while "B" matches none of them because every test
            // needs a whole entry.
            return this.number.equals(line) || this.number.startsWith(line + "\n") || this.number.endsWith("\n" + line) || this.number.contains("\n" + line + "\n");
        }
        return false;
    }

    @Override
    public RecordType getEntityType() {
        return RecordType.BALANCE;
    }

    @Override
    public long getId() {
        return this.balanceId;
    }

    /**
     * Returns the label, number and memo, followed by the customer's labels when a customer is
     * linked.
     */
    @Override
    public String[] getLabels() {
        String[] labels = {getLabel(), this.number, this.memoText};
        return getCustomerId() != -1 ? (String[]) Utility.concatArrays(labels, Balance.this.getCustomer().getLabels()) : labels;
    }

    /**
     * Null is stored as an empty string. An equal value returns early, so it causes no protocol
     * entry and no save.
     */
    public void setNumber(String number) {
        if (number == null) {
            number = "";
        }
        if (this.number.equals(number)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(getEntityType(), getId(), this.text, R.string.lbl_number, this.number, number);
        this.number = number;
        markChanged();
    }

    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        if (this.text.equals(text)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(getEntityType(), getId(), this.text, R.string.lbl_text, this.text, text);
        this.text = text;
        markChanged();
    }

    /**
     * The protocol entry records the old and new customer labels, which come from
     * Customer.findById for both ids.
     */
    public void setCustomerId(long customerId) {
        if (this.customerId == customerId) {
            return;
        }
        ProtocolEntry.logChangeWithResource(getEntityType(), getId(), this.text, R.string.lbl_customer, Customer.findById(this.customerId).getLabel(), Customer.findById(customerId).getLabel());
        this.customerId = customerId;
        markChanged();
    }

    public void setImagePath(String imagePath) {
        if (imagePath == null) {
            imagePath = "";
        }
        if (this.imagePath.equals(imagePath)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(getEntityType(), getId(), this.text, R.string.lbl_image, this.imagePath, imagePath);
        this.imagePath = imagePath;
        markChanged();
    }

    public void setMemoText(String memoText) {
        if (memoText == null) {
            memoText = "";
        }
        if (this.memoText.equals(memoText)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(getEntityType(), getId(), this.text, R.string.lbl_memoText, this.memoText, memoText);
        this.memoText = memoText;
        markChanged();
    }

    /**
     * A balance cannot be made its own parent; longer cycles are not checked here, which getDepth
     * allows for. The old parent label for -1 comes from EMPTY, whose default warehouse type and
     * empty text give an empty label.
     */
    public void setParentId(long parentId) {
        if (this.parentId == parentId) {
            return;
        }
        if (parentId == getId()) {
            return;
        }
        ProtocolEntry.logChangeWithResource(getEntityType(), getId(), this.text, R.string.lbl_warehouseParent, getById(this.parentId).getLabel(), getById(parentId).getLabel());
        this.parentId = parentId;
        markChanged();
    }

    public void setRating(int rating) {
        if (rating == this.rating) {
            return;
        }
        ProtocolEntry.logChangeWithResource(getEntityType(), getId(), this.text, R.string.lbl_rating, Integer.toString(this.rating), Integer.toString(rating));
        this.rating = rating;
        markChanged();
    }

    /**
     * The only setter that writes no protocol entry; it still marks the balance changed.
     */
    public void setSortIndex(int sortIndex) {
        if (this.sortIndex == sortIndex) {
            return;
        }
        this.sortIndex = sortIndex;
        markChanged();
    }

    /**
     * Null is ignored and the current status is kept.
     */
    public void setStatus(ObjectStatus objectStatus) {
        if (objectStatus == null) {
            return;
        }
        if (this.status == objectStatus) {
            return;
        }
        ProtocolEntry.logChangeWithResource(getEntityType(), getId(), this.text, R.string.lbl_status, this.status.getLabel(), objectStatus.getLabel());
        this.status = objectStatus;
        markChanged();
    }

    /**
     * Treats two nulls as equal and compares two dates with equals, so only a real change is
     * logged and saved.
     */
    public void setValidFrom(DateTime dateTime) {
        DateTime dateTime2 = this.validFrom;
        if ((dateTime2 == null && dateTime == null) || (dateTime2 != null && dateTime != null && dateTime2.equals(dateTime))) {
            return;
        }
        ProtocolEntry.logChange(getEntityType(), getId(), this.text, ContextManager.getString(R.string.lbl_valid) + " " + ContextManager.getString(R.string.lbl_dateFrom), Utility.formatDateTime(this.validFrom, Utility.DATE_FORMAT_DOTTED), Utility.formatDateTime(dateTime, Utility.DATE_FORMAT_DOTTED));
        this.validFrom = dateTime;
        markChanged();
    }

    public void setValidTo(DateTime dateTime) {
        DateTime dateTime2 = this.validTo;
        if ((dateTime2 == null && dateTime == null) || (dateTime2 != null && dateTime != null && dateTime2.equals(dateTime))) {
            return;
        }
        ProtocolEntry.logChange(getEntityType(), getId(), this.text, ContextManager.getString(R.string.lbl_valid) + " " + ContextManager.getString(R.string.lbl_dateTo), Utility.formatDateTime(this.validTo, Utility.DATE_FORMAT_DOTTED), Utility.formatDateTime(dateTime, Utility.DATE_FORMAT_DOTTED));
        this.validTo = dateTime;
        markChanged();
    }

    /**
     * Overwrites every column of the existing row with values built into the SQL text, and string
     * fields pass through Utility.escapeSql. It changes nothing when no row with this id exists,
     * which is why create inserts the row first. A null validity date is written as an empty
     * string.
     */
    @Override
    protected void saveToDatabase() {
        try {
            ChangeState stateObject = this.state.get();
            SQLiteDatabase db = DbOpenHelper.getDB();
            db.execSQL("UPDATE Balances SET  BalanceType=" + this.type.getValue() + ", BalanceNumber=" + Utility.escapeSql(this.number) + ", BalanceText=" + Utility.escapeSql(this.text) + ", Status=" + this.status.getCode() + ", SortIndex=" + this.sortIndex + ", MemoText=" + Utility.escapeSql(this.memoText) + ", ParentBalanceID=" + this.parentId + ", ChangedDateTimeUTC='" + Utility.formatUtcDateTime(stateObject.timestamp) + "', IsChangedLocally=" + stateObject.statusCode + ", CustomerID=" + this.customerId + ", ImagePath=" + Utility.escapeSql(this.imagePath) + ", Rating=" + this.rating + ", ValidFrom='" + (this.validFrom != null ? this.validFrom.toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) : "") + "', ValidTo='" + (this.validTo != null ? this.validTo.toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) : "") + "' " + " WHERE BalanceID=" + this.balanceId);
        } catch (SQLException e) {
            AppLog.errorTagged("Speedy", "SaveToDB: " + e.getClass().toString() + "! " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Orders by the number string and not by the text; equal numbers fall back to the id, so
     * distinct balances never compare as equal.
     */
    public static class NameComparator implements Comparator {
        public int compareByName(Balance balance, Balance balance2) {
            int compareTo = balance.getNumber().compareTo(balance2.getNumber());
            return compareTo != 0 ? compareTo : Long.compare(balance.getId(), balance2.getId());
        }

        public int compare(Object obj, Object obj2) {
            Balance balance = (Balance) obj;
            Balance balance2 = (Balance) obj2;
            int compareTo = balance.getNumber().compareTo(balance2.getNumber());
            return compareTo != 0 ? compareTo : Long.compare(balance.getId(), balance2.getId());
        }
    }

    static {
        // The cache is a plain HashMap, so ensureLoaded, clearCache and the delete methods guard
        // their use of it with lock.
        cache = new HashMap();
    }

    /**
     * Orders by ascending sort index and then by id, which is the order createNew and duplicate
     * assume when they pick new sort indexes.
     */
    public static class SortIndexComparator implements Comparator {
        public int compareBySortIndex(Balance balance, Balance balance2) {
            if (balance.getSortIndex() < balance2.getSortIndex()) {
                return -1;
            }
            if (balance.getSortIndex() > balance2.getSortIndex()) {
                return 1;
            }
            return Long.compare(balance.getId(), balance2.getId());
        }

        public int compare(Object obj, Object obj2) {
            Balance balance = (Balance) obj;
            Balance balance2 = (Balance) obj2;
            if (balance.getSortIndex() < balance2.getSortIndex()) {
                return -1;
            }
            if (balance.getSortIndex() > balance2.getSortIndex()) {
                return 1;
            }
            return Long.compare(balance.getId(), balance2.getId());
        }
    }

}
