/*
 * Maps rows of ReceiptConfirmations to objects holding the requested and confirmed fulfillment
 * times, a status code with text, context data and the change-tracking state. Reads go through
 * getById and the LRU cache, whose misses run loadFromDb and then cursorToInstance. Setters only
 * change the cached object and mark it changed; clearCache and deleteAll empty the cache and so
 * trigger the writes. Two sentinel dates stand for unset and unreadable times. Writes are UPDATEs
 * keyed by ReceiptID, so they change only rows that already exist.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.LruCache;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.externalorder.ExternalOrderStatus;
import app.util.Utility;

import java.util.Objects;

import org.json.JSONObject;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;


/**
 * Cached view of one row in ReceiptConfirmations, keyed by ReceiptID. The constructor is private,
 * so instances come only from a database row or getEmpty. saveToDatabase runs whenever an entry
 * leaves the cache.
 */
public class ReceiptConfirmation extends ChangeTrackedEntity {

    /**
     * Means "not set". It is the default confirmed time, the placeholder's requested time and the
     * fallback when a stored confirmed time cannot be parsed.
     */
    private static final DateTime MIN_DATE = new DateTime(1970, 1, 1, 0, 0, DateTimeZone.UTC);
    /**
     * The fallback for an unparsable requested time; hasRequestedDate and isConfirmed both treat
     * it as absent.
     */
    private static final DateTime MAX_DATE = new DateTime(9999, 1, 1, 0, 0, DateTimeZone.UTC);

    /**
     * cursorToInstance reads columns by position, so this order and the order of its reads must
     * match.
     */
    public static final String[] COLUMNS = new String[]{
            "ReceiptID",                   // 0
            "FulfillmentRequestedDateTimeUTC", // 1
            "FulfillmentConfirmedDateTimeUTC", // 2
            "ConfirmationStatusCode",        // 3
            "ConfirmationStatusText",        // 4
            "ContextData",                  // 5
            "ChangedDateTimeUTC",            // 6
            "IsChangedLocally"               // 7
    };

    /**
     * Holds at most 50 entries. A miss loads the row, and a missing row caches a placeholder of its
     * own from getEmpty, so get never returns null.
     */
    private static final LruCache<Long, ReceiptConfirmation> cache = new LruCache<Long, ReceiptConfirmation>(50) {
        @Override
        protected ReceiptConfirmation create(Long key) {
            return Objects.requireNonNullElse(ReceiptConfirmation.fetchById(key), ReceiptConfirmation.getEmpty());
        }

        @Override
        protected void entryRemoved(boolean evicted, Long key, ReceiptConfirmation oldObject, ReceiptConfirmation newObject) {
            // LruCache calls this on size eviction, evictAll and replacement. The save runs each
            // time, whether or not the object changed.
            oldObject.saveToDatabase();
        }
    };

    /**
     * Placeholder values with id -1. getEmpty hands out a new copy of them, so getById gives every
     * id that has no row its own placeholder and a change to one does not reach the others.
     */
    private static final ReceiptConfirmation EMPTY = new ReceiptConfirmation(-1L, MIN_DATE);

    /**
     * Only receiptId and requestedDateTime are copied; the other fields take their defaults. A
     * placeholder is therefore UNCONFIRMED, isConfirmed is false, its texts are empty, and
     * isRequestedDateUnset returns true.
     */
    static ReceiptConfirmation getEmpty() {
        return new ReceiptConfirmation(EMPTY.receiptId, EMPTY.requestedDateTime);
    }

    static ReceiptConfirmation fetchById(long id) {
        return loadFromDb(id);
    }

    public static void clearCache() {
        // flushPending runs first; evictAll then saves each cached entry through entryRemoved.
        ChangeTrackedEntity.flushPending();
        cache.evictAll();
    }

    private static ReceiptConfirmation cursorToInstance(Cursor cursor) {
        int i = 0;
        long id = cursor.getLong(i++);
        DateTime fulfillmentRequestedDateTime;
        try {
            fulfillmentRequestedDateTime = DateTime.parse(cursor.getString(i++), Utility.UTC_DATE_TIME_MILLIS_FORMAT);
        } catch (Exception e) {
            AppLog.error("ReceiptConfirmation.cursorToInstance: could not read fulfillmentRequestedDateTimeUtc from DB.");
            fulfillmentRequestedDateTime = MAX_DATE;
        }
        DateTime fulfillmentConfirmedDateTime;
        try {
            fulfillmentConfirmedDateTime = DateTime.parse(cursor.getString(i++), Utility.UTC_DATE_TIME_MILLIS_FORMAT);
        } catch (Exception e) {
            AppLog.error("ReceiptConfirmation.cursorToInstance: could not read fulfillmentConfirmedDateTimeUtc from DB.");
            fulfillmentConfirmedDateTime = MIN_DATE;
        }
        ExternalOrderStatus confirmationStatus = ExternalOrderStatus.fromCode(cursor.getString(i++));
        String confirmationStatusText = cursor.getString(i++);
        String contextData = cursor.getString(i++);
        // i is now 6. ChangedDateTimeUTC (6) supplies the timestamp and IsChangedLocally (7) the
        // status code, the same two values that saveToDatabase writes.
        ChangeState changeState = new ChangeState(cursor.getInt(i + 1), Utility.parseUtcDateTime(cursor.getString(i)));
        ReceiptConfirmation receiptConfirmation = new ReceiptConfirmation(id, fulfillmentRequestedDateTime);
        receiptConfirmation.confirmedDateTime = fulfillmentConfirmedDateTime;
        receiptConfirmation.confirmationStatus = confirmationStatus;
        receiptConfirmation.statusText = confirmationStatusText;
        receiptConfirmation.contextData = contextData;
        receiptConfirmation.state.set(changeState);
        return receiptConfirmation;
    }

    /**
     * Never null. While an id stays cached, every call returns the same instance, so a change made
     * through one reference is seen through all of them.
     */
    public static ReceiptConfirmation getById(long id) {
        return cache.get(id);
    }

    /**
     * Returns null when no row exists. Only the first matching row is read, and try-with-resources
     * closes the cursor.
     */
    private static ReceiptConfirmation loadFromDb(long id) {
        ReceiptConfirmation ret = null;
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString(id);
        try (Cursor cursor = DbOpenHelper.getDB().query("ReceiptConfirmations", COLUMNS, "ReceiptID=?", selectionArgs, null, null, null)) {
            if (cursor.moveToFirst()) {
                ret = cursorToInstance(cursor);
            }
        }
        return ret;
    }

    public static void deleteAll() {
        ChangeTrackedEntity.flushPending();
        DbOpenHelper.getDB().delete("ReceiptConfirmations", null, null);
        // Evicting after the delete means the saves from entryRemoved are UPDATEs on rows that no
        // longer exist, so nothing is written back.
        cache.evictAll();
    }

    private final long receiptId;
    private DateTime confirmedDateTime = MIN_DATE;
    private final DateTime requestedDateTime;
    private ExternalOrderStatus confirmationStatus = ExternalOrderStatus.UNCONFIRMED;
    private String statusText = "";
    private String contextData = "";
    private JSONObject json = null;

    private ReceiptConfirmation(long receiptId, DateTime requestedDateTime) {
        super();
        this.receiptId = receiptId;
        this.requestedDateTime = requestedDateTime;
    }

    public ExternalOrderStatus getConfirmationStatus() {
        return confirmationStatus;
    }

    public DateTime getConfirmedDateTime() {
        return confirmedDateTime;
    }

    public DateTime getRequestedDateTime() {
        return requestedDateTime;
    }

    /**
     * True only for MIN_DATE; the MAX_DATE fallback counts as set here but makes hasRequestedDate
     * false.
     */
    public boolean isRequestedDateUnset() {
        return MIN_DATE.equals(requestedDateTime);
    }

    /**
     * Both sentinels count as unconfirmed; any other time counts as confirmed.
     */
    public boolean isConfirmed() {
        return !MAX_DATE.equals(confirmedDateTime) && !MIN_DATE.equals(confirmedDateTime);
    }

    public boolean hasRequestedDate() {
        return !MAX_DATE.equals(requestedDateTime);
    }

    /**
     * The change stays in memory until the object leaves the cache and is saved.
     */
    public void setConfirmationStatus(ExternalOrderStatus confirmationStatus) {
        this.confirmationStatus = confirmationStatus;
        markChanged();
    }

    public void setConfirmedDateTime(DateTime confirmedDateTime) {
        this.confirmedDateTime = confirmedDateTime;
        markChanged();
    }

    @Override
    public void release() {
    }

    @Override
    public String getLabel() {
        return confirmationStatus.toString();
    }

    @Override
    public RecordType getEntityType() {
        return RecordType.RECEIPT_CONFIRMATION;
    }

    @Override
    public long getId() {
        return this.receiptId;
    }

    /**
     * Writes every column from the current fields and change state. An SQLException is logged and
     * not rethrown, so it does not propagate out of entryRemoved.
     */
    @Override
    protected void saveToDatabase() {
        try {
            ChangeState changeState = this.state.get();
            ContentValues values = new ContentValues();
            values.put("ReceiptID", this.receiptId);
            values.put("FulfillmentRequestedDateTimeUTC", Utility.formatUtcDateTime(requestedDateTime));
            values.put("FulfillmentConfirmedDateTimeUTC", Utility.formatUtcDateTime(confirmedDateTime));
            values.put("ConfirmationStatusCode", confirmationStatus.getCode());
            values.put("ConfirmationStatusText", statusText);
            values.put("ContextData", contextData);
            values.put("ChangedDateTimeUTC", Utility.formatUtcDateTime(changeState.timestamp));
            values.put("IsChangedLocally", changeState.statusCode);

            String[] selectionArgs = new String[1];
            selectionArgs[0] = Long.toString(receiptId);
            DbOpenHelper.getDB().update("ReceiptConfirmations", values, "ReceiptID=?", selectionArgs);
        } catch (SQLException e) {
            AppLog.errorThrowable("ReceiptConfirmation.saveToDB: failed.", e);
        }
    }

}
