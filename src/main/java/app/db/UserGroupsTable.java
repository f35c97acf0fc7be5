/*
 * Creates UserGroups when an upgrade crosses version 321 and adds a Cashboxes column at 306017,
 * while onCreate does nothing. Crossing both thresholds in one upgrade runs the CREATE first, so
 * the ALTER finds the table. Existing groups receive '' as Cashboxes through the column DEFAULT.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
* Handling of table 'UserGroups'
*/

public abstract class UserGroupsTable {

    public static void onCreate(Context ctx, SQLiteDatabase db) {
        // nothing to do, because created by update!
    }

    public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersionCode, int newVersionCode) {
        if (oldVersionCode < 321 && newVersionCode >= 321)
        {
            db.execSQL("CREATE TABLE UserGroups (UserGroupID INTEGER PRIMARY KEY, " +
                    "UserGroupText TEXT DEFAULT '', " +
                    "SortIndex INTEGER DEFAULT 0, " +
                    "Status INTEGER DEFAULT 0, " +
                    "MemoText TEXT DEFAULT '', " +
                    "ChangedDateTimeUTC TEXT, " +
                    "IsChangedLocally INTEGER DEFAULT 0, " +
                    "IsAdmin INTEGER DEFAULT 0 " +
                    ");" );
        }

        if (oldVersionCode < 306017 && newVersionCode >= 306017) {
            db.execSQL("ALTER TABLE UserGroups ADD COLUMN Cashboxes TEXT DEFAULT ''; ");
        }
     }

}
