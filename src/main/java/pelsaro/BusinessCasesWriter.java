/*
 * Sums up business-case amounts across all receipts of an export and writes one businesscases.csv
 * row per group when the file is closed. createFile must run first: it opens the file, writes the
 * header and starts an empty totals list. Each write call only adds a receipt's position and tip
 * amounts to the in-memory totals, keyed by cash register, closing run, case type, case name and
 * tax key. closeFile then writes the totals in the order their groups first appeared, closes the
 * writer and returns the file, or null if anything fails.
 */
package pelsaro;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ReceiptStatus;
import app.model.DaldaFen;
import app.model.Receipt;
import app.model.ReceiptPosition;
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

public class BusinessCasesWriter implements ExportWriter {

    /**
     * Joda's single Z prints the zone offset without a colon, such as +0100.
     */
    private static final DateTimeFormatter isoDateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * One output row; cashRegisterId, daldaFenId, gvType, gvName and taxKey form the group key,
     * while closingDate and daldaFenNr are only carried along for output.
     */
    private static class Totals {
        String cashRegisterId = "";
        long daldaFenId = -1;
        DateTime closingDate = null;
        String daldaFenNr = "";

        String gvType = "";
        String gvName = "";
        String agencyId = "";
        int taxKey = -1;

        double netSum = 0D;
        double taxSum = 0D;
    }

    private File outputFile = null;
    private ICsvMapWriter csvWriter = null;
    /**
     * Reused for every row and cleared before each one is filled.
     */
    private Map rowValues = null;
    private String[] headerNames = null;
    /**
     * Holds Totals objects in first-seen order, which becomes the row order in the file; stays
     * null until createFile runs.
     */
    private List totals;

    /** Adds the amounts to the totals row with the same keys, creating it if needed. */
    private void accumulate(String cashRegisterId, long daldaFenId, DateTime closingDate, String daldaFenNr, String gvType, String gvName, int taxKey, double netSum, double taxSum) {
        // This is a linear search, so its cost grows with the number of rows. closingDate and
        // daldaFenNr come from the first call for a key, and agencyId stays empty.
        Totals currentTotals = null;
        for(Object o : totals) {
            Totals t = (Totals) o;
            // closingDate and daldaFenNr are not part of the match, so two calls differing only in
            // those land in the same group.
            if(t.cashRegisterId.equals(cashRegisterId) && t.daldaFenId == daldaFenId && t.gvType.equals(gvType) && t.gvName.equals(gvName) && t.taxKey == taxKey) {
                currentTotals = t;
                break;
            }
        }
        if(currentTotals == null) {
            currentTotals = new Totals();
            currentTotals.cashRegisterId = cashRegisterId;
            currentTotals.daldaFenId = daldaFenId;
            currentTotals.closingDate = closingDate;
            currentTotals.daldaFenNr = daldaFenNr;
            currentTotals.gvType = gvType;
            currentTotals.gvName = gvName;
            currentTotals.agencyId = "";
            currentTotals.taxKey = taxKey;
            totals.add(currentTotals);
        }

        // Example: positions with net 10.00/tax 1.90 and net 5.00/tax 0.95 under one key leave
        // netSum 15.00 and taxSum 2.85.
        currentTotals.netSum += netSum;
        currentTotals.taxSum += taxSum;
    }

    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject receiptJson, JSONObject tseJson) {
        // All four fields are set only by createFile, so calling write first returns an internal
        // error and leaves the totals untouched.
        if (outputFile == null || csvWriter == null || rowValues == null || headerNames == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_ZGvTyp_Businesscases.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        try {
            ReceiptPosition position;
            for (Object o : receipt.getPositions()) {
                position = (ReceiptPosition) o;
                // Deleted and canceled positions add nothing to any group.
                if (position.getStatus() == ReceiptStatus.DELETED || position.getStatus() == ReceiptStatus.CANCELED) {
                    continue;
                }
                TaxKeyHelper.Classification classification = TaxKeyHelper.classify(daldaFen, position);
                // Positions with no classification, or one marked ignored, are left out of the
                // totals.
                if(classification != null && !classification.ignored) {
                    int taxKey = TaxKeyHelper.taxKey(position);
                    accumulate(receipt.getCashboxId(), daldaFen.getId(), daldaFen.getDate(), daldaFen.getNumber(),
                            classification.type, classification.description, taxKey,
                            position.getNetTotal() + position.getTotalNetPrice(), position.getTotalTax()
                            );
                }
            }
            // A tip is counted only on PAYED_READONLY receipts and only when positive; it goes
            // into its own group with type TrinkgeldAN, an empty name, tax key 5 and no tax, so a
            // tip of 2.00 adds 2.00 net and 2.00 gross.
            if (receipt.getStatusValue() == ReceiptStatus.PAYED_READONLY) {
                double tip = receipt.getAmountTipValue();
                if (tip > 0D) {
                    accumulate(receipt.getCashboxId(), daldaFen.getId(), daldaFen.getDate(), daldaFen.getNumber(),
                            "TrinkgeldAN", "", 5, tip, 0D);
                }
            }
        } catch (Exception e) {
            // Positions accumulated before the exception stay in the totals, so a receipt that
            // fails midway is still partly counted.
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_ZGvTyp_Businesscases.write: failed with " +
                    e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("businesscases.csv write: " + e.getClass().toString() + " " + e.getMessage());
        }
        return Message.empty();
    }

    @Override
    public File closeFile() {
        try {
            Totals t;
            // Rows are written only here; until closeFile runs, the file holds just the header
            // line.
            for(Object o : totals) {
                t = (Totals) o;

                rowValues.clear();
                rowValues.put("Z_KASSE_ID", t.cashRegisterId);
                rowValues.put("Z_ERSTELLUNG", Utility.formatDateTime(t.closingDate, isoDateTimeFormat));
                // Z_NR is the closing-run number string converted through
                // Utility.parseIntOptional, with 0 passed as the default.
                rowValues.put("Z_NR", Utility.parseIntOptional(t.daldaFenNr, true, 0));
                rowValues.put("GV_TYP", t.gvType);
                rowValues.put("GV_NAME", t.gvName);
                rowValues.put("AGENTUR_ID", t.agencyId);
                rowValues.put("UST_SCHLUESSEL", Integer.toString(t.taxKey));
                // Gross is net plus tax before rounding, so it can differ by a cent from the
                // rounded net plus the rounded tax.
                rowValues.put("Z_UMS_BRUTTO", Utility.formatRounded(t.netSum + t.taxSum, 2, Utility.TWO_DECIMAL_FORMAT));
                rowValues.put("Z_UMS_NETTO", Utility.formatRounded(t.netSum, 2, Utility.TWO_DECIMAL_FORMAT));
                rowValues.put("Z_UST", Utility.formatRounded(t.taxSum, 2, Utility.TWO_DECIMAL_FORMAT));

                csvWriter.write(rowValues, headerNames);
            }

            if (csvWriter != null) {
                csvWriter.close();
            }
        } catch (Exception e) {
            // If closeFile runs without createFile, totals is null and the loop throws, which ends
            // up here.
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_ZGvTyp_Businesscases.closeFile: failed with " +
                    e.getClass().toString() + " " + e.getMessage());
            // The writer is still closed on failure, and any error from that close is swallowed so
            // null is returned.
            if (csvWriter != null) {
                try {
                    csvWriter.close();
                } catch (Exception ignored) {
                }
            }
            return null;
        }
        return outputFile;
    }

    @Override
    public Message createFile(File exportPath) {
        try {
            // The file name is fixed and any existing file is overwritten, because the stream is
            // opened with append set to false.
            outputFile = new File(exportPath.getAbsolutePath() + File.separator + "businesscases.csv");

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
            headers.add("GV_TYP");
            headers.add("GV_NAME");
            headers.add("AGENTUR_ID");
            headers.add("UST_SCHLUESSEL");
            headers.add("Z_UMS_BRUTTO");
            headers.add("Z_UMS_NETTO");
            headers.add("Z_UST");

            // This array fixes the column order; closeFile looks up each column in rowValues by
            // exactly these names.
            headerNames = (String[]) headers.toArray(new String[0]);
            csvWriter.writeHeader(headerNames);
            rowValues = new HashMap();

            // Starting a new list here means each export begins with no groups.
            totals = new ArrayList();
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_ZGvTyp_Businesscases.createFile: failed with " +
                    e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("businesscases.csv open: " + e.getClass().toString() + " " + e.getMessage());
        }
        return Message.empty();
    }

}
