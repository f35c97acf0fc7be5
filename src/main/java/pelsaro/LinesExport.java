/*
 * Writes one semicolon-separated CSV line per kept receipt position, describing the item sold: its
 * text, transaction type and name, product and group, quantity and unit gross price. A position
 * with a non-zero deposit gets a second line with the suffix "b". A paid read-only receipt with a
 * positive tip gets a closing tip line, numbered one past the last position. createFile must run
 * first to open the file, write the header and create the shared row map; write is then called
 * once per receipt, and closeFile closes the writer and returns the file, or null if closing
 * failed.
 */
package pelsaro;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;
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

public class LinesExport implements ExportWriter {
    private final static DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private File file = null;
    private ICsvMapWriter writer = null;
    /**
     * Scratch map reused for every line. A deposit line inherits every field of the line just
     * written and overwrites only some of them.
     */
    private Map row = null;
    private String[] headers = null;

    public LinesExport() {
    }

    @Override
    public Message createFile(File dtdDir) {
        try {
            file = new File(dtdDir.getAbsolutePath() + File.separator + "lines.csv");
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
            writer = new CsvMapWriter(out, new CsvPreference.Builder('"', ';', "\r\n").build());

            List headersList = new ArrayList();
            headersList.add("Z_KASSE_ID");
            headersList.add("Z_ERSTELLUNG");
            headersList.add("Z_NR");
            headersList.add("BON_ID");
            headersList.add("POS_ZEILE");
            headersList.add("GUTSCHEIN_NR");
            headersList.add("ARTIKELTEXT");
            headersList.add("POS_TERMINAL_ID");
            headersList.add("GV_TYP");
            headersList.add("GV_NAME");
            headersList.add("INHAUS");
            headersList.add("P_STORNO");
            headersList.add("AGENTUR_ID");
            headersList.add("ART_NR");
            headersList.add("GTIN");
            headersList.add("WARENGR_ID");
            headersList.add("WARENGR");
            headersList.add("MENGE");
            headersList.add("FAKTOR");
            headersList.add("EINHEIT");
            headersList.add("STK_BR");
            // Header order is the column order in the file; CsvMapWriter fills each column from
            // the row entry with that key.
            headers = (String[])(headersList.toArray(new String[1]));

            writer.writeHeader(headers);
            row = new HashMap();
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_Bonpos_Lines.createFile: failed with "+e.getClass().toString()+" "+e.getMessage());
            return Message.newError().setText("lines.csv open: "+e.getClass().toString()+" "+e.getMessage());
        }
        return Message.empty();
    }

    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject posClasses, JSONObject authBonus) {
        if(file == null || writer == null || row == null || headers == null) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_Bonpos_Lines.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        try {
            // Holds the id of the last position visited, deleted and ignored ones included, so the
            // tip line can number itself after it. It stays 0 for a receipt with no positions,
            // which gives a tip line numbered 1.
            long posId = 0;
            for(ReceiptPosition pos : receipt.getPositions()) {
                posId = pos.getId();
                // Canceled positions are kept here and flagged in P_STORNO, unlike in the VAT and
                // price-determination tables; only deleted ones are dropped.
                if(pos.getStatus() == ReceiptStatus.DELETED) {
                    continue;
                }

                row.clear();

                // The classification supplies the id, type and name written below; a null result
                // or one marked ignored leaves the position out of this file.
                TaxKeyHelper.Classification classification = TaxKeyHelper.classify(daldaFen, pos);
                if(classification == null || classification.ignored) {
                    continue;
                }

                row.put("Z_KASSE_ID", receipt.getCashboxId());
                row.put("Z_ERSTELLUNG", Utility.formatDateTime(daldaFen.getDate(), dateFormat));
                row.put("Z_NR", Utility.parseIntOptional(daldaFen.getNumber(), true, 0));
                row.put("BON_ID", Long.toString(receipt.getId()));
                row.put("POS_ZEILE", pos.getId());
                row.put("GUTSCHEIN_NR", classification.id);
                String desc = pos.getPosTextShort();
                // Empty text gets a placeholder. Newlines become spaces and semicolons become
                // commas, so the text never breaks a line or holds the delimiter. The text is then
                // cut to 255 characters, so a 300-character text keeps its first 255.
                if(desc == null || desc.length() == 0) {
                    desc = "<empty>";
                }
                desc = desc.replace("\n", " ");
                desc = desc.replace(";", ",");
                if(desc.length() > 255) {
                    desc = desc.substring(0, 255);
                }
                row.put("ARTIKELTEXT", desc);
                row.put("POS_TERMINAL_ID", "");
                row.put("GV_TYP", classification.type);
                row.put("GV_NAME", classification.description);
                // Tax mode 1 yields "1"; any other mode yields "0".
                row.put("INHAUS", receipt.getTaxModeValue() == 1 ? "1" : "0");
                // Set when either the whole receipt or this position is canceled; otherwise the
                // cell is empty rather than "0".
                row.put("P_STORNO", (receipt.getStatusValue() == ReceiptStatus.CANCELED || pos.getStatus() == ReceiptStatus.CANCELED) ? "1" : "");
                row.put("AGENTUR_ID", "");
                row.put("ART_NR", pos.getProductId());
                row.put("GTIN", "");
                // A product group id of -1 is written as an empty cell.
                row.put("WARENGR_ID", pos.getProductGroupId() == -1 ? "" : pos.getProductGroupId());
                row.put("WARENGR", pos.getProductGroup().getText());
                // Quantity is rounded to three decimals; the unit price uses four-place rounding
                // in the five-decimal format.
                row.put("MENGE", Utility.formatRounded(pos.getQuantity(), 3, Utility.THREE_DECIMAL_FORMAT));
                row.put("FAKTOR", 1);
                row.put("EINHEIT", pos.getQuantityUnit());
                row.put("STK_BR", Utility.formatRounded(pos.getSalesPriceGross(), 4, Utility.FIVE_DECIMAL_FORMAT));
                writer.write(row, headers);

                // deposit gets its own line with suffix "b"
                if(pos.getDepositPricePerUnit() != 0.0) {
                    // The sign of the position's net total decides between deposit and deposit
                    // refund; a total of exactly zero counts as a deposit.
                    if(pos.getTotalNetPrice() >= 0) {
                        row.put("GV_TYP", "Pfand");
                        row.put("GV_NAME", "");
                    } else {
                        row.put("GV_TYP", "PfandRueckzahlung");
                        row.put("GV_NAME", "");
                    }
                    // For example, position 7 gives deposit line "7b". GUTSCHEIN_NR and ART_NR are
                    // reset here, while ARTIKELTEXT, INHAUS, P_STORNO and the group columns keep
                    // the position's values.
                    row.put("POS_ZEILE", pos.getId()+"b");
                    row.put("GUTSCHEIN_NR", "");
                    row.put("ART_NR", "<empty>");
                    row.put("MENGE", Utility.formatRounded(pos.getQuantity(), 3, Utility.THREE_DECIMAL_FORMAT));
                    row.put("FAKTOR", "1");
                    row.put("EINHEIT", pos.getQuantityUnit());
                    // STK_BR now holds the deposit's gross price instead of the item's price.
                    row.put("STK_BR", Utility.formatRounded(pos.getDepositPriceGross(), 4, Utility.FIVE_DECIMAL_FORMAT));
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
                    // If the last visited position has id 4, the tip line is numbered 5, even when
                    // position 4 was skipped above.
                    row.put("POS_ZEILE", posId+1);
                    row.put("GUTSCHEIN_NR", "");
                    row.put("ARTIKELTEXT", ContextManager.getString(R.string.lbl_tip));
                    row.put("POS_TERMINAL_ID", "");
                    row.put("GV_TYP", "TrinkgeldAN");
                    row.put("GV_NAME", "");
                    row.put("INHAUS", receipt.getTaxModeValue() == 1 ? "1" : "0");
                    row.put("P_STORNO", "");
                    row.put("AGENTUR_ID", "");
                    row.put("ART_NR", "<empty>");
                    row.put("GTIN", "");
                    row.put("WARENGR_ID", "");
                    row.put("WARENGR", "");
                    // The tip line has no product or group; its quantity and factor are 1, and
                    // STK_BR carries the tip amount.
                    row.put("MENGE", 1);
                    row.put("FAKTOR", 1);
                    row.put("EINHEIT", "");
                    row.put("STK_BR", Utility.formatRounded(tip, 4, Utility.FIVE_DECIMAL_FORMAT));
                    writer.write(row, headers);
                }
            }
        } catch (Exception e) {
            // Any exception aborts this receipt, and lines already written stay in the file.
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_Bonpos_Lines.write: failed with "+e.getClass().toString()+" "+e.getMessage());
            return Message.newError().setText("lines.csv write: "+e.getClass().toString()+" "+e.getMessage());
        }
        return Message.empty();
    }

    @Override
    public File closeFile() {
        try {
            // writer is null when createFile failed early; a failed close returns null instead of
            // the file.
            if(writer != null) {
                writer.close();
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_Bonpos_Lines.closeFile: failed with "+e.getClass().toString()+" "+e.getMessage());
            return null;
        }
        return file;
    }
}
