/*
 * Turns closing runs (DaldaFen records) of a date interval into a CSV of accounting bookings for
 * the configured accounting system. exportData loads the runs for the interval and hands them to
 * writeExport, which works in two phases. First, for each run, it queries the run's receipt
 * positions and receipts and feeds revenues, deposits, payments, tips, change cash and balance
 * differences into an AccountingEntries collector held in the writer field. Then it writes each
 * collected entry as one CSV row. The static helpers tell whether the accounting-system setting
 * and the licensed edition allow this export, and import is not supported.
 */
package app.exchange;

import android.content.Context;
import android.database.Cursor;

import com.brideto.cashbox.samposone.R;

import accounting.AccountingEntries;
import accounting.AccountingSystem;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ReceiptStatus;
import app.model.DaldaFen;
import app.model.ExportFormat;
import app.model.LicenseManager;
import app.model.Product;
import app.model.Setting;
import app.pdf.CsvSpreadsheet;
import app.pdf.SpreadsheetWriter;
import app.util.FileHelper;
import app.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Klasse, welche die Erstellung und / oder den Im- bzw. Export einer DATEV-Datei kapselt.
 *
 */
public class DatevExporter extends ExImportBase {
    /**
     * The title combines the localized closings label and the DATEV label, separated by a space.
     * It is also the start of the file name.
     */
    private static final String title = ContextManager.getString(R.string.lbl_closings)+" "+ContextManager.getString(R.string.lbl_DATEV);

    /**
     * These labels are the header texts and also the keys the row setters use to pick a column, so
     * each one must be added to the header list before rows are written.
     */
    private static final String bookingDateLabel = ContextManager.getString(R.string.lbl_fieldNameDATEVBookingDate);
    private static final String bookingDateShortLabel = ContextManager.getString(R.string.lbl_fieldNameDATEVBookingDateShort);
    private static final String amountLabel = ContextManager.getString(R.string.lbl_fieldNameDATEVAmount);
    private static final String currencyLabel = ContextManager.getString(R.string.lbl_fieldNameDATEVCurrency);
    private static final String amountTypeLabel = ContextManager.getString(R.string.lbl_fieldNameDATEVAmountType);
    private static final String accountLabel = ContextManager.getString(R.string.lbl_fieldNameDATEVAccount);
    private static final String accountContraLabel = ContextManager.getString(R.string.lbl_fieldNameDATEVAccountContra);
    private static final String receiptNumberLabel = ContextManager.getString(R.string.lbl_fieldNameDATEVReceiptNumber);
    private static final String bookingTextLabel = ContextManager.getString(R.string.lbl_fieldNameDATEVBookingText);
    private static final String infoCategoryLabel = ContextManager.getString(R.string.lbl_fieldNameDATEVInfoCategory1);
    private static final String infoContentLabel = ContextManager.getString(R.string.lbl_fieldNameDATEVInfoContent1);
    private static final String lockedLabel = ContextManager.getString(R.string.lbl_fieldNameDATEVLocked);

    /**
     * The short booking date is formatted as day and month with no separator, so 5 March becomes
     * "0503".
     */
    private static final DateTimeFormatter dayMonthFormat = DateTimeFormat.forPattern("ddMM");


    /** der Handle auf den aktuellen {@link Context}. */
    private Context context = ContextManager.getContext();

    /**
     * The booking collector. It stays null until writeExport gets past the switched-off check and
     * is replaced by a new instance on each such call.
     */
    private AccountingEntries writer = null;

    /**
     * Statische Methode, um den Namen der aktuell eingestellten Buchhaltungssoftware zu ermitteln.
     *
     * @return  Name der Buchhaltungssoftware
     *          oder einen leeren String, wenn dieses Setting nicht gesetzt oder deaktiviert ist.
     */
    public static String getAccountingSystemName() {
        // Returns the raw setting value when it is non-empty and differs from the name of
        // AccountingSystem.NONE. Otherwise it returns the empty string.
        Setting settingAccountingSystem = Setting.ACCOUNTING_SYSTEM;
        if (settingAccountingSystem.getValue().length() > 0
                && !settingAccountingSystem.getValue().equals(AccountingSystem.NONE.name())) {
            return settingAccountingSystem.getValue();
        }
        return "";
    }


    /**
     * liefert einen lokalisierten Buchungstext für die Buchungsart.
     *
     * @return  die Textbeschreibungen für die Buchungsart (Erlöse / Gutscheineinnahmen / Guthabeneinnahmen) bzw. (Erlösstornos / Gutscheinrücknahmen / Guthabenrücknahmen)
     */
    private String getBookingText(double amount, int productType) {
        // The text depends on the product type and the sign of the amount. Coupons and customer
        // credit give the redemptions label when negative and the upvalues label otherwise. Every
        // other type gives sales return when negative and revenue otherwise, so zero counts as
        // positive.
        switch(Product.ProductType.fromCode(productType)) {
            case COUPON:
            case CUSTOMER_CREDIT:
                if(amount < 0) {
                    return ContextManager.getString(R.string.lbl_redemptions);
                } else {
                    return ContextManager.getString(R.string.lbl_upvalues);
                }
            default:
                if(amount < 0) {
                    return ContextManager.getString(R.string.lbl_salesReturn);
                } else {
                    return ContextManager.getString(R.string.lbl_accountingRevenue);
                }
        }
    }

    /**
     * Statische Methode, um die Verfügbarkeit der Buchhaltungssoftware und damit die Verfügbarkeit der Erstellung
     * einer DATEV-Verbuchungsdatei zu testen.
     *
     * @return  true, wenn DATEV nutzbar ist, false sonst.
     */
    public static boolean isAvailable() {
        // The edition is checked first, so with an unsupported edition the accounting-system
        // setting is never read.
        if(!isSupportedEdition()) {
            return false;
        }

        Setting settingAccountingSystem = Setting.ACCOUNTING_SYSTEM;
        return settingAccountingSystem.getValue().length() > 0
                && !settingAccountingSystem.getValue().equals(AccountingSystem.NONE.name());
    }

    /**
     * Statische Methode, um die Verfügbarkeit der Buchhaltungssoftware in der lizenzierten Edition zu testen.
     *
     * @return  true, wenn eine unterstützte Edition nutzbar ist, false sonst.
     */
    public static boolean isSupportedEdition() {
        // Because && binds tighter than ||, this is true for edition level 3 with any version, or
        // for level 2 when the licensed version is at least VERSION_3_5. Every other level gives
        // false.
        return (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3
                || LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
                && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5));
    }


    /**
     * The fileType only affects the file name; writeExport always writes a CSV.
     */
    @Override
    public void exportData(final String path, ExportFormat fileType, DateInterval dateInterval, final boolean infoOnly) {
        // records laden
        List<DaldaFen> daldaFenList = DaldaFen.loadClosingRunsOfCashbox(dateInterval, true);
        // The file name is built from the same interval that selected the closing runs.
        String fileName = buildFileName(fileType, dateInterval);
        writeExport(path, fileName, fileType, daldaFenList, infoOnly);
    }

    /**
     * liefert den Dateinamen für den Export.
     *
     * @param fileType          Dateityp
     * @param dateInterval      Datumsintervall.
     * @return  den bereinigten Dateinamen
     */
    @Override
    public String buildFileName(ExportFormat fileType, DateInterval dateInterval) {
        // The name always ends in .csv whatever fileType is, and it uses the display form of the
        // interval's end. A null dateInterval throws a NullPointerException here.
        return FileHelper.sanitizeFileName(title+" "+dateInterval.getDisplayRangeTo()+" "+Setting.CASHBOX_NAME.getValue()+".csv");
    }

    @Override
    public String getHelpText() {
        return ContextManager.getString(R.string.helpTxt_exImportDaldaFenDATEVExport);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void importData(final String path, final ExportFormat fileType, final boolean infoOnly) {
        // Import sets only the not-supported text; the message is not marked as an error.
        message.setText(ContextManager.getString(R.string.txt_importNotSupported));
    }

    /**
     * Takes a ready list of closing runs and a file name, so callers can export runs chosen other
     * than by exportData. On a deselection or a switched-off accounting system it returns without
     * creating a file.
     */
    public void writeExport(final String path, final String fileName, final ExportFormat fileType, final List<DaldaFen> daldaFenList, final boolean infoOnly) {
        message.reset();
        message.setText("");

        // Each isSelected() check lets a cancellation stop the export before the next step.
        if(!isSelected()) {
            return;
        }
        // This runs before the accounting system is resolved and before any receipt query.
        DbManager.postProcessData();

        // The setting value is mapped to an AccountingSystem. NONE ends the export with the
        // switched-off text and no file.
        AccountingSystem system = AccountingSystem.fromName(Setting.ACCOUNTING_SYSTEM.getValue());
        if(system == AccountingSystem.NONE) {
            message.setText(ContextManager.getString(R.string.lbl_switchedOff));
            return;
        }

        // Buchungen erstellen
        writer = AccountingEntries.create(ContextManager.getContext(), system);

        // This second check lets a deselection stop the export after the collector is created but
        // before any query runs.
        if(!isSelected()) {
            return;
        }

        // Both are declared outside the try so that the catch block can close whatever was opened
        // before a failure.
        FileOutputStream outputStream = null;
        SpreadsheetWriter spreadsheetWriter = null;
        try {
             // Info mode reports the number of closing runs, not bookings, and runs no receipt
             // queries.
             if(infoOnly) {
                message.reset();
                message.setText(ContextManager.getString(R.string.txt_exportInfo)
                        .replace("$1", Integer.toString(daldaFenList.size()))
                        .replace("$2", fileName));
            } else {
                // Bookings for all runs are collected first. A deselection here returns before any
                // file is opened, so no partial file exists.
                for(DaldaFen daldaFen:daldaFenList) {
                    if(!isSelected()) {
                        return;
                    }

                    // alle Belegpositionen zugehöriger Belege durchlaufen
                    String[] selectColumns = {
                        "r.ReceiptID",
                        "r.ReceiptDateTime",
                        "r.PaymentMethod",
                        "r.CustomerID",
                        "rp.ProductID",
                        "rp.PosTextShort",
                        "(rp.Quantity * rp.SalesPricePerUnit) AS NetPrice",
                        "(rp.Quantity * rp.DepositPricePerUnit) AS DepositNetPrice",
                        "rp.TaxPercentage",
                        "rp.PosType",
                        "r.ReceiptNumber",
                        "rp.ProductGroupID",
                        "rp.ProductType"
                    };
                    // The range is inclusive on both ends and covers the run's first to last
                    // receipt id. Only paid, read-only receipts count, and canceled or deleted
                    // positions are excluded. The numeric values are concatenated straight into
                    // the SQL.
                    String selection = "r.ReceiptID >="+daldaFen.getReceiptIdFrom()
                            +" AND r.ReceiptID <="+daldaFen.getReceiptIdTo()
                            +" AND r.ReceiptStatusID="+ReceiptStatus.PAYED_READONLY
                            +" AND rp.Status<>"+ReceiptStatus.CANCELED
                            +" AND rp.Status<>"+ReceiptStatus.DELETED;
                    // The column indexes used below follow selectColumns: 0 ReceiptID, 1
                    // timestamp, 2 payment method, 3 customer, 4 product, 5 short text, 6 net
                    // amount, 7 deposit amount, 8 tax percentage, 9 position type, 10 receipt
                    // number, 11 product group, 12 product type.
                    Cursor cursor = DbOpenHelper.getDB().query("ReceiptPositions AS rp INNER JOIN Receipts AS r ON r.ReceiptID=rp.ReceiptID", selectColumns, selection, null, null, null, null);
                    if(cursor.moveToFirst()) {
                       while(!cursor.isAfterLast()) {
                            // Positionstyp: 0 = Verkauf, 2 = Zahlung; andere Typen werden nicht verbucht
                            switch(cursor.getInt(9)) {
                                // A sale becomes one revenue booking with quantity times unit
                                // price. Its text is chosen by sign and product type, and it
                                // carries the position's tax percentage and product type.
                                case 0: {
                                    writer.addRevenue(
                                            daldaFen.getBusinessDayStart(), daldaFen.getCashboxName(), daldaFen.getNumber(), daldaFen.getDate(),
                                            DateTime.parse(cursor.getString(1), DbOpenHelper.DATE_TIME_MILLIS_FORMAT), cursor.getString(2), cursor.getLong(3), cursor.getLong(4), cursor.getLong(11),
                                            cursor.getString(5), getBookingText(cursor.getDouble(6), cursor.getInt(12)), cursor.getDouble(6), cursor.getDouble(8), cursor.getInt(12)
                                    );
                                    // A non-zero deposit on the same position adds a second
                                    // revenue booking labelled as deposit, with the same tax
                                    // percentage, product type and receipt data.
                                    if(cursor.getDouble(7) != 0) {
                                        writer.addRevenue(
                                                daldaFen.getBusinessDayStart(), daldaFen.getCashboxName(), daldaFen.getNumber(), daldaFen.getDate(),
                                                DateTime.parse(cursor.getString(1), DbOpenHelper.DATE_TIME_MILLIS_FORMAT), cursor.getString(2), cursor.getLong(3), cursor.getLong(4), cursor.getLong(11),
                                                cursor.getString(5), ContextManager.getString(R.string.lbl_deposit), cursor.getDouble(7), cursor.getDouble(8), cursor.getInt(12)
                                        );
                                    }
                                    break;
                                }
                                case 2: {
                                    // Payment positions on the run's final payment receipt become
                                    // a final payment-out booking, and only when their amount is
                                    // non-zero.
                                    if(cursor.getLong(0) == daldaFen.getFinalPaymentReceiptId()) {
                                        if(cursor.getDouble(6) != 0) {
                                            writer.addPaymentOutFinal(
                                                    daldaFen.getBusinessDayStart(), daldaFen.getCashboxName(), daldaFen.getNumber(), daldaFen.getDate(),
                                                    DateTime.parse(cursor.getString(1), DbOpenHelper.DATE_TIME_MILLIS_FORMAT), cursor.getString(5), cursor.getDouble(6)
                                            );
                                        }
                                    } else {
                                        // Other payments are split by sign: positive amounts
                                        // become payment-in, negative ones payment-out with the
                                        // tax percentage, and zero is skipped.
                                        if (cursor.getDouble(6) > 0) {
                                            writer.addPaymentIn(
                                                    daldaFen.getBusinessDayStart(), daldaFen.getCashboxName(), daldaFen.getNumber(), daldaFen.getDate(),
                                                    DateTime.parse(cursor.getString(1), DbOpenHelper.DATE_TIME_MILLIS_FORMAT), cursor.getString(5), cursor.getDouble(6)
                                            );
                                        } else if (cursor.getDouble(6) < 0) {
                                            writer.addPaymentOut(
                                                    daldaFen.getBusinessDayStart(), daldaFen.getCashboxName(), daldaFen.getNumber(), daldaFen.getDate(),
                                                    DateTime.parse(cursor.getString(1), DbOpenHelper.DATE_TIME_MILLIS_FORMAT), cursor.getString(5), cursor.getDouble(6), cursor.getDouble(8)
                                            );
                                        }
                                    }
                                    break;
                                }
                            }
                            // Position types other than 0 and 2 are skipped, and the cursor still
                            // advances.
                            cursor.moveToNext();
                        }
                    }
                    // The cursor is closed once per run, before the tip query opens a second one.
                    cursor.close();

                    // Belege für Trinkgelder durchlaufen
                    String[] selectColumns2 = {
                            "r.ReceiptID",
                            "r.ReceiptDateTime",
                            "r.PaymentMethod",
                            "IFNULL(r.amountTip, (r.AmountGiven - ROUND(r.AmountSumGross + 0.00001,2) - r.AmountChange)) AS tip",
                            "r.ReceiptNumber",
                            "r.ReceiptType"
                    };
                    // This uses the same receipt id range and status filter as above, without the
                    // position filters, because only the Receipts table is read.
                    String selection2 = "r.ReceiptID >="+daldaFen.getReceiptIdFrom()
                            +" AND r.ReceiptID <="+daldaFen.getReceiptIdTo()
                            +" AND r.ReceiptStatusID="+ReceiptStatus.PAYED_READONLY;
                    Cursor cursor2 = DbOpenHelper.getDB().query("Receipts AS r", selectColumns2, selection2, null, null, null, null);
                    if(cursor2.moveToFirst()) {
                        while(!cursor2.isAfterLast()) {
                            // Trinkgeld berücksichtigen
                            if(cursor2.getInt(5) == 0) {
                                // The tip is the stored amountTip or, when that is null, the
                                // amount given minus the rounded gross sum minus the change. For
                                // example, given 20, gross 17.5 and change 2 give 0.5. The tiny
                                // 0.00001 lifts values just below a half cent before ROUND.
                                double tipAmount = Utility.roundDouble(cursor2.getDouble(3), 2);
                                // Only rounded tips of at least one cent are booked, so zero or
                                // negative results are dropped. addTips receives the unrounded
                                // column value.
                                if(tipAmount >= 0.01) {
                                    writer.addTips(
                                            daldaFen.getBusinessDayStart(), daldaFen.getCashboxName(), daldaFen.getNumber(), daldaFen.getDate(),
                                            DateTime.parse(cursor2.getString(1), DbOpenHelper.DATE_TIME_MILLIS_FORMAT), cursor2.getString(2), cursor2.getDouble(3)
                                    );
                                }
                            }
                            cursor2.moveToNext();
                        }
                    }
                    cursor2.close();

                    // Wechselgeld hinzufügen
                    if(daldaFen.getSumChangeCash() != 0) {
                        writer.addCashChange(
                                daldaFen.getBusinessDayStart(), daldaFen.getCashboxName(), daldaFen.getNumber(), daldaFen.getDate(),
                                -daldaFen.getSumChangeCash()
                        );
                    }
                    // The run's balance difference is booked unchanged and only when it is
                    // non-zero.
                    if(daldaFen.getBalanceDifference() != 0) {
                        writer.addBalanceDiff(
                                daldaFen.getBusinessDayStart(), daldaFen.getCashboxName(), daldaFen.getNumber(), daldaFen.getDate(),
                                daldaFen.getBalanceDifference()
                        );
                    }
                }

                // Datei schreiben
                File file = new File(path+ File.separator+fileName);
                // The file is created, or truncated, only after all runs have been turned into
                // bookings.
                outputStream = new FileOutputStream(file, false);
                // The writer is always the CSV spreadsheet, opened without a template.
                spreadsheetWriter = new CsvSpreadsheet();
                spreadsheetWriter.open(null, outputStream);

                // write headers
                List<String> headerNames = new ArrayList<String>();
                // The order of these additions fixes the column order of the booking file.
                headerNames.add(bookingDateLabel);
                headerNames.add(bookingDateShortLabel);
                headerNames.add(receiptNumberLabel);
                headerNames.add(amountLabel);
                headerNames.add(currencyLabel);
                headerNames.add(amountTypeLabel);
                headerNames.add(accountLabel);
                headerNames.add(accountContraLabel);
                headerNames.add(bookingTextLabel);
                headerNames.add(infoCategoryLabel);
                headerNames.add(infoContentLabel);
                headerNames.add(lockedLabel);
                spreadsheetWriter.writeHeader(headerNames);

                // The same localized cashbox label fills the info category cell of every row.
                String cashboxInfo = ContextManager.getString(R.string.lbl_cashbox);

                // write the entries
                for(AccountingEntries.Entry entry:writer.getEntries()) {
                    // A deselection while rows are written closes the writer without save and
                    // leaves no success message.
                    if (!isSelected()) {
                        spreadsheetWriter.close();
                        return;
                    }

                    spreadsheetWriter.addRow();
                    // The entry's contact timestamp supplies both the dotted full date and the
                    // ddMM short date.
                    spreadsheetWriter.setString(bookingDateLabel,      Utility.formatDateTime(entry.contact, Utility.DATE_FORMAT_DOTTED));
                    spreadsheetWriter.setString(bookingDateShortLabel, Utility.formatDateTime(entry.contact, dayMonthFormat));
                    // The amount is written without its sign and with a comma as the decimal
                    // separator, because the sign moves to the amount type column. For example,
                    // -12.5 is written as 12.5 with a comma and gets "H".
                    spreadsheetWriter.setString(amountLabel,           Utility.formatRounded(Math.abs(entry.amount), 2, Utility.TWO_DECIMAL_FORMAT).replace(".", ","));
                    spreadsheetWriter.setString(currencyLabel,         Setting.CURRENCY.getValue());
                    // Negative amounts get "H"; zero and positive amounts get "S".
                    spreadsheetWriter.setString(amountTypeLabel,       entry.amount < 0 ? "H":"S");
                    // The entry's debit number fills the account column and its credit number the
                    // contra column.
                    spreadsheetWriter.setInt(accountLabel,       entry.debitNumber);
                    spreadsheetWriter.setInt(accountContraLabel, entry.creditNumber);
                    // The entry description goes into the receipt number column, and the entry
                    // reference goes into the info content column below.
                    spreadsheetWriter.setString(receiptNumberLabel,    entry.description);
                    spreadsheetWriter.setString(bookingTextLabel,      entry.text);
                    spreadsheetWriter.setString(infoCategoryLabel,     cashboxInfo);
                    spreadsheetWriter.setString(infoContentLabel,      entry.reference);
                    // Every row is written with the locked column set to 1.
                    spreadsheetWriter.setInt(lockedLabel, 1);
                }

                spreadsheetWriter.save();
                spreadsheetWriter.close();
                // Clearing the reference after close keeps the catch block from closing the writer
                // a second time.
                spreadsheetWriter = null;
                FileHelper.updateFileInMediaStore(context, file);

                message.reset();
                message.setText(ContextManager.getString(R.string.txt_exportSuccess)
                        .replace("$1", Integer.toString(daldaFenList.size())));
            }

        } catch(Exception e) {
            // On failure the writer and the stream are closed when they exist, and errors from
            // these closes are swallowed so the original exception's text is what gets reported.
            try { if(spreadsheetWriter != null) spreadsheetWriter.close(); } catch(Exception ignored) { }
            try { if(outputStream != null) outputStream.close(); } catch(Exception ignored) { }
            message.markError();
            if(e.getMessage() != null) {
                message.setText(e.getMessage());
            } else {
                message.setText(e.getClass().getName());
            }
        }
    }
}
