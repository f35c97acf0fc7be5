/*
 * Produces the subitems CSV. createFile opens the file, writes the header row and prepares the row
 * map, and closeFile closes the writer and returns the file. write checks that createFile
 * succeeded and records each receipt's DaldaFen id in lastBonId, but it emits no rows, so the
 * returned file holds only the header line.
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

public class SubitemsExport implements ExportWriter {
    private final static DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private File file = null;
    private ICsvMapWriter writer = null;
    private Map row = null;
    private String[] headers = null;
    /**
     * -1 stands for "no id seen yet"; createFile resets it so that a reused instance starts fresh.
     */
    private long lastBonId = -1;

    public SubitemsExport() {
    }

    @Override
    public Message createFile(File dtdDir) {
        try {
            lastBonId = -1;
            file = new File(dtdDir.getAbsolutePath() + File.separator + "subitems.csv");
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
            writer = new CsvMapWriter(out, new CsvPreference.Builder('"', ';', "\r\n").build());

            List headersList = new ArrayList();
            headersList.add("Z_KASSE_ID");
            headersList.add("Z_ERSTELLUNG");
            headersList.add("Z_NR");
            headersList.add("BON_ID");
            headersList.add("POS_ZEILE");
            headersList.add("ZI_ART_NR");
            headersList.add("ZI_GTIN");
            headersList.add("ZI_NAME");
            headersList.add("ZI_WARENGR_ID");
            headersList.add("ZI_WARENGR");
            headersList.add("ZI_MENGE");
            headersList.add("ZI_FAKTOR");
            headersList.add("ZI_EINHEIT");
            headersList.add("ZI_UST_SCHLUESSEL");
            headersList.add("ZI_BASISPREIS_BRUTTO");
            headersList.add("ZI_BASISPREIS_NETTO");
            headersList.add("ZI_BASISPREIS_UST");
            // Header order is column order; with no rows written, these names are the only content
            // of the file.
            headers = (String[])(headersList.toArray(new String[1]));

            writer.writeHeader(headers);
            row = new HashMap();
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonposZusatzinfo_Subitems.createFile: failed with "+e.getClass().toString()+" "+e.getMessage());
            return Message.newError().setText("subitems.csv open: "+e.getClass().toString()+" "+e.getMessage());
        }
        return Message.empty();
    }

    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject posClasses, JSONObject authBonus) {
        // Returns an error when createFile has not run, or failed before all four fields were set.
        if(file == null || writer == null || row == null || headers == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonposZusatzinfo_Subitems.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        // no subitem rows are written; only the last closing run id is remembered
        if(daldaFen.getId() == lastBonId) {
            return Message.empty();
        }
        lastBonId = daldaFen.getId();

        return Message.empty();
    }

    @Override
    public File closeFile() {
        try {
            if(writer != null) {
                // Closing the writer flushes the header line to the file; a failure returns null
                // instead of the file.
                writer.close();
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonposZusatzinfo_Subitems.closeFile: failed with "+e.getClass().toString()+" "+e.getMessage());
            return null;
        }
        return file;
    }
}
