/*
 * Static helpers that read one value or a row count from an SQLite table and write name/value
 * pairs into the Settings table. The int, long and string readers all end in
 * querySingleStringValueOrdered, which reads at most one row and turns a missing row or a null
 * value into an empty string. The int and long readers then map empty or unparseable text to a
 * default that the caller supplies. Where clauses are passed as raw SQL text with no bound
 * arguments, so callers build and quote them themselves.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppLog;

public abstract class DbUtility {


	/**
	 * Counts rows with SELECT count(*) under the given where clause; a null clause counts every
	 * row. An aggregate query yields one row, so the 0 branch only covers a cursor with no row.
	 */
	public static int countRows(SQLiteDatabase db, String tableName, String where) {
		try (Cursor cursor = db.query( tableName, new String[] {"count(*)" }, where, null, null, null, null)) {
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			else
				return 0;
		}
	}


	/**
	 * Yields the Value of the Settings row with this Name, or "" when the row is missing or its
	 * value is null.
	 */
	public static String querySettingValue(SQLiteDatabase db, String settingName) {
		return querySingleStringValue( db, "Settings", "Value", "Name='"+settingName+"'" );
	}

	
	public static int querySingleIntValue(SQLiteDatabase db, String tableName, String fieldName, String where, int defaultValue) {
		String value = querySingleStringValue( db, tableName, fieldName, where);

		// Blank covers a missing row, a null value and whitespace-only text; for example, "  "
		// returns defaultValue.
		if (value.isBlank())
			return defaultValue; // default
		else
		{
			try {
				return Integer.parseInt(value);
			}
			catch (Exception e)
			{
				// Text such as "12a", or a number beyond int range, is logged and mapped to
				// defaultValue instead of being thrown.
				AppLog.warnThrowable("DBUtility.querySingleIntValue: failed parsing field '" + fieldName + "' of table '" + tableName + "' with value "+ value + "'.", e );
				return defaultValue;
			}
		}
	}

	public static long querySingleLongValue(SQLiteDatabase db, String tableName, String fieldName, String where, long defaultValue) {
		return querySingleLongValueOrdered(db, tableName, fieldName, where, null, defaultValue);
	}


	/**
	 * Only the first row is read, so orderBy decides which row wins when several rows match where.
	 */
	public static long querySingleLongValueOrdered(SQLiteDatabase db, String tableName, String fieldName, String where, String orderBy, long defaultValue) {
		String value = querySingleStringValueOrdered( db, tableName, fieldName, where, orderBy);

		if (value.isBlank())
			return defaultValue; // default
		else
		{
			try {
				return Long.parseLong(value);
			}
			catch (Exception e)
			{
				AppLog.warnThrowable("DBUtility.querySingleLongValue: failed parsing field '" + fieldName + "' of table '" + tableName + "' with value "+ value + "'.", e );
				return defaultValue;
			}
		}
	}


	public static String queryStringOrNull(SQLiteDatabase db, String tableName, String fieldName, String where)
	{
		// Limit "1" reads at most one row. Unlike querySingleStringValue, both a missing row and a
		// stored null come back as null.
		try (Cursor cursor = db.query( tableName, new String[] {fieldName }, where, null, null, null, null, "1")) {
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
			else
				return null;
		}
	}


	public static String querySingleStringValue(SQLiteDatabase db, String tableName, String fieldName, String where) {
		return querySingleStringValueOrdered(db, tableName, fieldName, where, null);
	}


	// returns "" if no row is found or the value is null
	public static String querySingleStringValueOrdered(SQLiteDatabase db, String tableName, String fieldName, String where, String orderBy) {
		// With orderBy null, SQLite picks which matching row comes first.
		try (Cursor cursor = db.query( tableName, new String[] {fieldName }, where, null, null, null, orderBy, "1")) {
			if (cursor.moveToFirst()) {
				return cursor.getString(0) == null ? "" : cursor.getString(0);
			}
			else
				return "";
		}
	}

	public static void updateSettingsStringValue(SQLiteDatabase db, String name, String value) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("Name", name);
			cv.put("Value", value);
			// CONFLICT_REPLACE replaces any row with the same Name (the primary key), so one call
			// both inserts and updates. Because the old row is deleted, columns not set here fall
			// back to their defaults. Failures are only logged, so the caller gets no signal.
			db.insertWithOnConflict( "Settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE );
		}
		catch (Exception e) {
			AppLog.warnThrowable("DBUtility.updateSettingsStringValue: failed writing '" + name + " with value '" + value + "'.", e );
		}
	}
	
	
}
