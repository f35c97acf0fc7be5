/*
 * Builds cash_per_currency.csv, which totals cash takings per cashbox, closing run and currency
 * instead of writing one row per receipt. write only accumulates into the in-memory entries list
 * through addEntry, and nothing but the header reaches the file until closeFile turns each entry
 * into a row and closes the writer. createFile must come first because it creates the writer, the
 * row map and the empty entries list. Since all data rows are produced at close, closeFile has to
 * be called once after the last receipt, and a null result means the totals were not fully
 * written.
 */
package pelsaro;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ReceiptStatus;
import app.model.DaldaFen;
import app.model.CurrencyCodes;
import app.model.Receipt;
import app.util.Message;
import app.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

public class CashPerCurrencyExport implements ExportWriter {
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private File file = null;
    private ICsvMapWriter csvWriter = null;
    private Map<String, Object> row = null;
    private String[] header = null;
    /**
     * Running totals kept in first-seen order; closeFile writes its rows in that same order.
     */
    private List<CashEntry> entries;
    
    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject parentReceipt, JSONObject tipCancelReceipt) {
        if (file == null || csvWriter == null || this.row == null || header == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_ZWaehrungen_CashPerCurrency.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        try {
            // A deleted or cancelled receipt leaves amount at 0 but still reaches addEntry, so a
            // run whose receipts are all deleted still gets a row with 0.00.
            double amount = 0;
            if (receipt.getStatusValue() != ReceiptStatus.DELETED && receipt.getStatusValue() != ReceiptStatus.CANCELED) {
                // Only receipts with an empty payment method count as cash. Their paid amount is
                // what gets summed.
                if (receipt.getPaymentMethod().isEmpty()) {
                    amount = receipt.getAmountPaid();
                }
            }
            // Cashbox id, run and currency come from the DaldaFen rather than the receipt. The
            // currency is converted by CurrencyCodes.toIsoCurrency before it becomes part of the
            // grouping key, so the converted code is what gets compared and written.
            this.addEntry(daldaFen.getCashboxId(), daldaFen.getId(), daldaFen.getDate(), daldaFen.getNumber(), CurrencyCodes.toIsoCurrency(daldaFen.getCurrency(),false), amount);

        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_ZWaehrungen_CashPerCurrency.write: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("cash_per_currency.csv write: " + e.getClass().toString() + " " + e.getMessage());
        }
        return Message.empty();
    }

    @Override
    public File closeFile() {
        try {
            // one aggregated row per cashbox, closing run and currency
            for (CashEntry entry : entries) {
                // The shared map is cleared so each entry's row holds only its own five values.
                row.clear();
                
                row.put("Z_KASSE_ID", entry.cashboxId);
                row.put("Z_ERSTELLUNG", Utility.formatDateTime(entry.created, dateFormat));
                row.put("Z_NR", Utility.parseIntOptional(entry.number, true, 0));
                row.put("ZAHLART_WAEH", entry.currency);
                row.put("ZAHLART_BETRAG_WAEH", Utility.formatRounded(entry.amount, 2, Utility.TWO_DECIMAL_FORMAT));

            
                csvWriter.write(row, header);
            }
            
            // The writer is closed only after every aggregated row has been written, since rows
            // exist nowhere else until this loop runs.
            if (csvWriter != null) {
                csvWriter.close();
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_ZWaehrungen_CashPerCurrency.closeFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            // Closing inside the catch releases the file handle even when a row write failed. The
            // file may then hold only some of the rows, and the method returns null.
            if (csvWriter != null) {
                try {
                    csvWriter.close();
                } catch (Exception ignored) {
                }
            }
            return null;
        }
        
        return file;
    }

    @Override
    public Message createFile(File destinationPath) {
        try {
            this.file = new File(destinationPath.getAbsolutePath() + File.separator + "cash_per_currency.csv");
            
            CsvPreference csvFormat = new CsvPreference.Builder('"', ';', "\r\n").build();
            final OutputStreamWriter csvFileWriter = new OutputStreamWriter(new FileOutputStream(this.file, false), "ISO-8859-1");
            this.csvWriter = new CsvMapWriter(csvFileWriter, csvFormat);
            
            List<String> list = new ArrayList<>();
            
            list.add("Z_KASSE_ID");
            list.add("Z_ERSTELLUNG");
            list.add("Z_NR");
            list.add("ZAHLART_WAEH");
            list.add("ZAHLART_BETRAG_WAEH");
            
            header = list.toArray(new String[1]);
            csvWriter.writeHeader(header);
            this.row = new HashMap<>();
            // A new list on every createFile call, so an instance that is reused starts its totals
            // from zero.
            this.entries = new ArrayList<>();

        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_ZWaehrungen_CashPerCurrency.createFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("cash_per_currency.csv open: " + e.getClass().toString() + " " + e.getMessage());
        }
        
        return Message.empty();
    }

    /**
     * Looks up the entry with the same cashbox id, run id and currency by a linear scan, creates
     * it on first sight and adds amount to it. Date and number are kept from the first receipt of
     * a group. Example: two cash receipts of run 7 in EUR paying 10.00 and 5.50 end up as one
     * entry with 15.50.
     */
    private void addEntry(String cashboxId, long daldaFenId, DateTime created, String daldaFenNumber,
                          String currency, double amount) {

        CashEntry entry = null;
        for (CashEntry temp : this.entries) {
            if (temp.cashboxId.equals(cashboxId) 
                    && temp.runId == daldaFenId
                    && temp.currency.equals(currency)) {
                entry = temp;
                break;
            }
        }

        if (entry == null) {
            entry = new CashEntry();
            entry.cashboxId = cashboxId;
            entry.runId = daldaFenId;
            entry.created = created;
            entry.number = daldaFenNumber;
            entry.currency = currency;
            this.entries.add(entry);
        }

        // Amounts are summed as doubles; rounding to two decimals happens only when closeFile
        // formats the row.
        entry.amount += amount;
    }

    /**
     * Running total for one output row. addEntry overwrites each constructor default except
     * amount, which starts at 0 and grows by addition.
     */
    private static class CashEntry {
        String cashboxId;
        long runId;
        DateTime created;
        String number;
        String currency;
        double amount;

        CashEntry() {
            this.cashboxId = "";
            this.runId = -1;
            this.created = null;
            this.number = "";
            this.currency = "";
            this.amount = 0;
        }
    }
}
