/*
 * Creates and migrates the SQLite table of receipt positions, the single lines of a receipt.
 * createTable builds a base layout keyed by an auto-incremented position ID. upgradeTable then
 * runs a chain of version-gated steps that add columns, backfill values from Products and
 * Settings, and once rebuild the table with a composite key. Each step runs when oldVersion is
 * below its threshold and newVersion reaches it, so one upgrade applies every step in between, in
 * source order.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ReceiptStatus;
import app.core.AppLog;

/**
 * Holds only static helpers; querySingleIntValue, used below, is inherited from DbUtility.
 */
public abstract class ReceiptPositionsSchema extends DbUtility {
    /**
     * Builds the base columns only; TaxPercentage and every later column come from upgradeTable.
     */
    public static void createTable(Context context, SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ReceiptPositions (ReceiptPosID INTEGER PRIMARY KEY AUTOINCREMENT, ReceiptID INTEGER, ProductID INTEGER, Quantity REAL, SalesPricePerUnit REAL, DepositPricePerUnit REAL, VoucherPrintedQuantity REAL DEFAULT 0, DepositVoucherPrintedQuantity REAL DEFAULT 0);");
    }

    /**
     * Steps are cumulative: going from version 4 to 9 runs the version 5 and 9 blocks but not the
     * version 2 block. Later steps rely on earlier ones; the version 9 repricing, for example,
     * filters on PosType, which is added at version 5.
     */
    public static void upgradeTable(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2 && newVersion >= 2) {
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN TaxPercentage REAL;");
        }

        if (oldVersion < 5 && newVersion >= 5) {
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN Status INTEGER DEFAULT " + ReceiptStatus.OPEN.getCode() + ";");
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN PosType INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN SortIndex INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN ProductGroupID INTEGER DEFAULT -1;");
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN PosTextShort TEXT;");
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN PosTextLong TEXT;");

            // Copies group ID and both texts from the referenced product into existing rows; a
            // position whose ProductID has no Products row gets NULL in all three, since an
            // unmatched scalar subquery yields NULL.
            db.execSQL("UPDATE ReceiptPositions SET " + "ProductGroupID= (SELECT ProductGroupID "
                    + "  FROM Products WHERE ReceiptPositions.ProductID=Products.ProductID)," + "PosTextShort  = (SELECT ProductTextShort "
                    + "FROM Products WHERE ReceiptPositions.ProductID=Products.ProductID)," + "PosTextLong   = (SELECT ProductTextLong "
                    + " FROM Products WHERE ReceiptPositions.ProductID=Products.ProductID)");
        }

        if (oldVersion < 9 && newVersion >= 9) {
            // Künstliches TaxPercentage 0 (MwSt nicht auswiesen) und ungueltig auf 0 setzen
            db.execSQL("UPDATE ReceiptPositions SET " + "TaxPercentage = 0 WHERE TaxPercentage IS NULL");
            // These two resets must precede the repricing below: dividing by 1 + NULL/100 would
            // turn the price itself into NULL, while a rate of 0 divides by 1 and leaves it
            // unchanged.
            db.execSQL("UPDATE ReceiptPositions SET " + "TaxPercentage = 0 WHERE TaxPercentage = ''");

            // TaxHandling 1= net prices
            // TaxHandling 2= net deposits
            int taxHandling = querySingleIntValue(db, "Settings", "Value", "Name='taxHandling'", 0);
            switch (taxHandling) {
                // default shares the branch of case 0, so any setting other than 1 or 2 leaves
                // stored prices untouched.
                default:
                case 0:     // vorwärtsgerichtet -> Nichts zu tun
                    break;
                case 1: // Netto-Preise
                    // Turns stored gross amounts into net for PosType 0 rows: at 19 percent, 11.90
                    // becomes 11.90 / 1.19 = 10.00.
                    db.execSQL("UPDATE ReceiptPositions SET " + "SalesPricePerUnit = SalesPricePerUnit / (1 + TaxPercentage / 100), "
                            + "DepositPricePerUnit = DepositPricePerUnit / (1 + TaxPercentage / 100) " + "WHERE PosType=0");
                    break;
                case 2: // Netto-Pfand
                    // Only deposits are converted: 0.25 at 19 percent becomes about 0.21, and
                    // SalesPricePerUnit stays as stored.
                    db.execSQL("UPDATE ReceiptPositions SET " + "DepositPricePerUnit = DepositPricePerUnit / (1 + TaxPercentage / 100) "
                            + "WHERE PosType=0");
                    break;
            }
        }

        // TextShort immer mit FullText füllen
        if (oldVersion < 305 && newVersion >= 305) {
            // Moves a non-empty long text into PosTextShort and clears PosTextLong; rows with
            // empty or NULL long text keep their short text. This has to happen before the 306001
            // rebuild, whose new table has no PosTextLong column.
            db.execSQL("UPDATE ReceiptPositions SET " + "PosTextShort = PosTextLong, " + "PosTextLong = NULL "
                    + "WHERE PosTextLong IS NOT NULL AND PosTextLong != ''");
        }

        // UserZuordnung
        if (oldVersion < 320 && newVersion >= 320) {
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN ChangedUserID INTEGER DEFAULT -1;");
        }

        // QuantityUnit
        if (oldVersion < 322 && newVersion >= 322) {
            // The default unit is the localized app string resolved at upgrade time, so it is
            // fixed into the schema in the language active then.
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN QuantityUnit TEXT DEFAULT '"
                    + context.getString(R.string.lbl_quantityUnitDefault) + "';");
        }

        // what information is changed and need synchronizing
        if (oldVersion < 324 && newVersion >= 324) {
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN ChangedDateTimeUTC TEXT;");
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
        }

        // add MemoText
        if (oldVersion < 325 && newVersion >= 325) {
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN MemoText TEXT DEFAULT '';");
        }

        // neue DB Struktur
        if (oldVersion < 306001 && newVersion >= 306001) {

            // Rebuilds the table to change its primary key, which SQLite's ALTER TABLE cannot do:
            // rows are now keyed by (ReceiptID, ReceiptPosID) without AUTOINCREMENT. Data is
            // copied column by column before the old table is dropped and the copy renamed;
            // reversing that order would lose every row.
            db.execSQL(
                    "CREATE TABLE ReceiptPositions_NEW (ReceiptID INTEGER, ReceiptPosID INTEGER, " + "PosType INTEGER DEFAULT 0, Status INTEGER DEFAULT "
                            + ReceiptStatus.OPEN + ", SortIndex INTEGER DEFAULT 0, "
                            + "PosTextShort TEXT DEFAULT '', MemoText TEXT DEFAULT '', "
                            + "ProductID INTEGER DEFAULT -1, ProductGroupID INTEGER DEFAULT -1, Quantity REAL DEFAULT 0, "
                            + "QuantityUnit TEXT DEFAULT '" + context.getString(R.string.lbl_quantityUnitDefault) + "', "
                            + "TaxPercentage REAL DEFAULT 0, SalesPricePerUnit REAL DEFAULT 0, DepositPricePerUnit REAL DEFAULT 0, "
                            + "VoucherPrintedQuantity REAL DEFAULT 0, DepositVoucherPrintedQuantity REAL DEFAULT 0, "
                            + "ChangedUserID INTEGER DEFAULT -1, ChangedDateTimeUTC TEXT, IsChangedLocally INTEGER DEFAULT 0, "
                            + "PRIMARY KEY (ReceiptID, ReceiptPosID));");
            db.execSQL(
                    "INSERT INTO ReceiptPositions_NEW (ReceiptID, ReceiptPosID, PosType, Status, SortIndex, PosTextShort, MemoText, ProductID, ProductGroupID, Quantity, " + //
                            "QuantityUnit, TaxPercentage, SalesPricePerUnit, DepositPricePerUnit, VoucherPrintedQuantity, " + //
                            "DepositVoucherPrintedQuantity, ChangedUserID, ChangedDateTimeUTC, IsChangedLocally) SELECT ReceiptID, ReceiptPosID, " + //
                            "PosType, Status, SortIndex, PosTextShort, MemoText, ProductID, ProductGroupID, Quantity, " + //
                            "QuantityUnit, TaxPercentage, SalesPricePerUnit, DepositPricePerUnit, VoucherPrintedQuantity, " + //
                            "DepositVoucherPrintedQuantity, ChangedUserID, ChangedDateTimeUTC, IsChangedLocally FROM ReceiptPositions;");
            db.execSQL("DROP TABLE ReceiptPositions;");
            db.execSQL("ALTER TABLE ReceiptPositions_NEW RENAME TO ReceiptPositions;");
        }

        // new DB structure: bookings
        if (oldVersion < 306002 && newVersion >= 306002) {
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN ProductType INTEGER DEFAULT 0; ");
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN BalanceID INTEGER DEFAULT -1; ");
        }

        if (oldVersion < 307093 && newVersion >= 307093) {
            // Lets queries filtering on IsChangedLocally avoid scanning the whole table.
            db.execSQL("CREATE INDEX ReceiptPositions_idx1 ON ReceiptPositions(IsChangedLocally);");
        }

        if (oldVersion < 400002 && newVersion >= 400002) {
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN ManualPrice INTEGER DEFAULT 0; ");
            db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN PriceLevel INTEGER DEFAULT 1; ");
        }

        // ContextData; the column may already exist
        if (oldVersion < 403000 && newVersion >= 403000) {
            // Any exception is caught and only logged as a warning, so the upgrade continues
            // whether the column already existed or the statement failed for another reason.
            try {
                db.execSQL("ALTER TABLE ReceiptPositions ADD COLUMN ContextData TEXT DEFAULT '';");
            } catch (Exception e) {
                AppLog.warnThrowable("DBTable_ReceiptPositions: caught error when adding column, likly it already exists. This is an expected error.",
                        e);
            }
        }

    }

}
