/*
 * Drives a 20-column character customer display over a serial port at 9600 baud. Text is encoded
 * in CP1252 with "\n" expanded to "\r\n" and passed to writeZonerich, which connects lazily before
 * each write. connect opens the port and sends an initialization sequence. The isConnected flag
 * and the output stream are shared state, and any write failure clears the flag so the next write
 * reopens the port. Each screen method first sends the clear command, then the formatted lines,
 * and outcomes are reported through deviceStatus.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.os.Build;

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

public class CustomerDisplayDriverNativeA1088 extends DeviceDriver implements CustomerDisplay {
    private static final String CODEPAGE = "CP1252";
    private static final int COM_BAUD_RATE = 9600;
    /**
     * Line width used to truncate texts and as the width passed to PrintFormBase.justify.
     */
    private static final int DISPLAY_LINE_SIZE = 20;
    private static final String NEW_LINE = "\n";

    private static final byte[] CLEAR_DISPLAY = {(byte) 0x0C};
    /**
     * Sent right after the port is opened on every successful connect, before isConnected is set.
     */
    private static final byte[] INIT_DISPLAY_WITH_CP1252 = {(byte) 0x1B, (byte) 0x74, (byte) 0x10, (byte) 0x1F, (byte) 0x43, (byte) 0x00};

    private boolean isConnected = false;
    private SerialPort serialPort = null;
    private OutputStream serialOutStream = null;

    public CustomerDisplayDriverNativeA1088(String deviceAddress) {
        // Normalizes the address: "ttyS1" becomes "/dev/ttyS1" and "/dev/ttyUSB0" is kept. A null
        // or blank address falls back to /dev/ttyS4 for one build model on SDK 24 or newer, and to
        // /dev/ttyS2 otherwise. Only the emptiness test trims, so surrounding spaces on a
        // non-blank address stay in the path.
        super(deviceAddress);
        if (deviceAddress != null && deviceAddress.trim().length() != 0) {
            if (deviceAddress.startsWith("/dev/")) {
                this.deviceAddress = deviceAddress;
            } else {
                this.deviceAddress = "/dev/" + deviceAddress;
            }
        } else {
            if (Build.MODEL.equals("rk3288") && (Build.VERSION.SDK_INT >= 24)) {
                this.deviceAddress = "/dev/ttyS4";
            } else {
                this.deviceAddress = "/dev/ttyS2";
            }
        }
    }

    private void writeToDevice(String str) {
        try {
            // "A\nB" becomes the bytes of "A\r\nB". String.getBytes replaces characters CP1252
            // cannot map instead of throwing.
            byte[] data = str.replace("\n", "\r\n").getBytes(CODEPAGE);
            writeZonerich(data);
        } catch (UnsupportedEncodingException e) {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeA1088: UnsupportedEncodingException");
        }
    }

    private void writeZonerich(byte[] data) {
        try {
            // Connects lazily on every write. Any failure, including a stream left null by a
            // failed connect, is logged, the bytes are dropped and the next write reconnects.
            connect(false);
            serialOutStream.write(data);
        } catch (Throwable e) {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeA1088 "  + e.getClass().toString() + " " + e.getMessage());
            isConnected = false;
            // Stores the exception class and message as the device error, so it remains visible
            // after the failed write.
            deviceStatus = Message.newError().setText("Fehler beim Schreiben auf Kundendisplay: " + e.getClass().toString() + ". " + e.getMessage());
        }
    }

    @Override
    public void clearDisplay() {
        writeZonerich(CLEAR_DISPLAY);
    }

    @Override
    protected void connect(boolean forceReconnect) {
        if(isConnected && !forceReconnect) {
            return;
        }
        AppLog.debugTagged("Speedy", "CustomerDisplayDriverNativeA1088: connect with address '" + deviceAddress + "' ...");

        try {
            serialPort = new SerialPort(new File(deviceAddress), COM_BAUD_RATE, 0, false);
            serialOutStream = serialPort.getOutputStream();

            serialOutStream.write(INIT_DISPLAY_WITH_CP1252);
        } catch (Throwable e) {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeA1088: error when connecting. " + e.getClass().toString() + ". " + e.getMessage());
            deviceStatus = Message.newError().setText( "Fehler beim Verbinden mit Kundendisplay: " + e.getClass().toString() + ". " + e.getMessage());
            e.printStackTrace();
            return;
        }
        // Marks the device connected only when a stream was obtained. A null stream leaves
        // isConnected false, so the next write connects again.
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
            writeToDevice(ContextManager.getString(R.string.lbl_receiptCashAmountTotal) + "\n"
                    + PrintFormBase.justify("", Utility.formatRounded(receipt.getAmountSumNetValue(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue(), DISPLAY_LINE_SIZE, true, false));
        } else {
            String paymentString = ContextManager.getString( R.string.lbl_receiptCashAmountGiven) + " " + receipt.getPaymentMethodOrDefault(true);
            String amountStringPayed = " " + Utility.formatRounded(receipt.getAmountGivenValue(), 2, Utility.TWO_DECIMAL_FORMAT);

            String totalDrawbackString = ContextManager.getString( R.string.lbl_receiptCashAmountDrawback);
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

    /**
     * Public text entry point: clears, then writes the text without truncating it or replacing its
     * newlines.
     */
    public void write( String str) {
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
        textLine1 += receiptPosition.getPosTextShort();
        // Truncates to 20 characters before newlines are replaced. The replacement is one
        // character for one, so the length stays at most 20.
        textLine1 = (textLine1.length() > DISPLAY_LINE_SIZE) ? textLine1.substring(0, DISPLAY_LINE_SIZE) : textLine1;

        textLine1 = textLine1.replace(NEW_LINE, " ");

        textLine2 = PrintFormBase.justify("", Utility.formatRounded(receiptPosition.getTotalGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue(), DISPLAY_LINE_SIZE, true, false);

        writeToDevice(textLine1 + NEW_LINE + textLine2);
    }

    @Override
    public void writeTestMessage() {
        clearDisplay();
        write( (Setting.CASHBOX_NAME.getValue().length() > DISPLAY_LINE_SIZE ? Setting.CASHBOX_NAME.getValue().substring(0, DISPLAY_LINE_SIZE) : Setting.CASHBOX_NAME.getValue())
                + NEW_LINE
                + Utility.formatDateTime( ServerTimeSync.getClientTime(), Utility.DATE_TIME_FORMAT )
        );
    }
}
