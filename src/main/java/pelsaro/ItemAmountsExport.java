/*
 * Writes a semicolon-separated CSV of price-determination rows, one base-price row and one
 * surcharge-or-discount row for each receipt position that carries discounts, each row with gross,
 * net and tax amounts. createFile opens the file, writes the header and creates the shared row map
 * and header array. write is then called once per receipt and appends rows, and closeFile closes
 * the writer and returns the file. write refuses to run until createFile has set all four fields,
 * and each instance holds the state of exactly one export file.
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

public class ItemAmountsExport implements ExportWriter {
    /**
     * Joda-Time pattern for local date and time followed by a numeric zone offset such as +0100.
     */
    private final static DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private File file = null;
    private ICsvMapWriter writer = null;
    /**
     * Scratch map reused for every row; write clears it once per position and then overwrites only
     * TYP and the amount columns between the two rows it emits.
     */
    private Map row = null;
    private String[] headers = null;

    public ItemAmountsExport() {
    }

    @Override
    public Message createFile(File dtdDir) {
        try {
            file = new File(dtdDir.getAbsolutePath() + File.separator + "itemamounts.csv");
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
            writer = new CsvMapWriter(out, new CsvPreference.Builder('"', ';', "\r\n").build());

            List headersList = new ArrayList();
            headersList.add("Z_KASSE_ID");
            headersList.add("Z_ERSTELLUNG");
            headersList.add("Z_NR");
            headersList.add("BON_ID");
            headersList.add("POS_ZEILE");
            headersList.add("TYP");
            headersList.add("UST_SCHLUESSEL");
            headersList.add("PF_BRUTTO");
            headersList.add("PF_NETTO");
            headersList.add("PF_UST");
            // The order of this array fixes the column order, because CsvMapWriter looks up each
            // header name in the row map.
            headers = (String[])(headersList.toArray(new String[1]));

            writer.writeHeader(headers);
            row = new HashMap();
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonposPreisfindung_ItemAmounts.createFile: failed with "+e.getClass().toString()+" "+e.getMessage());
            return Message.newError().setText("itemamounts.csv open: "+e.getClass().toString()+" "+e.getMessage());
        }
        return Message.empty();
    }

    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject posClasses, JSONObject authBonus) {
        // All four fields are set only by a successful createFile, so this stops a write that
        // comes before createFile or after it failed.
        if(file == null || writer == null || row == null || headers == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonposPreisfindung_ItemAmounts.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        try {
            for(ReceiptPosition pos : receipt.getPositions()) {
                // Deleted and canceled positions are left out of this table.
                if(pos.getStatus() == ReceiptStatus.DELETED || pos.getStatus() == ReceiptStatus.CANCELED) {
                    continue;
                }

                // only positions with discounts get price determination rows
                List discounts = pos.getDiscounts();
                if(discounts == null || discounts.size() == 0) {
                    continue;
                }

                row.clear();
                row.put("Z_KASSE_ID", receipt.getCashboxId());
                row.put("Z_ERSTELLUNG", Utility.formatDateTime(daldaFen.getDate(), dateFormat));
                row.put("Z_NR", Utility.parseIntOptional(daldaFen.getNumber(), true, 0));
                row.put("BON_ID", Long.toString(receipt.getId()));
                row.put("POS_ZEILE", pos.getId());

                // The tax key and the identifying fields above stay in row for both rows written
                // below.
                int taxKey = TaxKeyHelper.taxKey(pos);
                row.put("UST_SCHLUESSEL", taxKey);

                // base price row
                row.put("TYP", "Grundpreis");
                double amountGross = pos.getGrossAfterDiscount(false);
                double amountNet = pos.getNetAfterDiscount(false);
                // Amounts are rounded to four places and formatted with the five-decimal pattern;
                // PF_UST is the gross minus net difference, not a separately stored tax figure.
                row.put("PF_BRUTTO", Utility.formatRounded(amountGross, 4, Utility.FIVE_DECIMAL_FORMAT));
                row.put("PF_NETTO", Utility.formatRounded(amountNet, 4, Utility.FIVE_DECIMAL_FORMAT));
                row.put("PF_UST", Utility.formatRounded(amountGross-amountNet, 4, Utility.FIVE_DECIMAL_FORMAT));
                writer.write(row, headers);

                // surcharge or discount row
                amountGross = pos.getGrossWithDiscount(false) * -1.0;
                amountNet = pos.getDiscountAmount(false) * -1.0;
                if(amountGross > 0.0) {
                    row.put("TYP", "Aufschlag");
                } else {
                    row.put("TYP", "Rabatt");
                }
                row.put("PF_BRUTTO", Utility.formatRounded(amountGross, 4, Utility.FIVE_DECIMAL_FORMAT));
                row.put("PF_NETTO", Utility.formatRounded(amountNet, 4, Utility.FIVE_DECIMAL_FORMAT));
                row.put("PF_UST", Utility.formatRounded(amountGross-amountNet, 4, Utility.FIVE_DECIMAL_FORMAT));
                writer.write(row, headers);
            }
        } catch (Exception e) {
            // Any exception stops the loop, and rows already written for this receipt stay in the
            // file.
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonposPreisfindung_ItemAmounts.write: failed with "+e.getClass().toString()+" "+e.getMessage());
            return Message.newError().setText("itemamounts.csv write: "+e.getClass().toString()+" "+e.getMessage());
        }
        return Message.empty();
    }

    @Override
    public File closeFile() {
        try {
            // writer is null if createFile failed before creating it; in that case the file
            // reference set earlier is still returned.
            if(writer != null) {
                writer.close();
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonposPreisfindung_ItemAmounts.closeFile: failed with "+e.getClass().toString()+" "+e.getMessage());
            // Returning null instead of the file marks the close as failed.
            return null;
        }
        return file;
    }
}
