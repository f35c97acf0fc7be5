/*
 * Writes allocation_groups.csv with one semicolon-separated row per receipt passed to write. Each
 * row links the receipt id and its closing run (the DaldaFen date and number) to the receipt's
 * customer id in the ABRECHNUNGSKREIS column. createFile must run first: it opens the file, writes
 * the header and sets up the reusable row map, and write refuses to run until all four fields are
 * set. Each write call sends its row out at once, and closeFile closes the writer and hands back
 * the file.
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

public class AllocationGroupsExport implements ExportWriter {
    /**
     * Joda pattern producing a local date-time followed by the numeric zone offset without a
     * colon; every row's Z_ERSTELLUNG column is formatted with it.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private File file = null;
    private ICsvMapWriter csvWriter = null;
    /**
     * One map is reused for every row; write clears it first so no value from the previous receipt
     * carries into the next row.
     */
    private Map<String, Object> row = null;
    /**
     * Column order of the CSV; CsvMapWriter emits the map's values in exactly this order and
     * writes an empty field for any key not in the map.
     */
    private String[] header = null;
    
    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject parentReceipt, JSONObject tipCancelReceipt) {
        // Rejects calls made before a successful createFile. row is assigned last there, so a
        // createFile that failed partway still fails this check and write returns an error without
        // touching the file.
        if (file == null || csvWriter == null || this.row == null || header == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonkopfAbrKreis_AllocationGroups.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        try {
            row.clear();
            row.put("Z_KASSE_ID", receipt.getCashboxId());
            row.put("Z_ERSTELLUNG", Utility.formatDateTime(daldaFen.getDate(), dateFormat));
            row.put("Z_NR", Utility.parseIntOptional(daldaFen.getNumber(), true, 0));
            row.put("BON_ID", Long.toString(receipt.getId()));
            row.put("ABRECHNUNGSKREIS", receipt.getCustomerId());
            
            csvWriter.write(row, header);
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonkopfAbrKreis_AllocationGroups.write: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("allocation_groups.csv write: " + e.getClass().toString() + " " + e.getMessage());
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
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonkopfAbrKreis_AllocationGroups.closeFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return null;
        }
        
        // Null comes back only when closing throws; if createFile was never called, file is still
        // null and that null is returned as well.
        return file;
    }

    @Override
    public Message createFile(File destinationPath) {
        try {
            this.file = new File(destinationPath.getAbsolutePath() + File.separator + "allocation_groups.csv");
            // Double-quote as quote character, semicolon as field separator and CRLF as line
            // ending.
            CsvPreference csvFormat = new CsvPreference.Builder('"', ';', "\r\n").build();
            // Passing false truncates any existing file of the same name. ISO-8859-1 is the output
            // encoding, so the OutputStreamWriter substitutes its replacement byte for characters
            // outside Latin-1.
            final OutputStreamWriter csvFileWriter = new OutputStreamWriter(new FileOutputStream(this.file, false), "ISO-8859-1");
            this.csvWriter = new CsvMapWriter(csvFileWriter, csvFormat);
            List<String> list = new ArrayList<>();
            list.add("Z_KASSE_ID");
            list.add("Z_ERSTELLUNG");
            list.add("Z_NR");
            list.add("BON_ID");
            list.add("ABRECHNUNGSKREIS");
            
            // The header goes out once, here, so it is the first line of the file before any write
            // call adds rows.
            header = list.toArray(new String[1]);
            csvWriter.writeHeader(header);
            
            this.row = new HashMap<>();
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonkopfAbrKreis_AllocationGroups.createFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("allocation_groups.csv open: " + e.getClass().toString() + " " + e.getMessage());
        }
        
        return Message.empty();
    }
}
