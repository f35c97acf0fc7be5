/*
 * Drives a Star-style receipt printer over the inherited Bluetooth link, formatting templates with
 * FormatHelperStar and sending the bytes with writeReadData. Status and drawer checks both send
 * the three-byte ESC ACK request and read the third reply byte, plus the sixth byte for the paper
 * check. Print jobs are throttled through lastWriteMillis in the same way as the other network and
 * Bluetooth drivers.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;

import resources.StringResources;
import app.core.AppLog;
import app.util.Utility;

import java.io.ByteArrayOutputStream;

public class PrinterDriverBluetoothStar extends DeviceDriverBluetooth implements DevicePrinter {

    private static final byte[] REQUEST_STATUS = new byte[] { 0x1b, 0x06, 0x01 }; // ESC + ACK

    private long lastWriteMillis = 0;
    public PrinterDriverBluetoothStar(String deviceTypeName) {
        super(deviceTypeName);
    }


    /**
     * Replies shorter than three bytes, including empty ones, only raise a warning, and every
     * other outcome here is a warning or success, never an error.
     */
    private void checkStatusResponse(byte[] response) {
        AppLog.debugTagged("Speedy", "PrinterDriverBluetoothStar.checkStatusResponse: response " + Utility.bytesToHex(response));
        if(response.length < 3) { // nothing received
            deviceStatus.markWarning().setText(StringResources.printerStatusOffline);
        }
        else {
            byte status1 = response[2];
            // Checked before bit 3, so a byte such as 0x28 reports cover open rather than paper
            // empty or offline.
            if((status1 & 0x20) > 0) { // bit 5
                deviceStatus.markWarning().setText(StringResources.printerStatusCoverOpen);
            }
            else if((status1 & 0x08) > 0) { // bit 3
                // With bit 3 set, a sixth reply byte that is non-zero, read unsigned so 0x80
                // counts, means paper empty; a shorter reply or a zero byte there falls back to
                // offline.
                if (response.length >= 6 && ((response[5] & 0xFF)) > 0) {
                    deviceStatus.markWarning().setText(StringResources.printerStatusPaperEmpty);
                }
                else {
                    deviceStatus.markWarning().setText(StringResources.printerStatusOffline);
                }
            }
            else {
                deviceStatus.markSuccess().setText(StringResources.printerStatusOk);
            }
        }
    }


    @Override
    public void checkDeviceStatus(PrintContext printContext) {
        byte[] response = writeReadData(REQUEST_STATUS, 1, true).toByteArray();
        checkStatusResponse(response);
    }


    /**
     * Treats a reply shorter than three bytes as an open drawer; otherwise bit 0x04 of the third
     * byte decides, e.g. 0x04 gives true and 0x20 gives false.
     */
    @Override
    public boolean isDrawerOpen(PrintContext printContext) {
        byte[] response = writeReadData(REQUEST_STATUS, 1, true).toByteArray();
        if(response.length < 3) { // nothing received
            return true;
        }
        byte status1 = response[2];
        return (status1 & 0x04) == 0x04;
    }

    @Override
    public void kickoutDrawer(PrintContext printContext) {
        // Passing false bypasses the throttle, so kicking the drawer neither waits nor moves
        // lastWriteMillis.
        writeData(printContext, null, "<kickdrawer>", false);
    }


    @Override
    public void writeData(PrintContext printContext, PrintDataMap printData, String templateString) {
        writeData(printContext, printData, templateString, true);
    }

    public void writeData(PrintContext printContext, PrintDataMap printData, String templateString, boolean reallySend) {
        if(printContext != null && printContext.getCopies() > 0 && reallySend) {
            // Sleeps until copies × 1000 ms have passed since the last throttled write; e.g. 1
            // copy after 300 ms sleeps 700 ms.
            long waitMillis = System.currentTimeMillis() - lastWriteMillis - printContext.getCopies() * 1000;
            if(waitMillis < 0) {
                Utility.sleepQuietly(-waitMillis);
            }
            lastWriteMillis = System.currentTimeMillis();
        }

        ByteArrayOutputStream fontData = FormatHelperStar.getInstance().formatText(printContext, templateString);
        writeReadData(fontData.toByteArray(), 0, true);
    }
}
