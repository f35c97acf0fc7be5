/*
 * Writes one semicolon-separated CSV line per kept receipt position, holding its tax key and its
 * gross, net and tax totals. It also adds a "b" line for each position with a deposit, and a tip
 * line for a paid read-only receipt with a positive tip. createFile opens the file, writes the
 * header and creates the row map that write reuses for every line, so createFile must succeed
 * before write is called. closeFile closes the writer and returns the file, or null when closing
 * fails.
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

public class LinesVatExport implements ExportWriter {
    private final static DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private File file = null;
    private ICsvMapWriter writer = null;
    private Map row = null;
    private String[] headers = null;

    public LinesVatExport() {
    }

    @Override
    public Message createFile(File dtdDir) {
        try {
            file = new File(dtdDir.getAbsolutePath() + File.separator + "lines_vat.csv");
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
            writer = new CsvMapWriter(out, new CsvPreference.Builder('"', ';', "\r\n").build());

            List headersList = new ArrayList();
            headersList.add("Z_KASSE_ID");
            headersList.add("Z_ERSTELLUNG");
            headersList.add("Z_NR");
            headersList.add("BON_ID");
            headersList.add("POS_ZEILE");
            headersList.add("UST_SCHLUESSEL");
            headersList.add("POS_BRUTTO");
            headersList.add("POS_NETTO");
            headersList.add("POS_UST");
            headers = (String[])(headersList.toArray(new String[1]));

            writer.writeHeader(headers);
            row = new HashMap();
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonposUSt_LinesVat.createFile: failed with "+e.getClass().toString()+" "+e.getMessage());
            return Message.newError().setText("lines_vat.csv open: "+e.getClass().toString()+" "+e.getMessage());
        }
        return Message.empty();
    }

    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject posClasses, JSONObject authBonus) {
        if(file == null || writer == null || row == null || headers == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonposUSt_LinesVat.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        try {
            long posId = 0;
            for(ReceiptPosition pos : receipt.getPositions()) {
                posId = pos.getId();
                // Deleted and canceled positions are left out of this table.
                if(pos.getStatus() == ReceiptStatus.DELETED || pos.getStatus() == ReceiptStatus.CANCELED) {
                    continue;
                }

                row.clear();
                row.put("Z_KASSE_ID", receipt.getCashboxId());
                row.put("Z_ERSTELLUNG", Utility.formatDateTime(daldaFen.getDate(), dateFormat));
                row.put("Z_NR", Utility.parseIntOptional(daldaFen.getNumber(), true, 0));
                row.put("BON_ID", Long.toString(receipt.getId()));
                row.put("POS_ZEILE", pos.getId());
                int taxKey = TaxKeyHelper.taxKey(pos);
                row.put("UST_SCHLUESSEL", taxKey);
                row.put("POS_BRUTTO", Utility.formatRounded(pos.getTotalGross(), 4, Utility.FIVE_DECIMAL_FORMAT));
                // Gross is rounded to four places, but net and tax to five, all in the
                // five-decimal format. Tax is computed from the unrounded totals, so gross 11.90
                // with net 10.00 gives 1.90000.
                row.put("POS_NETTO", Utility.formatRounded(pos.getNetTotal(), 5, Utility.FIVE_DECIMAL_FORMAT));
                row.put("POS_UST", Utility.formatRounded(pos.getTotalGross()-pos.getNetTotal(), 5, Utility.FIVE_DECIMAL_FORMAT));
                writer.write(row, headers);

                // deposit gets its own line with suffix "b"
                if(pos.getDepositPricePerUnit() != 0.0) {
                    // The deposit line keeps the position's identifying fields and tax key but
                    // takes its amounts from the total-price getters; for example, position 3
                    // becomes "3b".
                    row.put("POS_ZEILE", pos.getId()+"b");
                    row.put("UST_SCHLUESSEL", taxKey);
                    row.put("POS_BRUTTO", Utility.formatRounded(pos.getTotalGrossPrice(), 4, Utility.FIVE_DECIMAL_FORMAT));
                    row.put("POS_NETTO", Utility.formatRounded(pos.getTotalNetPrice(), 5, Utility.FIVE_DECIMAL_FORMAT));
                    row.put("POS_UST", Utility.formatRounded(pos.getTotalGrossPrice()-pos.getTotalNetPrice(), 5, Utility.FIVE_DECIMAL_FORMAT));
                    writer.write(row, headers);
                }
            }
            // tip is written as an extra line after the last position
            if(receipt.getStatusValue() == ReceiptStatus.PAYED_READONLY) {
                double tip = receipt.getAmountTipValue();
                if(tip > 0.0) {
                    row.clear();
                    row.put("Z_KASSE_ID", receipt.getCashboxId());
                    row.put("Z_ERSTELLUNG", Utility.formatDateTime(daldaFen.getDate(), dateFormat));
                    row.put("Z_NR", Utility.parseIntOptional(daldaFen.getNumber(), true, 0));
                    row.put("BON_ID", Long.toString(receipt.getId()));
                    row.put("POS_ZEILE", posId+1);
                    // The tip goes under the fixed tax key 5, with net equal to gross and zero
                    // tax.
                    row.put("UST_SCHLUESSEL", 5);
                    row.put("POS_BRUTTO", Utility.formatRounded(tip, 4, Utility.FIVE_DECIMAL_FORMAT));
                    row.put("POS_NETTO", Utility.formatRounded(tip, 5, Utility.FIVE_DECIMAL_FORMAT));
                    row.put("POS_UST", Utility.formatRounded(0.0, 5, Utility.FIVE_DECIMAL_FORMAT));
                    writer.write(row, headers);
                }
            }
        } catch (Exception e) {
            // Any exception aborts this receipt, and lines already written stay in the file.
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonposUSt_LinesVat.write: failed with "+e.getClass().toString()+" "+e.getMessage());
            return Message.newError().setText("lines_vat.csv write: "+e.getClass().toString()+" "+e.getMessage());
        }
        return Message.empty();
    }

    @Override
    public File closeFile() {
        try {
            // A failed close returns null instead of the file.
            if(writer != null) {
                writer.close();
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_BonposUSt_LinesVat.closeFile: failed with "+e.getClass().toString()+" "+e.getMessage());
            return null;
        }
        return file;
    }
}
