/*
 * Accumulates one closing row per cashbox and DaldaFen id over a series of write calls, summing
 * paid amounts, and writes the rows to cashpointclosing.csv in closeFile. createFile opens the
 * semicolon-separated ISO-8859-1 writer, writes the header, and creates the row map and record
 * list. write needs those fields and returns an internal error without them. Each record's
 * descriptive values come from the first receipt of its closing and from the exportParameters
 * JSON, while its two totals grow with every receipt. closeFile writes all records in creation
 * order and then closes the writer.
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
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

public class CashpointClosingExport implements ExportWriter {
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private File file = null;
    private ICsvMapWriter csvWriter = null;
    private Map rowMap = null;
    /**
     * One pending output row. Every field except the two payment totals is fixed when the record
     * is created.
     */
    private static class ClosingRecord {
        String cashboxId = "";
        long sequence = -1;
        DateTime createdAt = null;
        String closingNumber = "";
        DateTime bookingDate = null;
        long firstId = -1;
        long lastId = -1;
        String companyName = "";
        String companyStreet = "";
        String companyPostalCode = "";
        String companyCity = "";
        String countryCode = "";
        String companyTaxId = "";
        String companyVatNumber = "";
        /**
         * Running sums kept as doubles and rounded to two decimals only when written out.
         */
        double totalPayments = 0.0d;
        double cashPayments = 0.0d;
    }
    private List<ClosingRecord> records;

    private String[] header = null;

    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject exportParameters,  JSONObject exportSettings) {

        if(file == null || csvWriter == null || rowMap == null || header == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammAbschluss_CashpointClosing.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        try {
            ClosingRecord record = null;
            // A record matches when its stored cashbox id equals the receipt's cashbox id and its
            // sequence equals the closing id. If nothing matches, a new record is appended.
            for(ClosingRecord rec : records) {
                if(rec.cashboxId.equals(receipt.getCashboxId()) && rec.sequence == daldaFen.getId()) {
                    record = rec;
                    break;
                }
            }
            if(record == null) {
                record = new ClosingRecord();
                record.cashboxId = daldaFen.getCashboxId();
                record.sequence = daldaFen.getId();
                record.createdAt = daldaFen.getDate();
                record.closingNumber = daldaFen.getNumber();
                // The business day start fills Z_BUCHUNGSTAG, and the first and last receipt ids
                // fill Z_START_ID and Z_ENDE_ID.
                record.bookingDate = daldaFen.getBusinessDayStart();
                record.firstId = daldaFen.getReceiptIdFrom();
                record.lastId = daldaFen.getReceiptIdTo();
                record.companyName = JsonHelper.getStringOrDefault(exportParameters, "companyName", "");
                record.companyStreet = JsonHelper.getStringOrDefault(exportParameters, "companyStreet", "");
                record.companyPostalCode = JsonHelper.getStringOrDefault(exportParameters, "companyPostalCode", "");
                record.companyCity = JsonHelper.getStringOrDefault(exportParameters, "companyCity", "");
                // The country code from the parameters is mapped through Country.fromCode to its
                // alpha-3 form.
                record.countryCode = Country.fromCode(JsonHelper.getStringOrDefault(exportParameters, "companyCountryCode", "")).getAlpha3();
                record.companyTaxId = JsonHelper.getStringOrDefault(exportParameters, "companyFiscalTaxID", "");
                record.companyVatNumber = JsonHelper.getStringOrDefault(exportParameters, "companyVATNumber", "");

                records.add(record);
            }
            // Every receipt adds its paid amount to the total, and only receipts with an empty
            // payment method also count as cash. For example, 10.00 with an empty method plus 5.50
            // with a named method gives a total of 15.50 and a cash total of 10.00.
            record.totalPayments += receipt.getAmountPaid();
            if(receipt.getPaymentMethod().isEmpty()) {
                record.cashPayments += receipt.getAmountPaid();
            }
        }
        catch (Exception e) {
            // Failures come back as an error message naming cashpointclosing.csv. Amounts added
            // before the failure remain in the record.
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammAbschluss_CashpointClosing.write: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("cashpointclosing.csv write: " + e.getClass().toString() + " " + e.getMessage());
        }
        return Message.empty();
    }

    @Override
    public File closeFile() {
        try {
            for(ClosingRecord record : records) {
                rowMap.clear();
                rowMap.put("Z_KASSE_ID", record.cashboxId);
                rowMap.put("Z_ERSTELLUNG", Utility.formatDateTime(record.createdAt, dateFormat));
                rowMap.put("Z_NR", Utility.parseIntOptional(record.closingNumber, true, 0));
                rowMap.put("Z_BUCHUNGSTAG", Utility.formatDateTime(record.bookingDate, dateFormat));
                // The same constant value is written in every row.
                rowMap.put("TAXONOMIE_VERSION", "2.0");
                // The receipt id range is written as plain decimal text.
                rowMap.put("Z_START_ID", Long.toString(record.firstId));
                rowMap.put("Z_ENDE_ID", Long.toString(record.lastId));
                rowMap.put("NAME", record.companyName);
                rowMap.put("STRASSE", record.companyStreet);
                rowMap.put("PLZ", record.companyPostalCode);
                rowMap.put("ORT", record.companyCity);
                rowMap.put("LAND", record.countryCode);
                rowMap.put("STNR", record.companyTaxId);
                rowMap.put("USTID", record.companyVatNumber);
                // Both totals are formatted with formatRounded, using 2 decimal places and
                // Utility.TWO_DECIMAL_FORMAT.
                rowMap.put("Z_SE_ZAHLUNGEN", Utility.formatRounded(record.totalPayments, 2, Utility.TWO_DECIMAL_FORMAT));
                rowMap.put("Z_SE_BARZAHLUNGEN", Utility.formatRounded(record.cashPayments, 2, Utility.TWO_DECIMAL_FORMAT));

                // Columns follow the header order, so map keys must match the header names
                // exactly.
                csvWriter.write(rowMap, header);
            }
            if(csvWriter != null) {
                csvWriter.close();
            }
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammAbschluss_CashpointClosing.closeFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            if (csvWriter != null) {
                try {
                    csvWriter.close();
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        return file;
    }


    @Override
    public Message createFile(File path) {
        try {
            file = new File(path.getAbsolutePath() + File.separator + "cashpointclosing.csv");

            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
            // Uses '"' as the quote, ';' as the separator and CRLF line endings; characters
            // outside ISO-8859-1 are replaced by the writer.
            csvWriter = new CsvMapWriter(out, new CsvPreference.Builder('\"', ';', "\r\n").build());

            List<String> headersList = new ArrayList<>();
            headersList.add("Z_KASSE_ID");
            headersList.add("Z_ERSTELLUNG");
            headersList.add("Z_NR");
            headersList.add("Z_BUCHUNGSTAG");
            headersList.add("TAXONOMIE_VERSION");
            headersList.add("Z_START_ID");
            headersList.add("Z_ENDE_ID");
            headersList.add("NAME");
            headersList.add("STRASSE");
            headersList.add("PLZ");
            headersList.add("ORT");
            headersList.add("LAND");
            headersList.add("STNR");
            headersList.add("USTID");
            headersList.add("Z_SE_ZAHLUNGEN");
            headersList.add("Z_SE_BARZAHLUNGEN");
            header = headersList.toArray(new String[1]);

            csvWriter.writeHeader(header);
            rowMap = new HashMap<>();
            // A new record list, so a reused instance starts each file with no buffered rows.
            records = new ArrayList<>();

            return Message.empty();
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammAbschluss_CashpointClosing.createFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("cashpointclosing.csv open: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

}
