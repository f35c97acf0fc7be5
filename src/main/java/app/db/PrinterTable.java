/*
 * Builds and migrates the Printers table of the SQLite database. create does nothing, so the table
 * only comes into being in the version-8 step of upgrade, which also seeds one printer row from
 * values read out of the Settings table. Each later step runs only when the span from oldVersion
 * to newVersion crosses its threshold, and the steps run top to bottom. For example, a jump from 7
 * to 306 creates the table, adds PaymentsPrintEnabled, then adds BidirectionalEnabled and
 * CutterEnabled. Every column-adding step relies on the table made by the version-8 step.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import com.brideto.cashbox.model.devices.printer.PrinterDriverModel;
import com.brideto.cashbox.samposone.R;

public abstract class PrinterTable extends DbUtility {
    public static void create(final Context context, final SQLiteDatabase db) {
        // nothing
    }

    public static void upgrade(final Context context, final SQLiteDatabase db, int oldVersion, int newVersion) {
        // Pairing oldVersion < N with newVersion >= N makes a step run once per upgrade span: from
        // 5 to 7 this block is skipped, and from 7 to 8 it runs.
        if (oldVersion < 8 && newVersion >= 8) {
            db.execSQL("CREATE TABLE Printers (PrinterID INTEGER PRIMARY KEY, PrinterName TEXT, SortIndex INTEGER, Status INTEGER DEFAULT 0, MemoText TEXT, PrinterDriver TEXT, PrinterAddress TEXT, PaperWidth INTEGER, InvoicePrintEnabled INTEGER DEFAULT 0, InvoiceCopyPrintEnabled INTEGER DEFAULT 0, InvoicePrintForm TEXT," +
                    "InvoicePrintFormCustom TEXT," +
                    "VoucherPrintEnabled INTEGER DEFAULT 0, VoucherCopyPrintEnabled INTEGER DEFAULT 0, VoucherProductGroups TEXT, VoucherPrintForm TEXT," +
                    "VoucherPrintFormCustom TEXT," +
                    "DepositVoucherPrintEnabled INTEGER DEFAULT 0, DaldaFenPrintEnabled INTEGER DEFAULT 0, DrawerEnabled INTEGER DEFAULT 0, LogoPrintEnabled INTEGER DEFAULT 0, HeaderTextPrintEnabled INTEGER DEFAULT 0, FooterTextPrintEnabled INTEGER DEFAULT 0, CustomerPrintEnabled INTEGER DEFAULT 0 " +
                    ");");

            // Insert a default printer with Settings values
            final String oldPrinterDriver = querySingleStringValue(db, "Settings", "Value", "Name='printerDriver'");
            final String oldPrinterAddress = querySingleStringValue(db, "Settings", "Value", "Name='printerAddress'");
            final String oldPrinterWidth = querySingleStringValue(db, "Settings", "Value", "Name='printWidth'");

            // special handling for EpsonTMUSBNoDrawer
            String printerDriver = oldPrinterDriver;
            int printerStatus = ObjectStatus.ACTIVE.getCode();
            // An empty driver setting still produces a printer row, but with the inactive status
            // instead of the active one.
            if (oldPrinterDriver.length() == 0) {
                printerStatus = ObjectStatus.INACTIVE.getCode();
            }

            String drawerEnabled = "-1";
            // The combined driver name is split: the row gets the Epson USB driver label and
            // DrawerEnabled '0'. Every other driver keeps its name and DrawerEnabled '-1'.
            if (oldPrinterDriver.equals("PrinterEpsonTMUSBNoDrawer")) {
                printerDriver = PrinterDriverModel.EPSON_USB.getAddressLabel();
                drawerEnabled = "0";
            }

            String printerWidth = oldPrinterWidth;
            // An empty or '0' width falls back to 32, while a stored '42' is kept as it is.
            if (printerWidth.length() == 0 || printerWidth.equals("0")) {
                printerWidth = "32";
            }

            ContentValues values = new ContentValues();
            values.put("PrinterID", "1");
            // The name is the localized printer label followed by ' 1', matching the fixed
            // PrinterID 1.
            values.put("PrinterName", ContextManager.getContext().getString(R.string.lbl_printer) + " 1");
            values.put("SortIndex", "10");
            values.put("Status", printerStatus);
            values.put("PrinterDriver", printerDriver);
            values.put("PrinterAddress", oldPrinterAddress);
            values.put("PaperWidth", printerWidth);
            // The invoice, voucher and deposit flags are copied verbatim from their Settings
            // values.
            values.put("InvoicePrintEnabled", querySingleStringValue(db, "Settings", "Value", "Name='enableInvoicePrint'"));
            values.put("InvoicePrintForm", "InvoiceShortTexts");
            values.put("VoucherPrintEnabled", querySingleStringValue(db, "Settings", "Value", "Name='enableVoucherPrint'"));
            values.put("VoucherPrintForm", "VoucherAsBooked");
            values.put("DepositVoucherPrintEnabled", querySingleStringValue(db, "Settings", "Value", "Name='enableDepositHandling'"));
            values.put("DaldaFenPrintEnabled", "-1");
            values.put("DrawerEnabled", drawerEnabled);
            values.put("LogoPrintEnabled", "0");
            values.put("HeaderTextPrintEnabled", "-1");
            values.put("FooterTextPrintEnabled", "-1");
            values.put("CustomerPrintEnabled", "-1");
            db.insert("Printers", null, values);

            // reset the enableVoucherPrint setting
            ContentValues updates = new ContentValues();
            // This runs after the voucher flag was copied into the printer row by the insert
            // above; reversing the order would seed the row with '0'.
            updates.put("Value", "0");
            db.update("Settings", updates, "Name='enableVoucherPrint'", null);
        }

        if (oldVersion < 302 && newVersion >= 302) {
            // The column may already be present, in which case the failure is logged as a warning
            // and the upgrade continues.
            try {
                db.execSQL("ALTER TABLE Printers ADD COLUMN PaymentsPrintEnabled INTEGER DEFAULT 0;");
            } catch (Exception e) {
                AppLog.warnTagged("Speedy", "Catched exception during DB upgrade. Column Printers.PaymentsPrintEnabled exists already.");
            }
            // This runs whether or not the ALTER succeeded, so every printer whose
            // InvoicePrintEnabled is -1 also gets PaymentsPrintEnabled -1. Other rows keep their
            // value.
            db.execSQL("UPDATE Printers SET PaymentsPrintEnabled = -1 WHERE InvoicePrintEnabled = -1");
        }

        if (oldVersion < 306 && newVersion >= 306) {
            db.execSQL("ALTER TABLE Printers ADD COLUMN BidirectionalEnabled INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE Printers ADD COLUMN CutterEnabled INTEGER DEFAULT 0;");
            // Only rows that exist at upgrade time get CutterEnabled -1; rows inserted later take
            // the column default 0.
            db.execSQL("UPDATE Printers SET CutterEnabled = -1");
        }

        if (oldVersion < 308 && newVersion >= 308) {
            db.execSQL("ALTER TABLE Printers ADD COLUMN VoucherCancelationPrintEnabled INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE Printers ADD COLUMN PrintPause INTEGER DEFAULT 0;");
        }

        if (oldVersion < 338 && newVersion >= 338) {
            db.execSQL("ALTER TABLE Printers ADD COLUMN VoucherPrintSorting TEXT DEFAULT '';");
        }

        if (oldVersion < 344 && newVersion >= 344) {
            db.execSQL("ALTER TABLE Printers ADD COLUMN BarcodePrintMode INTEGER DEFAULT 0;");
        }

        if (oldVersion < 352 && newVersion >= 352) {
            db.execSQL("ALTER TABLE Printers ADD COLUMN InvoicePaymentMethods TEXT DEFAULT '';");
        }

        if (oldVersion < 306005 && newVersion >= 306005) {
            db.execSQL("ALTER TABLE Printers ADD COLUMN VoucherKeywords TEXT DEFAULT '';");
        }

        if (oldVersion < 307003 && newVersion >= 307003) {
            // The country setting picks the default of the new column, which SQLite also applies
            // to existing rows: 'DE' gives 0, and any other value or a missing setting gives -1.
            final String setting = querySettingValue(db, "country");
            if (setting != null && setting.equals("DE")) {
                db.execSQL("ALTER TABLE Printers ADD COLUMN QRCodeEnabled INTEGER DEFAULT 0;");
            } else {
                db.execSQL("ALTER TABLE Printers ADD COLUMN QRCodeEnabled INTEGER DEFAULT -1;");
            }
        }
    }

}
