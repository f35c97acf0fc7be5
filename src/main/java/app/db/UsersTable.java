/*
 * Creates the Users table when an upgrade crosses version 321, then adds Cashboxes at 306017 and
 * BgColor at 307007, while onCreate does nothing. Steps run in ascending order, so one upgrade
 * that spans all three thresholds creates the table before altering it.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
* Handling of table 'Users'
 */

public abstract class UsersTable {

    public static void onCreate(Context ctx, SQLiteDatabase db) {
        // nothing to do, because created by update!
    }

    public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersionCode, int newVersionCode) {
        if (oldVersionCode < 321 && newVersionCode >= 321)
        {
            db.execSQL("CREATE TABLE Users (UserID INTEGER PRIMARY KEY, " +
                    "UserNumber TEXT DEFAULT '', " +
                    "UserName TEXT DEFAULT '', " +
                    "UserGroupID INTEGER DEFAULT -1, " +
                    "SortIndex INTEGER DEFAULT 0, " +
                    "Status INTEGER DEFAULT 0, " +
                    "MemoText TEXT DEFAULT '', " +
                    "Password TEXT DEFAULT '', " +
                    "UserImagePath TEXT DEFAULT '', " +
                    "Birthday TEXT DEFAULT '', " +
                    "ChangedDateTimeUTC TEXT, " +
                    "IsChangedLocally INTEGER DEFAULT 0 " +
                    ");" );
        }
        if (oldVersionCode < 306017 && newVersionCode >= 306017) {
            db.execSQL("ALTER TABLE Users ADD COLUMN Cashboxes TEXT DEFAULT ''; ");
        }
        if (oldVersionCode < 307007 && newVersionCode >= 307007) {
            // Existing users receive the column DEFAULT '#FF000000', just as the Cashboxes column
            // above gives them ''.
            db.execSQL("ALTER TABLE Users ADD COLUMN BgColor TEXT DEFAULT '#FF000000'; ");
        }

    }

}
