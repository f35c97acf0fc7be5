/*
 * Drives an Epson-style receipt printer over the Bluetooth link inherited from
 * DeviceDriverBluetooth. Template text is turned into printer bytes by EpsonFormatHelper and sent
 * with writeReadData. Status and drawer queries both send the same three-byte DLE EOT request and
 * decode only the first reply byte. Print jobs are spaced apart by lastWriteMillis, which every
 * throttled writeData call on this instance shares.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;

import resources.StringResources;
import app.util.Utility;

import java.io.ByteArrayOutputStream;

public class PrinterDriverBluetoothEpson extends DeviceDriverBluetooth implements DevicePrinter {

    private static final byte[] DLE_EOT = new byte[] { 0x10, 0x04, 0x01 }; // DLE + EOT

    /**
     * Time of the last throttled write; starting at 0 means the first job never waits.
     */
    private long lastWriteMillis = 0;

    public PrinterDriverBluetoothEpson(String deviceTypeName) {
        super(deviceTypeName);
    }

    /**
     * Healthy only when the bits under mask 0x93 equal 0x12 and bit 0x08 is clear. For example,
     * 0x16 & 0x93 = 0x12 with bit 0x08 clear gives OK, while 0x1A has bit 0x08 set and is reported
     * offline, as is an empty reply.
     */
    private void checkDLEEOTStatusResponse(byte[] response) {
        boolean noError = false;
        if(response.length > 0) {
            byte b = response[0];
            if((b & 0x93) == 0x12) { // 0b1001 0011 0001 0010
                noError = true;
                if((b & 0x08) > 0) { // Offline
                    noError = false;
                }
            }
        }
        if(noError) {
            deviceStatus.markSuccess().setText(StringResources.printerStatusOk);
        }
        else {
            deviceStatus.markError().setText(StringResources.printerStatusOffline);
        }
    }


    @Override
    public void checkDeviceStatus(PrintContext printContext) {
        byte[] response = writeReadData(DLE_EOT, 1, true).toByteArray();
        checkDLEEOTStatusResponse(response);
    }

    /**
     * Returns true for a missing reply, a reply failing the 0x93/0x12 pattern, or one with bit
     * 0x04 clear; e.g. 0x16 gives false and 0x12 gives true.
     */
    @Override
    public boolean isDrawerOpen(PrintContext printContext) {
        byte[] response = writeReadData(DLE_EOT, 1, true).toByteArray();
        boolean noError = false;
        if(response.length > 0) {
            byte b = response[0];
            if((b & 0x93) == 0x12) { // 0b1001 0011 0001 0010
                noError = true;
                if((b & 0x04) == 0) { // Drawer opened
                    noError = false;
                }
            }
        }
        return !noError;
    }

    @Override
    public void kickoutDrawer(PrintContext printContext) {
        // Passing false skips the copy-based delay and leaves lastWriteMillis unchanged, so a
        // drawer kick is not held back by a previous print job.
        writeData(printContext, null, "<kickdrawer>", false);
    }


    @Override
    public void writeData(PrintContext printContext, PrintDataMap printData, String templateString) {
        writeData(printContext, printData, templateString, true);
    }

    public void writeData(PrintContext printContext, PrintDataMap printData, String templateString, boolean reallySend) {
        if(printContext != null && printContext.getCopies() > 0 && reallySend) {
            // Holds the job until copies × 1000 ms after the previous throttled write; e.g. 2
            // copies with the last write 500 ms ago gives 500 − 2000 = −1500, so it sleeps 1500
            // ms.
            long waitMillis = System.currentTimeMillis() - lastWriteMillis - printContext.getCopies() * 1000;
            if(waitMillis < 0) {
                Utility.sleepQuietly(-waitMillis);
            }
            lastWriteMillis = System.currentTimeMillis();
        }

        ByteArrayOutputStream fontData = EpsonFormatHelper.getInstance().formatText(printContext, templateString);
        writeReadData(fontData.toByteArray(), 0, true);
    }
}
