/*
 * Writes datapayment.csv with one row per receipt, written immediately in write. Each row gives
 * the receipt's payment method and paid amount next to its cashbox id, closing run and receipt id.
 * The receipt status is not looked at, so every receipt passed in produces a row. createFile must
 * succeed before write, which checks that the file, writer, row map and header are all set;
 * closeFile closes the writer and returns the file, or null if closing fails.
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
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

public class DataPaymentExport implements ExportWriter {
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private File file = null;
    private ICsvMapWriter csvWriter = null;
    private Map<String, Object> row = null;
    private String[] header = null;
    
    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject parentReceipt, JSONObject tipCancelReceipt) {
        if (file == null || csvWriter == null || this.row == null || header == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonkopfZahlarten_DataPayment.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        try {
            row.clear();
            row.put("Z_KASSE_ID", receipt.getCashboxId());
            row.put("Z_ERSTELLUNG", Utility.formatDateTime(daldaFen.getDate(), dateFormat));
            row.put("Z_NR", Utility.parseIntOptional(daldaFen.getNumber(), true, 0));
            row.put("BON_ID", Long.toString(receipt.getId()));

            // An empty payment-method string is written as "Bar" and any other string as "Unbar",
            // the same test the aggregating payment exports apply.
            row.put("ZAHLART_TYP", receipt.getPaymentMethod().length() == 0 ? "Bar" : "Unbar");
            row.put("ZAHLART_NAME", receipt.getPaymentMethod());
            // The two foreign-currency columns always get an empty code and 0, whatever the
            // receipt holds.
            row.put("ZAHLWAEH_CODE", "");
            row.put("ZAHLWAEH_BETRAG", 0);
            // The paid amount is formatted through Utility.formatRounded with two places; unlike
            // the aggregating exports, there is no summing, so each receipt is rounded on its own.
            row.put("BASISWAEH_BETRAG", Utility.formatRounded(receipt.getAmountPaid(), 2, Utility.TWO_DECIMAL_FORMAT));

            
            // Values are taken from the map in header order; a key put under a name not in the
            // header is never written.
            csvWriter.write(row, header);
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonkopfZahlarten_DataPayment.write: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("datapayment.csv write: " + e.getClass().toString() + " " + e.getMessage());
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
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonkopfZahlarten_DataPayment.closeFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return null;
        }
        
        return file;
    }

    @Override
    public Message createFile(File destinationPath) {
        try {
            this.file = new File(destinationPath.getAbsolutePath() + File.separator + "datapayment.csv");
            
            CsvPreference csvFormat = new CsvPreference.Builder('"', ';', "\r\n").build();
            // false truncates an existing file; ISO-8859-1 encoding means characters outside
            // Latin-1 in payment-method names are replaced on output.
            final OutputStreamWriter csvFileWriter = new OutputStreamWriter(new FileOutputStream(this.file, false), "ISO-8859-1");
            this.csvWriter = new CsvMapWriter(csvFileWriter, csvFormat);
            List<String> list = new ArrayList<>();
            
            list.add("Z_KASSE_ID");
            list.add("Z_ERSTELLUNG");
            list.add("Z_NR");
            list.add("BON_ID");
            list.add("ZAHLART_TYP");
            list.add("ZAHLART_NAME");
            list.add("ZAHLWAEH_CODE");
            list.add("ZAHLWAEH_BETRAG");
            list.add("BASISWAEH_BETRAG");
            
            // Nine columns. This order is the column order in the file, and each name must match a
            // key put in write or that column stays empty.
            header = list.toArray(new String[1]);
            csvWriter.writeHeader(header);
            this.row = new HashMap<>();
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonkopfZahlarten_DataPayment.createFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("datapayment.csv open: " + e.getClass().toString() + " " + e.getMessage());
        }
        
        return Message.empty();
    }
}
