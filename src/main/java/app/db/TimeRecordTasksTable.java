/*
 * Creates the TimeRecordTasks table only in onUpgrade, when an upgrade crosses version 307008, and
 * leaves onCreate empty. CREATE TABLE IF NOT EXISTS lets this block run against a database that
 * already has the table without failing.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
* Handling of table 'TimeRecordTasks'
*/

public abstract class TimeRecordTasksTable {

    public static void onCreate(Context ctx, SQLiteDatabase db) {
        // nothing to do, because created by update!
    }

    public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersionCode, int newVersionCode) {
        if (oldVersionCode < 307008 && newVersionCode >= 307008)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS TimeRecordTasks " +
                "(TaskID INTEGER PRIMARY KEY," +
                "TaskText TEXT, " +
                "IsVisible INTEGER DEFAULT 0," +
                "IsWorktime INTEGER DEFAULT 0," +
                "TaskNumber TEXT," +
                "ImagePath TEXT," +
                "BgColor TEXT," +
                "Cashboxes TEXT," +
                "Status INTEGER," +
                "SortIndex INTEGER," +
                "ChangedDateTimeUTC TEXT," +
                "IsChangedLocally INTEGER DEFAULT 0);" );
        }
     }

}
