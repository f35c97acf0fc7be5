package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppLog;
import app.devices.printing.ReceiptStatus;
import app.util.Utility;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Upgrade steps for ClosingRuns. Thresholds jump from 343 to 304004, but each block tests its own
 * number, so every block with oldVersion < N <= newVersion runs in source order. Later blocks rely
 * on columns added earlier, such as Status and IsChangedLocally from V340 and CashboxName from
 * V342.
 */
@SuppressWarnings("UnusedParameters")
public abstract class ClosingRunsDbUpgrade extends DbUtility {

	// ====================================================================== create
	public static void create(Context context, SQLiteDatabase db) {
	}

	// ====================================================================== upgrade
	public static void upgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
		// upgrade DB to V6:
		if (oldVersion < 6 && newVersion >= 6) {
			String sqlCreateTable = "CREATE TABLE " +	"ClosingRuns (" +
				"DaldaFenID INTEGER PRIMARY KEY, " +
				"DaldaFenDateTime TEXT, " +
				"DaldaFenNumber INTEGER DEFAULT -1, " +
				"PreviousDaldaFenID INTEGER DEFAULT -1, " +
				"UserID TEXT, " +
				"ReceiptIDFrom INTEGER DEFAULT -1, " +
				"ReceiptIDTo INTEGER DEFAULT -1, " +
				"MemoText TEXT DEFAULT '', " +
				"Currency TEXT DEFAULT '', " +
				"CountSales INTEGER DEFAULT 0, " +
				"SumSalesNet REAL DEFAULT 0, " +
				"SumSalesGross REAL DEFAULT 0, " +
				"CountReturns INTEGER DEFAULT 0, " +
				"SumReturnsNet REAL DEFAULT 0, " +
				"SumReturnsGross REAL DEFAULT 0, " +
				"CountCancelations INTEGER DEFAULT 0, " +
				"SumCancelationsNet REAL DEFAULT 0, " +
				"SumCancelationsGross REAL DEFAULT 0, " +
				"SumTax REAL DEFAULT 0, " +
				"SumDeposit REAL DEFAULT 0, " +
				"CountPaymentsIn INTEGER DEFAULT 0, "  +
				"SumPaymentsIn REAL DEFAULT 0, " +
				"CountPaymentsOut INTEGER DEFAULT 0, " +
				"SumPaymentsOut REAL DEFAULT 0, " +
				"SumFinalPaymentOut REAL DEFAULT 0, " +
				"FinalPaymentOutReceiptID INTEGER DEFAULT -1, "  +
				"BalanceCalc REAL DEFAULT 0, " +
				"BalanceSet REAL DEFAULT 0, " +
				"BalanceNew REAL DEFAULT 0" +
				");";
			db.execSQL(sqlCreateTable); }

		// upgrade DB to V7:
		if (oldVersion < 7 && newVersion >= 7) {
			// Existing rows are treated as all cash: the copies below fill the cash columns from
			// the totals. SumChangeCash has no source and stays 0.
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountSalesCash INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumSalesCashNet REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumSalesCashGross REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountReturnsCash INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumReturnsCashNet REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumReturnsCashGross REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumTaxCash REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumDepositCash REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumChangeCash REAL DEFAULT 0;");

			// copy the existing values of the closing run records into the new cash columns
			db.execSQL("UPDATE ClosingRuns SET CountSalesCash = CountSales");
			db.execSQL("UPDATE ClosingRuns SET SumSalesCashNet = SumSalesNet");
			db.execSQL("UPDATE ClosingRuns SET SumSalesCashGross = SumSalesGross");
			db.execSQL("UPDATE ClosingRuns SET CountReturnsCash = CountReturns");
			db.execSQL("UPDATE ClosingRuns SET SumReturnsCashNet = SumReturnsNet");
			db.execSQL("UPDATE ClosingRuns SET SumReturnsCashGross = SumReturnsGross");
			db.execSQL("UPDATE ClosingRuns SET SumTaxCash = SumTax");
			db.execSQL("UPDATE ClosingRuns SET SumDepositCash = SumDeposit"); }

		// upgrade DB to V9:
		if (oldVersion < 9 && newVersion >= 9) {
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountDepositInvoiced INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumDepositInvoicedNet REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumDepositInvoicedGross REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountDepositReturned INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumDepositReturnedNet REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumDepositReturnedGross REAL DEFAULT 0;"); }

		// upgrade DB to V340:
		if (oldVersion < 340 && newVersion >= 340) {
			// ReceiptStatus.UNKNOWN is concatenated in as the column default, so existing rows
			// take that status.
			db.execSQL("ALTER TABLE ClosingRuns"
				+ " ADD COLUMN Status INTEGER DEFAULT " + ReceiptStatus.UNKNOWN + ";");
			db.execSQL("ALTER TABLE ClosingRuns"
				+ " ADD COLUMN ChangedDateTimeUTC TEXT;");
			db.execSQL("ALTER TABLE ClosingRuns"
				+ " ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;"); }

		if (oldVersion < 342 && newVersion >= 342) {
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CashboxName TEXT DEFAULT '';");

			// Only rows without a cashbox name get the cashBoxName setting and are flagged as
			// changed locally. A failure is logged, and the ID shift below still runs.
			try {
				// set CashboxName for all records missing a cashbox name
				db.execSQL("UPDATE ClosingRuns"
					+ " SET "
					+ " CashboxName=" + Utility.escapeSql(DbUtility.querySettingValue(db, "cashBoxName"))
					+ ", ChangedDateTimeUTC='" + Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC)) + "'"
					+ ", IsChangedLocally=-1"
					+ " WHERE "
					// where cashbox name is not set!
					+ "CashboxName IS NULL"
					+ " OR CashboxName = ''");
			} catch (Exception ex) {
				AppLog.errorTagged("Speedy", "Exception " + ex.getClass().toString() + " during UPDATE ClosingRuns SET CashboxName"
					+ "! " + ex.getMessage());
			}

			// --- Update closing run ID NR
			String minNumber = DbUtility.querySettingValue(db, "numberRangeMin");
			// This shifts DaldaFenIDs into the number range with minNr = numberRangeMin - 1. For
			// example, a minimum of 1000 gives minNr 999, and ID 1 becomes 1000. A missing or
			// unparsable value, or a value of 0 or 1, leaves minNr at 0 or below, and nothing is
			// shifted.
			if(minNumber != null && minNumber.length() > 0) {
				long minNr = 0L;
				try { minNr = Long.parseLong(minNumber) - 1L; }
				catch(Exception ex) {
					AppLog.warnTagged( "Speedy", "DBTable_ClosingRuns: warning " + ex.getClass().toString() + " when reading numberRangeMin. No NR defined." ); }

				// if minNr > 0 then all records have to get a new DaldaFenID by adding this minNr:
				if(minNr > 0) {

					AppLog.infoTagged("Speedy", "DB upgrade to 342: update closing run ID's with diff " + minNr + " to NR "  + minNumber + "...");

					db.execSQL("UPDATE ClosingRuns SET  DaldaFenID = (DaldaFenID + " + minNr + "), IsChangedLocally=-1");
					// Only links >= 0 move, so the default -1 for no previous run is kept.
					db.execSQL("UPDATE ClosingRuns SET PreviousDaldaFenID = (PreviousDaldaFenID + " + minNr + ") WHERE PreviousDaldaFenID>=0"); }
			}
		}

		// set daldaFenNumberNext = MAX(DaldaFenNumber) + 1
		if (oldVersion < 343 && newVersion >= 343) {
			// get the MAX(DaldaFenNumber)
			long maxDaldaFenNr = 0;
			// Sorting descending with limit 1 yields the maximum. An empty table leaves it at 0,
			// so daldaFenNumberNext becomes 1.
			Cursor cursor = db.query("ClosingRuns",
				new String[]{"DaldaFenNumber"},
				null,
				null,
				null, null,
				"DaldaFenNumber DESC", "1"); // => cursor holds at most 1 row with the highest closing run number
			if(cursor.moveToFirst()) {
				maxDaldaFenNr = cursor.getLong(0); }
			cursor.close();

			// increment and update setting
			String newDaldaFenNumberNext = Long.toString(maxDaldaFenNr + 1);
			DbUtility.updateSettingsStringValue(db, "daldaFenNumberNext", newDaldaFenNumberNext); }

		// upgrade to 304004
		if (oldVersion < 304004 && newVersion >= 304004) {
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountTip   INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumTip     REAL    DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumTipCash REAL    DEFAULT 0;"); }

		// update daldaFenIDNext = MAX(DaldaFenID*) + 1 within range
		if (oldVersion < 306002 && newVersion >= 306002) {

			// get lowRange, highRange
			long lowRange = DbUtility.querySingleLongValue(db, "Settings",
				"Value", "Name=" +
					"'numberRangeMin'", 1);
			// Missing settings fall back to the range 1..999999999.
			long highRange = DbUtility.querySingleLongValue(db, "Settings",
				"Value", "Name=" +
					"'numberRangeMax'", 999999999);

			long highestDaldaFenId = 1;
			String selectionDaldaFenIds = "DaldaFenID>=" + lowRange + " AND " +
				"DaldaFenID<=" + highRange;
			Cursor rangeCursor = db.query("ClosingRuns", new String[] { "DaldaFenID" },
				selectionDaldaFenIds, null, null, null, "DaldaFenID DESC", "1");
			if (rangeCursor.moveToFirst()) {
				// daldaFenIDNext is stored relative to lowRange. With lowRange 1000 and a
				// highest ID of 1005, the next ID is 1006 and the stored value is 6. A lowRange of
				// 1 or below stores the absolute value.
				try {
					// get highest DaldaFenID within NR
					long nextDaldaFenId = rangeCursor.getLong(0) + 1L; // increment by one to get nextDaldaFenID
					AppLog.infoTagged("Speedy", "NumberRangeManager DB-Upgrade: last DaldaFenID = " + rangeCursor.getLong(0)
						+ " with where " + selectionDaldaFenIds);
					// reduce by lowRange if >= lowRange
					if (lowRange > 1 && nextDaldaFenId >= lowRange) {
						nextDaldaFenId = nextDaldaFenId - lowRange; }
					AppLog.infoTagged( "Speedy", "NumberRangeManager DB-Upgrade: set nextDaldaFenID = " + nextDaldaFenId);
					highestDaldaFenId = nextDaldaFenId;
				} catch (Exception ex) {
					AppLog.errorTagged("Speedy", "NumberRangeManager DB-Upgrade: cannot parse last nextDaldaFenID " + rangeCursor.getString(0) + ". Set nextDaldaFenID = 1! "
						+ ex.getClass().toString() + " " + ex.getMessage());
				} }
			else {
				// When no run lies within the range, the default of 1 is kept.
				AppLog.warnTagged("Speedy", "NumberRangeManager DB-Upgrade: no daldaFen found on DB. Set nextDaldaFenID = 1!"); }
			rangeCursor.close();

			// update in db new value (nextDaldaFenID)
			DbUtility.updateSettingsStringValue(db, "daldaFenIDNext", Long.toString(highestDaldaFenId));
		}

		if (oldVersion < 306006 && newVersion >= 306006) {
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN MoneyCountProtocol TEXT DEFAULT '';"); }

		if (oldVersion < 306011 && newVersion >= 306011) {
			// update daldaFenIDLast, consider NR range
			// get lowRange, highRange
			long lowRange = DbUtility.querySingleLongValue(db, "Settings",
				"Value", "Name=" +
					"'numberRangeMin'", 1);
			long highRange = DbUtility.querySingleLongValue(db, "Settings",
				"Value", "Name=" +
					"'numberRangeMax'", 999999999);

			try {
				// Unlike daldaFenIDNext, daldaFenIDLast holds the absolute highest ID within
				// the range and skips deleted runs. It is -1 when no such run exists. Any failure
				// leaves the setting unchanged.
				long maxDaldaFenIdSal = DbUtility.querySingleLongValueOrdered(db, "ClosingRuns", "DaldaFenID",
					"DaldaFenID>=" + lowRange +
						" AND DaldaFenID<=" + highRange +
						" AND Status<>" + ReceiptStatus.DELETED, "DaldaFenID DESC", -1);
				DbUtility.updateSettingsStringValue(db, "daldaFenIDLast", Long.toString(maxDaldaFenIdSal)); }
			catch (Exception ex) { }

		}

		if (oldVersion < 306018 && newVersion >= 306018) {
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountTransitItems INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumTransitItemsNet REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumTransitItemsCashNet REAL DEFAULT 0;"); }

		if (oldVersion < 307000 && newVersion >= 307000) {
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN ContextData TEXT DEFAULT '';"); }

		if (oldVersion < 307001 && newVersion >= 307001) {
			// add cashbox ID field
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CashboxID TEXT DEFAULT '';"); }

		if (oldVersion < 307093 && newVersion >= 307093) {
			// This index relies on IsChangedLocally from V340, and the next one relies on
			// CashboxName from V342.
			db.execSQL("CREATE INDEX ClosingRuns_idx1 ON ClosingRuns(IsChangedLocally);"); }

		if (oldVersion < 307096 && newVersion >= 307096) {
			db.execSQL("CREATE INDEX ClosingRuns_idx2 ON ClosingRuns(CashboxName, DaldaFenDateTime);"); }


		if (oldVersion < 400010 && newVersion >= 400010) {
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCouponTax REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountCouponSales INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCouponSalesNet REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCouponSalesGross REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountCouponReturns INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCouponReturnsNet REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCouponReturnsGross REAL DEFAULT 0;");

			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCustomerCreditTax REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountCustomerCreditSales INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCustomerCreditSalesNet REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCustomerCreditSalesGross REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN CountCustomerCreditReturns INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCustomerCreditReturnsNet REAL DEFAULT 0;");
			db.execSQL("ALTER TABLE ClosingRuns ADD COLUMN SumCustomerCreditReturnsGross REAL DEFAULT 0;"); }
	}

}
