/*
 * Collects one cash register row per DaldaFen closing over a series of write calls, and emits the
 * rows as cashregister.csv when the file is closed. createFile must run first. It opens the
 * semicolon-separated ISO-8859-1 writer, writes the header, and creates the shared row map and
 * record list that write and closeFile depend on. Each write call finds or creates the record for
 * the closing's id and may set that record's no-VAT flag from the receipt's positions. closeFile
 * then writes every record in creation order and closes the writer.
 */
package pelsaro;

import android.os.Build;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ReceiptStatus;
import app.model.DaldaFen;
import app.model.CurrencyCodes;
import app.model.Receipt;
import app.model.ReceiptPosition;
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
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

public class CashRegisterExport implements ExportWriter {
    /**
     * In this Joda pattern the trailing Z prints the zone offset without a colon, such as +0100.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private File file = null;
    private ICsvMapWriter csvWriter = null;
    /**
     * Reused for every CSV row and cleared before each row is filled, so no value carries over
     * from one row to the next.
     */
    private Map rowMap = null;
    /**
     * Holds the values for one pending output row. They are captured from the first receipt seen
     * for a closing, and only noVatAssignment changes afterwards.
     */
    private static class RegisterRecord {
        long sequence = -1;
        String locationId = "";
        DateTime createdAt = null;
        String closingNumber = "";
        String manufacturer = "";
        String model = "";
        String serialNumber = "";
        String appTitle = "";
        String appVersion = "";
        String baseCurrencyCode = "";
        boolean noVatAssignment = false;
    }
    /**
     * Records are kept in first-seen order, which is the order of the output rows.
     */
    private List<RegisterRecord> records;

    private String[] header = null;

    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject exportParameters,  JSONObject exportSettings) {

        // All four fields are set only by createFile, so a write call before a successful
        // createFile ends here with an internal error message.
        if(file == null || csvWriter == null || rowMap == null || header == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammKassen_CashRegister.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        try {
            rowMap.clear();
            RegisterRecord record = null;
            for(RegisterRecord rec : records) {
                if(rec.sequence == daldaFen.getId()) {
                    record = rec;
                    break;
                }
            }
            // Device, app and currency values are taken once, from the first receipt of the
            // closing. Later receipts of the same closing do not change them.
            if(record == null) {
                record = new RegisterRecord();
                record.sequence = daldaFen.getId();
                record.locationId = receipt.getCashboxId();
                record.createdAt = daldaFen.getDate();
                record.closingNumber = daldaFen.getNumber();
                record.manufacturer = Build.MANUFACTURER + ", " + Build.BRAND;
                record.model = Build.MODEL;
                record.serialNumber = daldaFen.getCashboxId();
                record.appTitle = JsonHelper.getStringOrDefault(exportParameters, "appTitle", "");
                record.appVersion = JsonHelper.getStringOrDefault(exportParameters, "installedVersionName", "");
                record.baseCurrencyCode = CurrencyCodes.toIsoCurrency(daldaFen.getCurrency(), false);
                // Starts cleared, and the loop below can only set it. Once a closing is flagged,
                // it stays flagged for all its later receipts.
                record.noVatAssignment = false;
                records.add(record);
            }

            // Deleted and canceled positions are ignored. The first remaining position with type 4
            // sets the flag and ends the scan, because further matches cannot change the result.
            for (ReceiptPosition p : receipt.getPositions()) {
                if(p.getStatus() == ReceiptStatus.DELETED || p.getStatus() == ReceiptStatus.CANCELED) {
                    continue;
                }

                if(p.getPosType() == 4) {
                    // no UST assignment
                    record.noVatAssignment = true;
                    break;
                }
            }
        }
        catch (Exception e) {
            // Any failure is returned as an error message naming the file. A record added before
            // the failure stays in the list.
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammKassen_CashRegister.write: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("cashregister.csv write: " + e.getClass().toString() + " " + e.getMessage());
        }
        return Message.empty();
    }

    @Override
    public File closeFile() {
        try {
            for(RegisterRecord record : records) {
                rowMap.clear();
                rowMap.put("Z_KASSE_ID", record.locationId);
                rowMap.put("Z_ERSTELLUNG", Utility.formatDateTime(record.createdAt, dateFormat));
                // The closing number text is converted with Utility.parseIntOptional, passing 0 as
                // the default argument.
                rowMap.put("Z_NR", Utility.parseIntOptional(record.closingNumber, true, 0));
                rowMap.put("KASSE_BRAND", record.manufacturer);
                rowMap.put("KASSE_MODELL", record.model);
                rowMap.put("KASSE_SERIENNR", record.serialNumber);
                rowMap.put("KASSE_SW_BRAND", record.appTitle);
                rowMap.put("KASSE_SW_VERSION", record.appVersion);
                rowMap.put("KASSE_BASISWAEH_CODE", record.baseCurrencyCode);
                // The flag is written as "1" when set and as an empty field otherwise.
                rowMap.put("KEINE_UST_ZUORDNUNG", record.noVatAssignment ? "1" : "");

                // The header array fixes the column order, so every map key must match a header
                // name exactly.
                csvWriter.write(rowMap, header);
            }
            if(csvWriter != null) {
                csvWriter.close();
            }
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammKassen_CashRegister.closeFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            // Best-effort close that releases the file handle; a second failure is ignored and
            // null is still returned.
            try {
                if(csvWriter != null) {
                    csvWriter.close();
                }
            }
            catch (Exception ignored) {
            }
            return null;
        }

        return file;
    }


    @Override
    public Message createFile(File path) {
        try {
            file = new File(path.getAbsolutePath() + File.separator + "cashregister.csv");

            // OutputStreamWriter replaces characters that ISO-8859-1 cannot represent rather than
            // failing.
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
            // Uses '"' as the quote character, ';' as the field separator and CRLF line endings.
            csvWriter = new CsvMapWriter(out, new CsvPreference.Builder('\"', ';', "\r\n").build());

            List<String> headersList = new ArrayList<>();
            headersList.add("Z_KASSE_ID");
            headersList.add("Z_ERSTELLUNG");
            headersList.add("Z_NR");
            headersList.add("KASSE_BRAND");
            headersList.add("KASSE_MODELL");
            headersList.add("KASSE_SERIENNR");
            headersList.add("KASSE_SW_BRAND");
            headersList.add("KASSE_SW_VERSION");
            headersList.add("KASSE_BASISWAEH_CODE");
            headersList.add("KEINE_UST_ZUORDNUNG");
            header = headersList.toArray(new String[1]);

            csvWriter.writeHeader(header);
            rowMap = new HashMap<>();
            // Starts each file with an empty record list, so rows from an earlier file on the same
            // instance are dropped.
            records = new ArrayList<>();

            return Message.empty();
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammKassen_CashRegister.createFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("cashregister.csv open: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

}
