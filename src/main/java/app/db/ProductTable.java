/*
 * Creates the Products table and migrates it through a chain of guarded upgrade steps, each run
 * only when the span from oldVersion to newVersion crosses its version, top to bottom. Most steps
 * add columns. Several also rewrite existing rows and set IsChangedLocally to -1, some together
 * with a fresh ChangedDateTimeUTC, so those rows are marked as changed. Later data steps depend on
 * earlier columns: the 304002 and 304003 updates need the change-tracking columns from 318, and
 * the 306016 update needs Balances from 306002.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppLog;
import app.util.Utility;
import com.brideto.cashbox.samposone.R;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class ProductTable {
    public static void create(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Products (ProductID INTEGER PRIMARY KEY, ProductNumber TEXT, ProductTextShort TEXT, ProductTextLong TEXT, ProductGroupID INTEGER, SortIndex INTEGER, PurchasePrice REAL, SalesPrice REAL, DepositPrice REAL, PrintVoucher INTEGER DEFAULT 0, PrintDepositVoucher INTEGER DEFAULT 0, Status INTEGER DEFAULT 0);");
    }

    public static void upgrade(final Context context, final SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2 && newVersion >= 2) {
            db.execSQL("ALTER TABLE Products ADD COLUMN TaxPercentage REAL;");
        }

        if (oldVersion < 5 && newVersion >= 5) {
            db.execSQL("ALTER TABLE Products ADD COLUMN DiscountID INTEGER DEFAULT -1;");
        }

        if (oldVersion < 7 && newVersion >= 7) {
            db.execSQL("ALTER TABLE Products ADD COLUMN TaxPercentage2 REAL DEFAULT 0;");
            db.execSQL("ALTER TABLE Products ADD COLUMN BookingMethod INTEGER DEFAULT 1;");
        }

        // If the column already exists, the exception is caught and logged as a warning, and the
        // upgrade goes on with the next step.
        if (oldVersion < 302 && newVersion >= 302) {
            try {
                db.execSQL("ALTER TABLE Products ADD COLUMN ProductImagePath TEXT DEFAULT '';");
            } catch (Exception e) {
                AppLog.warnTagged("Speedy", "Catched exception during DB upgrade. Column Products.ProductImagePath exists already.");
            }
        }

        if (oldVersion < 318 && newVersion >= 318) {
            db.execSQL("ALTER TABLE Products ADD COLUMN ChangedDateTimeUTC TEXT;");
            db.execSQL("ALTER TABLE Products ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
        }

        if (oldVersion < 322 && newVersion >= 322) {
            // The default quantity unit is read from the app resources and spliced into the SQL
            // text, so existing rows get the unit of the locale active at upgrade time.
            db.execSQL("ALTER TABLE Products ADD COLUMN QuantityUnit TEXT DEFAULT '" + context.getString(R.string.lbl_quantityUnitDefault) + "';");
        }

        if (oldVersion < 325 && newVersion >= 325) {
            db.execSQL("ALTER TABLE Products ADD COLUMN MemoText TEXT DEFAULT '';");
        }

        if (oldVersion < 331 && newVersion >= 331) {
            db.execSQL("ALTER TABLE Products ADD COLUMN BookingTextTemplates TEXT DEFAULT '';");
        }

        if (oldVersion < 304002 && newVersion >= 304002) {
            // Every row's BookingTextTemplates has each ';' turned into ',', so 'a;b' becomes
            // 'a,b'. Every row is flagged as changed, even rows without a ';'.
            db.execSQL("UPDATE Products SET BookingTextTemplates = REPLACE(BookingTextTemplates, ';', ','),IsChangedLocally=-1 ;");
        }

        if (oldVersion < 304003 && newVersion >= 304003) {
            // Both values start at 0 and stay 0 when a setting is missing or not a number, because
            // the parse error is swallowed. If taxHandling parses to 1 but taxAlternativeHandling
            // fails, the conversion still runs, using TaxPercentage.
            int taxHandling = 0;
            int taxAlternativeHandling = 0;
            try {
                taxHandling = Integer.parseInt(DbUtility.querySettingValue(db, "taxHandling"));
                taxAlternativeHandling = Integer.parseInt(DbUtility.querySettingValue(db, "taxAlternativeHandling"));
            } catch (Throwable t) {
            }

            // with tax handling 1, convert purchase prices from gross to net
            if (taxHandling == 1) {
                try {
                    // One timestamp is taken before the update, so all converted rows share the
                    // same ChangedDateTimeUTC.
                    String changedDateTimeUTC = Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC));
                    // A taxAlternativeHandling of 2 divides by the second tax rate, and any other
                    // value uses TaxPercentage. For example, a purchase price of 11.90 with a rate
                    // of 19 becomes round(11.90 / 1.19, 2) = 10.0.
                    if (taxAlternativeHandling == 2) {
                        db.execSQL("UPDATE Products SET PurchasePrice = round(PurchasePrice / (1 + TaxPercentage2 / 100), 2),ChangedDateTimeUTC='" + changedDateTimeUTC + "',IsChangedLocally=-1 ;");
                    } else {
                        db.execSQL("UPDATE Products SET PurchasePrice = round(PurchasePrice / (1 + TaxPercentage / 100), 2),ChangedDateTimeUTC='" + changedDateTimeUTC + "',IsChangedLocally=-1 ;");
                    }
                } catch (Throwable e) {
                    AppLog.errorThrowable("DBTable_Products: upgrade to 304003 failed.", e);
                }
            }
        }

        if (oldVersion < 304012 && newVersion >= 304012) {
            // add partial alteration flags
            db.execSQL("ALTER TABLE Products ADD COLUMN AlterSalesPrice INTEGER DEFAULT 1; ");
            db.execSQL("ALTER TABLE Products ADD COLUMN AlterText INTEGER DEFAULT 1; ");
            db.execSQL("ALTER TABLE Products ADD COLUMN AlterMemoText INTEGER DEFAULT 1; ");
        }

        if (oldVersion < 305004 && newVersion >= 305004) {
            db.execSQL("ALTER TABLE Products ADD COLUMN QuantityDecimalPlaces INTEGER DEFAULT 6; ");
            db.execSQL("ALTER TABLE Products ADD COLUMN Rating INTEGER DEFAULT 0; ");
        }

        if (oldVersion < 306002 && newVersion >= 306002) {
            db.execSQL("ALTER TABLE Products ADD COLUMN ProductType INTEGER DEFAULT 0; ");

            //  add Balances
            db.execSQL("ALTER TABLE Products ADD COLUMN Balances TEXT; ");
        }

        if (oldVersion < 306016 && newVersion >= 306016) {
            //  initialize Balances and flag for sync
            final String changedDateTimeUTC = Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC));
            // Only rows whose Balances is the text '0' are changed to '-1' and flagged; NULL or
            // other values are left as they are.
            db.execSQL("UPDATE Products SET Balances = '-1',ChangedDateTimeUTC='" + changedDateTimeUTC + "',IsChangedLocally=-1 WHERE Balances = '0'");

        }

        if (oldVersion < 306017 && newVersion >= 306017) {
            //  add Cashboxes
            db.execSQL("ALTER TABLE Products ADD COLUMN Cashboxes TEXT DEFAULT ''; ");
        }

        if (oldVersion < 307006 && newVersion >= 307006) {
            //  add AlterQuantity
            db.execSQL("ALTER TABLE Products ADD COLUMN AlterQuantity INTEGER DEFAULT 1; ");

            //  add BookingFocus
            db.execSQL("ALTER TABLE Products ADD COLUMN BookingFocus  INTEGER DEFAULT 0; ");
        }

        if (oldVersion < 400002 && newVersion >= 400002) {
            //  add SalesPrice2, 3, 4
            db.execSQL("ALTER TABLE Products ADD COLUMN SalesPrice2 TEXT");
            db.execSQL("ALTER TABLE Products ADD COLUMN SalesPrice3 TEXT");
            db.execSQL("ALTER TABLE Products ADD COLUMN SalesPrice4 TEXT");
        }

        if (oldVersion < 403002 && newVersion >= 403002) {
            db.execSQL("ALTER TABLE Products ADD COLUMN ScaleTare TEXT DEFAULT '';");
        }
    }

}
