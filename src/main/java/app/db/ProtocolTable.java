/*
 * Creates the Protocol table in its version-5 upgrade step, since create does nothing, and adds
 * change-tracking and cashbox columns in later steps. Those steps rely on the table creation
 * having run first.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class ProtocolTable {
    public static void create(final Context context, final SQLiteDatabase db) {
        // nothing
    }

    public static void upgrade(final Context context, final SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 5 && newVersion >= 5) {
            db.execSQL("CREATE TABLE Protocol " +
                    "(TimeStamp TEXT, UserID INTEGER DEFAULT -1, EntityID INTEGER DEFAULT -1, EntityRecordID INTEGER DEFAULT -1, EntityText TEXT DEFAULT '', ProtocolText TEXT" +
                    ");");
        }

        // add IsChangedLocally
        if (oldVersion < 341 && newVersion >= 341) {
            db.execSQL("ALTER TABLE Protocol ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
        }

        // This depends on the column added at 341: in a span from below 341 up to 304005, both
        // steps run, in that order.
        if (oldVersion < 304005 && newVersion >= 304005) {
            // flag all protocol entries as to be synced
            db.execSQL("UPDATE Protocol SET IsChangedLocally=-1 ;");
        }

        if (oldVersion < 304047 && newVersion >= 304047) {
            // The Java escape puts a carriage-return character into the SQL literal, so each CR in
            // an affected ProtocolText becomes a space; for example, 'a\r\nb' turns into 'a \nb'.
            db.execSQL("UPDATE Protocol SET ProtocolText = replace(ProtocolText, '\r', ' ') WHERE ProtocolText LIKE '%\r%';");
        }

        if (oldVersion < 307001 && newVersion >= 307001) {
            db.execSQL("ALTER TABLE Protocol ADD COLUMN CashboxID TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE Protocol ADD COLUMN VersionCode INTEGER DEFAULT 0;");
        }
    }
}
