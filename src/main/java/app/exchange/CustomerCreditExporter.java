/*
 * Exports every customer together with the sum of their customer-credit balance into one XLSX or
 * CSV file, or, in info-only mode, only reports how many customers would be written and under
 * which file name. exportData loads all customers, picks an Excel writer seeded from a raw
 * template or a plain CSV writer, and writes a fixed header row. It then sorts the customers with
 * the group comparator and adds one row per customer. The header labels also serve as the column
 * keys for every row setter. Status and errors go to the inherited message object, and isSelected
 * is polled so a deselection stops the run; import is refused.
 */
package app.exchange;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.model.Balance;
import app.model.BalancePosition;
import app.model.Customer;
import app.model.ExportFormat;
import app.model.Setting;
import app.model.AccountType;
import app.pdf.CsvSpreadsheet;
import app.pdf.ExcelSpreadsheetWriter;
import app.pdf.SpreadsheetWriter;
import app.util.FileHelper;
import app.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Klasse, welche die Erstellung und / oder den Im- bzw. Export einer XLS- oder CSV-Datei mit allen Customers und deren Guthaben kapselt.
 *
 */
public class CustomerCreditExporter extends ExImportBase {
    /**
     * Removes every zero-width space (U+200B) from the localized label, so neither the title nor
     * the file name built from it carries that invisible character.
     */
    private static final String title = ContextManager.getString(R.string.lbl_credit).replace("\u200b", "");

    /**
     * Each localized label is resolved once, when the class loads, and used twice: as header text
     * in exportData and as the key that the row setters pass to address a column, so header and
     * row must use the same constants.
     */
    private static final String customerGroupIdLabel = ContextManager.getString(R.string.lbl_fieldNameCustomerGroupID);
    private static final String customerGroupTextLabel = ContextManager.getString(R.string.lbl_fieldNameCustomerGroupText);
    private static final String customerIdLabel = ContextManager.getString(R.string.lbl_fieldNameCustomerID);
    private static final String customerNumberLabel = ContextManager.getString(R.string.lbl_fieldNameCustomerNumber);
    private static final String customerNameLabel = ContextManager.getString(R.string.lbl_fieldNameCustomerName);
    private static final String productLabel = ContextManager.getString(R.string.lbl_product);
    private static final String creditValueLabel = ContextManager.getString(R.string.lbl_creditCurrentValue);
    private static final String currencyLabel = ContextManager.getString(R.string.lbl_fieldNameCurrency);


    /** der Handle auf den aktuellen {@link Context}. */
    private Context context = ContextManager.getContext();

    /**
     * The path is a directory and the dateInterval argument is never read. The message is cleared
     * first so that text from an earlier run cannot remain, whichever way the method ends.
     */
    @Override
    public void exportData(final String path, final ExportFormat fileType, DateInterval dateInterval, final boolean infoOnly) {
        message.reset();
        message.setText("");

        // When the exporter is not selected, the method returns with an empty, non-error message
        // and touches neither the database nor the file system.
        if(!isSelected()) {
            return;
        }
        // This runs before the customers are read, in both info and file mode.
        DbManager.postProcessData();

        try {
            // load all customers
            List<Customer> customerList = Customer.getAll();

            // write the file
            if (infoOnly) {
                // In info mode no file is created: $1 becomes the number of customers loaded and
                // $2 the file name, built with a null interval because buildFileName ignores it.
                message.reset();
                message.setText(ContextManager.getString(R.string.txt_exportInfo)
                        .replace("$1", Integer.toString(customerList.size()))
                        .replace("$2", buildFileName(fileType, null)));

            } else {

                // The false flag truncates an existing file of the same name instead of appending
                // to it.
                File file = new File(path + File.separator + buildFileName(fileType, null));
                FileOutputStream outputStream = new FileOutputStream(file, false);
                SpreadsheetWriter spreadsheetWriter;
                // The inner try/finally closes the output stream on every exit from this block,
                // including the early returns for an unsupported format or a deselection and any
                // exception from the writer.
                try {

                switch (fileType) {
                    case EXCEL:
                        spreadsheetWriter = new ExcelSpreadsheetWriter();
                        // The Excel writer is opened on the raw template resource, while the CSV
                        // writer gets null as its template.
                        spreadsheetWriter.open(context.getResources().openRawResource(R.raw.excel_template), outputStream);
                        break;
                    case CSV:
                        spreadsheetWriter = new CsvSpreadsheet();
                        spreadsheetWriter.open(null, outputStream);
                        break;
                    default:
                        // For any other format the method logs the format name and returns after
                        // the finally block has closed the stream. The message text stays empty
                        // and no error is marked.
                        AppLog.errorTagged("Speedy", "Export: unsupported file type "+fileType.name());
                        return;
                }

                // write headers
                List<String> headerNames = new ArrayList<String>();
                // The order of these additions fixes the column order of the sheet.
                headerNames.add(customerGroupIdLabel);
                headerNames.add(customerGroupTextLabel);
                headerNames.add(customerIdLabel);
                headerNames.add(customerNumberLabel);
                headerNames.add(customerNameLabel);
                headerNames.add(productLabel);
                headerNames.add(creditValueLabel);
                headerNames.add(currencyLabel);
                spreadsheetWriter.writeHeader(headerNames);

                // sort customers
                Collections.sort(customerList, new Customer.GroupSortComparator());

                // write the entries
                for (Customer customer : customerList) {
                    // Checked once per customer. On deselection the writer is closed without save,
                    // and no success message is set.
                    if (!isSelected()) {
                        spreadsheetWriter.close();
                        return;
                    }

                    // Bestand ermitteln
                    Balance balance = Balance.findByCustomer(AccountType.CUSTOMER_CREDIT, customer.getId(), false);
                    // The sum and the product text start fresh for each customer. A customer
                    // without a usable balance gets 0 and an empty product cell.
                    double sumValue = 0;
                    String products = "";
                    // A balance id of -1 is treated like a missing balance, so its positions are
                    // never read.
                    if(balance != null && balance.getId() != -1) {
                        List<BalancePosition> balancePositions = balance.getPositions();
                        for(BalancePosition balancePosition:balancePositions) {
                            // The credit value is the plain sum of each position's available
                            // amount. For example, positions of 10 and 5.5 give 15.5.
                            sumValue += balancePosition.getAvailableAmount();
                            // With two or more positions, each product line also shows that
                            // position's formatted amount and the currency setting, with lines
                            // joined by newlines. A single position yields only its short text.
                            if(balancePositions.size() > 1) {
                                products += ((products.length() > 0)?"\n":"")+balancePosition.getProduct().getTextShort()+" ("+Utility.formatRounded(balancePosition.getAvailableAmount(), 2, Utility.TWO_DECIMAL_FORMAT)+" "+Setting.CURRENCY.getValue()+")";
                            } else {
                                products += ((products.length() > 0)?"\n":"")+balancePosition.getProduct().getTextShort();
                            }
                        }
                    }

                    // Each setter addresses its cell in the newly added row by the header label
                    // instead of by index.
                    spreadsheetWriter.addRow();
                    spreadsheetWriter.setLong(customerGroupIdLabel, customer.getCustomerGroupId());
                    spreadsheetWriter.setString(customerGroupTextLabel, customer.getCustomerGroup().getName());
                    spreadsheetWriter.setLong(customerIdLabel, customer.getId());
                    spreadsheetWriter.setString(customerNumberLabel, customer.getCustomerNumber());
                    spreadsheetWriter.setString(customerNameLabel, customer.getLabel());
                    spreadsheetWriter.setString(productLabel, products);
                    // The summed credit is rounded to two decimals before it is written as a
                    // currency cell.
                    spreadsheetWriter.setCurrency(creditValueLabel, Utility.roundDouble(sumValue, 2));
                    spreadsheetWriter.setString(currencyLabel, Setting.CURRENCY.getValue());
                }

                // save is called before close; the deselection path above calls only close.
                spreadsheetWriter.save();
                spreadsheetWriter.close();
                } finally {
                    outputStream.close();
                }
                // The file is handed to the media store only after the stream is closed, and only
                // on the full-success path.
                FileHelper.updateFileInMediaStore(context, file);

                // The success text reports the size of the whole customer list, which also counts
                // customers that have no credit.
                message.reset();
                message.setText(ContextManager.getString(R.string.txt_exportSuccess)
                        .replace("$1", Integer.toString(customerList.size())));
            }

        } catch(Exception e) {
            // Any exception, including file and writer errors, marks the message as an error and
            // shows the exception message, or the exception class name when the message is null.
            message.markError();
            if(e.getMessage() != null) {
                message.setText(e.getMessage());
            } else {
                message.setText(e.getClass().getName());
            }
        }
    }

    /**
     * liefert den Dateinamen für den Export.
     *
     * @return  den Dateinamen, der für den Export benutzt wird.
     */
    @Override
    public String buildFileName(ExportFormat fileTypeExport, DateInterval timeIntervalExport) {
        // The name is the title, a space and the cashbox name, with .csv or .xlsx added. Any other
        // format gets no extension, and the result is always passed through sanitizeFileName.
        String fileName = title+" "+Setting.CASHBOX_NAME.getValue();
        if(fileTypeExport == ExportFormat.CSV) {
            fileName += ".csv";
        } else if(fileTypeExport == ExportFormat.EXCEL) {
            fileName += ".xlsx";
        }
        return FileHelper.sanitizeFileName(fileName);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void importData(final String path, final ExportFormat fileType, final boolean infoOnly) {
        // Import always ends as an error carrying the not-supported text, whatever the path,
        // format or info flag.
        message.markError();
        message.setText(ContextManager.getString(R.string.txt_importNotSupported));
    }
}
