/*
 * Draws customer-facing text on a local pixel display through a static display object. Each public
 * method builds one string with "\n" between lines and hands it to writeTS7003. That method opens
 * the display, blanks it, draws each line one below the other, and closes it again, so no
 * connection state is kept between calls and connect does nothing. Any Throwable during drawing is
 * logged, never thrown.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.util.Utility;
import display.MiniLcdDisplay;

import java.util.regex.Pattern;

public class CustomerDisplayDriverNativeTS7003 extends DeviceDriver implements CustomerDisplay {

    /**
     * Created on the first write and shared by all instances, since it is static.
     */
    private static MiniLcdDisplay displayTS7003 = null;
    private static Pattern newLinePattern = Pattern.compile("\n");
    private static int COLOR_WHITE = 0xFFFFFF;
    private static int COLOR_BLACK = 0;
    private static int SCALE_FACTOR = 2;

    private static String NEW_LINE = "\n";
    /**
     * Lines longer than this are cut before drawing; a 25-character line keeps its first 19.
     */
    private static int DISPLAY_LINE_SIZE = 19;

    public CustomerDisplayDriverNativeTS7003(String driverName) {
        super(driverName);
    }

    private static void writeTS7003(String text) {
        try {
            if (displayTS7003 == null) {
                displayTS7003 = new MiniLcdDisplay();
            }
            // Open and close wrap each write, so nothing stays open between calls.
            displayTS7003.open();
            // Blanking first means each call replaces the previous text, and an empty string
            // therefore just clears.
            displayTS7003.fillScreen(0xFF000000);
            if (text.length() > 0) {
                // Splitting drops trailing empty parts, so "Total\n" draws one line.
                String[] lines = newLinePattern.split(text);
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].length() > DISPLAY_LINE_SIZE) {
                        lines[i] = lines[i].substring(0, DISPLAY_LINE_SIZE);
                    }
                    // Rows are 100 pixels apart starting at y 100; the second line (i = 1) lands
                    // at y 200.
                    displayTS7003.showText(10, 100 * i + 100, COLOR_WHITE, COLOR_BLACK, lines[i], SCALE_FACTOR);
                }
            }
            displayTS7003.close();
        } catch (Throwable t) {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeTS7003 " + t.getClass().toString() + " " + t.getMessage());
        }
    }

    @Override
    protected void connect(boolean restart) {

    }

    @Override
    public void clearDisplay() {
        // Empty text blanks the screen and draws nothing.
        writeTS7003("");
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
    }

    @Override
    public void showExitScreen() {
        String text = Setting.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
        if (text == null || text.length() == 0) {
            text = ContextManager.getString(R.string.lbl_thanks);
        }
        writeTS7003(text);
    }

    @Override
    public void showReceiptTotal(Receipt receipt) {
        if (receipt.getStatusValue() != ReceiptStatus.PAYED_READONLY) {
            String text = ContextManager.getString(R.string.lbl_receiptCashAmountTotal) + NEW_LINE;
            text += Utility.formatRounded(receipt.getAmountSumNetValue(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();
            writeTS7003(text);
        } else {
            // Paid read-only receipts show only the change amount; any other status shows the net
            // total.
            String text = ContextManager.getString(R.string.lbl_receiptCashAmountDrawback) + NEW_LINE;
            text += Utility.formatRounded(receipt.getAmountChange(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();
            writeTS7003(text);
        }
    }

    @Override
    public void showWelcomeScreen() {
        String text = Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
        if (text == null || text.length() == 0) {
            text = ContextManager.getString(R.string.lbl_welcome);
        }
        writeTS7003(text);
    }

    public void write(String text) {
        writeTS7003(text);
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition pos) {
        String text1 = pos.getPosTextShort();
        // Cut before newlines are replaced, so the name stays on one row and writeTS7003 sees
        // exactly two lines.
        if (text1.length() > DISPLAY_LINE_SIZE) {
            text1 = text1.substring(0, DISPLAY_LINE_SIZE);
        }
        text1 = text1.replace("\n", " ");
        // Shows the gross sales price, not the position total.
        String text2 = Utility.formatRounded(pos.getSalesPriceGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();
        writeTS7003(text1 + NEW_LINE + text2);
    }

    @Override
    public void writeTestMessage() {
        String text = Setting.CASHBOX_NAME.getValue() + NEW_LINE + Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_TIME_FORMAT);
        write(text);
    }

}
