/*
 * Creates the CustomerGroups table and adds columns to it through version-gated blocks in upgrade;
 * create does nothing. Each block runs when oldVersion is below its threshold and newVersion
 * reaches it, in source order. For example, upgrading from 300 to 320 runs only the 310 and 318
 * blocks.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

@SuppressWarnings("UnusedParameters")
public abstract class CustomerGroupsDbUpgrade {

	// ====================================================================== create
	public static void create(Context context, SQLiteDatabase db) {
	}

	// ====================================================================== upgrade
	public static void upgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
		// upgrade DB to V310:
		if (oldVersion < 310 && newVersion >= 310) {
			String sqlCreateTable = "CREATE TABLE " +
				"CustomerGroups (" +
				"CustomerGroupID INTEGER PRIMARY KEY, " +
				"CustomerGroupText TEXT DEFAULT '', " +
				"BgColor TEXT DEFAULT '', " +
				"TextColor TEXT DEFAULT '', " +
				"SortIndex INTEGER DEFAULT 0, " +
				"Status INTEGER DEFAULT 0, " +
				"DiscountID INTEGER DEFAULT -1" +
				");";
			db.execSQL(sqlCreateTable); }

		// upgrade DB to V318:
		if (oldVersion < 318 && newVersion >= 318) {
			// Existing rows get NULL ChangedDateTimeUTC and IsChangedLocally 0.
			db.execSQL("ALTER TABLE CustomerGroups ADD COLUMN ChangedDateTimeUTC TEXT;");
			db.execSQL("ALTER TABLE CustomerGroups ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;"); }

		if (oldVersion < 351 && newVersion >= 351) {
			db.execSQL("ALTER TABLE CustomerGroups ADD COLUMN DisplayMode INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE CustomerGroups ADD COLUMN DisplaySettings TEXT DEFAULT '';"); }

		// Existing groups get an empty Cashboxes value.
		if (oldVersion < 306017 && newVersion >= 306017) {
			// add cashboxes field
			db.execSQL("ALTER TABLE CustomerGroups ADD COLUMN Cashboxes TEXT DEFAULT ''; "); }
	}

}
