/*
 * Sends two lines of customer-facing text to a display over Bluetooth. Each public method builds
 * two strings and passes them to writeTextViaBluetooth, which pads or cuts each to 20 characters,
 * joins them and encodes the 40 characters in CP437. The bytes go to a new BluetoothWriteTask,
 * which on a background thread prefixes a header carrying the payload length and writes the frame
 * through the inherited writeReadData. Failures in encoding or writing are logged only.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.os.AsyncTask;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.util.Utility;

import java.io.ByteArrayOutputStream;

public class CustomerDisplayDriverStarBluetooth extends DeviceDriverBluetooth implements CustomerDisplay {
    /**
     * A single-byte code page, so every character becomes exactly one byte and the payload length
     * equals the character count.
     */
    private static final String CODEPAGE = "CP437";
    private static final byte[] CLEAR_DISPLAY = new byte[]{27, 29, 66, 67};

    /**
     * Width of each of the two lines; both texts are padded or cut to this size.
     */
    private static int DISPLAY_LINE_SIZE = 20;

    private static String NEW_LINE = "\r\n";
    private boolean isInitialized = false;

    public CustomerDisplayDriverStarBluetooth(String driverName) {
        super(driverName);
    }

    /**
     * Each write gets its own task; execute runs tasks one after another on the platform's default
     * serial executor, so frames leave in call order without blocking the caller.
     */
    private void writeBytesViaBluetooth(byte[] bytes) {
        (new BluetoothWriteTask()).execute(new byte[][]{bytes});
    }

    private void writeTextViaBluetooth(String text1, String text2) {
        // Fixed-width halves keep the second text starting at character 21; for example "Welcome"
        // (7 characters) gets 13 trailing spaces, and a 26-character text keeps its first 20.
        if (text1.length() > DISPLAY_LINE_SIZE) {
            text1 = text1.substring(0, DISPLAY_LINE_SIZE);
        } else if (text1.length() < DISPLAY_LINE_SIZE) {
            int numSpaces = DISPLAY_LINE_SIZE - text1.length();
            for (int i = 0; i < numSpaces; i++) {
                text1 += " ";
            }
        }

        if (text2.length() > DISPLAY_LINE_SIZE) {
            text2 = text2.substring(0, DISPLAY_LINE_SIZE);
        } else if (text2.length() < DISPLAY_LINE_SIZE) {
            int numSpaces = DISPLAY_LINE_SIZE - text2.length();
            for (int i = 0; i < numSpaces; i++) {
                text2 += " ";
            }
        }

        try {
            // After padding, the joined string is always 40 characters, so with this code page the
            // payload is always 40 bytes.
            byte[] writeBuffer = (text1 + text2).getBytes(CODEPAGE);
            writeBytesViaBluetooth(writeBuffer);
        } catch (Exception ex) {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverStarBluetooth: " + ex.getClass().toString() + " " + ex.getMessage());
        }
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
    }

    @Override
    public void clearDisplay() {
    }

    @Override
    public void showExitScreen() {
        clearDisplay();
        String text = Setting.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
        if (text == null || text.length() == 0) {
            text = ContextManager.getString(R.string.lbl_thanks);
        }
        writeTextViaBluetooth(text, "");
    }

    @Override
    public void showReceiptTotal(Receipt receipt) {
        clearDisplay();
        // An open receipt shows the label over the justified net sum with currency; a paid
        // read-only receipt shows the label, payment method and given amount, then the change,
        // both amounts without currency.
        if (receipt.getStatusValue() != ReceiptStatus.PAYED_READONLY) {
            writeTextViaBluetooth(ContextManager.getString(R.string.lbl_receiptCashAmountTotal),
                    PrintFormBase.justify("", Utility.formatRounded(receipt.getAmountSumNetValue(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue(), DISPLAY_LINE_SIZE, true, false));
        } else {
            writeTextViaBluetooth(
                    PrintFormBase.justify(ContextManager.getString(R.string.lbl_receiptCashAmountGiven) + " " + receipt.getPaymentMethodOrDefault(true), " " + Utility.formatRounded(receipt.getAmountGivenValue(), 2, Utility.TWO_DECIMAL_FORMAT), DISPLAY_LINE_SIZE, true, false),
                    PrintFormBase.justify(ContextManager.getString(R.string.lbl_receiptCashAmountDrawback), " " + Utility.formatRounded(receipt.getAmountChange(), 2, Utility.TWO_DECIMAL_FORMAT), DISPLAY_LINE_SIZE, true, false));
        }
    }

    @Override
    public void showWelcomeScreen() {
        clearDisplay();
        String text = Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
        if (text == null || text.length() == 0) {
            text = ContextManager.getString(R.string.lbl_welcome);
        }

        writeTextViaBluetooth(text, "");
    }

    public void write(String text) {
        clearDisplay();
        writeTextViaBluetooth(text, "");
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition pos) {
        clearDisplay();
        Product product = pos.getProduct();

        // The quantity prefix appears only when the quantity is not exactly 1; for example 3 with
        // unit "pc" gives "3pc " before the short text.
        String text1 = (pos.getQuantity() != 1 ? Utility.formatRounded(pos.getQuantity(),
                product.getRoundedPlaces(pos.getQuantity()), product.getDecimalFormat()) + pos.getQuantityUnit() + " " : "")
                + pos.getPosTextShort();
        // Newlines would land inside the fixed-width payload, so they become spaces; the cut to 20
        // characters happens later in writeTextViaBluetooth.
        text1 = text1.replace("\n", " ");
        // Uses the position's total gross amount, not the unit price.
        String text2 = Utility.formatRounded(pos.getTotalGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();
        writeTextViaBluetooth(text1, PrintFormBase.justify("", text2, DISPLAY_LINE_SIZE, true, false));
    }

    @Override
    public void writeTestMessage() {
        String text1 = Setting.CASHBOX_NAME.getValue();
        String text2 = Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_TIME_FORMAT);
        writeTextViaBluetooth(text1, text2);
    }

    private class BluetoothWriteTask extends AsyncTask<byte[], byte[], Void> {

        @Override
        protected Void doInBackground(byte[]... params) {
            // Guards a call with no arguments; writeBytesViaBluetooth always passes exactly one
            // array.
            if (params.length == 0) {
                return null;
            }
            byte[] bytes = params[0];
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // header with the little-endian length of the text that follows
            byte[] header = new byte[]{27, 29, 66, 64, (byte) (bytes.length % 256), (byte) (bytes.length / 256)};
            // For the usual 40-byte payload the two length bytes are 40 and 0; header and text go
            // out together as one frame.
            try {
                stream.write(header);
                stream.write(bytes);
                // Runs on the task's background thread, so the device write happens off the
                // caller's thread.
                writeReadData(stream.toByteArray(), 0, true);
            } catch (Throwable t) {
                AppLog.errorTagged("Speedy", "CustomerDisplayDriverStarBluetooth " + t.getClass().toString() + " " + t.getMessage());
            }
            return null;
        }
    }
}
