/*
 * Creates the Discounts table in upgrade at version 5 and later adds change-tracking columns at
 * 318; create does nothing. Each block runs only when oldVersion is below its threshold and
 * newVersion reaches it.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

@SuppressWarnings("UnusedParameters")
public abstract class DiscountsDbUpgrade {

	// ====================================================================== create
	public static void create(Context context, SQLiteDatabase db) {
	}

	// ====================================================================== upgrade
	public static void upgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
		// upgrade DB to V5:
		if (oldVersion < 5 && newVersion >= 5) {
			String sqlCreateTable = "CREATE TABLE " +
				"Discounts (" +
				"DiscountID INTEGER PRIMARY KEY, " +
				"DiscountText TEXT, " +
				"DiscountPercentage REAL DEFAULT 0, " +
				"DiscountType INTEGER DEFAULT 0, " +
				"DiscountUsage INTEGER DEFAULT 0, " +
				"SortIndex INTEGER DEFAULT 0, " +
				"Status INTEGER DEFAULT 0, " +
				"MemoText TEXT" +
				");";
			db.execSQL(sqlCreateTable); }

		// upgrade DB to V318:
		if (oldVersion < 318 && newVersion >= 318) {
			// Existing discounts get NULL ChangedDateTimeUTC and IsChangedLocally 0.
			db.execSQL("ALTER TABLE Discounts ADD COLUMN ChangedDateTimeUTC TEXT;");
			db.execSQL("ALTER TABLE Discounts ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;"); }
	}

}
