/*
 * Runs a card payment, reversal or refund against a ZVT terminal on a background thread and hands
 * the result to the listener on the main thread. pay picks the command from the sign of the
 * receipt amount and, for negative amounts, from a ZVT receipt number stored on the referenced
 * receipt. transact opens the socket, sends the command and loops over terminal messages,
 * acknowledging each one, until completion, abort or a negative acknowledgement. readStatus
 * decodes status messages into the JSON kept with the result, which getPrintableText and
 * getTransactionData later read back. The static helpers build and read APDUs and convert between
 * numbers and BCD or hex.
 */
package app.payment.driver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.model.PaymentMethod;
import app.model.Receipt;
import app.util.JsonHelper;
import app.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Card payment through a terminal speaking the ZVT protocol over TCP. The payment method's note
 * holds the terminal address as "host[:port]". A positive amount is authorised (06 01), a negative
 * one reverses the referenced ZVT payment (06 30) or, without one, is refunded (06 31).
 */
public class PaymentDriverZvt extends PaymentDriver {
    /**
     * Port used when the note has no ':' or its port part doesn't parse as an int.
     */
    private static final int DEFAULT_PORT = 20007;
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * Applies to each blocking read, so the terminal may take up to three minutes between messages
     * before a SocketTimeoutException turns the payment into an abort.
     */
    private static final int READ_TIMEOUT = 180000;
    /**
     * Positive acknowledgement (class 80, instruction 00, no data), sent back for each terminal
     * message other than a positive or negative acknowledgement.
     */
    private static final byte[] ACK = {(byte) 0x80, 0x00, 0x00};
    /** terminal password sent with reversal, refund and end of day */
    private static final byte[] PASSWORD = {0x00, 0x00, 0x00};

    public PaymentDriverZvt() {
    }

    /**
     * pay runs on a new thread because it blocks on the socket, and its result is posted to the
     * main looper so the listener is called on the UI thread. The listener is read only at
     * delivery, so if it is cleared meanwhile the result is dropped. context is unused and
     * paymentName is only logged.
     */
    @Override
    public void execute(Context context, String hostPort, final Receipt receipt, String paymentName) {
        AppLog.debugTagged("Speedy", "PaymentDriverZvt.execute: called for receiptID=" + receipt.getId() + ", terminal='" + hostPort + "', paymentMethod='" + paymentName + "'...");
        new Thread(() -> {
            final PaymentDriverResult result = pay(hostPort, receipt);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (executionListener != null) {
                    executionListener.onExecutionFinished(result);
                }
            });
        }).start();
    }

    private PaymentDriverResult pay(String hostPort, Receipt receipt) {
        PaymentDriverResult result = new PaymentDriverResult();
        // Rounds to whole cents, e.g. 12.34 becomes 1234 and -5.00 becomes -500; the sign picks
        // the command below.
        long cents = Math.round(receipt.getAmountGivenValue() * 100d);
        if (cents == 0) {
            // A zero receipt is finished without contacting the terminal.
            result.setResultCode(1);
            result.setMessage(ContextManager.getString(R.string.txt_payment_result_success));
            return result;
        }
        byte[] command;
        if (cents > 0) {
            // Authorisation: bitmap 04 with the amount as 6 BCD bytes, so 1234 cents is sent as 06
            // 01 07 04 00 00 00 00 12 34.
            command = apdu(0x06, 0x01, concat(new byte[]{0x04}, bcd(cents, 6)));
        } else {
            String referenceReceiptNumber = findReferenceReceiptNumber(receipt);
            if (referenceReceiptNumber.isEmpty()) {
                // Refund: password, then bitmap 04 with the magnitude; -500 cents gives 00 00 00
                // 00 05 00 after the 04.
                command = apdu(0x06, 0x31, concat(PASSWORD, new byte[]{0x04}, bcd(-cents, 6)));
            } else {
                // Reversal: password, then bitmap 87 with the referenced receipt number in 2 BCD
                // bytes, so "0042" becomes 00 42 and only the last four digits fit.
                command = apdu(0x06, 0x30, concat(PASSWORD, new byte[]{(byte) 0x87}, bcd(Long.parseLong(referenceReceiptNumber), 2)));
            }
        }

        try {
            // Exceptions from the socket or the JSON, including a read timeout or a closed
            // connection, are caught below and reported as aborted rather than rejected.
            JSONObject status = transact(hostPort, command);
            // Only status "success" counts as approved, and transact sets it only on completion
            // with result code 0; a negative acknowledgement or an abort leaves "error".
            boolean approved = "success".equals(JsonHelper.getStringOrDefault(status, "status", ""));
            if (approved) {
                result.setResultCode(1);
                result.setMessage(ContextManager.getString(R.string.txt_payment_result_success));
            } else {
                result.setResultCode(-1);
                result.setMessage(ContextManager.getString(R.string.txt_payment_result_rejected) + " (" + JsonHelper.getStringOrDefault(status, "responseCode", "") + ")");
            }
            // The transaction JSON is attached to the result even when it was rejected, so its
            // response code is kept.
            result.setReceiptJson(status);
        } catch (Exception exc) {
            AppLog.errorWithThrowable("Speedy", "PaymentDriverZvt.execute: failed.", exc);
            result.setResultCode(-1);
            // The message carries the exception class and text; no transaction JSON is set on this
            // path.
            result.setMessage(ContextManager.getString(R.string.txt_payment_result_aborted) + "! " + exc.getClass() + " " + exc.getMessage());
        }
        return result;
    }

    /**
     * Sends one command and answers every terminal message until completion (06 0F) or abort
     * (06 1E). Returns the transaction JSON stored with the receipt.
     */
    private JSONObject transact(String hostPort, byte[] command) throws Exception {
        String host = hostPort == null ? "" : hostPort.trim();
        int port = DEFAULT_PORT;
        int colon = host.lastIndexOf(':');
        if (colon >= 0) {
            port = Utility.parseIntOrDefault(host.substring(colon + 1).trim(), DEFAULT_PORT);
            host = host.substring(0, colon).trim();
        }

        JSONObject json = new JSONObject();
        json.put("provider", PaymentMethodType.ZVT.name().toLowerCase());
        // Starts as "error" so that every return except a completion with result code 0 reads as
        // not approved.
        json.put("status", "error");
        // try-with-resources closes the socket on every return and on every exception.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            socket.setSoTimeout(READ_TIMEOUT);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            out.write(command);
            out.flush();

            // Result code from the latest status information; it stays 0 if the terminal completes
            // without sending one.
            int resultCode = 0;
            while (true) {
                byte[][] message = readApdu(in);
                int cls = message[0][0] & 0xFF;
                int instr = message[0][1] & 0xFF;
                byte[] data = message[1];
                if (cls == 0x80) {
                    // positive acknowledgement of the command, the transaction goes on
                    continue;
                }
                // Negative acknowledgement (84 xx): the terminal refused the command. The
                // instruction byte is kept as the response code and no acknowledgement is sent.
                if (cls == 0x84) {
                    json.put("responseCode", String.format("%02X", instr));
                    return json;
                }
                // Every other message is acknowledged before it is handled; messages not matched
                // below are then ignored and the loop keeps reading.
                out.write(ACK);
                out.flush();
                if (cls == 0x04 && instr == 0x0F) {
                    // Status information may arrive more than once; each one overwrites the fields
                    // it carries and the result code.
                    resultCode = readStatus(data, json);
                } else if (cls == 0x06 && instr == 0x0F) {
                    // Completion: e.g. a last result code of 0 gives "00" and "success", while
                    // 0x05 gives "05" and "error".
                    json.put("responseCode", String.format("%02X", resultCode));
                    json.put("status", resultCode == 0 ? "success" : "error");
                    return json;
                } else if (cls == 0x06 && instr == 0x1E) {
                    // Abort: the first data byte is the error code; with no data, FF is recorded.
                    json.put("responseCode", String.format("%02X", data.length > 0 ? data[0] & 0xFF : 0xFF));
                    return json;
                }
            }
        }
    }

    /**
     * Reads the bitmaps of a status information (04 0F) into the JSON and returns its result code.
     */
    private static int readStatus(byte[] data, JSONObject json) throws Exception {
        int resultCode = 0;
        int i = 0;
        while (i < data.length) {
            // Each entry is a bitmap byte followed by its value, whose length comes from
            // fixedLength.
            int bmp = data[i++] & 0xFF;
            int length = fixedLength(bmp);
            if (length < 0) {
                // LLVAR/LLLVAR: the length is given as F0..F9 digits
                int digits = -length;
                length = 0;
                for (int d = 0; d < digits; d++) {
                    // Each length digit is the low nibble of an F-byte, so F1 F5 gives 15.
                    length = length * 10 + (data[i++] & 0x0F);
                }
            } else if (length == 0) {
                // unknown bitmap: its length can't be known, so the rest is skipped
                break;
            }
            // The copy is clipped to the bytes left, but i still advances by the full length, so a
            // short final field ends the loop.
            byte[] value = new byte[Math.min(length, data.length - i)];
            System.arraycopy(data, i, value, 0, value.length);
            i += length;
            switch (bmp) {
                // Bitmap 27 holds the result code; transact treats 0 as success.
                case 0x27: resultCode = value[0] & 0xFF; break;
                // The amount is BCD, so its hex text is the decimal cents: 00 00 00 00 12 34 reads
                // as 1234 cents and is formatted with two decimals.
                case 0x04: json.put("amount", new DecimalFormat("0.00").format(Long.parseLong(hex(value)) / 100d)); break;
                case 0x0B: json.put("traceNumber", hex(value)); break;
                case 0x0C: json.put("time", hex(value)); break;
                case 0x0D: json.put("date", hex(value)); break;
                // PAN digits are BCD with E for masked digits and F for padding: 12 34 EE EE 56 78
                // 9F becomes "1234****56789".
                case 0x22: json.put("PAN", hex(value).replace('E', '*').replace("F", "")); break;
                case 0x29: json.put("terminalID", hex(value)); break;
                case 0x87: json.put("receiptNumber", hex(value)); break;
                // The card type arrives as text, decoded as ISO-8859-1.
                case 0x8B: json.put("cardType", new String(value, "ISO-8859-1")); break;
                default: break;
            }
        }
        // The terminal sends only MMDD and hhmmss, so the year comes from the device clock: date
        // 0315 with time 143005 becomes 15 March of the current year at 14:30:05.
        if (json.has("date") && json.has("time")) {
            String date = json.getString("date");
            String time = json.getString("time");
            DateTime now = DateTime.now();
            json.put("transactionDate", Utility.formatDateTime(new DateTime(now.getYear(), Integer.parseInt(date.substring(0, 2)), Integer.parseInt(date.substring(2, 4)),
                    Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(2, 4)), Integer.parseInt(time.substring(4, 6))), Utility.ISO_DATE_TIME_FORMAT));
        }
        return resultCode;
    }

    /**
     * Length of a bitmap's value; -2 / -3 for LLVAR / LLLVAR, 0 if unknown.
     */
    private static int fixedLength(int bmp) {
        // Returns a byte count for fixed fields. A negative value is the number of F-digits in the
        // length prefix, which readStatus turns into the byte count.
        switch (bmp) {
            case 0x01: case 0x02: case 0x03: case 0x05: case 0x19: case 0x27: case 0x8A: case 0x8C: case 0xA0:
                return 1;
            case 0x0D: case 0x0E: case 0x17: case 0x3A: case 0x49: case 0x87:
                return 2;
            case 0x0B: case 0x0C: case 0x37: case 0x3D: case 0x88:
                return 3;
            case 0x29:
                return 4;
            case 0x04:
                return 6;
            case 0x3B:
                return 8;
            case 0x2A:
                return 15;
            case 0x22: case 0x23: case 0x2D: case 0x8B:
                return -2;
            case 0x24: case 0x2E: case 0x3C: case 0x60:
                return -3;
            default:
                return 0;
        }
    }

    /**
     * Returns the receipt number from the referenced receipt's earlier ZVT transaction. It returns
     * an empty string when there is no reference, the reference isn't found, it was paid another
     * way or no number was stored, and pay then issues a refund.
     */
    private String findReferenceReceiptNumber(Receipt receipt) {
        Receipt reference = receipt.getReferenceReceiptId() > 0 ? Receipt.findById(receipt.getReferenceReceiptId()) : null;
        if (reference == null || PaymentMethodType.fromConfig(reference.getPaymentTransactionData()) != PaymentMethodType.ZVT) {
            return "";
        }
        return JsonHelper.getStringOrDefault(JsonHelper.parseObject(reference.getPaymentTransactionData()), "receiptNumber", "");
    }

    /**
     * Reads one APDU: {class, instruction} and its data. A length byte of FF is followed by a
     * two-byte length (low byte first).
     */
    static byte[][] readApdu(InputStream in) throws IOException {
        // The three header bytes are class, instruction and length.
        byte[] header = readFully(in, 3);
        int length = header[2] & 0xFF;
        if (length == 0xFF) {
            byte[] extended = readFully(in, 2);
            // The extended length is little-endian: FF 2C 01 means 0x012C, i.e. 300 data bytes.
            length = (extended[0] & 0xFF) | ((extended[1] & 0xFF) << 8);
        }
        return new byte[][]{{header[0], header[1]}, readFully(in, length)};
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] buffer = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(buffer, read, length - read);
            // End of stream before all bytes arrive throws, which ends transact and turns the
            // payment into an abort.
            if (n < 0) {
                throw new IOException("Connection closed by terminal");
            }
            read += n;
        }
        return buffer;
    }

    /**
     * Lengths below 255 fit one byte. Larger data uses FF and two bytes, low byte first, as
     * readApdu expects, e.g. 300 becomes FF 2C 01.
     */
    static byte[] apdu(int cls, int instr, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cls);
        out.write(instr);
        if (data.length < 0xFF) {
            out.write(data.length);
        } else {
            out.write(0xFF);
            out.write(data.length & 0xFF);
            out.write(data.length >> 8);
        }
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /**
     * Packs the lowest 2*bytes decimal digits, two per byte from the right, with the higher digit
     * in the upper nibble: bcd(1234, 3) gives 00 12 34. Digits beyond the width are dropped, and
     * callers pass non-negative values.
     */
    static byte[] bcd(long value, int bytes) {
        byte[] result = new byte[bytes];
        for (int i = bytes - 1; i >= 0; i--) {
            result[i] = (byte) ((value % 10) | ((value / 10 % 10) << 4));
            value /= 100;
        }
        return result;
    }

    /**
     * Uppercase two-digit hex of each byte; for BCD fields this gives the decimal digits directly.
     */
    static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte b : value) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    /**
     * Joins the arrays in the order given into one new array.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Lets a terminal variant fix the settings of its payment method; the address in the note is
     * used as entered.
     */
    public void prepareSettings(Context context, PaymentMethod paymentMethod) {
    }

    @Override
    public String getPrintableText(String transactionDataJSON) {
        // Only approved transactions print a slip section; null, empty or non-success JSON gives
        // an empty string, so rejected and aborted payments print nothing here.
        if (transactionDataJSON == null || transactionDataJSON.length() == 0) {
            return "";
        }
        // Fields missing from the JSON print as empty values.
        JSONObject json = JsonHelper.parseObject(transactionDataJSON);
        if (!"success".equals(JsonHelper.getStringOrDefault(json, "status", ""))) {
            return "";
        }
        return "<hr>"
                + "<center><bold>" + ContextManager.getString(R.string.txt_payment_result_success) + "</bold><br></center>"
                + "<center>" + ContextManager.getString(R.string.txt_payment_transactionFooter_success) + "<br></center>"
                + "<br>"
                + "<justify>" + ContextManager.getString(R.string.lbl_date) + "<|>" + Utility.formatDateTime(Utility.parseDateTime(JsonHelper.getStringOrDefault(json, "transactionDate", ""), Utility.ISO_DATE_TIME_FORMAT, false), Utility.DATE_TIME_FORMAT) + "</justify><br>"
                + "<justify>" + ContextManager.getString(R.string.lbl_amount) + "<|>" + JsonHelper.getStringOrDefault(json, "amount", "") + "</justify><br>"
                + "<justify>" + ContextManager.getString(R.string.lbl_payment_terminalID) + "<|>" + JsonHelper.getStringOrDefault(json, "terminalID", "") + "</justify><br>"
                + "<justify>" + ContextManager.getString(R.string.lbl_receipt) + "<|>" + JsonHelper.getStringOrDefault(json, "receiptNumber", "") + "</justify><br>"
                + "<justify>" + ContextManager.getString(R.string.lbl_payment_cardType) + "<|>" + JsonHelper.getStringOrDefault(json, "cardType", "") + "</justify><br>"
                + "<justify>" + ContextManager.getString(R.string.lbl_payment_personalAccountNumber) + "<|>" + JsonHelper.getStringOrDefault(json, "PAN", "") + "</justify><br>"
                + "<justify>" + ContextManager.getString(R.string.lbl_responseCode) + "<|>" + JsonHelper.getStringOrDefault(json, "responseCode", "") + "</justify><br>"
                + "<hr>";
    }

    @Override
    public TransactionData getTransactionData(String transactionDataJSON) {
        try {
            // A missing trace number gives -1; JSON that can't be parsed is logged and yields
            // null.
            JSONObject jsonObject = new JSONObject(transactionDataJSON);
            String terminalID = JsonHelper.getStringOrDefault(jsonObject, "terminalID", "");
            DateTime transactionDateTime = Utility.parseDateTime(JsonHelper.getStringOrDefault(jsonObject, "transactionDate", ""), Utility.ISO_DATE_TIME_FORMAT, false);
            long traceNumber = Utility.parseLongOrDefault(JsonHelper.getStringOrDefault(jsonObject, "traceNumber", ""), -1L);
            return new TransactionData(terminalID, transactionDateTime, traceNumber, JsonHelper.getStringOrDefault(jsonObject, "PAN", ""), "-1");
        } catch (Exception e) {
            AppLog.errorWithThrowable("Speedy", "PaymentDriverZVT.getTransactionData: Could not parse transactionDataJSON.", e);
        }
        return null;
    }

    @Override
    public boolean isInstant() {
        return true;
    }

    @Override
    public boolean isAutoCompleting() {
        return false;
    }
}
