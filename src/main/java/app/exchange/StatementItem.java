/*
 * Builds the account statement in three steps. It collects every dated receipt line of every
 * balance of every account type that falls in the interval. It then either reports the count (dry
 * run) or writes one spreadsheet row per line through a CSV or Excel SpreadsheetWriter. Each
 * line's balance and the line itself sit in two lists at the same index, so every row gets the
 * balance it came from. The status message carries the outcome: success with a count text, or
 * error with the exception text.
 */
package app.exchange;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.AppContext;
import app.devices.printing.DateInterval;
import app.model.AccountType;
import app.model.Balance;
import app.model.BalancePosition;
import app.model.ExportFormat;
import app.model.Setting;
import app.pdf.CsvSpreadsheet;
import app.pdf.ExcelSpreadsheetWriter;
import app.pdf.SpreadsheetWriter;
import app.util.FileHelper;
import app.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports the account statement of the balance accounts (warehouses, coupons, customer credits):
 * one row per booking of the chosen period.
 */
public class StatementItem extends ExImportBase {

    /**
     * Source of the localized strings, the Excel template resource and the media store update.
     */
    private final AppContext appContext;

    private final String title;

    /**
     * Each label does two jobs: it is the header text and also the key that the set calls use for
     * a row's cell, so a header and its cells always share one string.
     */
    private final String accountTypeColumn;
    private final String balanceIdColumn;
    private final String balanceNumberColumn;
    private final String balanceTextColumn;
    private final String receiptNumberColumn;
    private final String dateTimeColumn;
    private final String textColumn;
    private final String quantityColumn;
    private final String amountColumn;
    private final String currencyColumn;

    public StatementItem(AppContext activity) {
        this.appContext = activity;
        this.title = activity.getString(R.string.lbl_accountStatement);
        this.accountTypeColumn = activity.getString(R.string.lbl_accountType);
        this.balanceIdColumn = activity.getString(R.string.lbl_fieldNameBalanceID);
        this.balanceNumberColumn = activity.getString(R.string.lbl_fieldNameBalanceNumber);
        this.balanceTextColumn = activity.getString(R.string.lbl_fieldNameBalanceText);
        this.receiptNumberColumn = activity.getString(R.string.lbl_fieldNameReceiptNumber);
        this.dateTimeColumn = activity.getString(R.string.lbl_fieldNameReceiptDateTime);
        this.textColumn = activity.getString(R.string.lbl_fieldNameReceiptPosText);
        this.quantityColumn = activity.getString(R.string.lbl_fieldNameQuantity);
        this.amountColumn = activity.getString(R.string.lbl_amount);
        this.currencyColumn = activity.getString(R.string.lbl_fieldNameCurrency);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String buildFileName(ExportFormat exportFormat, DateInterval dateInterval) {
        // The name is the title, the shown end of the period and the cashbox name. CSV adds .csv,
        // Excel adds .xlsx and any other format adds no extension; sanitizeFileName is applied
        // last, to the whole name.
        String fileName = title + " " + dateInterval.getDisplayRangeTo() + " " + Setting.CASHBOX_NAME.getValue();
        if (exportFormat == ExportFormat.CSV) {
            fileName += ".csv";
        } else if (exportFormat == ExportFormat.EXCEL) {
            fileName += ".xlsx";
        }
        return FileHelper.sanitizeFileName(fileName);
    }

    @Override
    public void exportData(String directoryName, ExportFormat exportFormat, DateInterval dateInterval, boolean onlyDryRun) {
        // Reset to success with empty text first, so an unselected handler ends its run as a
        // success with no text.
        message.markSuccess();
        message.setText("");
        if (!isSelected()) {
            return;
        }
        DbManager.postProcessData();

        File file = null;
        FileOutputStream outputStream = null;
        try {
            // collect the bookings of the period
            List<Balance> balances = new ArrayList<>();
            List<BalancePosition.BalanceReceiptLine> lines = new ArrayList<>();
            for (AccountType accountType : AccountType.values()) {
                for (Balance balance : Balance.getListByType(accountType)) {
                    for (BalancePosition position : balance.getPositions()) {
                        for (BalancePosition.BalanceReceiptLine line : position.getReceiptPositions()) {
                            // Lines without a date are skipped. A balance with several matching
                            // lines is added once per line, which keeps both lists the same
                            // length.
                            if (line.date != null && dateInterval.getInterval().contains(line.date)) {
                                balances.add(balance);
                                lines.add(line);
                            }
                        }
                    }
                }
            }

            if (onlyDryRun) {
                // $1 is replaced by the number of lines found and $2 by the file name; no file is
                // opened or written.
                message.setText(appContext.getString(R.string.txt_exportInfo)
                        .replace("$1", Integer.toString(lines.size()))
                        .replace("$2", buildFileName(exportFormat, dateInterval)));
                return;
            }

            // Append set to false replaces an existing file of the same name.
            file = new File(directoryName + File.separator + buildFileName(exportFormat, dateInterval));
            outputStream = new FileOutputStream(file, false);
            SpreadsheetWriter writer;
            if (exportFormat == ExportFormat.EXCEL) {
                writer = new ExcelSpreadsheetWriter();
                // The Excel writer starts from the raw template resource; the CSV writer needs no
                // template and gets null.
                writer.open(appContext.getResources().openRawResource(R.raw.excel_template), outputStream);
            } else if (exportFormat == ExportFormat.CSV) {
                writer = new CsvSpreadsheet();
                writer.open(null, outputStream);
            } else {
                // Any other format is logged and thrown. The catch below then closes and deletes
                // the file just created and reports the exception text.
                AppLog.errorTagged("Speedy", "StatementItem: unsupported file type " + exportFormat.name());
                throw new IllegalArgumentException("unsupported file type " + exportFormat.name());
            }

            List<String> columns = new ArrayList<>();
            columns.add(accountTypeColumn);
            columns.add(balanceIdColumn);
            columns.add(balanceNumberColumn);
            columns.add(balanceTextColumn);
            columns.add(receiptNumberColumn);
            columns.add(dateTimeColumn);
            columns.add(textColumn);
            columns.add(quantityColumn);
            columns.add(amountColumn);
            columns.add(currencyColumn);
            writer.writeHeader(columns);

            // isSelected is checked before each row, so cancel() stops the export after the
            // current row. The writer is then closed and the method returns with the status set at
            // the start.
            for (int i = 0; i < lines.size(); i++) {
                if (!isSelected()) {
                    writer.close();
                    return;
                }
                Balance balance = balances.get(i);
                BalancePosition.BalanceReceiptLine line = lines.get(i);
                writer.addRow();
                writer.setString(accountTypeColumn, appContext.getString(balance.getType().getLabelResId()));
                writer.setLong(balanceIdColumn, balance.getId());
                writer.setString(balanceNumberColumn, balance.getNumber());
                writer.setString(balanceTextColumn, balance.getText());
                writer.setString(receiptNumberColumn, line.receiptNumber);
                // date is never null here, because undated lines were left out while collecting.
                writer.setString(dateTimeColumn, line.date.toString(DbOpenHelper.DATETIME_FORMAT));
                writer.setString(textColumn, line.text);
                writer.setDouble(quantityColumn, line.quantity);
                // Rounded to two decimals by roundDouble before it is written as a currency cell.
                writer.setCurrency(amountColumn, Utility.roundDouble(line.amount, 2));
                // Every row shows the currency setting at export time.
                writer.setString(currencyColumn, Setting.CURRENCY.getValue());
            }
            writer.save();
            writer.close();
            // Cleared after close, so a failure in the media store update cannot make the catch
            // close the stream again or delete the finished file.
            outputStream = null;
            FileHelper.updateFileInMediaStore(appContext, file);

            message.setText(appContext.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(lines.size())));
        } catch (Exception e) {
            // A stream that is still set means the file was created in this run; it is closed and
            // deleted so no partial file stays behind.
            message.markError();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
                file.delete();
            }
            // Some exceptions have no message; the class name is shown instead.
            if (e.getMessage() != null) {
                message.setText(e.getMessage());
            } else {
                message.setText(e.getClass().getName());
            }
        }
    }

    @Override
    public void importData(String directoryName, ExportFormat exportFormat, boolean onlyDryRun) {
        // An account statement cannot be imported, and only this message is shown.
        message.markError();
        // Dry runs get the same error, since onlyDryRun is not looked at.
        message.setText(appContext.getString(R.string.txt_importNotSupported));
    }
}
