/*
 * Prepares the slaves.csv export for terminal data. createFile opens the file in the given
 * directory, writes a nine-column header and sets up the writer state. write checks that state and
 * remembers the id of the closing run it was last called for, and closeFile closes the writer and
 * hands back the file. Calls must follow that order, since write reports an internal error until
 * createFile has set the fields it checks.
 */
package pelsaro;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.model.DaldaFen;
import app.model.Receipt;
import app.util.Message;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TerminalExport implements ExportWriter {
    private static final DateTimeFormatter dateFormat=DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private File file = null;
    private ICsvMapWriter csvWriter = null;
    private Map row = null;
    private String[] header = null;
    private long lastTerminalId = -1;

    @Override
    public Message write(DaldaFen currentRun, Receipt receipt, JSONObject r, JSONObject tseRun) {
        // All four fields are assigned by createFile; until it has run, write returns an
        // internal-error message instead of touching the run.
        if (file  == null || csvWriter == null || row == null || header == null ) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammTerminals_Slaves.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }
        // Only consecutive calls for the same run are skipped, because just the last id is kept:
        // runs 4, 4, 5 store 4 and then 5, while 4, 5, 4 store an id three times.
        if(currentRun.getId()==lastTerminalId){
            return Message.empty();
        }
        lastTerminalId=currentRun.getId();

        return Message.empty();
    }

    @Override
    public File closeFile() {
        try {
            // csvWriter is null if createFile never got this far; then nothing is closed and the
            // file field is returned as it is.
            if (csvWriter != null) {
                csvWriter.close();
            }
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammTerminals_Slaves.closeFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return null;
        }
        return file;
    }

    @Override
    public Message createFile(File rootPath) {
        try {
            // Reset so that the first run written to the new file is not taken as a repeat of the
            // previous file's last run.
            lastTerminalId=-1;
            file = new File(rootPath.getAbsolutePath() + File.separator + "slaves.csv");
            // false truncates any existing slaves.csv; text is encoded as ISO-8859-1.
            OutputStreamWriter streamWriter = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
            // Double quote as quote character, semicolon as separator and CRLF line ends.
            CsvPreference format = new CsvPreference.Builder('"', ';', "\r\n").build();
            csvWriter = new CsvMapWriter(streamWriter, format);

            List<String> headerColumns = new ArrayList<>();
            headerColumns.add("Z_KASSE_ID");
            headerColumns.add("Z_ERSTELLUNG");
            headerColumns.add("Z_NR");
            headerColumns.add("TERMINAL_ID");
            headerColumns.add("TERMINAL_BRAND");
            headerColumns.add("TERMINAL_MODELL");
            headerColumns.add("TERMINAL_SERIENNR");
            headerColumns.add("TERMINAL_SW_BRAND");
            headerColumns.add("TERMINAL_SW_VERSION");
            // Holds all nine names, since toArray allocates a fresh array when the list is longer
            // than the one passed in.
            header = headerColumns.toArray(new String[1]);

            csvWriter.writeHeader(headerColumns.toArray(new String[] {  }));
            row = new HashMap<>();
            return Message.empty();
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammTerminals_Slaves.createFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("slaves.csv open: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

}
