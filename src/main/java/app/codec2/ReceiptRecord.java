/*
 * Holds one receipt's fields and converts them to and from a text form of twelve fields, each
 * preceded by an underscore. serialize writes amounts with German separators and exactly two
 * decimals, and the timestamp to the second. parse strips the first character, splits on
 * underscores and reads the same layout back, returning null rather than a partly filled record.
 */
package app.codec2;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;


public class ReceiptRecord {
    public String terminalId = "";
    public String userId = "";

    public long sequenceNumber = 0;
    public DateTime timestamp;
    public double netAmount = 0.0;
    public double taxAmount = 0.0;
    public double grossAmount = 0.0;
    public double discountAmount = 0.0;
    public double tipAmount = 0.0;
    public String paymentType = "";
    public String currency = "";
    public String status = "";

    public static ReceiptRecord parse(String base64CompatitbleString) {
        ReceiptRecord record = null;
        // Drops the leading underscore that serialize writes before the first field.
        String dataPayload = base64CompatitbleString.substring(1);
        // split discards trailing empty strings, so an empty status yields eleven segments and a
        // null result; an underscore inside any field also changes the count.
        String recordSegments[] = dataPayload.split("_");
        if (recordSegments.length != 12) {
            return null;
        }

        try {
            DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
            // The German format reads "1.234,50" as 1234.5, matching what serialize writes.
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMAN);

            record = new ReceiptRecord();

            record.terminalId = recordSegments[0];
            record.userId = recordSegments[1];
            record.sequenceNumber = Long.parseLong(recordSegments[2]);
            record.timestamp = dateFormat.parseDateTime(recordSegments[3]);
            record.netAmount = nf.parse(recordSegments[4]).doubleValue();
            record.taxAmount = nf.parse(recordSegments[5]).doubleValue();
            record.grossAmount = nf.parse(recordSegments[6]).doubleValue();
            record.discountAmount = nf.parse(recordSegments[7]).doubleValue();
            record.tipAmount = nf.parse(recordSegments[8]).doubleValue();
            record.paymentType = recordSegments[9];
            record.currency = recordSegments[10];
            record.status = recordSegments[11];
        } catch (Exception e) {
            return null;
        }
        return record;
    }

    public String serialize() {
        DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMAN);
        // Fixed two decimals: 1234.5 becomes "1.234,50" and 0.0 becomes "0,00".
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);

        final DecimalFormat df = (DecimalFormat)nf;

        String outputString =
                "_" +
                        this.terminalId +
                        "_" +
                        this.userId +
                        "_" +
                        this.sequenceNumber +
                        "_" +
                        this.timestamp.toString(dateFormat) +
                        "_" +
                        df.format(this.netAmount) +
                        "_" +
                        df.format(this.taxAmount) +
                        "_" +
                        df.format(this.grossAmount) +
                        "_" +
                        df.format(this.discountAmount) +
                        "_" +
                        df.format(this.tipAmount) +
                        "_" +
                        this.paymentType +
                        "_" +
                        this.currency +
                        "_" +
                        status;
        return outputString ;
    }
}
