/*
 * Stores time-tracking entries in the SQLite table TimeRecords and turns rows back into objects.
 * Each static finder calls flushPending() first, then queries only rows whose Status is not
 * DELETED and builds instances through cursorToInstance. createRecord takes a new id from
 * NumberRangeManager and inserts the row at once. Later edits (setRecordTime, release) only call
 * markChanged, and saveToDatabase writes them back as an UPDATE keyed by RecordID. The time zone
 * is stored beside the UTC timestamp so that reading a row can restore the original zone.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.devices.printing.ServerTimeSync;
import org.joda.time.Interval;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class TimeRecord extends ChangeTrackedEntity
{

    /**
     * cursorToInstance reads columns by position, indexes 0 to 8 in exactly this order, so
     * reordering or inserting names here shifts every value it reads.
     */
    public static final String [] COLUMN_NAMES = new String [] {
            "RecordID",
            "RecordTimeStampUTC",
            "RecordTimeZone",
            "UserID",
            "TaskID",
            "Status",
            "ChangedDateTimeUTC",
            "IsChangedLocally",
            "CashboxName"
    };

    public static void ensureLoaded()
    {
        flushPending();
    }


    /**
     * Sorting by RecordTimeStampUTC DESC with a limit of "1" yields the user's newest non-deleted
     * record, or null when the user has none.
     */
    public static TimeRecord findLatestByUser(final User user)
    {
        TimeRecord timeRecord = null;
        flushPending();

        SQLiteDatabase db = DbOpenHelper.getDB();
        final String query = "UserID=? AND Status!=?";
        String [] params = new String []{
                Long.toString(user.getId()),
                Integer.toString(ObjectStatus.DELETED.getCode())
        };
        Cursor cr = db.query("TimeRecords", COLUMN_NAMES, query, params, null, null, "RecordTimeStampUTC DESC", "1");

        if(cr.moveToNext())
        {
            timeRecord = cursorToInstance(cr);
        }
        cr.close();
        return timeRecord;
    }


    /**
     * Returns null both for an unknown id and for a row whose Status is DELETED.
     */
    public static TimeRecord findById(final long recordId)
    {
        TimeRecord timeRecord = null;
        flushPending();

        SQLiteDatabase db = DbOpenHelper.getDB();
        final String query = "RecordID=? AND Status!=?";
        String [] params = new String []{
                Long.toString(recordId),
                Integer.toString(ObjectStatus.DELETED.getCode())
        };
        Cursor cr = db.query("TimeRecords", COLUMN_NAMES, query, params, null, null, null, "1");

        if(cr.moveToNext())
        {
            timeRecord = cursorToInstance(cr);
        }
        cr.close();
        return timeRecord;
    }


    /**
     * Both range ends are included because the query uses >= and <=. The bounds are compared
     * against the stored text produced by formatUtcDateTime. The result is newest first.
     */
    public static List findByUserAndRange(final User user, final Interval dateRange)
    {
        List list = new ArrayList();
        flushPending();

        SQLiteDatabase db = DbOpenHelper.getDB();
        final String query = "UserID=? AND Status!=? AND RecordTimeStampUTC>=? AND RecordTimeStampUTC<=?";
        String [] params = new String []{
                Long.toString(user.getId()),
                Integer.toString(ObjectStatus.DELETED.getCode()),
                Utility.formatUtcDateTime(dateRange.getStart()),
                Utility.formatUtcDateTime(dateRange.getEnd())
        };
        Cursor cr = db.query("TimeRecords", COLUMN_NAMES, query, params, null, null, "RecordTimeStampUTC DESC");

        while(cr.moveToNext())
        {
            TimeRecord timeRecord = cursorToInstance(cr);
            list.add(timeRecord);
        }
        cr.close();
        return list;
    }


    /**
     * If the stored zone ID is rejected, forID throws and the record keeps the time as parsed,
     * with an error logged. For a null ID, Joda's forID returns the default zone.
     */
    private static TimeRecord cursorToInstance(final Cursor cr)
    {
        long recordId = cr.getLong(0);

        // read the timestamp and apply the stored time zone
        DateTime recordTime = Utility.parseUtcDateTime(cr.getString(1));
        try
        {
            recordTime = recordTime.withZone(DateTimeZone.forID(cr.getString(2)));
        }
        catch (Exception e)
        {
            AppLog.errorThrowable("TimeRecord.cursorToInstance: Error while reconstructing time zone '"+cr.getString(2)+"'.", e);
        }

        long userId = cr.getLong(3);
        long taskId = cr.getLong(4);
        String cashboxName = cr.getString(8);

        TimeRecord instance=new TimeRecord(recordId, userId, TimeRecordTask.findById(taskId), cashboxName, recordTime);
        // Assigns status directly rather than through a setter, so loading a row does not mark it
        // as changed.
        instance.status = ObjectStatus.fromCode(cr.getInt(5));

        // set dataChanged in member variables, instead of using any methods that call "markChanged"
        instance.state.set( new ChangeState(cr.getInt(7),  Utility.parseUtcDateTime(cr.getString(6))) );

        return instance;
    }


    /**
     * Unlike release, this physically removes every row, including rows already marked DELETED.
     * The protocol entry uses id -1 because no single record is affected.
     */
    public static void deleteAll()
    {
        ensureLoaded();
        DbOpenHelper.getDB().delete("TimeRecords", null, null);

        ProtocolEntry.insert3(RecordType.TIMERECORD, (long)-1, "", ContextManager.getString(R.string.txt_dataDeleted));
    }


    public static TimeRecord create(final long userId, final TimeRecordTask task)
    {
        return createRecord(userId, task, ServerTimeSync.getClientTime());
    }


    /**
     * The row is written here with a direct insert. All later changes reach the database only
     * through markChanged and saveToDatabase, which assumes this row already exists.
     */
    public static TimeRecord createRecord(final long userId, final TimeRecordTask task, final DateTime time)
    {
        NumberRangeManager numberRangeManager = NumberRangeManager.getInstance();
        long recordId = numberRangeManager.nextId(RecordType.TIMERECORD);
        String cashboxName = Setting.CASHBOX_NAME.getValue();

        TimeRecord record = new TimeRecord(recordId, userId, task, cashboxName, time);
        ContentValues values = new ContentValues();
        values.put("RecordID", recordId);
        values.put("RecordTimeStampUTC", Utility.formatUtcDateTime(time));
        // Only the zone ID is kept beside the UTC text, so cursorToInstance can reapply it with
        // withZone.
        values.put("RecordTimeZone", time.getZone().getID());
        values.put("UserID", userId);
        values.put("TaskID", task.getId());
        values.put("Status", ObjectStatus.ACTIVE.getCode());
        values.put("ChangedDateTimeUTC", Utility.formatUtcDateTime(ServerTimeSync.getClientTime()));
        values.put("IsChangedLocally", 0 - 1);  // mark as changed
        values.put("CashboxName", cashboxName);
        DbOpenHelper.getDB().insert("TimeRecords", null, values);

        ProtocolEntry.logCreated(RecordType.TIMERECORD, recordId, record.getLabel());
        return record;
    }


    private ObjectStatus status;
    private final TimeRecordTask task;
    private final long recordId;
    private final long userId;
    private DateTime recordTime;
    private final String cashboxName;


    private TimeRecord(final long recordId, final long userId, final TimeRecordTask task, final String cashboxName, final DateTime timestamp)
    {
        this.status = ObjectStatus.ACTIVE;
        this.recordId = recordId;
        this.userId = userId;
        this.task = task;
        this.cashboxName = cashboxName;
        this.recordTime = timestamp;
    }

    /**
     * Soft delete: the row stays in the table with Status DELETED once saved, and the finders then
     * skip it.
     */
    @Override
    public void release()
    {
        status = ObjectStatus.DELETED;
        markChanged();
        ProtocolEntry.logDeleted(RecordType.TIMERECORD, recordId, getLabel());
    }


    public String getCashboxName()
    {
        return cashboxName;
    }


    public TimeRecordTask getTask()
    {
        return task;
    }


    /**
     * Returns only the zone's short name at the record's instant, not the formatted time itself.
     */
    public String getRecordTimeText()
    {
        return recordTime.getZone().getShortName(recordTime.getMillis());
    }


    public DateTime getRecordTime()
    {
        return recordTime;
    }


    /**
     * The old value is captured before assignment so the protocol entry can show both the previous
     * and the new timestamp.
     */
    public void setRecordTime(final DateTime recordTime)
    {
        final DateTime oldValue = this.recordTime;
        this.recordTime = recordTime;
        markChanged();
        ProtocolEntry.logChangeWithResource(RecordType.TIMERECORD, recordId, ""+userId+", "+task.getLabel(), R.string.lbl_fieldNameTimestamp,
                Utility.formatDateTime(oldValue, Utility.DATE_TIME_FORMAT),
                Utility.formatDateTime(recordTime, Utility.DATE_TIME_FORMAT)
        );
    }

    @Override
    public RecordType getEntityType()
    {
        return RecordType.TIMERECORD;
    }

    @Override
    public long getId()
    {
        return recordId;
    }

    @Override
    public String getLabel()
    {
        // The label contains the raw userId, not a user name, followed by the task label and the
        // formatted time.
        return ""+userId+", "+task.getLabel()+": " + Utility.formatDateTime(recordTime, Utility.DATE_TIME_FORMAT);
    }


    /**
     * Only an UPDATE by RecordID is issued, so a record with no existing row changes nothing.
     * Exceptions are logged and swallowed, so the caller is not told about a failed write.
     */
    @Override
    protected void saveToDatabase()
    {
        try
        {
            // store the data to the database
            ContentValues values = new ContentValues();
            values.put("UserID", userId);
            values.put("TaskID", task.getId());
            values.put("RecordTimeStampUTC", Utility.formatUtcDateTime(recordTime));
            values.put("RecordTimeZone", recordTime.getZone().getID());
            values.put("Status", status.getCode());
            values.put("CashboxName", cashboxName);

            // state is read once into a local so that ChangedDateTimeUTC and IsChangedLocally both
            // come from the same ChangeState object.
            final ChangeState state = this.state.get();
            values.put("ChangedDateTimeUTC", Utility.formatUtcDateTime(state.timestamp));
            values.put("IsChangedLocally", state.statusCode);

            DbOpenHelper.getDB().update("TimeRecords", values, "RecordID=?",new String[]{Long.toString(recordId)});
        }
        catch (Exception ex)
        {
            AppLog.errorThrowable("TimeRecord.saveToDB: failed.", ex);
        }
    }

}
