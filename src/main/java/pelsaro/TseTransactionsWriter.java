/*
 * Writes one transactions_tse.csv row per receipt, combining the receipt, its closing run and the
 * TSE transaction JSON. With no TSE JSON only the register, closing time, closing number and
 * receipt id columns are filled. Between calls the writer remembers the last closing run, the last
 * transaction number and the last TSE id, and uses them to fill a missing TSE id or a missing
 * transaction number. Those fallbacks therefore depend on write being called in receipt order.
 * createFile must run before write, and closeFile returns the file or null on failure.
 */
package pelsaro;

import app.core.AppLog;
import app.model.DaldaFen;
import app.model.Receipt;
import app.util.JsonHelper;
import app.util.Message;
import app.util.Utility;
import com.brideto.cashbox.samposone.R;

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

public class TseTransactionsWriter implements ExportWriter {

    private static final DateTimeFormatter isoDateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Prints the time to whole seconds followed by the literal text .000Z; this formatter prints
     * no real zone offset.
     */
    private static final DateTimeFormatter isoDateTimeMillisFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'.000Z'");

    private File outputFile = null;
    private ICsvMapWriter csvWriter = null;
    private Map rowValues = null;
    private String[] headerNames = null;

    /**
     * Holds the id of the closing run seen last, despite its name; it is set only in write.
     */
    private long lastBonId = -1;
    /**
     * -1 means no transaction number is known to continue from.
     */
    private int lastTanr = -1;
    /**
     * Empty until a receipt with a certificate id is written; it is not cleared when a new closing
     * run starts.
     */
    private String lastTseId = "";

    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject receiptJson, JSONObject tseJson) {
        if (outputFile == null || csvWriter == null || rowValues == null || headerNames == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_TseTransaktionen_TransactionsTse.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        try {
            // A new closing run drops the remembered transaction number, so a missing number is
            // never filled from a different run.
            if (daldaFen.getId() != lastBonId) {
                lastTanr = -1;
                lastBonId = daldaFen.getId();
            }
            rowValues.clear();
            rowValues.put("Z_KASSE_ID", receipt.getCashboxId());
            rowValues.put("Z_ERSTELLUNG", Utility.formatDateTime(daldaFen.getDate(), isoDateTimeFormat));
            // The closing number string goes through Utility.parseIntOptional with 0 passed as the
            // default.
            rowValues.put("Z_NR", Utility.parseIntOptional(daldaFen.getNumber(), true, 0));
            rowValues.put("BON_ID", Long.toString(receipt.getId()));

            // Without TSE JSON all TSE columns are left out of the map, but the row is still
            // written below.
            if (tseJson != null) {
                String error = JsonHelper.getStringOrDefault(tseJson, "message", "");
                rowValues.put("TSE_TA_FEHLER", error);
                String tseId = "";
                // A certificate id of -1 means the receipt has none.
                if (receipt.getCertificateId() != -1) {
                    tseId = Long.toString(receipt.getCertificateId());
                }
                // Reuse the previous TSE id if this receipt has none.
                if (tseId.isEmpty() && !lastTseId.isEmpty()) {
                    tseId = lastTseId;
                }
                rowValues.put("TSE_ID", tseId);
                // Example: a receipt with certificate 7 followed by one without gives both rows
                // TSE_ID 7.
                lastTseId = tseId;
                // A missing or unparsable transactionNumber yields -1.
                int tanr = Utility.parseIntOrDefault(JsonHelper.getStringOrDefault(tseJson, "transactionNumber", null), -1);
                // Gaps are filled only for this exact error text; any other error keeps the number
                // at -1.
                if(tanr == -1 && error.equals("Interner Fehler! No TSE serialnumber!"))
                {
                    // Missing transaction number: continue counting from the previous one, if known.
                    if(lastTanr != -1) {
                        // Example: the last number was 41, so this receipt gets 42, and a second
                        // gap right after gets 43.
                        ++lastTanr;
                        tanr = lastTanr;
                        AppLog.warnTagged("Speedy", "PelsaRoExport_File_TseTransaktionen_TransactionsTse.write: " +
                                ("filled TANr gap in daldaFenNR " + daldaFen.getNumber() + " with TANr " + tanr));
                    } else {
                        AppLog.warnTagged("Speedy", "PelsaRoExport_File_TseTransaktionen_TransactionsTse.write: " +
                                ("cannot fill TANr gap in daldaFenNR " + daldaFen.getNumber()));
                    }
                }
                // -1 is written as an empty field; any other value goes into the map as an
                // Integer.
                rowValues.put("TSE_TANR", tanr == -1 ? "" : tanr);
                // This is stored even when still -1, so after a gap that could not be filled,
                // later gaps stay empty until a real number arrives.
                lastTanr = tanr;
                DateTime startDateTime = Utility.parseDateTime(JsonHelper.getStringOrDefault(tseJson, "startTimestamp", ""), Utility.ISO_DATE_TIME_FORMAT, true);
                DateTime endDateTime = Utility.parseDateTime(JsonHelper.getStringOrDefault(tseJson, "finishTimestamp", ""), Utility.ISO_DATE_TIME_FORMAT, true);
                // Fall back to the receipt time if a timestamp is missing.
                if (startDateTime == null) {
                    startDateTime = receipt.getDateTime();
                }
                if (endDateTime == null) {
                    endDateTime = receipt.getDateTime();
                }
                rowValues.put("TSE_TA_START", Utility.formatDateTimeOrNull(startDateTime, isoDateTimeMillisFormat, false));
                rowValues.put("TSE_TA_ENDE", Utility.formatDateTimeOrNull(endDateTime, isoDateTimeMillisFormat, false));
                // When processType is missing, Kassenbeleg-V1 is written.
                rowValues.put("TSE_TA_VORGANGSART", JsonHelper.getStringOrDefault(tseJson, "processType", "Kassenbeleg-V1"));
                rowValues.put("TSE_TA_SIGZ", JsonHelper.getStringOrDefault(tseJson, "signatureCounter", ""));
                rowValues.put("TSE_TA_SIG", JsonHelper.getStringOrDefault(tseJson, "signature", ""));
                rowValues.put("TSE_TA_VORGANGSDATEN", JsonHelper.getStringOrDefault(tseJson, "processData", ""));
            }

            // One row is written per call, including the reduced row for receipts without TSE
            // JSON.
            csvWriter.write(rowValues, headerNames);
        } catch (Exception e) {
            // If this is reached before the row is written, no row is added, but the remembered
            // ids may already have changed.
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_TseTransaktionen_TransactionsTse.write: failed with " +
                    e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("transactions_tse.csv write: " + e.getClass().toString() + " " + e.getMessage());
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
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_TseTransaktionen_TransactionsTse.closeFile: failed with " +
                    e.getClass().toString() + " " + e.getMessage());
            // The caller receives null instead of the file when closing fails.
            return null;
        }
        return outputFile;
    }

    @Override
    public Message createFile(File exportPath) {
        try {
            // The file name is fixed, and any existing file is overwritten because append is
            // false.
            outputFile = new File(exportPath.getAbsolutePath() + File.separator + "transactions_tse.csv");

            // OutputStreamWriter replaces characters that ISO-8859-1 cannot encode instead of
            // failing.
            OutputStreamWriter textWriter = new OutputStreamWriter(new FileOutputStream(outputFile, false), "ISO-8859-1");
            // Fields are quoted with double quotes, separated by semicolons, and each line ends
            // with CRLF.
            csvWriter = new CsvMapWriter(textWriter, new CsvPreference.Builder('"', ';', "\r\n").build());

            List headers = new ArrayList();
            headers.add("Z_KASSE_ID");
            headers.add("Z_ERSTELLUNG");
            headers.add("Z_NR");
            headers.add("BON_ID");
            headers.add("TSE_ID");
            headers.add("TSE_TANR");
            headers.add("TSE_TA_START");
            headers.add("TSE_TA_ENDE");
            headers.add("TSE_TA_VORGANGSART");
            headers.add("TSE_TA_SIGZ");
            headers.add("TSE_TA_SIG");
            headers.add("TSE_TA_FEHLER");
            headers.add("TSE_TA_VORGANGSDATEN");

            // This array fixes the column order; write fills rowValues using exactly these names.
            headerNames = (String[]) headers.toArray(new String[0]);
            csvWriter.writeHeader(headerNames);
            rowValues = new HashMap();
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_TseTransaktionen_TransactionsTse.createFile: failed with " +
                    e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("transactions_tse.csv open: " + e.getClass().toString() + " " + e.getMessage());
        }
        return Message.empty();
    }

}
