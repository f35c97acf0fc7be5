/*
 * Creates and migrates the SQLite Receipts table, which holds one header row per receipt.
 * upgradeTable runs version-gated steps in source order, each active when oldVersion is below its
 * threshold and newVersion reaches it. Besides adding columns and indexes, several steps derive
 * data from ReceiptPositions, Customers and Settings, and write counters and the last signature
 * back into Settings. Many backfills also stamp ChangedDateTimeUTC with the upgrade time and set
 * IsChangedLocally to -1 on the rows they touch. Some steps catch the error raised when a column
 * already exists.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppLog;
import app.devices.printing.ReceiptStatus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import app.util.Utility;

/**
 * Static helpers only; the settings and single-value queries it calls are inherited from
 * DbUtility.
 */
public abstract class ReceiptsSchema extends DbUtility {

    public static void createTable(Context context, SQLiteDatabase db) {
        // ReceiptID is an INTEGER PRIMARY KEY without AUTOINCREMENT; every other column beyond
        // these three is added by upgradeTable.
        db.execSQL("CREATE TABLE Receipts (ReceiptID INTEGER PRIMARY KEY, ReceiptDateTime TEXT, ReceiptStatusID INTEGER);");
    }

    /**
     * The version 7 sums read ReceiptPositions.Status and TaxPercentage, so that table must
     * already hold those columns when this step runs.
     */
    public static void upgradeTable(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 4
        if (oldVersion < 4 && newVersion >= 4) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN CustomerID INTEGER DEFAULT 0;");
        }

        if (oldVersion < 5 && newVersion >= 5) {
            // buchung aus erstem Status -> zweiter Status
            db.execSQL("UPDATE Receipts SET " + "ReceiptStatusID=2 "
                    + "WHERE ReceiptStatusID=1");
            // The highest ReceiptID, fetched by descending order with limit 1, is stored as the
            // receiptIDCounter setting; an empty table writes no setting row. The cursor is closed
            // on both paths.
            Cursor cursor = db.query("Receipts", new String[] { "ReceiptID" }, null, null, null,
                    null, "ReceiptID DESC", "1");
            if (cursor.moveToFirst()) {
                ContentValues settingsValues = new ContentValues();
                settingsValues.put("Name", "receiptIDCounter");
                settingsValues.put("Value", cursor.getLong(0));
                db.insert("Settings", null, settingsValues);
            }
            cursor.close();
        }

        // ClosingStatus of Receipt
        if (oldVersion < 6 && newVersion >= 6) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ClosingStatus INTEGER DEFAULT 0;");
        }

        // Store more Information about Receipt
        if (oldVersion < 7 && newVersion >= 7) {

            db.execSQL("ALTER TABLE Receipts ADD COLUMN ReceiptNumber TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN PosCount INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN AmountSumDeposit REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN AmountSumNet REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN AmountSumGross REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN PaymentMethod TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN AmountGiven REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN AmountChange REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN TaxMode INTEGER DEFAULT 1;");

            // Rechnungsnummer auf ReceiptID setzen ...
            db.execSQL("UPDATE Receipts SET ReceiptNumber = ReceiptID;");

            // taxmode bestimmen
            int taxMode = 0; // 0= rückw, 1= nettoPreise, 2=nettoPfand
            // Reads taxHandling directly; when no such row exists taxMode stays 0 and the
            // forward-tax sums below apply.
            Cursor csctTaxMode = db.query("Settings", new String[] { "Value" },
                    "Name='taxHandling'", null, null, null, null);
            if (csctTaxMode.moveToFirst()) {
                taxMode = csctTaxMode.getInt(0);
            }
            csctTaxMode.close();

            // Counts und Sums aktualisieren
            db.execSQL("UPDATE Receipts SET PosCount = (" + //
                    "SELECT COUNT(*) " + //
                    "FROM ReceiptPositions rp " + //
                    "WHERE rp.ReceiptID=Receipts.ReceiptID" + //
                    ");");
            // A receipt without any non-canceled position gets NULL here, since SUM over no rows
            // yields NULL.
            db.execSQL("UPDATE Receipts SET AmountSumDeposit = (" + //
                    "SELECT SUM(rp.Quantity * rp.DepositPricePerUnit) " + //
                    "FROM ReceiptPositions rp " + //
                    "WHERE rp.ReceiptID=Receipts.ReceiptID AND rp.Status<>" + ReceiptStatus.CANCELED + //
                    ");");
            switch (taxMode) {
            case 1: // Netto-Preise
                // Here prices count as gross: net is price plus deposit minus the tax contained in
                // the price, found as price / (1 + 100 / rate). For quantity 1, price 11.90,
                // deposit 0 and 19 percent, 11.90 / (1 + 5.263) = 1.90, so net is 10.00 and gross
                // 11.90. The CASE gives 0 tax for a rate of 0 or less, avoiding a division by
                // zero.
                db.execSQL(
                        "UPDATE Receipts SET AmountSumNet = (" + //
                                "SELECT SUM(ROUND(rp.Quantity * rp.SalesPricePerUnit,2) + ROUND(rp.Quantity * rp.DepositPricePerUnit,2) - " //
                                + "CASE WHEN rp.TaxPercentage>0 THEN ROUND(rp.Quantity * rp.SalesPricePerUnit / (1 + 100 / rp.TaxPercentage) ,2) ELSE 0 END) "
                                + //
                                "FROM ReceiptPositions rp " + //
                                "WHERE rp.ReceiptID=Receipts.ReceiptID AND rp.Status<>" + ReceiptStatus.CANCELED + //
                                ");");
                db.execSQL("UPDATE Receipts SET AmountSumGross = (" + //
                        "SELECT SUM(ROUND(rp.Quantity * rp.SalesPricePerUnit,2) + ROUND(rp.Quantity * rp.DepositPricePerUnit,2)) " + //
                        "FROM ReceiptPositions rp " + //
                        "WHERE rp.ReceiptID=Receipts.ReceiptID AND rp.Status<>" + ReceiptStatus.CANCELED + //
                        ");");
                break;
            case 2: // Netto-Deposits
                // Net is price plus deposit; gross adds tax on the price only: quantity 2, price
                // 5.00, deposit 0.25 and 19 percent give 10.00 + 0.50 + 1.90 = 12.40 gross.
                db.execSQL("UPDATE Receipts SET AmountSumNet = (" + //
                        "SELECT SUM(ROUND(rp.Quantity * rp.SalesPricePerUnit,2) + ROUND(rp.Quantity * rp.DepositPricePerUnit,2)) " + //
                        "FROM ReceiptPositions rp " + //
                        "WHERE rp.ReceiptID=Receipts.ReceiptID AND rp.Status<>" + ReceiptStatus.CANCELED + //
                        ");");
                db.execSQL("UPDATE Receipts SET AmountSumGross = (" + //
                        "SELECT SUM(ROUND(rp.Quantity * rp.SalesPricePerUnit,2) + ROUND(rp.Quantity * rp.DepositPricePerUnit,2) + ROUND(rp.Quantity * rp.SalesPricePerUnit * (rp.TaxPercentage / 100.0) ,2)) "
                        + //
                        "FROM ReceiptPositions rp " + //
                        "WHERE rp.ReceiptID=Receipts.ReceiptID AND rp.Status<>" + ReceiptStatus.CANCELED + //
                        ");");
                break;
            // default shares case 0, so any unknown mode stores price plus deposit as both net and
            // gross.
            default:
            case 0: // VorwärtsMwst
                db.execSQL("UPDATE Receipts SET AmountSumNet = (" + //
                        "SELECT SUM(ROUND(rp.Quantity * rp.SalesPricePerUnit,2) + ROUND(rp.Quantity * rp.DepositPricePerUnit,2)) " + //
                        "FROM ReceiptPositions rp " + //
                        "WHERE rp.ReceiptID=Receipts.ReceiptID AND rp.Status<>" + ReceiptStatus.CANCELED + //
                        ");");
                db.execSQL("UPDATE Receipts SET AmountSumGross = (" + //
                        "SELECT SUM(ROUND(rp.Quantity * rp.SalesPricePerUnit,2) + ROUND(rp.Quantity * rp.DepositPricePerUnit,2)) " + //
                        "FROM ReceiptPositions rp " + //
                        "WHERE rp.ReceiptID=Receipts.ReceiptID AND rp.Status<>" + ReceiptStatus.CANCELED + //
                        ");");
                break;
            }

            // Brutto->Gegeben Betrag
            db.execSQL("UPDATE Receipts SET AmountGiven = AmountSumGross " + //
                    "WHERE ReceiptStatusID<>" + ReceiptStatus.CANCELED + ";");

            // ReceiptNumber updaten
            Cursor csctMaxReceiptID = db.query("Receipts", new String[] { "ReceiptID" }, null,
                    null, null, null, "ReceiptID DESC", "1");
            if (csctMaxReceiptID.moveToFirst()) {
                ContentValues settingsValues = new ContentValues();
                settingsValues.put("Name", "receiptNumberNext");
                settingsValues.put("Value", csctMaxReceiptID.getLong(0) + 1);
                db.insert("Settings", null, settingsValues);
            }
            csctMaxReceiptID.close();
        }

        // signature, certificateID, userID
        if (oldVersion < 320 && newVersion >= 320) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN CertificateID INTEGER DEFAULT -1;");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN Signature TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ChangedUserID INTEGER DEFAULT -1;");
        }

        // what information is changed and need synchronizing
        if (oldVersion < 324 && newVersion >= 324) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ChangedDateTimeUTC TEXT;");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
        }

        // cashbox erfassen
        if (oldVersion < 326 && newVersion >= 326) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN CashboxName TEXT DEFAULT '';");
        }

        // cashbox erfassen
        if (oldVersion < 330 && newVersion >= 330) {
            try {
                // cashBoxName is read from Settings and passed through Utility.escapeSql before
                // going into the statement. Only rows with a NULL or empty CashboxName are filled
                // and marked changed. Any failure is logged and the upgrade goes on without this
                // backfill.
                String cashBoxName = DbUtility.querySettingValue(db, "cashBoxName");
                db.execSQL("UPDATE Receipts SET " + " CashboxName=" + Utility.escapeSql(cashBoxName) + ", "
                        + "ChangedDateTimeUTC='"
                        + Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC)) + "', "
                        + "IsChangedLocally=-1" + " WHERE CashboxName IS NULL OR CashboxName = ''");
            } catch (Exception ex) {
                AppLog.errorTagged("Speedy", "Exception " //
                        + ex.getClass().toString() //
                        + " during UPDATE Receipts SET CashboxName! " //
                        + ex.getMessage());
            }
        }

        if (oldVersion < 333 && newVersion >= 333) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN SignatureStatus INTEGER DEFAULT 0;");
        }

        // Zählvariable für gedruckte Rechnungen
        if (oldVersion < 334 && newVersion >= 334) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN InvoicePrintedQuantity INTEGER DEFAULT 0;");
        }

        // customerNumber
        if (oldVersion < 336 && newVersion >= 336) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN CustomerNumber TEXT DEFAULT '';");
        }

        // CustomerNumber setzen und auf ChangedLocally setzen
        if (oldVersion < 339 && newVersion >= 339) {
            // With no WHERE clause every receipt is marked changed; receipts whose CustomerID is
            // NULL, not positive or absent from Customers get NULL as CustomerNumber.
            db.execSQL("UPDATE Receipts SET " + //
                    "CustomerNumber = ( " + //
                    "SELECT CustomerNumber " + //
                    "FROM Customers " + //
                    "WHERE Customers.CustomerID = Receipts.CustomerID " + //
                    "AND Receipts.CustomerID IS NOT NULL " + //
                    "AND Receipts.CustomerID > 0" + //
                    "), " + //
                    "ChangedDateTimeUTC='" + Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC)) + "', "
                    + "IsChangedLocally=-1");
        }

        // MemoText in Receipt
        if (oldVersion < 340 && newVersion >= 340) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN MemoText TEXT DEFAULT '';");
        }

        // Remove dots from receipt numbers
        if (oldVersion < 303023 && newVersion >= 303023){
            // Strips every dot, so a number like 12.345 becomes 12345.
            db.execSQL("UPDATE Receipts SET " + //
                    "ReceiptNumber = replace(ReceiptNumber, '.', '') " + //
                    ";");
        }

        // Add PaymentTransactionData
        if (oldVersion < 304001 && newVersion >= 304001) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN PaymentTransactionData TEXT;");
        }

        // new DB structure: bookings
        if (oldVersion < 306002 && newVersion >= 306002) {
            // aktuelle Receipt-Id zurücksetzen
            long minId = DbUtility.querySingleLongValue(db, "Settings", "Value", "Name='numberRangeMin'", 1L);
            long maxId = DbUtility.querySingleLongValue(db, "Settings", "Value", "Name='numberRangeMax'", 999999999L);

            String receiptIdNext = "1";
            String whWhereClause = "";
            whWhereClause += "" + "ReceiptID" + ">=" + minId;
            whWhereClause += " AND " + "ReceiptID" + "<=" + maxId;
            // Looks up the highest ReceiptID inside [minId, maxId]; when the range holds no
            // receipt, receiptIDNext stays "1" and a warning is logged.
            Cursor csctLastReceiptID = db.query("Receipts", new String[] { "ReceiptID" },
                    whWhereClause, null, null, null, "ReceiptID DESC", "1");
            if (csctLastReceiptID.moveToFirst()) {
                try {
                    long nextReceiptId = csctLastReceiptID.getLong(0) + 1;
                    // Makes the next ID relative to minId once minId exceeds 1: with minId 1000
                    // and last ID 1004, 1005 - 1000 stores 5; with minId 1 the plain successor is
                    // kept.
                    if (minId > 1 && nextReceiptId >= minId) {
                        nextReceiptId -= minId;
                    }

                    AppLog.infoTagged("Speedy", "NumberRangeManager DB-Upgrade: set receiptIDNext = " + nextReceiptId);

                    receiptIdNext = Long.toString(nextReceiptId);
                } catch (Exception ex) {
                    // If reading the ID throws, the error is logged and the default "1" is kept.
                    AppLog.errorTagged("Speedy", "NumberRangeManager DB-Upgrade: cannot parse last receiptID " + csctLastReceiptID.getString(0)
                            + ". Set receiptIDNext = 1! " + ex.getClass().toString() + " " + ex.getMessage());
                }
            } else {
                AppLog.warnTagged("Speedy", "NumberRangeManager DB-Upgrade: no receipt found on DB. Set receiptIDNext = 1 !");
            }
            csctLastReceiptID.close();

            // Runs on every path after the cursor is closed, so receiptIDNext is written even when
            // no receipt was found.
            DbUtility.updateSettingsStringValue(db, "receiptIDNext", receiptIdNext);
        }

        // speichere receiptLastSignature
        if (oldVersion < 306003 && newVersion >= 306003) {
            // Stores as receiptLastSignature the signature of the newest receipt by
            // ReceiptDateTime within the number range, skipping OPEN and DELETED receipts. Any
            // exception from the query or the settings write is swallowed so the upgrade
            // continues.
            long minId = DbUtility.querySingleLongValue(db, "Settings", "Value", "Name='numberRangeMin'", 1L);
            long maxId = DbUtility.querySingleLongValue(db, "Settings", "Value", "Name='numberRangeMax'", 999999999L);
            try {
                String whWhereClause = "";
                whWhereClause += "" + "ReceiptID" + ">=" + minId;
                whWhereClause += " AND " + "ReceiptID" + "<=" + maxId;
                whWhereClause += " AND " + "ReceiptStatusID" + "<>" + ReceiptStatus.OPEN;
                whWhereClause += " AND " + "ReceiptStatusID" + "<>" + ReceiptStatus.DELETED;
                String receiptLastSignature = querySingleStringValueOrdered(db, "Receipts",
                        "Signature", whWhereClause, "ReceiptDateTime DESC");
                DbUtility.updateSettingsStringValue(db, "receiptLastSignature", receiptLastSignature);
            } catch (Exception ex) {
                // ignored
            }
        }

        if (oldVersion < 306012 && newVersion >= 306012) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ReceiptType INTEGER DEFAULT 0;");
        }

        // Buchungen mit Positionen vom PosType 2 als ReceiptType 2 kennzeichnen
        if (oldVersion < 306014 && newVersion >= 306014) {
            // A receipt becomes type 2 when at least one of its positions has PosType 2, and is
            // flagged as changed; other receipts keep the column default 0.
            db.execSQL("UPDATE Receipts " //
                    + " SET ReceiptType = 2, " //
                    + "ChangedDateTimeUTC='" + Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC)) + "', "
                    + "IsChangedLocally=-1 " //
                    + "WHERE ReceiptID IN (SELECT ReceiptID FROM ReceiptPositions WHERE PosType = "
                    + 2 + ")");
        }

        // Add CashboxID
        if (oldVersion < 307001 && newVersion >= 307001) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN CashboxID TEXT DEFAULT '';");
        }

        // Mark receipts with long signatures as changed
        if (oldVersion < 307004 && newVersion >= 307004) {
            // Only receipts whose Signature is longer than 255 characters are flagged for
            // synchronizing; no data columns change.
            db.execSQL("UPDATE Receipts " //
                    + "SET ChangedDateTimeUTC='" + Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC)) + "', "
                    + "IsChangedLocally=-1 " //
                    + "WHERE length(Signature)>255");
        }

        // Add ReceiptIDExternal
        if (oldVersion < 307092 && newVersion >= 307092) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ReceiptIDExternal TEXT DEFAULT '';");
        }

        if (oldVersion < 307093 && newVersion >= 307093) {
            db.execSQL("CREATE INDEX Receipts_idx1 ON Receipts(IsChangedLocally);");
        }

        // update index
        if (oldVersion < 307095 && newVersion >= 307095) {
            // Dropping first with IF EXISTS lets the index be recreated with the new column list
            // even when an earlier Receipts_idx2 exists.
            db.execSQL("DROP INDEX IF EXISTS Receipts_idx2");
            db.execSQL("CREATE INDEX Receipts_idx2 ON Receipts(ReceiptStatusID, ReceiptDateTime, ReceiptID, ChangedUserID);");
        }
        if (oldVersion < 307099 && newVersion >= 307099) {
            db.execSQL("CREATE INDEX Receipts_idx3 ON Receipts(PaymentMethod);");
        }

        // Add Remark
        if (oldVersion < 400007 && newVersion >= 400007) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN Remark TEXT DEFAULT '';");
        }

        // Add ReceiptUUID
        if (oldVersion < 400011 && newVersion >= 400011) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ReceiptUUID TEXT DEFAULT '';");
        }

        // Add ReferenceReceiptID
        if (oldVersion < 403000 && newVersion >= 403000) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ReferenceReceiptID INTEGER DEFAULT '';");
        }

        // Add AmountTip
        if (oldVersion < 403001 && newVersion >= 403001) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN AmountTip REAL DEFAULT 0;");
            // Backfills tips as given minus gross minus change, each rounded to cents and floored
            // at 0. Given 20.00, gross 17.50 and change 2.00 yield 0.50; change 2.50 would give
            // -0.50 and is stored as 0.
            db.execSQL("UPDATE Receipts SET AmountTip = max(" +
                    "ROUND(" +
                    "ROUND(AmountGiven,2) - ROUND(AmountSumGross,2) -" +
                    " ROUND(AmountChange,2),2)" +
                    ",0)");
        }

        // Add ContextData
        if (oldVersion < 403003 && newVersion >= 403003) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ContextData TEXT DEFAULT '';");
        }


        // Add CreatedDateTimeUTC and ReceiptOrigin
        if (oldVersion < 403004 && newVersion >= 403004) {
            db.execSQL("ALTER TABLE Receipts ADD COLUMN CreatedDateTimeUTC TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE Receipts ADD COLUMN ReceiptOrigin TEXT DEFAULT '';");
        }

        // Repeats the three column additions of versions 403003 and 403004, so each column exists
        // after this step whether or not those steps added it. Each ALTER has its own try, so an
        // existing column skips only that one. Only SQLException is caught, so other failures
        // still abort the upgrade.
        if (oldVersion < 403006 && newVersion >= 403006) {
            try {
                db.execSQL("ALTER TABLE Receipts ADD COLUMN ContextData TEXT DEFAULT '';");
            } catch (SQLException ex) {
                AppLog.debug("DBTable_Receipts.onUpgrade: column ContextData already exists, skip for 403006.");
            }
            try {
                db.execSQL("ALTER TABLE Receipts ADD COLUMN CreatedDateTimeUTC TEXT DEFAULT '';");
            } catch (SQLException ex) {
                AppLog.debug("DBTable_Receipts.onUpgrade: column CreatedDateTimeUTC already exists, skip for 403006.");
            }
            try {
                db.execSQL("ALTER TABLE Receipts ADD COLUMN ReceiptOrigin TEXT DEFAULT '';");
            } catch (SQLException ex) {
                AppLog.debug("DBTable_Receipts.onUpgrade: column ReceiptOrigin already exists, skip for 403006.");
            }
        }

    }

}
