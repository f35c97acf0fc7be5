/*
 * Manages discount records stored in the Discounts table through a static in-memory cache, which
 * loadCache fills on first lookup and clearCache empties. IDs -1, -2 and -3 map to three shared
 * sentinel objects that never touch the table. A new discount gets its table row first, then is
 * marked changed, cached and logged to the protocol. Setters skip unchanged values, log most
 * changes and call markChanged, so that a later flushPending writes every field back through
 * saveToDatabase.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * rabatt identity - has id, discount%
 */
public class Discount extends ChangeTrackedEntity {
    /**
     * Column positions here are the indexes fromCursor reads; IFNULL turns a null text or memo
     * into an empty string and a null percentage into 0.
     */
    private static final String[] columns = {
            "DiscountID",
            "IFNULL(DiscountText,'')",
            "IFNULL(DiscountPercentage,0)",
            "DiscountType",
            "DiscountUsage",
            "SortIndex",
            "Status",
            "IFNULL(MemoText,'')",
            "ChangedDateTimeUTC",
            "IsChangedLocally"
    };
    /**
     * Holds every loaded row, deleted ones included, and is guarded by lock; when cacheLoaded is
     * false, the next read reloads from the table.
     */
    private static final List cache = new ArrayList<>();
    private static boolean cacheLoaded = false;
    private static final Object lock = new Object();
    /**
     * Sentinels returned for negative IDs and for failed creation; they are not stored in the
     * table or the cache, and copy compares against NONE by identity.
     */
    private static final Discount NONE = new Discount(-1, "");
    private static final Discount NOT_ALLOWED = new Discount(-2, ContextManager.getString(R.string.lbl_discountNotAllowed));
    private static final Discount DEFAULT_DISCOUNT = new Discount(-3, ContextManager.getString(R.string.lbl_discount));

    public static Discount create() {
        // findNextId runs inside a transaction and reserves the ID by inserting a blank row; -1
        // means that insert failed.
        long id = DbOpenHelper.runInTransaction(Discount::findNextId);
        if (id == -1) {
            return NONE;
        }
        else {
            Discount newEntity = new Discount(id, "");
            newEntity.markChanged();
            synchronized (lock) {
                cache.add(newEntity);
            }
            ProtocolEntry.logCreated(RecordType.DISCOUNT, id, "");
            return newEntity;
        }
    }

    public static Discount createWithId(long id, String text) {
        // Negative IDs resolve to the sentinels without touching the database. Any other ID is
        // inserted as given, and a failed insert, such as an existing ID raising SQLException,
        // yields NONE.
        if (id == -2) {
            return NOT_ALLOWED;
        }
        else if (id == -3) {
            return DEFAULT_DISCOUNT;
        }
        else if (id < 0) {
            return NONE;
        }
        else {
            if (insertRow(DbOpenHelper.getDB(), id, text) == -1) {
                return NONE;
            }
            else {
                Discount newDiscount = new Discount(id, text);
                newDiscount.markChanged();
                synchronized (lock) {
                    cache.add(newDiscount);
                }
                ProtocolEntry.logCreated(RecordType.DISCOUNT, id, text);
                return newDiscount;
            }
        }
    }

    private static Discount fromCursor(Cursor cursor) {
        Discount entity = new Discount(
            cursor.getLong(0),
            cursor.getString(1)
        );
        entity.percentage = cursor.getDouble(2);
        entity.type = cursor.getInt(3);
        entity.usage = cursor.getInt(4);
        entity.sortIndex = cursor.getInt(5);
        entity.status = ObjectStatus.fromCode(cursor.getInt(6));
        entity.memoText = cursor.getString(7);
        // Column 9 is the status code and column 8 the UTC timestamp; setting the state directly,
        // not through markChanged, keeps a freshly loaded entity out of the pending list.
        ChangeState changeState = new ChangeState(cursor.getInt(9), Utility.parseUtcDateTime(cursor.getString(8)));
        entity.state.set(changeState);
        return entity;
    }

    public static Discount findById(long id) {
        if (id == -2) {
            return NOT_ALLOWED;
        }
        else if (id == -3) {
            return DEFAULT_DISCOUNT;
        }
        else if (id < 0) {
            return NONE;
        }
        else {
            // Linear scan of the cache; deleted discounts are still found here.
            synchronized (lock) {
                loadCache();
                for (Object discountObject : cache) {
                    Discount discount = (Discount) discountObject;
                    if (discount.getId() == id) {
                        return discount;
                    }
                }
            }
            return NONE;
        }
    }

    public static int countWithUsage(int usage, boolean onlyVisible) {
        int count = 0;
        synchronized (lock) {
            loadCache();
            for (Object discountObject : cache) {
                Discount discount = (Discount) discountObject;
                // Usage is a bit mask: a discount counts if it shares a set bit with the argument,
                // e.g. stored 5 (binary 101) and asked 4 gives 4 > 0. Deleted ones are never
                // counted, and invisible ones only when onlyVisible is false.
                if ((discount.getUsage() & usage) > 0 && discount.getStatus() != ObjectStatus.DELETED) {
                    if (discount.getStatus() == ObjectStatus.INVISIBLE && onlyVisible) {
                       continue;
                    }
                    count++;
                }
            }
        }
        return count;
    }

    public static List getAll() {
        synchronized (lock) {
            return Discount.listWithDeleted(false);
        }
    }

    public static List listWithDeleted(boolean includeDeleted) {
        // Returns a fresh list, so callers may reorder or filter it without changing the cache;
        // the elements are the cached objects themselves.
        List newList = new ArrayList();
        synchronized (lock) {
            loadCache();
            for (Object discountObject : cache) {
                Discount discount = (Discount) discountObject;
                if (includeDeleted || discount.getStatus() != ObjectStatus.DELETED) {
                    newList.add(discount);
                }
            }
        }
        return newList;
    }

    /**
     * Sets only the ID and text in the insert; returns the given ID on success and -1 on any
     * failure, which is logged.
     */
    private static long insertRow(SQLiteDatabase db, long id, String text) {
        ContentValues newRow = new ContentValues();
        newRow.put("DiscountID", id);
        newRow.put("DiscountText", text);
        try {
            long newRowId = db.insertOrThrow("Discounts", null, newRow);
            if (newRowId < 0) {
                AppLog.error("Discount.insertDiscount: unknown error '" + newRowId + "' inserting discount with ID " + id + ".");
                return -1;
            }
            return id;
        }
        catch (SQLException e) {
            AppLog.errorThrowable("Discount.insertDiscount: error inserting discount with ID " + id + ".", e);
            return -1;
        }
    }

    private static Long findNextId(SQLiteDatabase db) {
        long minId = Setting.NUMBER_RANGE_MIN_ID.getLong();
        long maxId = Setting.NUMBER_RANGE_MAX_ID.getLong();
        long newId = minId;
        // MAX(DiscountID) + 1 within the configured range gives the next ID, e.g. range 1000–1999
        // with 1000 and 1001 present yields 1002; with no row in range MAX is null, so minId is
        // used.
        try (Cursor cursor = db.query("Discounts", new String[]{"MAX(DiscountID) + 1"}, "DiscountID>=? AND DiscountID<=?",
                new String[]{Long.toString(minId), Long.toString(maxId)},
                null, null,
                "DiscountID DESC",
                "1")) {
            if (cursor.moveToFirst() && (!cursor.isNull(0))) {
                newId = cursor.getLong(0);
            }
        }

        // Inserting here, inside the caller's transaction, reserves the ID before create builds
        // the object.
        return insertRow(db, newId, "");
    }

    private static void loadCache() {
        synchronized (lock) {
            if (! cacheLoaded) {
                // clearCache first flushes pending saves, so the reload reads current values
                // rather than stale rows.
                clearCache();
                Cursor cursor = DbOpenHelper.getDB().query("Discounts",
                        columns,
                        null, null,
                        null, null, null
                );
                try {
                    while (cursor.moveToNext()) {
                        cache.add(Discount.fromCursor(cursor));
                    }
                }
                finally {
                    cursor.close();
                }
                cacheLoaded = true;
            }
        }
    }

    public static void clearCache() {
        // Flushed before the cache is dropped, so unsaved edits reach the table instead of being
        // lost with their objects.
        ChangeTrackedEntity.flushPending();
        synchronized (lock) {
            cache.clear();
            cacheLoaded = false;
        }
    }

    public static void deleteAll() {
        synchronized (lock) {
            // Deletes the rows and empties the cache under the same lock, then writes one protocol
            // entry with record ID -1.
            DbOpenHelper.getDB().execSQL("DELETE FROM Discounts");
            cache.clear();
            cacheLoaded = false;
        }
        ProtocolEntry.insert3(RecordType.DISCOUNT, -1, "", ContextManager.getString(R.string.txt_dataDeleted));
    }

    /**
     * These defaults hold for new discounts until setters or fromCursor change them.
     */
    private double percentage = 0D;
    private final long id;
    private String text;
    private int type = 0;
    private int usage = 0;
    private String memoText = "";
    private int sortIndex = 0;
    private ObjectStatus status = ObjectStatus.ACTIVE;


    private Discount(long id, String text) {
        this.id = id;
        this.text = text;
    }

    public Discount copy() {
        // Logs the copy against the source first. The new record gets every field except its own
        // ID, with a sort index one higher so it sorts after the source.
        ProtocolEntry.logCopied(RecordType.DISCOUNT, getId(), text);

        Discount newDiscount = create();
        if (newDiscount == NONE) {
            return NONE;
        }
        newDiscount.text = this.text;
        newDiscount.percentage = this.percentage;
        newDiscount.type = this.type;
        newDiscount.usage = this.usage;
        newDiscount.sortIndex = this.sortIndex + 1;
        newDiscount.status = this.status;
        newDiscount.memoText = this.memoText;
        // A second markChanged after the fields are copied keeps the new state and timestamp
        // current; create already queued the entity.
        newDiscount.markChanged();
        return newDiscount;
    }

    public double getPercentage() {
        return percentage;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public int getUsage() {
        return usage;
    }

    public String getMemoText() {
        return memoText;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public ObjectStatus getStatus() {
        return status;
    }

    public void setPercentage(double amount) {
        // Skips the update when Utility.compareDoubles reports the values equal, so no protocol
        // entry or save is produced.
        if (Utility.compareDoubles(percentage, amount) == 0) {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.DISCOUNT, getId(), text, R.string.lbl_discountPercentage, Double.toString(percentage), Double.toString(amount));
        percentage = amount;
        markChanged();
    }

    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        if (this.text.equals(text)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.DISCOUNT, getId(), text, R.string.lbl_discountText, this.text, text);
        this.text = text;
        markChanged();
    }

    public void setType(int type) {
        if (this.type == type) {
            return;
        }

        ProtocolEntry.logChangeWithResource(RecordType.DISCOUNT, getId(), text, R.string.lbl_discountType, Integer.toString(this.type), Integer.toString(type));
        this.type = type;
        markChanged();
    }

    public void setUsage(int usage) {
        if (this.usage == usage) {
            return;
        }

        // Usage and sort index changes are saved but, unlike the other setters, not written to the
        // protocol.
        this.usage = usage;
        markChanged();
    }

    public void setMemoText(String memoText) {
        if (memoText == null) {
            memoText = "";
        }
        if (this.memoText.equals(memoText)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(RecordType.DISCOUNT, getId(), text, R.string.lbl_memoText, this.memoText, memoText);
        this.memoText = memoText;
        markChanged();
    }

    public void setSortIndex(int sortIndex) {
        if (this.sortIndex == sortIndex) {
            return;
        }

        this.sortIndex = sortIndex;
        markChanged();
    }

    public void setStatus(ObjectStatus status) {
        // A null status is ignored rather than stored.
        if (status == null) {
            return;
        }
        if (this.status == status) {
            return;
        }

        ProtocolEntry.logChangeWithResource(RecordType.DISCOUNT, getId(), text, R.string.lbl_status, this.status.getLabel(), status.getLabel());
        this.status = status;
        markChanged();
    }

    /**
     * Soft delete: the row and the cached object stay, marked DELETED, so getAll hides it but
     * findById still returns it.
     */
    public void markDeleted() {
        if (this.status == ObjectStatus.DELETED) {
            return;
        }

        ProtocolEntry.logDeleted(RecordType.DISCOUNT, getId(), text);
        this.status = ObjectStatus.DELETED;
        markChanged();
    }

    @Override
    public String getLabel() {
        return getText();
    }

    @Override
    public RecordType getEntityType() {
        return RecordType.DISCOUNT;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    protected void saveToDatabase() {
        // Writes every field and the current change state in one UPDATE, so the row must already
        // exist, which create and createWithId ensure; text fields go through Utility.escapeSql.
        // SQL errors are logged, not thrown, so flushPending carries on with the other entities.
        try {
            SQLiteDatabase db = DbOpenHelper.getDB();
            ChangeState localState = state.get();
            db.execSQL("UPDATE Discounts SET " +
                    " DiscountText=" + Utility.escapeSql(text) +
                    ", DiscountPercentage=" + percentage +
                    ", DiscountType=" + type +
                    ", DiscountUsage=" + usage +
                    ", SortIndex=" + sortIndex +
                    ", Status=" + status.getCode() +
                    ", MemoText=" + Utility.escapeSql(memoText) +
                    ", ChangedDateTimeUTC='" + Utility.formatUtcDateTime(localState.timestamp) + "'" +
                    ", IsChangedLocally=" + localState.statusCode + " " +
                    " WHERE DiscountID=" + id);
        }
        catch (SQLException e) {
            AppLog.errorThrowable("Discount.saveToDB: unexpected error.", e);
        }
    }

    /**
     * Vergleichsobjekt um Discounts in einer Liste zu sortieren.
     * Die Anordnung erfolgt nach dem Sortierindex aufsteigend, wobei die ID die niedrigste Priorität hat.
     */
    public static class DiscountComparator implements Comparator {
        public DiscountComparator() {
        }

        /**
         * Orders by sort index ascending, then by ID, e.g. (sort 2, ID 7) before (sort 2, ID 9)
         * before (sort 3, ID 1).
         */
        public int compareBySortIndex(Discount o1, Discount o2) {
            if (o1.getSortIndex() < o2.getSortIndex()) {
                return -1;
            }
            else if (o1.getSortIndex() > o2.getSortIndex()) {
                return 1;
            }
            else {
                return Long.compare(o1.getId(), o2.getId());
            }
        }

        @Override
        public int compare(Object objectA, Object objectB) {
            return compareBySortIndex((Discount) objectA, (Discount) objectB);
        }
    }
}
