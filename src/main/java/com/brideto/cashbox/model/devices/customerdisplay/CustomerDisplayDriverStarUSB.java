/*
 * Sends two lines of customer-facing text to a display attached over USB. Every public method
 * builds two strings and hands them to writeTextViaUSB, which pads or cuts each to 20 characters
 * and encodes the joined 40 characters in CP437. A new UsbWriteTask then prefixes a header with
 * the payload length on a background thread and writes the frame through the inherited
 * writeReadData. Encoding and write failures are logged and not rethrown.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.os.AsyncTask;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;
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

public class CustomerDisplayDriverStarUSB extends DeviceDriverUSB implements CustomerDisplay {
    /**
     * One byte per character in this code page, so the byte count matches the character count.
     */
    private static final String CODEPAGE = "CP437";
    private static final byte[] CLEAR_DISPLAY = new byte[]{27, 29, 66, 67};

    /**
     * Both lines are forced to exactly this many characters before sending.
     */
    private static int DISPLAY_LINE_SIZE = 20;

    private static String NEW_LINE = "\r\n";
    private boolean isInitialized = false;

    public CustomerDisplayDriverStarUSB(String driverName) {
        super(driverName);
    }

    /**
     * A new task per write; the default serial executor behind execute keeps frames in call order
     * while the caller returns at once.
     */
    private void writeBytesViaUSB(byte[] bytes) {
        (new UsbWriteTask()).execute(new byte[][]{bytes});
    }

    private void writeTextViaUSB(String text1, String text2) {
        // Padding and cutting keep the second text at character 21 of the payload; "Total" (5
        // characters) gains 15 spaces, and a 24-character name loses its last 4.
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
            // The joined text is always 40 characters here, giving a 40-byte payload.
            byte[] writeBuffer = (text1 + text2).getBytes(CODEPAGE);
            writeBytesViaUSB(writeBuffer);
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
        writeTextViaUSB(text, "");
    }

    @Override
    public void showReceiptTotal(Receipt receipt) {
        clearDisplay();
        // Open receipts show the label over the justified net sum with currency; paid read-only
        // receipts show the label, payment method and given amount on the first line and the
        // change on the second, without currency.
        if (receipt.getStatusValue() != ReceiptStatus.PAYED_READONLY) {
            writeTextViaUSB(ContextManager.getString(R.string.lbl_receiptCashAmountTotal),
                    PrintFormBase.justify("", Utility.formatRounded(receipt.getAmountSumNetValue(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue(), DISPLAY_LINE_SIZE, true, false));
        } else {
            writeTextViaUSB(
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

        writeTextViaUSB(text, "");
    }

    public void write(String text) {
        clearDisplay();
        writeTextViaUSB(text, "");
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition pos) {
        clearDisplay();
        Product product = pos.getProduct();

        // The quantity prefix is added only when the quantity differs from 1; 0.75 with unit "l"
        // yields "0.75l " before the short text, with digits following the product's decimal
        // format.
        String text1 = (pos.getQuantity() != 1 ? Utility.formatRounded(pos.getQuantity(),
                product.getRoundedPlaces(pos.getQuantity()), product.getDecimalFormat()) + pos.getQuantityUnit() + " " : "")
                + pos.getPosTextShort();
        // Newlines become spaces so the text stays in its fixed 20-character slot; cutting happens
        // afterwards in writeTextViaUSB.
        text1 = text1.replace("\n", " ");
        // Shows the position total gross, not the unit price.
        String text2 = Utility.formatRounded(pos.getTotalGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();
        writeTextViaUSB(text1, PrintFormBase.justify("", text2, DISPLAY_LINE_SIZE, true, false));
    }

    @Override
    public void writeTestMessage() {
        String text1 = Setting.CASHBOX_NAME.getValue();
        // The second line is the current client time.
        String text2 = Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_TIME_FORMAT);
        writeTextViaUSB(text1, text2);
    }

    private class UsbWriteTask extends AsyncTask<byte[], byte[], Void> {

        @Override
        protected Void doInBackground(byte[]... params) {
            // writeBytesViaUSB always passes exactly one array, so this only guards an empty call.
            if (params.length == 0) {
                return null;
            }
            byte[] bytes = params[0];
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // header with the little-endian length of the text that follows
            byte[] header = new byte[]{27, 29, 66, 64, (byte) (bytes.length % 256), (byte) (bytes.length / 256)};
            // With the usual 40-byte payload the length bytes are 40 and 0; header and text are
            // written together as one frame.
            try {
                stream.write(header);
                stream.write(bytes);
                // Called on the background thread, keeping the USB transfer off the caller's
                // thread.
                writeReadData(stream.toByteArray(), 0, true);
            } catch (Throwable t) {
                AppLog.errorTagged("Speedy", "CustomerDisplayDriverStarBluetooth " + t.getClass().toString() + " " + t.getMessage());
            }
            return null;
        }
    }
}
