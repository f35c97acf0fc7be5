/*
 * Creates the Customers table and widens it with columns through version-gated blocks in upgrade;
 * create does nothing. Except for the first block, each block runs when oldVersion is below its
 * threshold and newVersion reaches it, in source order, so several blocks can apply in one call.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

@SuppressWarnings("UnusedParameters")
public abstract class CustomersDbUpgrade {

	// ====================================================================== create
	public static void create(Context context, SQLiteDatabase db) {
	}

	// ====================================================================== upgrade
	public static void upgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
		// upgrade DB to V3:
		if (oldVersion < 3 || oldVersion < 4) {
			// This test holds for any oldVersion below 4, whatever newVersion is. IF NOT EXISTS
			// turns the statement into a no-op when the table already exists, for example at
			// oldVersion 3.
			String sqlCreateTable = "CREATE TABLE IF NOT EXISTS " +
				"Customers (" +
				"CustomerID INTEGER PRIMARY KEY, " +
				"CustomerName TEXT, " +
				"CustomerAddress TEXT, " +
				"SortIndex INTEGER, " +
				"Status INTEGER DEFAULT 0, " +
				"MemoText TEXT" +
				");";

			db.execSQL(sqlCreateTable); }

		// upgrade DB to V4:
		if (oldVersion < 4 && newVersion >= 4) {
			// For example, oldVersion 3 to newVersion 5 runs this block and the V5 block, but not
			// the 316 block.
			db.execSQL("ALTER TABLE Customers ADD COLUMN CustomerImagePath TEXT;"); }

		// upgrade DB to V5:
		if (oldVersion < 5 && newVersion >= 5) {
			db.execSQL("ALTER TABLE Customers ADD COLUMN DiscountID INTEGER DEFAULT -1;"); }

		// upgrade DB to V316:
		if (oldVersion < 316 && newVersion >= 316) {
			// CustomerNumber has no default, so existing rows hold NULL here, while
			// CustomerGroupID defaults to -1 and CustomerDefault to 0.
			db.execSQL("ALTER TABLE Customers ADD COLUMN CustomerNumber TEXT;");

			db.execSQL("ALTER TABLE Customers ADD COLUMN CustomerGroupID INTEGER DEFAULT -1;");

			db.execSQL("ALTER TABLE Customers ADD COLUMN CustomerDefault INTEGER DEFAULT 0;");

			db.execSQL("ALTER TABLE Customers ADD COLUMN ChangedDateTimeUTC TEXT;");
			db.execSQL("ALTER TABLE Customers ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;"); }

		if (oldVersion < 317 && newVersion >= 317) {
			// add contact fields on customer list!
			db.execSQL("ALTER TABLE Customers ADD COLUMN CustomerTitle TEXT DEFAULT '';");
			// These text fields default to an empty string rather than NULL, and Rating and
			// NewsletterType default to 0.
			db.execSQL("ALTER TABLE Customers ADD COLUMN CustomerAcademicTitle TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE Customers ADD COLUMN CustomerName2 TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE Customers ADD COLUMN PostalCode TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE Customers ADD COLUMN City TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE Customers ADD COLUMN Country TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE Customers ADD COLUMN PhoneNumberPrivate TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE Customers ADD COLUMN PhoneNumberOffice TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE Customers ADD COLUMN PhoneNumberMobile TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE Customers ADD COLUMN Email TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE Customers ADD COLUMN Homepage TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE Customers ADD COLUMN TaxNumber TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE Customers ADD COLUMN Birthday TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE Customers ADD COLUMN Rating INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE Customers ADD COLUMN InvoiceText TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE Customers ADD COLUMN NewsletterType INTEGER DEFAULT 0;");
		}

		if (oldVersion < 337 && newVersion >= 337) {
			db.execSQL("ALTER TABLE Customers ADD COLUMN Cashback INTEGER DEFAULT 0;"); }

		// upgrade to 304023
		if (oldVersion < 304023 && newVersion >= 304023) {
			// add payment methods field
			db.execSQL("ALTER TABLE Customers ADD COLUMN PaymentMethods TEXT DEFAULT '';"); }

		if (oldVersion < 306017 && newVersion >= 306017) {
			db.execSQL("ALTER TABLE Customers ADD COLUMN Cashboxes TEXT DEFAULT ''; "); }


		if (oldVersion < 400008 && newVersion >= 400008) {
			// Any failure, such as the column already existing, is swallowed, so the upgrade still
			// finishes.
			try {
				db.execSQL("ALTER TABLE Customers ADD COLUMN CustomerTaxMode INTEGER DEFAULT 0;"); }
			catch(Exception ex) { }
		}

	}

}
