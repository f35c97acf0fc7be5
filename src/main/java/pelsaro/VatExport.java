/*
 * Writes vat.csv, a fixed table of seven VAT keys with rate and label, repeated for each closing
 * run that write is called for. createFile opens the file, writes the six-column header and resets
 * the run tracking. write emits the seven rows through writeVatRow, which reuses a single row map,
 * and closeFile closes the writer. Rows go straight to the writer, so every write must come
 * between createFile and closeFile.
 */
package pelsaro;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.model.DaldaFen;
import app.model.Receipt;
import app.util.Message;
import app.util.Utility;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.joda.time.DateTime;

public class VatExport implements ExportWriter {
    private static final DateTimeFormatter dateFormat=DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private File file = null;
    private ICsvMapWriter csvWriter = null;
    private Map row = null;
    private String[] header = null;
    /**
     * Id of the run whose rows were written last; -1 before the first write to each file.
     */
    private long lastRecordId = -1;

    /**
     * Clears and refills the shared row map, so no values from a previous row leak in; row, header
     * and csvWriter must already be set by createFile. An IOException from the writer propagates
     * to the catch in write.
     */
    private void writeVatRow(String cashRegisterId, DateTime timestamp, String zNumber, int vatKey, double vatRate, String vatLabel) throws IOException {
        row.clear();
        row.put("Z_KASSE_ID",   cashRegisterId);
        row.put("Z_ERSTELLUNG", Utility.formatDateTime(timestamp, dateFormat));
        row.put("Z_NR", Utility.parseIntOptional(zNumber, true, 0));
        row.put("UST_SCHLUESSEL", Integer.toString(vatKey));
        // The rate is rounded to two decimals and formatted with Utility.TWO_DECIMAL_FORMAT, so
        // the written text follows that format.
        row.put("UST_SATZ", Utility.formatRounded(vatRate, 2, Utility.TWO_DECIMAL_FORMAT));
        row.put("UST_BESCHR", vatLabel);
        csvWriter.write(row, header);
    }

    @Override
    public Message write(DaldaFen currentRun, Receipt receipt, JSONObject r, JSONObject tseRun) {
        if (file  == null || csvWriter == null || row == null || header == null ) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammUSt_Vat.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }
        // the vat keys are written only once per closing run
        if(currentRun.getId()==lastRecordId){
            return Message.empty();
        }
        // Only the last id is kept: receipts of runs 4, 4, 5 give 14 rows, but 4, 5, 4 give 21.
        // The id is stored before writing, so if a row fails, later receipts of the same run
        // return at the check above and the remaining keys are not retried.
        lastRecordId=currentRun.getId();



        try {

            // write the vat keys
            writeVatRow(receipt.getCashboxId(), currentRun.getDate(), currentRun.getNumber(), 1, 19.0, "Allgemeiner Steuersatz");
            writeVatRow(receipt.getCashboxId(), currentRun.getDate(), currentRun.getNumber(), 2, 7.0, "Ermäßigter Steuersatz");
            writeVatRow(receipt.getCashboxId(), currentRun.getDate(), currentRun.getNumber(), 3, 10.7, "Durchschnittsatz (§ 24 Abs. 1 Nr. 3 UStG) übrige Fälle");
            writeVatRow(receipt.getCashboxId(), currentRun.getDate(), currentRun.getNumber(), 4, 5.5, "Durchschnittsatz (§ 24 Abs. 1 Nr. 1 UStG)");
            // Keys 5 to 7 all carry rate 0.0 and differ only in their labels.
            writeVatRow(receipt.getCashboxId(), currentRun.getDate(), currentRun.getNumber(), 5, 0.0, "Nicht Steuerbar");
            writeVatRow(receipt.getCashboxId(), currentRun.getDate(), currentRun.getNumber(), 6, 0.0, "Umsatzsteuerfrei");
            writeVatRow(receipt.getCashboxId(), currentRun.getDate(), currentRun.getNumber(), 7, 0.0, "UmsatzsteuerNichtErmittelbar");

            return Message.empty();
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammUSt_Vat.write: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("vat.csv write: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

    @Override
    public File closeFile() {
        try {
            // Returns null only when closing throws; if createFile never created a writer, the
            // file field is returned as it is.
            if (csvWriter != null) {
                csvWriter.close();
            }
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammUSt_Vat.closeFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return null;
        }
        return file;
    }

    @Override
    public Message createFile(File rootPath) {
        try {
            // Reset so that the first run in the new file is written even when it has the same id
            // as the last run of the previous file.
            lastRecordId = -1;
            file = new File(rootPath.getAbsolutePath() + File.separator + "vat.csv");
            // false truncates any existing vat.csv; labels with umlauts and the section sign are
            // encoded as ISO-8859-1.
            OutputStreamWriter streamWriter = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
            CsvPreference format = new CsvPreference.Builder('"', ';', "\r\n").build();
            csvWriter = new CsvMapWriter(streamWriter, format);

            List<String> headerColumns = new ArrayList<>();
            headerColumns.add("Z_KASSE_ID");
            headerColumns.add("Z_ERSTELLUNG");
            headerColumns.add("Z_NR");
            headerColumns.add("UST_SCHLUESSEL");
            headerColumns.add("UST_SATZ");
            headerColumns.add("UST_BESCHR");
            // Passed to every csvWriter.write call in writeVatRow as the column order for the row
            // map.
            header = headerColumns.toArray(new String[1]);

            csvWriter.writeHeader(headerColumns.toArray(new String[] {  }));
            row = new HashMap<>();
            return Message.empty();
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammUSt_Vat.createFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("vat.csv open: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

}
