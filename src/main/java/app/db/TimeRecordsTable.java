/*
 * Builds the TimeRecords table and its two indexes step by step in onUpgrade, each step keyed to a
 * version threshold, while onCreate does nothing. Steps run in ascending order, so the table
 * exists before the indexes and the column change. The 400010 step adds a CashboxName column and
 * stamps the current cashbox name on records whose IDs fall inside this cashbox's number range
 * from Settings. The same step also sets a fresh UTC change time and the locally-changed flag on
 * those records.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.util.Utility;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
* Handling of table 'TimeRecords'
*/

public abstract class TimeRecordsTable {

    public static void onCreate(Context ctx, SQLiteDatabase db) {
        // nothing to do, because created by update!
    }

    public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersionCode, int newVersionCode) {
        if (oldVersionCode < 307008 && newVersionCode >= 307008)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS TimeRecords " +
                    "(RecordID INTEGER PRIMARY KEY, " +
                    "RecordTimeStampUTC TEXT," +
                    "RecordTimeZone TEXT, " +
                    "UserID INTEGER, " +
                    "TaskID INTEGER, " +
                    "Status INTEGER," +
                    "ChangedDateTimeUTC TEXT," +
                    "IsChangedLocally INTEGER DEFAULT 0);");
        }
        if (oldVersionCode < 307093 && newVersionCode >= 307093)
        {
            db.execSQL("CREATE INDEX TimeRecords_idx1 ON TimeRecords(IsChangedLocally);");
        }
        if (oldVersionCode < 400001 && newVersionCode >= 400001)
        {
            db.execSQL("CREATE INDEX TimeRecords_idx2 ON TimeRecords(UserID,RecordTimeStampUTC);");
        }
        if (oldVersionCode < 400010 && newVersionCode >= 400010)
        {
            // fill the new column CashboxName with the current cashbox name
            String currentCashboxName = DbUtility.querySettingValue(db, "cashBoxName");
            // Both range bounds fall back to -1 when missing or unparseable. With both at -1 the
            // WHERE clause matches only RecordID -1; with only the max set, for example 5000, it
            // matches IDs -1 through 5000.
            long timeRecordsCurrentRangeMin = DbUtility.querySingleLongValue(db,"Settings", "Value",
                    "Name='numberRangeMin'", -1L);
            long timeRecordsCurrentRangeMax = DbUtility.querySingleLongValue(db,"Settings", "Value",
                    "Name='numberRangeMax'", -1L);
            // The column must exist before the UPDATE below assigns it; older rows first get ''
            // from the DEFAULT.
            db.execSQL("ALTER TABLE TimeRecords ADD COLUMN CashboxName TEXT DEFAULT '';" );

            StringBuilder updateStr = new StringBuilder("UPDATE TimeRecords SET ");
            updateStr.append(" CashboxName=");
            // escapeSql yields a quoted literal, so no quotes are added around it here.
            updateStr.append(Utility.escapeSql(currentCashboxName));
            updateStr.append(", ChangedDateTimeUTC='");
            DateTime sysdate = new DateTime(DateTimeZone.UTC);
            updateStr.append(Utility.formatUtcDateTime(sysdate));
            // -1 marks the touched records as changed locally, and the timestamp records when this
            // happened.
            updateStr.append("', IsChangedLocally=-1");
            // update only records having RecordIDs of current number range:
            updateStr.append(" WHERE RecordID>=");
            updateStr.append(timeRecordsCurrentRangeMin);
            updateStr.append(" AND RecordID<=");
            updateStr.append(timeRecordsCurrentRangeMax);
            // For example, with min 1000 and max 1999, the statement ends in "WHERE RecordID>=1000
            // AND RecordID<=1999".
            db.execSQL(updateStr.toString());
        }

     }

}
