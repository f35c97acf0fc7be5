/*
 * Creates pa.csv with an eleven-column header and follows the same call order as the other CSV
 * writers. createFile opens the writer and sets the fields, write checks them and tracks the
 * current closing id, and closeFile closes the writer. write adds no rows, so the file holds only
 * the header line.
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

public class PaExport implements ExportWriter {
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private File file = null;
    private ICsvMapWriter csvWriter = null;
    private Map rowMap = null;
    private String[] header = null;
    /**
     * Id of the closing last seen by write. It is -1 before the first call and after each
     * createFile.
     */
    private long lastSequence = -1;

    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject exportParameters,  JSONObject exportSettings) {

        // Returns an internal error message when createFile has not succeeded, so the writer, map
        // and header are all in place before the id is tracked.
        if(file == null || csvWriter == null || rowMap == null || header == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammAgenturen_Pa.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        if(daldaFen.getId() == lastSequence) {
            // handle each daldaFen only once
            return Message.empty();
        }

        // Only the id is recorded here; nothing is written for the closing.
        lastSequence = daldaFen.getId();
        return Message.empty();
    }


    @Override
    public File closeFile() {
        try {
            if(csvWriter != null) {
                csvWriter.close();
            }
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammAgenturen_Pa.closeFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return null;
        }

        return file;
    }


    @Override
    public Message createFile(File path) {
        try {
            // Reset so that tracking starts fresh for each new file.
            lastSequence = -1;
            file = new File(path.getAbsolutePath() + File.separator + "pa.csv");

            // Truncates any existing pa.csv. The text is ISO-8859-1 with ';' separators, '"'
            // quotes and CRLF endings, the same as the other CSV files.
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
            csvWriter = new CsvMapWriter(out, new CsvPreference.Builder('\"', ';', "\r\n").build());

            List<String> headersList = new ArrayList<>();
            headersList.add("Z_KASSE_ID");
            headersList.add("Z_ERSTELLUNG");
            headersList.add("Z_NR");
            headersList.add("AGENTUR_ID");
            headersList.add("AGENTUR_NAME");
            headersList.add("AGENTUR_STRASSE");
            headersList.add("AGENTUR_PLZ");
            headersList.add("AGENTUR_ORT");
            headersList.add("AGENTUR_LAND");
            headersList.add("AGENTUR_STNR");
            headersList.add("AGENTUR_USTID");
            header = headersList.toArray(new String[1]);

            csvWriter.writeHeader(header);
            rowMap = new HashMap<>();

            return Message.empty();
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammAgenturen_Pa.createFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("pa.csv open: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

}
