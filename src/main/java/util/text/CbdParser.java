/*
 * Parses a CBD text block into a list of BookingRecord objects, one per record, setting fields
 * from comma-separated KEY:value pairs. Any exception inside the parse yields an empty list, so
 * one malformed value discards every record.
 */
package util.text;

import app.elteren.BookingRecord;
import util.number.NumberParser;

import java.util.ArrayList;
import java.util.List;

public abstract class CbdParser {

    public static List parseCbd(String recinfo) {
        List records = new ArrayList();
        // All quotes are removed, including those written as &quot;, so keys and values arrive
        // unquoted.
        recinfo = recinfo.replace("&quot;", "\"").replace("\"", "");
        recinfo = recinfo.trim();
        try { //Fuer den Fall einer fehlerhaften Quellstruktur all diesen Mist in einen try-catch-block
            // Text without the "{CBD:" prefix, or of 13 characters or fewer, yields an empty list.
            if (recinfo.startsWith("{CBD:") && recinfo.length() > 13) {
                // Drops the first seven characters, which include the prefix, and the last three,
                // leaving the record bodies.
                recinfo = recinfo.substring(7, recinfo.length() - 3);
                recinfo = recinfo.substring(0, recinfo.length());
                // Removes blank lines, including those holding only spaces or tabs.
                recinfo = recinfo.replaceAll("(?m)^[ \t]*\r?\n", "");
                // Records are separated by "},{"; one record with no separator still yields a
                // one-element array.
                String[] indRec = recinfo.split("\\},\\{");
                for (String recordText : indRec) {
                    BookingRecord rec = new BookingRecord();
                    String[] infoObj = recordText.split(",");
                    for (String pairText : infoObj) {
                        // Only the text between the first and second colon becomes the value; a
                        // pair with no colon makes kvPair[1] throw, which empties the result.
                        String[] kvPair = pairText.split(":");
                        // Keys are trimmed and upper-cased, so " ct" matches CT; unknown keys are
                        // ignored and values are not trimmed.
                        switch (kvPair[0].trim().toUpperCase()) {
                            case "CB":
                                rec.setCb(kvPair[1]);
                                break;
                            case "CT":
                                rec.setCt(NumberParser.parseDouble(kvPair[1]));
                                break;
                            case "DC":
                                rec.setDc(Integer.parseInt(kvPair[1]));
                                break;
                            case "DT":
                                rec.setDt(NumberParser.parseDouble(kvPair[1]));
                                break;
                            case "DA":
                                rec.setDa(NumberParser.parseDouble(kvPair[1]));
                                break;
                            case "TA":
                                rec.setTa(NumberParser.parseDouble(kvPair[1]));
                                break;
                            case "CC":
                                rec.setCc(Integer.parseInt(kvPair[1]));
                                break;
                        }
                    }
                    records.add(rec);
                }
            }
            return records;
        } catch (Exception e) {
            return new ArrayList();
        }
    }
}
