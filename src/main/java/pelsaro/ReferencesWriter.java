/*
 * Creates references.csv with its header but never writes data rows, so the closed file holds only
 * the header line. write only checks that createFile has run and remembers the id of the last
 * closing run it saw; no other member reads that value except write itself. The call order is the
 * same as for the other writers: createFile, write per receipt, closeFile, which returns the file
 * or null on failure.
 */
package pelsaro;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.model.DaldaFen;
import app.model.Receipt;
import app.util.Message;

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

public class ReferencesWriter implements ExportWriter {

    private static final DateTimeFormatter isoDateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private File outputFile = null;
    private ICsvMapWriter csvWriter = null;
    private Map rowValues = null;
    private String[] headerNames = null;

    /**
     * -1 means no closing run seen yet; createFile sets it back to -1.
     */
    private long lastDaldaFenId = -1;

    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject receiptJson, JSONObject tseJson) {
        // These fields are set only by createFile, so write before createFile returns an internal
        // error.
        if (outputFile == null || csvWriter == null || rowValues == null || headerNames == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonReferenzen_References.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        // Repeated calls for the same closing run return here without updating anything.
        if (daldaFen.getId() == lastDaldaFenId) {
            return Message.empty();
        }

        // Only the closing run is tracked; no rows are written.
        lastDaldaFenId = daldaFen.getId();
        return Message.empty();
    }

    @Override
    public File closeFile() {
        // Only the writer is closed here; the header written by createFile is the file's whole
        // content.
        try {
            if (csvWriter != null) {
                csvWriter.close();
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonReferenzen_References.closeFile: failed with " +
                    e.getClass().toString() + " " + e.getMessage());
            // The caller receives null instead of the file when closing fails.
            return null;
        }
        return outputFile;
    }

    @Override
    public Message createFile(File exportPath) {
        try {
            // Resetting here keeps a closing run id from the previous export from matching the
            // first receipt.
            lastDaldaFenId = -1;
            outputFile = new File(exportPath.getAbsolutePath() + File.separator + "references.csv");

            // Existing content is overwritten; text is encoded as ISO-8859-1.
            OutputStreamWriter textWriter = new OutputStreamWriter(new FileOutputStream(outputFile, false), "ISO-8859-1");
            csvWriter = new CsvMapWriter(textWriter, new CsvPreference.Builder('"', ';', "\r\n").build());

            List headers = new ArrayList();
            headers.add("Z_KASSE_ID");
            headers.add("Z_ERSTELLUNG");
            headers.add("Z_NR");
            headers.add("BON_ID");
            headers.add("POS_ZEILE");
            headers.add("REF_TYP");
            headers.add("REF_NAME");
            headers.add("REF_DATUM");
            headers.add("REF_Z_KASSE_ID");
            headers.add("REF_Z_NR");
            headers.add("REF_BON_ID");

            // The header is written right away, so even an export with no receipts produces a
            // valid header line.
            headerNames = (String[]) headers.toArray(new String[0]);
            csvWriter.writeHeader(headerNames);
            rowValues = new HashMap();
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonReferenzen_References.createFile: failed with " +
                    e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("references.csv open: " + e.getClass().toString() + " " + e.getMessage());
        }
        return Message.empty();
    }

}
