/*
 * Writes location.csv with one row per DaldaFen closing. Each row is built directly in write from
 * the closing and from the cashbox location values in exportParameters. createFile must run first
 * to open the semicolon-separated ISO-8859-1 writer, write the header and create the row map;
 * write rejects calls made without them. Rows are written immediately rather than buffered, and
 * closeFile only closes the writer.
 */
package pelsaro;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.model.DaldaFen;
import app.model.Country;
import app.model.Receipt;
import app.util.JsonHelper;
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

public class LocationExport implements ExportWriter {
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private File file = null;
    private ICsvMapWriter csvWriter = null;
    private Map rowMap = null;
    private String[] header = null;
    /**
     * Id of the closing whose row was written last, or -1 before any row. Only back-to-back
     * receipts of the same closing are skipped, so ids 7, 7, 8 give two rows while 7, 8, 7 give
     * three.
     */
    private long lastSequence = -1;

    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject exportParameters,  JSONObject exportSettings) {

        if(file == null || csvWriter == null || rowMap == null || header == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammOrte_Location.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        if(daldaFen.getId() == lastSequence) {
            // export header information only once per daldaFen
            return Message.empty();
        }

        // Set before the try, so a closing whose row failed to write still counts as done and is
        // not retried on its next receipt.
        lastSequence = daldaFen.getId();
        try {
            rowMap.clear();
            rowMap.put("Z_KASSE_ID", daldaFen.getCashboxId());
            rowMap.put("Z_ERSTELLUNG", Utility.formatDateTime(daldaFen.getDate(), dateFormat));
            rowMap.put("Z_NR", Utility.parseIntOptional(daldaFen.getNumber(), true, 0));
            String cashboxLocationName = JsonHelper.getStringOrDefault(exportParameters, "cashboxLocationName", "");
            // The location name is appended after a comma only when it is non-empty. Cashbox "Bar
            // 1" with location "Hall" gives "Bar 1, Hall"; with no location the result is just
            // "Bar 1".
            rowMap.put("LOC_NAME", daldaFen.getCashboxName() + (cashboxLocationName.length() > 0 ? ", " + cashboxLocationName : ""));
            rowMap.put("LOC_STRASSE", JsonHelper.getStringOrDefault(exportParameters, "cashboxLocationStreet", ""));
            rowMap.put("LOC_PLZ", JsonHelper.getStringOrDefault(exportParameters, "cashboxLocationPostalCode", ""));
            rowMap.put("LOC_ORT", JsonHelper.getStringOrDefault(exportParameters, "cashboxLocationCity", ""));
            // The country code is mapped through Country.fromCode to its alpha-3 form.
            rowMap.put("LOC_LAND", Country.fromCode(JsonHelper.getStringOrDefault(exportParameters, "cashboxLocationCountryCode", "")).getAlpha3());
            // The company VAT number from the parameters fills this location column.
            rowMap.put("LOC_USTID", JsonHelper.getStringOrDefault(exportParameters, "companyVATNumber", ""));

            csvWriter.write(rowMap, header);
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammOrte_Location.write: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("location.csv write: " + e.getClass().toString() + " " + e.getMessage());
        }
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
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammOrte_Location.closeFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return null;
        }

        return file;
    }


    @Override
    public Message createFile(File path) {
        try {
            // Reset so that the first closing of a new file always gets a row, even if its id
            // equals the last id of a previous file.
            lastSequence = -1;
            file = new File(path.getAbsolutePath() + File.separator + "location.csv");

            // Truncates any existing location.csv. Characters outside ISO-8859-1 are replaced by
            // the writer rather than causing a failure.
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
            // Uses '"' as the quote, ';' as the separator and CRLF line endings, the same as the
            // other CSV files.
            csvWriter = new CsvMapWriter(out, new CsvPreference.Builder('\"', ';', "\r\n").build());

            List<String> headersList = new ArrayList<>();
            headersList.add("Z_KASSE_ID");
            headersList.add("Z_ERSTELLUNG");
            headersList.add("Z_NR");
            headersList.add("LOC_NAME");
            headersList.add("LOC_STRASSE");
            headersList.add("LOC_PLZ");
            headersList.add("LOC_ORT");
            headersList.add("LOC_LAND");
            headersList.add("LOC_USTID");
            header = headersList.toArray(new String[1]);

            csvWriter.writeHeader(header);
            rowMap = new HashMap<>();

            return Message.empty();
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammOrte_Location.createFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("location.csv open: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

}
