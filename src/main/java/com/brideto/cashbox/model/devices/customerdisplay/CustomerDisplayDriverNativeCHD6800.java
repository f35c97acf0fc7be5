/*
 * Drives a 20-column character customer display over the fixed serial port /dev/ttymxc2 at 9600
 * baud. connect always opens that port, whatever address the constructor received. Text is encoded
 * in CP1252 with "\n" expanded to "\r\n" and passed to the byte overload of writeToDevice, which
 * connects lazily and clears isConnected on any write failure so the next write reopens.
 * Initialization is not sent on connect; it is part of the combined sequence clearDisplay sends
 * before every screen.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android_serialport_api.SerialPort;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.util.Message;
import app.util.Utility;

import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class CustomerDisplayDriverNativeCHD6800 extends DeviceDriver implements CustomerDisplay {
    private static final String COM_PORT = "/dev/ttymxc2";
    private static final int COM_BAUD_RATE = 9600;

    private static final String CODEPAGE = "CP1252";
    /**
     * Line width used for truncation and as the width passed to PrintFormBase.justify.
     */
    private static int DISPLAY_LINE_SIZE = 20;

    private static String NEW_LINE = "\n";

    /**
     * Sent as one write by every clearDisplay call, so each screen starts with this sequence.
     */
    private static final byte[] INIT_AND_CLEAR_DISPLAY = {(byte) 0x1B, (byte) 0x52, (byte) 0x02, (byte) 0x1B, (byte) 0x74, (byte) 0x09, (byte) 0x0C};

    private boolean isConnected = false;
    private SerialPort serialPort = null;
    private OutputStream serialOutStream = null;

    public CustomerDisplayDriverNativeCHD6800(String deviceAddress) {
        super(deviceAddress);
    }

    /**
     * Encodes with CP1252 after expanding "\n" to "\r\n", then hands the bytes to the byte-array
     * overload.
     */
    private void writeToDevice(String str) {
        try {
            byte[] data = str.replace("\n", "\r\n").getBytes(CODEPAGE);
            writeToDevice(data);
        } catch (UnsupportedEncodingException e) {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeRK3188: UnsupportedEncodingException");
        }
    }

    @Override
    public void clearDisplay() {
        writeToDevice(INIT_AND_CLEAR_DISPLAY);
    }

    @Override
    protected void connect(boolean forceReconnect) {
        if(isConnected && !forceReconnect) {
            return;
        }
        AppLog.infoTagged("Speedy", "CustomerDisplayDriverNativeRK3188: connect...");
        try {
            serialPort = new SerialPort(new File(COM_PORT), COM_BAUD_RATE, 0, false);

            serialOutStream = serialPort.getOutputStream();
        } catch (Throwable e) {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeRK3188: error when connecting. " + e.getClass().toString() + ". " + e.getMessage());
            deviceStatus = Message.newError().setText( "Fehler beim Verbinden mit Kundendisplay: " + e.getClass().toString() + ". " + e.getMessage());
            e.printStackTrace();
            return;
        }
        if (serialOutStream != null) {
            deviceStatus = Message.newSuccess();
            isConnected = true;
        } else {
            deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Kundendisplay.");
        }
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
        // Scaling is delegated to CustomerDisplayScaleHelper with this driver.
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
    }

    @Override
    public void showExitScreen() {
        clearDisplay();
        String welcomeText = Setting.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();

        writeToDevice((welcomeText != null) && (welcomeText.length() != 0) ? welcomeText : ContextManager.getString(R.string.lbl_thanks));
    }

    @Override
    public void showReceiptTotal(Receipt receipt) {
        clearDisplay();
        if (receipt.getStatusValue() != ReceiptStatus.PAYED_READONLY) {
            writeToDevice(ContextManager.getString(R.string.lbl_receiptCashAmountTotal) + NEW_LINE
                    + PrintFormBase.justify("", Utility.formatRounded(receipt.getAmountSumNetValue(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue(), DISPLAY_LINE_SIZE, true, false));
        } else {
            String paymentString = ContextManager.getString( R.string.lbl_receiptCashAmountGiven);
            String amountStringPayed = " " + Utility.formatRounded(receipt.getAmountGivenValue(), 2, Utility.TWO_DECIMAL_FORMAT);

            String totalDrawbackString = ContextManager.getString( R.string.lbl_receiptCashAmountDrawbackShort);
            String amountStringDrawback = " " + Utility.formatRounded(receipt.getAmountChange(), 2, Utility.TWO_DECIMAL_FORMAT);

            writeToDevice(
                    PrintFormBase.justify(paymentString, amountStringPayed, DISPLAY_LINE_SIZE, true, false) +
                            PrintFormBase.justify(totalDrawbackString, amountStringDrawback, DISPLAY_LINE_SIZE, true, false)
            );
        }
    }

    @Override
    public void showWelcomeScreen() {
        clearDisplay();
        String welcomeText = Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();

        writeToDevice((welcomeText != null) && (welcomeText.length() != 0) ? welcomeText : ContextManager.getString(R.string.lbl_welcome));
    }

    public void write(String str) {
        // Public text entry point: clears, then writes the text unchanged.
        clearDisplay();
        writeToDevice(str);
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition) {
        clearDisplay();

        Product product = receiptPosition.getProduct();
        String textLine1 = "";
        String textLine2 = "";
        if( receiptPosition.getQuantity() != 1) {
            textLine1 = Utility.formatRounded(receiptPosition.getQuantity(), product.getRoundedPlaces( receiptPosition.getQuantity() ), product.getDecimalFormat()) + " " + receiptPosition.getQuantityUnit() + " ";
        }
        textLine1 += receiptPosition.getPosTextShort().replace(NEW_LINE, " ");
        textLine1 = (textLine1.length() > DISPLAY_LINE_SIZE) ? textLine1.substring(0, DISPLAY_LINE_SIZE) : textLine1 + NEW_LINE;

        textLine2 = PrintFormBase.justify("", Utility.formatRounded(receiptPosition.getTotalGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue(), DISPLAY_LINE_SIZE, true, false);

        writeToDevice(textLine1 + textLine2);
    }

    @Override
    public void writeTestMessage() {
        clearDisplay();
        // The parentheses put NEW_LINE only in the branch for a name of 20 characters or fewer. A
        // longer name is cut to 20 and followed directly by the time.
        write( (Setting.CASHBOX_NAME.getValue().length() > DISPLAY_LINE_SIZE ? Setting.CASHBOX_NAME.getValue().substring(0, DISPLAY_LINE_SIZE) : Setting.CASHBOX_NAME.getValue()
                + NEW_LINE)
                + Utility.formatDateTime( ServerTimeSync.getClientTime(), Utility.DATE_TIME_FORMAT )
        );
    }

    /**
     * Null or empty data returns before any connect attempt. Otherwise it connects if needed and
     * writes. Any throwable, including a null stream after a failed connect, is logged and stored
     * as the device error, and the bytes are dropped.
     */
    private void writeToDevice(byte[] data) {
        if(data == null || data.length == 0) {
            return;
        }
        try {
            connect(false);
            serialOutStream.write(data);
        } catch (Throwable e) {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeRK3188 "  + e.getClass().toString() + " " + e.getMessage());
            isConnected = false;
            deviceStatus = Message.newError().setText("Fehler beim Schreiben auf Kundendisplay: " + e.getClass().toString() + ". " + e.getMessage());
        }
    }
}
