package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.devices.printing.ObjectStatus;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.util.Utility;
import org.joda.time.DateTime;

// Entity class - tracks receipt position discounts from creation to database storage
// This class manages individual discount records applied to receipt positions
// Instances are cached per receipt with LRU cleanup
@SuppressWarnings({"WeakerAccess", "unused"})
public class ReceiptPositionDiscount extends ChangeTrackedEntity {
    // fromCursor reads by position, so this order must match its indexes.
    public static final String[] columns = new String[] {
            "ReceiptID",            // 0 - Receipt ID
            "ReceiptPosID",         // 1 - Receipt position ID
            "DiscountID",           // 2 - Discount ID
            "DiscountText",         // 3 - Discount description text
            "DiscountPercentage",   // 4 - Discount percentage
            "DiscountType",         // 5 - Discount type
            "ChangedDateTimeUTC",   // 6 - Last changed timestamp
            "IsChangedLocally",     // 7 - Local change flag
            "Status"                // 8 - Entity status
    };

    // This comparator is shared by every listPositions call, and each comparison looks up both
    // Discount records.
    private static final DiscountComparator comparator = new DiscountComparator();
    private static final List<ReceiptPositionDiscount> instances = new ArrayList<>();
    private static final Object cacheLock = new Object();
    private static final List<Long> loadedReceiptIds = new ArrayList<>();
    // This sentinel has IDs of -1 and is returned for every miss. Callers test getDiscountId() ==
    // -1 rather than null.
    private static final ReceiptPositionDiscount EMPTY = new ReceiptPositionDiscount(-1, -1, -1, 0);

    private final long receiptId;
    private final long receiptPosId;
    private final long discountId;
    private final int type;
    private final Deque<Syncable> undoStack = new ArrayDeque<>();
    private double percentage = 0.0;
    private String text = "";
    private ReceiptStatus status = ReceiptStatus.UNKNOWN;

    // Comparator for ordering discounts by their discount sort index
    private static class DiscountComparator implements Comparator<ReceiptPositionDiscount> {
        // Compare discounts by sort index, then by discount ID
        private int compareByOrder(ReceiptPositionDiscount x, ReceiptPositionDiscount y) {
            final int oX = x.getDiscount().getSortIndex();
            final int oY = y.getDiscount().getSortIndex();
            if (oX < oY) return -1;
            if (oX > oY) return 1;
            return Long.compare(x.getDiscountId(), y.getDiscountId());
        }

        @Override
        public int compare(ReceiptPositionDiscount x, ReceiptPositionDiscount y) {
            return compareByOrder(x, y);
        }
    }

    // Syncable implementation for undo operations
    public static class DiscountSnapshot implements Syncable {
        public final double percentage;         // Discount percentage value
        public final String text;               // Discount description
        public final ReceiptStatus status;     // Entity status

        public DiscountSnapshot(double percentage, String text, ReceiptStatus status) {
            this.percentage = percentage;
            this.text = text;
            this.status = status;
        }
    }

    // Create receipt position discount entity
    public ReceiptPositionDiscount(long receiptId, long receiptPosId, long discountId, int type) {
        this.receiptPosId = receiptPosId;
        this.receiptId = receiptId;
        this.discountId = discountId;
        this.type = type;
    }

    // Add discount instance to cache with LRU tracking
    // Thread-safe operation with automatic loaded receipt tracking
    private static void addToCache(ReceiptPositionDiscount instance) {
        synchronized (cacheLock) {
            if (!instances.contains(instance)) {
                instances.add(instance);
            }

            // Move receipt id to end of LRU list
            loadedReceiptIds.remove(instance.getReceiptId());
            loadedReceiptIds.add(instance.getReceiptId());
        }
    }

    // Clean up cache using LRU strategy
    // When the number of loaded receipt IDs exceeds threshold (50), remove entries for oldest receipt
    public static void cleanup() {
        synchronized (cacheLock) {
            // Whole receipts are evicted, oldest first, until at most 50 receipt ids remain. For
            // example, with 52 loaded, the two least recently touched receipts lose all their
            // cached instances.
            while (loadedReceiptIds.size() > 50) {
                long oldestReceiptId = loadedReceiptIds.remove(0);
                Iterator<ReceiptPositionDiscount> iterator = instances.iterator();
                while (iterator.hasNext()) {
                    ReceiptPositionDiscount instance = iterator.next();
                    if (instance.getReceiptId() == oldestReceiptId) {
                        // Pending instances are evicted too; only a warning is logged.
                        if (instance.isPending()) {
                            AppLog.warnTagged("Speedy", "ReceiptPositionDiscount.cleanup: instance " + instance.receiptId + ":" + instance.receiptPosId + ":" + instance.discountId +
                                    " will be removed from cache but is still dirty.");
                        }
                        iterator.remove();
                    }
                }
            }
        }
    }

    // Clear all cached instances
    public static void clearAll() {
        // Pending changes are flushed before the cache is emptied. deleteAll does not do this
        // because it deletes the rows anyway.
        flushPending();

        synchronized (cacheLock) {
            instances.clear();
            loadedReceiptIds.clear();
        }
    }

    // Create text discount record with discount ID -3
    public static ReceiptPositionDiscount create(long rcptId, long rcptPosId, double percentage, String text, boolean isCreditNote) {
        // Text discounts created here always have type 0.
        return createOrUpdate(rcptId, rcptPosId, -3, percentage, text, 0, isCreditNote);
    }

    // Create or update discount record in database and cache
    // Updates existing instance if found in cache, otherwise inserts a new one
    private static ReceiptPositionDiscount createOrUpdate(long rcptId, long rcptPosId, long discountId, double percentage, String text, int type, boolean isCreditNote) {
        // Credit notes get status DELETED with change state -2, and regular receipts get OPEN with
        // -1. isDeleted, release and duplicate all test for the DELETED/-2 pair.
        final ReceiptStatus newStatus = isCreditNote ? ReceiptStatus.DELETED : ReceiptStatus.OPEN;
        final int newChangeState = isCreditNote ? -2 : -1;
        final DateTime now = ServerTimeSync.getClientTime();

        // find loads the whole receipt from the database first, so an existing row is reused here
        // rather than inserted twice. A reused instance keeps its original type, because type is
        // final.
        ReceiptPositionDiscount discount = ReceiptPositionDiscount.find(rcptId, rcptPosId, discountId);
        if (discount.getDiscountId() == -1) {
            final SQLiteDatabase db = DbOpenHelper.getDB();
            final ContentValues values = new ContentValues();
            values.put("ReceiptID", rcptId);
            values.put("ReceiptPosID", rcptPosId);
            values.put("DiscountID", discountId);
            values.put("DiscountText", text);
            values.put("DiscountPercentage", percentage);
            values.put("DiscountType", type);
            values.put("Status", newStatus.getCode());
            values.put("ChangedDateTimeUTC", Utility.formatUtcDateTime(now));
            values.put("IsChangedLocally", newChangeState);
            db.insert("ReceiptPositionDiscounts", null, values);
            discount = new ReceiptPositionDiscount(rcptId, rcptPosId, discountId, type);
        }

        // These assignments run for both new and reused instances. For a reused row they reach the
        // database only through saveToDatabase.
        discount.percentage = percentage;
        discount.text = text;
        discount.status = newStatus;
        discount.setState(newChangeState, now, true);

        addToCache(discount);
        return discount;
    }

    // Create discount from existing Discount database record
    // Returns empty entity if discount record is missing or inactive
    public static ReceiptPositionDiscount createFromDiscount(long rcptId, long rcptPosId, long discountId, boolean isCreditNote) {
        Discount discount = Discount.findById(discountId);
        // A missing (id -1) or inactive Discount yields EMPTY. Otherwise percentage, text and type
        // are copied from the Discount record as it is now.
        if (discount.getId() == -1 || discount.getStatus() != ObjectStatus.ACTIVE) {
            return EMPTY;
        }

        return createOrUpdate(
                rcptId,
                rcptPosId,
                discount.getId(),
                discount.getPercentage(),
                discount.getText(),
                discount.getType(),
                isCreditNote);
    }

    // Create receipt position discount instance from database cursor
    private static ReceiptPositionDiscount fromCursor(Cursor cursor) {
        // The indexes follow the order of columns; reordering that array breaks this mapping.
        ReceiptPositionDiscount instance = new ReceiptPositionDiscount(
                cursor.getLong(0),
                cursor.getLong(1),
                cursor.getLong(2),
                cursor.getInt(5));
        instance.text = cursor.getString(3);
        instance.percentage = cursor.getDouble(4);
        instance.status = ReceiptStatus.fromCode(cursor.getInt(8));

        instance.setState(cursor.getInt(7), Utility.parseUtcDateTime(cursor.getString(6)), false);
        return instance;
    }

    // Load discounts for specific receipt from database
    // Adds loaded instances to cache if receipt not already loaded
    private static void loadForReceipt(long receiptId) {
        synchronized (cacheLock) {
            // Only addToCache records a receipt id, so a receipt with no stored discounts is never
            // marked loaded and is queried again on each lookup.
            if (!loadedReceiptIds.contains(receiptId)) {
                final SQLiteDatabase db = DbOpenHelper.getDB();
                Cursor cursor = db.query("ReceiptPositionDiscounts", columns, "ReceiptID=?", new String[]{Long.toString(receiptId)}, null, null, null);
                try {
                    while (cursor.moveToNext()) {
                        // addToCache takes cacheLock again while it is already held here. Java
                        // monitors are re-entrant, so this does not block.
                        addToCache(fromCursor(cursor));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    // Find specific receipt position discount by composite key
    // Performs linear search through cached instances after loading receipt
    public static ReceiptPositionDiscount find(long rcptId, long rcptPosId, long discountId) {
        // -1 in any key part returns EMPTY without touching the database or the cache.
        if (rcptId == -1 || rcptPosId == -1 || discountId == -1) {
            return EMPTY;
        }

        synchronized (cacheLock) {
            loadForReceipt(rcptId);
            for (ReceiptPositionDiscount instance:instances) {
                if (instance.receiptId == rcptId &&
                        instance.receiptPosId == rcptPosId &&
                        instance.discountId == discountId) {
                    return instance;
                }
            }
        }

        return EMPTY;
    }

    // List active receipt position discounts.
    public static List<ReceiptPositionDiscount> listActive(long rcptId, long rcptPosId) {
        return listPositions(rcptId, rcptPosId, false);
    }

    // List receipt position discounts, optionally including deleted entries
    public static List<ReceiptPositionDiscount> listPositions(long rcptId, long rcptPosId, boolean includeDeleted) {
        final List<ReceiptPositionDiscount> list = new ArrayList<>();
        if (rcptId == -1 || rcptPosId == -1) {
            return list;
        }

        synchronized (cacheLock) {
            loadForReceipt(rcptId);
            for (ReceiptPositionDiscount instance:instances) {
                if (instance.getReceiptId() == rcptId &&
                        instance.getReceiptPosId() == rcptPosId &&
                        (includeDeleted || !instance.isDeleted())) {
                    list.add(instance);
                }
            }
        }

        // Sorting by sort index, then discount ID, fixes the compounding order used by
        // getBaseAmount. It runs outside the lock on a list only this call holds.
        Collections.sort(list, comparator);
        return list;
    }

    // Check if receipt discounts are currently loaded in cache
    public static boolean isReceiptLoaded(long receiptId) {
        synchronized (cacheLock) {
            return loadedReceiptIds.contains(receiptId);
        }
    }

    // Reload discounts for receipt from database
    // Clears instances for the receipt ID and re-fetches latest database state
    public static void reloadForReceipt(long receiptId) {
        synchronized (cacheLock) {
            // A receipt that was never loaded is skipped, and the next find or list loads it.
            // Cached instances of a loaded receipt are replaced by what the database holds, and
            // old references to them stop counting as cached.
            if (loadedReceiptIds.contains(receiptId)) {
                Iterator<ReceiptPositionDiscount> iterator = instances.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getReceiptId() == receiptId) {
                        iterator.remove();
                    }
                }

                final SQLiteDatabase db = DbOpenHelper.getDB();
                Cursor cursor = db.query("ReceiptPositionDiscounts", columns, "ReceiptID=?", new String[]{Long.toString(receiptId)}, null, null, null);
                try {
                    while (cursor.moveToNext()) {
                        addToCache(fromCursor(cursor));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    // Delete all receipt position discounts from database and clear cache
    public static void deleteAll() {
        final SQLiteDatabase db = DbOpenHelper.getDB();
        db.delete("ReceiptPositionDiscounts", null, null);

        synchronized (cacheLock) {
            instances.clear();
            loadedReceiptIds.clear();
        }
    }

    public void clearUndo() {
        undoStack.clear();
    }

    // Create duplicate of this receipt position discount for a different receipt position
    public ReceiptPositionDiscount duplicate(long newRcptId, long newRcptPosId) {
        final int oldChangeStatus = this.getStatusCode();
        // A source in the credit-note state (DELETED with -2) is duplicated in that same state.
        final boolean isNonRecordDiscount = (this.status == ReceiptStatus.DELETED && oldChangeStatus == -2);

        final ReceiptPositionDiscount duplicate = createFromDiscount(newRcptId, newRcptPosId, this.discountId, isNonRecordDiscount);
        // When the Discount record is missing or inactive, EMPTY is returned unchanged.
        if (duplicate.getDiscountId() != -1) {
            // Text, percentage and status come from the source and override the values
            // createFromDiscount copied from the Discount record.
            duplicate.text = this.text;
            duplicate.percentage = this.percentage;
            duplicate.status = this.status;
            duplicate.onIndexSelected(oldChangeStatus != -2 ? -1 : oldChangeStatus);

            duplicate.markChanged();
        }

        return duplicate;
    }

    // Create undo snapshot of current discount state
    public Syncable createUndoPoint() {
        final DiscountSnapshot snapshot = new DiscountSnapshot(percentage, text, status);
        // push adds at the front, so undoTo's getLast returns the oldest snapshot. Only
        // percentage, text and status are captured.
        undoStack.push(snapshot);
        return snapshot;
    }

    public Discount getDiscount() {
        return Discount.findById(discountId);
    }

    public long getDiscountId() {
        return discountId;
    }

    public double getPercentage() {
        return percentage;
    }

    // Calculate gross amount including tax for this discount
    public double getGrossAmount() {
        // For example, a base of 4.50 at 19% tax gives 4.50 * 1.19 = 5.355.
        return getBaseAmount() * (1.0 + getReceipt().getTaxPercentage() / 100.0);
    }

    // Calculate base discount amount without tax for this discount
    public double getBaseAmount() {
        // Discounts compound in sort order: each active discount sorted before this one reduces
        // the amount first. For example, with a net of 100, an earlier 10% leaves 90, and this 5%
        // then gives 4.50. If this instance is not in the active list, every active discount is
        // applied before its percentage.
        final List<ReceiptPositionDiscount> list = ReceiptPositionDiscount.listActive(receiptId, receiptPosId);
        double amount = getReceipt().getNetAfterDiscount(false);
        for (ReceiptPositionDiscount rawDiscount:list) {
            if (rawDiscount == this) {
                break;
            }
            amount *= (1.0 - rawDiscount.percentage / 100.0);
        }

        return amount * (this.percentage / 100.0);
    }

    // Get tax percentage from associated receipt
    public double getTaxPercentage() {
        final ReceiptPosition rcpt = getReceipt();
        return rcpt.getTaxPercentage();
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public long getReceiptId() {
        return receiptId;
    }

    public long getReceiptPosId() {
        return receiptPosId;
    }

    // Get associated receipt position entity
    public ReceiptPosition getReceipt() {
        return ReceiptPosition.findPositionInternal(receiptId, receiptPosId, true);
    }

    public ReceiptStatus getStatus() {
        return this.status;
    }

    // A DELETED row whose change state is -2, as createOrUpdate makes for credit notes, does not
    // count as deleted. listActive and getBaseAmount still include it.
    public boolean isDeleted() {
        return this.status == ReceiptStatus.DELETED && getStatusCode() != -2;
    }

    public boolean isCached() {
        synchronized (cacheLock) {
            return (instances.contains(this));
        }
    }

    // Restore discount to previous state using undo snapshot
    // Without a snapshot, restores the oldest one on the undo stack
    public boolean undoTo(Syncable syncable, BiConsumer operation) {
        DiscountSnapshot snapshot;
        // With no snapshot given, this rolls back to the oldest snapshot. getLast throws
        // NoSuchElementException when the stack is empty.
        if (syncable == null) {
            snapshot = (DiscountSnapshot) undoStack.getLast();
            undoStack.clear();
        }
        else if (syncable instanceof DiscountSnapshot && undoStack.contains(syncable)){
            snapshot = (DiscountSnapshot) syncable;
            undoStack.clear();
        }
        else {
            return false;
        }

        if (operation != null) {
            // The operation runs before the fields are restored, so it still sees the pre-undo
            // values next to the snapshot.
            operation.accept(this, snapshot);
        }

        this.percentage = snapshot.percentage;
        this.text = snapshot.text;
        this.status = snapshot.status;
        addToPending();

        return true;
    }

    // Release discount entity
    // Discounts with DELETED status and change state -2 are removed from database and cache
    // Other discounts are marked as deleted
    @Override
    public void release() {
        // Instances dropped by cleanup, reloadForReceipt, clearAll or deleteAll are no longer in
        // the list. Releasing such a stale reference only logs an error and changes nothing.
        if (!isCached()) {
            AppLog.errorTagged("Speedy", "ReceiptPositionDiscount: wrong instance access! Instance not valid anymore!");
            return;
        }

        // Rows in the credit-note state (DELETED with -2) are removed from the cache and the
        // database at once. Any other row is only flagged DELETED and stored later by
        // saveToDatabase. A row already flagged DELETED is left as it is.
        if (this.status == ReceiptStatus.DELETED && getStatusCode() == -2) {
            synchronized (cacheLock) {
                instances.remove(this);
            }
            super.release();

            final SQLiteDatabase db = DbOpenHelper.getDB();
            db.delete("ReceiptPositionDiscounts", "ReceiptID=? AND ReceiptPosID=? AND DiscountID=?", new String[]{
                    Long.toString(receiptId),
                    Long.toString(receiptPosId),
                    Long.toString(discountId)
            });
        }
        else if (this.status != ReceiptStatus.DELETED) {
            this.status = ReceiptStatus.DELETED;
            markChanged();
        }
    }

    public void setStatus(ReceiptStatus status) {
        this.status = status;
    }

    @Override
    public String getLabel() {
        return getText();
    }

    @Override
    public RecordType getEntityType() {
        return RecordType.RECEIPT;
    }

    @Override
    public long getId() {
        // The discount ID is shared by every receipt position that uses this discount.
        return getDiscountId();
    }

    // Save receipt position discount to database
    // Updates database record with current discount state
    @Override
    protected void saveToDatabase() {
        try {
            final SQLiteDatabase db = DbOpenHelper.getDB();
            final ContentValues values = new ContentValues();
            values.put("DiscountText", this.text);
            values.put("DiscountPercentage", this.percentage);
            values.put("DiscountType", this.type);

            final ChangeState currentState = state.get();
            values.put("ChangedDateTimeUTC", Utility.formatUtcDateTime(currentState.timestamp));
            values.put("IsChangedLocally", currentState.statusCode);
            values.put("Status", status.getCode());

            // This only updates and never changes the key columns; if the row is missing, nothing
            // is written. An SQLException is logged, not rethrown.
            db.update("ReceiptPositionDiscounts", values, "ReceiptID=? AND ReceiptPosID=? AND DiscountID=?", new String[] {
                    Long.toString(this.receiptId),
                    Long.toString(this.receiptPosId),
                    Long.toString(this.discountId)
            });
        }
        catch (SQLException ex) {
            AppLog.errorThrowable("ReceiptPositionDiscount.saveToDB: error.", ex);
        }
    }
}
