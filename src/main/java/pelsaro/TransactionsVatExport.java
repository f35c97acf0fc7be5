/*
 * Writes transactions_vat.csv, giving for each receipt one row per tax key with gross, net and tax
 * totals. write groups the receipt's positions that are neither deleted nor cancelled by
 * TaxKeyHelper.taxKey into a fresh VatEntry list via addVatAmount. It then adds a tip entry and
 * writes the rows at once, so nothing is carried from one receipt to the next. createFile must run
 * first to open the file, write the header and create the row map; closeFile only closes the
 * writer and returns the file, or null if that fails.
 */
package pelsaro;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ReceiptStatus;
import app.model.DaldaFen;
import app.model.Receipt;
import app.model.ReceiptPosition;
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
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

public class TransactionsVatExport implements ExportWriter {
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private File file = null;
    private ICsvMapWriter csvWriter = null;
    private Map<String, Object> row = null;
    private String[] header = null;
    
    /**
     * Adds net and tax to the entry for taxKey in the caller's list, creating the entry when
     * missing; the list order, which is also the row order, follows the order in which keys first
     * appear. Example: two key-1 positions with 10.00/1.90 and 5.00/0.95 give one entry of 15.00
     * net and 2.85 tax.
     */
    private static void addVatAmount(List<VatEntry> entries, int taxKey, double netAmount, double taxAmount) {
        VatEntry entry = null;
        for (VatEntry temp : entries) {
            if (temp.taxKey == taxKey) {
                entry = temp;
                break;
            }
        }


        if (entry == null) {
            entry = new VatEntry();
            entry.taxKey = taxKey;
            entries.add(entry);
        }
        
        entry.netAmount += netAmount;
        entry.taxAmount += taxAmount;
    }

    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject parentReceipt, JSONObject tipCancelReceipt) {
        if (file == null || csvWriter == null || this.row == null || header == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonkopfUSt_TransactionsVat.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        try {
            List<VatEntry> entries;
            // A new list per receipt keeps receipts apart. A receipt whose positions are all
            // skipped and that has no tip writes no row at all.
            entries = new ArrayList<>();
            for (ReceiptPosition position : receipt.getPositions()) {
                // Only the position status is checked; the status of the receipt itself is not
                // looked at here.
                if (position.getStatus() == ReceiptStatus.DELETED || position.getStatus() == ReceiptStatus.CANCELED) {
                    continue;
                }

                int taxKey = TaxKeyHelper.taxKey(position);
                // The net amount of a position is the sum of getNetTotal and getTotalNetPrice.
                double netAmount = position.getNetTotal() + position.getTotalNetPrice();
                double taxAmount = position.getTotalTax();
                
                addVatAmount(entries, taxKey, netAmount, taxAmount);
            }
            
            // tips are booked under tax key 5
            double tipAmount = receipt.getAmountTipValue();
            // A zero or negative tip adds nothing, and a tip always carries 0 tax.
            if (tipAmount > 0) {
                addVatAmount(entries, 5, tipAmount, 0.0);
            }


            for (VatEntry vatEntry : entries) {
                row.clear();
                row.put("Z_KASSE_ID", receipt.getCashboxId());
                row.put("Z_ERSTELLUNG", Utility.formatDateTime(daldaFen.getDate(), dateFormat));
                row.put("Z_NR", Utility.parseIntOptional(daldaFen.getNumber(), true, 0));
                row.put("BON_ID", Long.toString(receipt.getId()));
                row.put("UST_SCHLUESSEL", vatEntry.taxKey);

                // Gross is net plus tax summed before rounding, and each column is rounded on its
                // own, so the three need not add up exactly: net 10.004 and tax 1.904 give 11.91
                // gross, 10.00 net and 1.90 tax.
                row.put("BON_BRUTTO", Utility.formatRounded(vatEntry.netAmount + vatEntry.taxAmount, 2, Utility.TWO_DECIMAL_FORMAT));
                row.put("BON_NETTO", Utility.formatRounded(vatEntry.netAmount, 2, Utility.TWO_DECIMAL_FORMAT));
                row.put("BON_UST", Utility.formatRounded(vatEntry.taxAmount, 2, Utility.TWO_DECIMAL_FORMAT));

                
                csvWriter.write(row, header);
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonkopfUSt_TransactionsVat.createFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("transactions_vat.csv write: " + e.getClass().toString() + " " + e.getMessage());
        }
        return Message.empty();
    }


    @Override
    public File closeFile() {
        try {
            if (csvWriter != null) {
                csvWriter.close();
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonkopfUSt_TransactionsVat.closeFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return null;
        }
        
        return file;
    }

    @Override
    public Message createFile(File destinationPath) {
        try {
            this.file = new File(destinationPath.getAbsolutePath() + File.separator + "transactions_vat.csv");
            CsvPreference csvFormat = new CsvPreference.Builder('"', ';', "\r\n").build();
            final OutputStreamWriter csvFileWriter = new OutputStreamWriter(new FileOutputStream(this.file, false), "ISO-8859-1");
            this.csvWriter = new CsvMapWriter(csvFileWriter, csvFormat);
            List<String> list = new ArrayList<>();
            list.add("Z_KASSE_ID");
            list.add("Z_ERSTELLUNG");
            list.add("Z_NR");
            list.add("BON_ID");
            list.add("UST_SCHLUESSEL");
            list.add("BON_BRUTTO");
            list.add("BON_NETTO");
            list.add("BON_UST");
            
            // Eight columns, written once as the first line; write fills the same keys for every
            // tax-key row.
            header = list.toArray(new String[1]);
            csvWriter.writeHeader(header);
            
            this.row = new HashMap<>();

        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonkopfUSt_TransactionsVat.createFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("transactions_vat.csv open: " + e.getClass().toString() + " " + e.getMessage());
        }
        
        return Message.empty();
    }

    /**
     * Per-receipt total for one tax key. The constructor's taxKey of -1 is always replaced in
     * addVatAmount before the entry is added to a list.
     */
    private static class VatEntry {
        public int taxKey;
        public double netAmount;
        public double taxAmount;

        public VatEntry() {
            this.taxKey = -1;
            this.netAmount = 0;
            this.taxAmount = 0;
        }
    }
}
