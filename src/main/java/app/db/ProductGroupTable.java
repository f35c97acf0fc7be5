/*
 * Creates the ProductGroups table directly in create and extends it in upgrade with one guarded
 * step per schema version. Each step adds columns whose defaults also fill the existing rows.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class ProductGroupTable {
    public static void create(final Context context, final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ProductGroups (ProductGroupID INTEGER PRIMARY KEY, ProductGroupName TEXT, ProductGroupText TEXT, BgColor TEXT, TextColor TEXT, SortIndex INTEGER, Status INTEGER DEFAULT 0);");
    }

    public static void upgrade(final Context context, final SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs only when the upgrade span crosses its version. Going from 4 to 353 runs
        // the first three steps in order, adding DiscountID, then the two change-tracking columns,
        // then ParentProductGroupID.
        if (oldVersion < 5 && newVersion >= 5) {
            db.execSQL("ALTER TABLE ProductGroups ADD COLUMN DiscountID INTEGER DEFAULT -1;");
        }

        if (oldVersion < 318 && newVersion >= 318) {
            db.execSQL("ALTER TABLE ProductGroups ADD COLUMN ChangedDateTimeUTC TEXT;");
            db.execSQL("ALTER TABLE ProductGroups ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
        }

        if (oldVersion < 353 && newVersion >= 353) {
            db.execSQL("ALTER TABLE ProductGroups ADD COLUMN ParentProductGroupID INTEGER DEFAULT -1;");
        }

        if (oldVersion < 305004 && newVersion >= 305004) {
            //  add DisplayMode
            db.execSQL("ALTER TABLE ProductGroups ADD COLUMN DisplayMode INTEGER DEFAULT 0; ");
        }

        if (oldVersion < 306017 && newVersion >= 306017) {
            //  add Cashboxes
            db.execSQL("ALTER TABLE ProductGroups ADD COLUMN Cashboxes TEXT DEFAULT ''; ");
        }
    }

}
