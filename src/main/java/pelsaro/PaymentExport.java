/*
 * Produces payment.csv, totalling paid amounts per cashbox, closing run and payment method. Each
 * write call finds or creates the matching PaymentEntry in entries and adds the receipt's paid
 * amount. The file holds only its header until closeFile writes one row per entry and closes the
 * writer. createFile must come before both, since it creates the writer, the row map and the empty
 * entries list. The cashbox id comes from the receipt, and each group's date and number come from
 * the receipt that opened it.
 */
package pelsaro;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.model.DaldaFen;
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

public class PaymentExport implements ExportWriter {
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private File file = null;
    private ICsvMapWriter csvWriter = null;
    private Map<String, Object> row = null;
    private String[] header = null;
    /**
     * Totals in first-seen order; closeFile writes one row per element in this order.
     */
    private List<PaymentEntry> entries;
    
    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject parentReceipt, JSONObject tipCancelReceipt) {
        if (file == null || csvWriter == null || this.row == null || header == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_ZZahlart_Payment.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        try {

            // The type depends only on whether the method string is empty.
            String paymentType;
            if (receipt.getPaymentMethod().isEmpty()) {
                paymentType = "Bar";
            } else {
                paymentType = "Unbar";
            }
            String paymentMethod = receipt.getPaymentMethod();
            
            // Since the type follows from the method name, two receipts share an entry exactly
            // when cashbox id, run id and method name match. The search is linear over all entries
            // on each call.
            PaymentEntry entry = null;
            for (PaymentEntry temp : this.entries) {
                if (temp.cashboxId.equals(receipt.getCashboxId()) 
                        && temp.runId == daldaFen.getId() 
                        && temp.type.equals(paymentType) 
                        && temp.name.equals(paymentMethod)) {
                    entry = temp;
                    break;
                }
            }
            
            // Opens a new group; its date and number stay those of this first receipt. Example:
            // cash receipts of 12.00 and 8.50 in run 3 with no method share one "Bar" entry with
            // an empty name that reaches 20.50.
            if (entry == null) {
                entry = new PaymentEntry();
                entry.cashboxId = receipt.getCashboxId();
                entry.runId = daldaFen.getId();
                entry.date = daldaFen.getDate();
                entry.number = daldaFen.getNumber();
                entry.type = paymentType;
                entry.name = paymentMethod;
                this.entries.add(entry);
            }
            // Receipt status is not checked here. Every receipt passed in adds its paid amount,
            // whatever its status.
            entry.amount += receipt.getAmountPaid();
            
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_ZZahlart_Payment.write: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("payment.csv write: " + e.getClass().toString() + " " + e.getMessage());
        }
        return Message.empty();
    }


    @Override
    public File closeFile() {
        try {
            // one aggregated row per cashbox, closing run and payment method
            for (PaymentEntry entry : entries) {
                // The shared map is cleared so each aggregated row carries only its own values.
                row.clear();

                row.put("Z_KASSE_ID", entry.cashboxId);
                row.put("Z_ERSTELLUNG", Utility.formatDateTime(entry.date, dateFormat));
                row.put("Z_NR", Utility.parseIntOptional(entry.number, true, 0));

                row.put("ZAHLART_TYP", entry.type);
                row.put("ZAHLART_NAME", entry.name);
                // The total, summed as doubles during write, is rounded to two decimals only here.
                row.put("Z_ZAHLART_BETRAG", Utility.formatRounded(entry.amount, 2, Utility.TWO_DECIMAL_FORMAT));

                csvWriter.write(row, header);
            }

            if (csvWriter != null) {
                csvWriter.close();
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_ZZahlart_Payment.closeFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            // Closing inside the catch releases the file handle after a failed row write; the file
            // may then be incomplete, and null is returned.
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
            this.file = new File(destinationPath.getAbsolutePath() + File.separator + "payment.csv");
            
            CsvPreference csvFormat = new CsvPreference.Builder('"', ';', "\r\n").build();
            final OutputStreamWriter csvFileWriter = new OutputStreamWriter(new FileOutputStream(this.file, false), "ISO-8859-1");
            this.csvWriter = new CsvMapWriter(csvFileWriter, csvFormat);
            
            List<String> list = new ArrayList<>();
            
            list.add("Z_KASSE_ID");
            list.add("Z_ERSTELLUNG");
            list.add("Z_NR");
            list.add("ZAHLART_TYP");
            list.add("ZAHLART_NAME");
            list.add("Z_ZAHLART_BETRAG");
            
            header = list.toArray(new String[1]);
            csvWriter.writeHeader(header);
            
            this.row = new HashMap<>();
            // A new list per createFile call, so totals from an earlier export on the same
            // instance are not carried over.
            this.entries = new ArrayList<>();
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_ZZahlart_Payment.createFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("payment.csv open: " + e.getClass().toString() + " " + e.getMessage());
        }
        
        return Message.empty();
    }

    /**
     * Running total for one output row. The constructor defaults are all replaced when the entry
     * is created in write, except amount, which starts at 0.
     */
    private static class PaymentEntry {
        String cashboxId;
        long runId;
        DateTime date;
        String number;
        String type;
        String name;
        double amount;

        PaymentEntry() {
            this.cashboxId = "";
            this.runId = -1;
            this.date = null;
            this.number = "";
            this.type = "";
            this.name = "";
            this.amount = 0;
        }
    }
}
