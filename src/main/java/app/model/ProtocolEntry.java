/*
 * Writes and reads the audit trail kept in the Protocol table. insert3 builds each row from the
 * client time with a two-digit sequence suffix, the logged-in user, the cashbox ID and the version
 * code. The logChange, logCreated, logCopied and logDeleted helpers format localized messages and
 * route them through insert3. listFor builds a WHERE clause from record type, record ID and date
 * interval and turns matching rows into immutable entries, newest first. The static enabled,
 * lastTimestamp and sequence fields are shared by all callers, and disableLogging turns insert3
 * into a no-op.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ServerTimeSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.joda.time.DateTime;

public class ProtocolEntry {
    /**
     * Column order is the index order fromCursor reads; IsChangedLocally at index 6 is queried but
     * not kept on the entry.
     */
    public static final String[] columns = {
        "TimeStamp",
        "UserID",
        "EntityID",
        "EntityRecordID",
        "EntityText",
        "ProtocolText",
        "IsChangedLocally",
        "CashboxID",
        "VersionCode"
    };
    private static boolean enabled = true;
    /**
     * Together with sequence, this remembers the last insert time, so entries stamped with the
     * same clock value still get distinct, ordered TimeStamp strings.
     */
    private static DateTime lastTimestamp = ServerTimeSync.getClientTime();
    private static int sequence = 0;

    // datenbankaufgaben

    public static void adjustRecordIds(SQLiteDatabase db, long startIdOld, long maxIdOld, long startIdNew, long maxIdNew) {
        // Shifts the record IDs of receipt and DALDAFEN entries from the old range into the new
        // one. For example, an old start of 1000 and a new start of 5000 give a step of 4000, so
        // record 1005 becomes 5005. Shifted rows are flagged as changed locally with -1, and equal
        // starts mean there is nothing to do.
        long step = startIdNew - startIdOld;
        if (step == 0) {
            return;
        }

        db.execSQL("UPDATE Protocol" +
                " SET EntityRecordID = (EntityRecordID + (" + step + ")), " +
                " IsChangedLocally = -1" +
                " WHERE EntityRecordID>=" + startIdOld + " AND EntityRecordID<=" + maxIdOld +
                " AND ( EntityID=" + RecordType.RECEIPT + " OR EntityID=" + RecordType.DALDAFEN + ")"
        );
        AppLog.infoTagged("Speedy", "Adjusted " + DbOpenHelper.getChangedRowCount(db) +
                " EntityRecordID's of existing Protocols. Old: " + startIdOld + "-" + maxIdOld +
                ". New: " + startIdNew + "-" + maxIdNew);
    }

    /**
     * Eintrag einfügen
     */
    public static void insert3(RecordType entityType, long entityRecordId, String entityText, String protocolText) {
        if (! enabled) {
            return;
        }
        // DISPLAY_ALL serves listFor as "no type filter", so it is stored as NONE.
        if (entityType == RecordType.DISPLAY_ALL) {
            entityType = RecordType.NONE;
        }
        // Caps the text at 300 characters: 297 are kept, plus the three-dot ellipsis.
        if (protocolText.length() > 300) {
            protocolText = protocolText.substring(0, 297) + "...";
        }

        ContentValues newRow = new ContentValues();
        DateTime now = ServerTimeSync.getClientTime();
        // entries within the same time get a running sequence number appended
        if (now.isEqual(lastTimestamp)) {
            sequence++;
        }
        else {
            sequence = 0;
        }
        lastTimestamp = now;
        newRow.put("TimeStamp", now.toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) + String.format(Locale.getDefault(), "%02d", sequence));
        // The user recorded is whoever is logged in when the entry is written, not a parameter.
        newRow.put("UserID", User.getLoggedIn().getId());
        newRow.put("EntityID", entityType.getCode());
        newRow.put("EntityRecordID", entityRecordId);
        newRow.put("EntityText", entityText);
        // Line breaks become spaces so each entry stays on one line.
        newRow.put("ProtocolText", protocolText.replace('\n', ' ').replace('\r', ' '));
        newRow.put("IsChangedLocally", -1);
        newRow.put("CashboxID", Setting.CASHBOX_ID.getValue());
        newRow.put("VersionCode", LicenseManager.getCurrentVersionCode());
        DbOpenHelper.getDB().insert("Protocol", null, newRow);
    }

    public static void logChangeWithResource(RecordType entityType, long entityId, String entityDescription, int fieldTextResourceId, String oldValue, String newValue) {
        logChange(entityType, entityId, entityDescription, ContextManager.getString(fieldTextResourceId), oldValue, newValue);
    }

    public static void logChange(RecordType entityType, long entityId, String entityDescription, String field, String oldValue, String newValue) {
        // Null values become empty strings before they replace the $2 and $3 placeholders; $1
        // takes the field name.
        if (oldValue == null) {
            oldValue = "";
        }
        if (newValue == null) {
            newValue = "";
        }
        String protocolEntry = ContextManager.getString(R.string.txt_protocolEntityChanged)
                .replace("$1", field)
                .replace("$2", oldValue)
                .replace("$3", newValue);
        insert3(entityType, entityId, entityDescription, protocolEntry);
    }

    public static void logCopied(RecordType entityType, long entityId, String entityDescription) {
        insert3(entityType, entityId, entityDescription, ContextManager.getString(R.string.txt_protocolEntityCopied));
    }

    public static void logCreated(RecordType entityType, long entityId, String entityDescription) {
        insert3(entityType, entityId, entityDescription, ContextManager.getString(R.string.txt_protocolEntityCreated));
    }

    public static void logDeleted(RecordType entityType, long entityId, String entityDescription) {
        insert3(entityType, entityId, entityDescription, ContextManager.getString(R.string.txt_protocolEntityDeleted));
    }

    private static ProtocolEntry fromCursor(Cursor cursor) {
        // Parsing only the first 23 characters drops the two-digit sequence suffix that insert3
        // appended after the millisecond timestamp.
        ProtocolEntry entity = new ProtocolEntry(
                DateTime.parse(cursor.getString(0).substring(0, 23), DbOpenHelper.DATE_TIME_MILLIS_FORMAT),
                cursor.getLong(1),
                cursor.getInt(2),
                cursor.getLong(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(7),
                cursor.getInt(8)
        );
        return entity;
    }

    /**
     * The flag is static and process-wide, so disabling affects every later insert until
     * enableLogging is called.
     */
    public static void disableLogging() {
        enabled = false;
    }

    public static void enableLogging() {
        enabled = true;
    }

    /**
     * Liste alle Protokoll-Einträge für den übergebenen Entitytyp, für eine bestimmte Instanz
     * und einem bestimmten Zeitintervall zurückliefern.
     */
    public static List listFor(RecordType entityType, long entityId, DateInterval interval) {
        List list = new ArrayList();

        // DISPLAY_ALL skips the type filter, and entityId -1 keeps all records of the given type.
        // For example, type code 5, ID 12 and a non-ALL interval give EntityID=5 AND
        // EntityRecordID=12 AND TimeStamp BETWEEN start AND end; BETWEEN is inclusive and compares
        // the stored strings.
        String where = "";
        if (entityType != RecordType.DISPLAY_ALL) {
            where = "EntityID=" + entityType.getCode();
            if (entityId != -1) {
                where += " AND EntityRecordID=" + entityId;
            }
        }
        if (interval != DateInterval.ALL) {
            if (where.length() > 0) {
                where += " AND ";
            }
            where += "TimeStamp BETWEEN '" +
                    interval.getInterval().getStart().toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) +
                    "' AND '" +
                    interval.getInterval().getEnd().toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) +
                    "'";
        }
        Cursor cursor = DbOpenHelper.getDB().query(
                "Protocol",
                ProtocolEntry.columns,
                where, null,
                null, null, "TimeStamp DESC"
        );
        // Rows arrive in TimeStamp descending order, so the newest entries come first.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                ProtocolEntry entity = ProtocolEntry.fromCursor(cursor);
                list.add(entity);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }

    /**
     * Alle Einträge löschen
     */
    public static void deleteAll() {
        SQLiteDatabase db = DbOpenHelper.getDB();
        db.execSQL("DELETE FROM Protocol");
    }

    /**
     * Alle Einträge einer bestimmten Entity löschen
     */
    public static void deleteForEntity(RecordType entityType) {
        SQLiteDatabase db = DbOpenHelper.getDB();
        // Removes the entries of one record type across all record IDs.
        db.execSQL("DELETE FROM Protocol WHERE EntityID = " + entityType.getCode());
    }

    private final DateTime timestamp;
    private final long userId;
    private final int entityId;
    private final long entityRecordId;
    private final String entityText;
    private final String protocolText;
    private final String cashboxId;
    private final int versionCode;


    private ProtocolEntry(DateTime timestamp, long userId, int entityId, long entityRecordId, String entityText, String protocolText, String cashboxId, int versionCode) {
        this.timestamp = timestamp;
        this.userId = userId;
        this.entityId = entityId;
        this.entityRecordId = entityRecordId;
        this.entityText = entityText;
        this.protocolText = protocolText;
        this.cashboxId = cashboxId;
        this.versionCode = versionCode;
    }

    public RecordType getEntityType() {
        // Maps the stored numeric code back by scanning all RecordType values; an unknown code
        // gives NONE.
        for (RecordType entityType : RecordType.values()) {
            if (entityType.getCode() == entityId) {
                return entityType;
            }
        }
        return RecordType.NONE;
    }

    public long getEntityRecordId() {
        return entityRecordId;
    }

    public String getEntityText() {
        return entityText;
    }

    public String getProtocolText() {
        return protocolText;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public User getUser() {
        // Looks the user up on every call from the stored ID.
        return User.findById(userId);
    }

    public long getUserId() {
        return userId;
    }
}
