/*
 * Drives a receipt printer over the Bluetooth connection inherited from DeviceDriverBluetooth,
 * turning print-template markup into printer bytes with an EpsonFormatHelper. The constructor
 * gives each instance's formatter the shared character table and an image option. writeData spaces
 * out repeated jobs, connects, formats the text and sends it through writeReadData. Drawer control
 * sends fixed command bytes through the same writeReadData call, and isDrawerOpen tests the bits
 * of the one status byte it reads back.
 */
package com.brideto.cashbox.model.devices.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.FormatHelper;
import com.brideto.devicedriverlib.printer.PrintContext;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.core.AppLog;

import app.util.Utility;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class PrinterDriverNativeBluetooth extends DeviceDriverBluetooth implements DevicePrinter {

    /**
     * Epoch milliseconds of the last throttled print job; starting at 0 means the first job never
     * waits.
     */
    private long lastWriteMillis = 0;

    private final static byte[] KICKOUT_DRAWER = new byte[] {0x1b, 0x70, 0x00, 0x19, (byte) 0xfa}; // ESC p 0 t1 t2: pulse on pin 2

    private final static byte[] TRANSMIT_STATUS = new byte[] {0x10, 0x04, 0x01}; // DLE EOT 1: printer status

    /**
     * Built once at class load and shared by every instance; each constructor copies it into its
     * own formatter.
     */
    private static Map<Character, byte[]> charMap = initCharMap();

    private static Map<Character, byte[]> initCharMap() {
        // bytes of code page 858, which the Epson helper selects (ESC t 19)
        Map<Character, byte[]> map = new HashMap<Character, byte[]>();
        map.put('\u20AC', new byte[] {(byte) 0xD5});
        map.put('\u00f8', new byte[] {(byte) 0x9B});
        map.put('\u00E0', new byte[] {(byte) 0x85});
        map.put('\u00E1', new byte[] {(byte) 0xA0});
        map.put('\u00E8', new byte[] {(byte) 0x8A});
        map.put('\u00E9', new byte[] {(byte) 0x82});
        map.put('\u00F2', new byte[] {(byte) 0x95});
        map.put('\u00F3', new byte[] {(byte) 0xA2});
        map.put('\u00F9', new byte[] {(byte) 0x97});
        map.put('\u00FA', new byte[] {(byte) 0xA3});
        map.put('\u00A7', new byte[] {(byte) 0xF5});
        map.put('\u00C4', new byte[] {(byte) 0x8E});
        map.put('\u00D6', new byte[] {(byte) 0x99});
        map.put('\u00DC', new byte[] {(byte) 0x9A});
        map.put('\u00E4', new byte[] {(byte) 0x84});
        map.put('\u00F6', new byte[] {(byte) 0x94});
        map.put('\u00FC', new byte[] {(byte) 0x81});
        map.put('\u00DF', new byte[] {(byte) 0xE1});
        // The pipe character is given an empty byte sequence rather than a code-page byte.
        map.put('|', new byte[] {});
        map.put('\u00B4', new byte[] {(byte) 0xEF});
        return map;
    }

    EpsonFormatHelper formatter = null;

    public PrinterDriverNativeBluetooth(String configuredDeviceName) {
        super(configuredDeviceName);
        formatter = new EpsonFormatHelper();
        formatter.putAllCharCommands(charMap);
        
        formatter.addImageOption(FormatHelper.ImageOption.NO_LINEFEED_AFTER_EACH_IMAGE_LINE);
    }

    @Override
    public void checkDeviceStatus(PrintContext context) {
    }
    
    @Override
    public boolean isDrawerOpen(PrintContext context) {
    	ByteArrayOutputStream statusOutputStream = writeReadData(TRANSMIT_STATUS, 1, false);
        byte[] status = statusOutputStream.toByteArray();
        
        AppLog.debugTagged("Speedy", "PrinterDriverNativeV1.isDrawerOpen: read " + Utility.bytesToHex(status));
        if (status.length > 0) {
            // The mask keeps bits 7, 4, 1 and 0, which must read 0,1,1,0, and bit 2 must also be
            // set for a closed drawer. Example: reply 0x16 gives 0x16 & 0x93 = 0x12 and 0x16 &
            // 0x04 = 0x04, so false; reply 0x12 fails the second test and reports open.
            if ((status[0] & (byte)0b10010011) == (byte)0b00010010 && (status[0] & (byte)0b00000100) == (byte) 0b00000100) {
            	return false;
            }
        }
        // An empty reply or any other bit pattern is reported as an open drawer.
        return true;
    }

    @Override
    public void kickoutDrawer(PrintContext context) {
    	writeReadData(KICKOUT_DRAWER, 0, false);
    }

    @Override
    public void writeData(PrintContext context, PrintDataMap printData, String dataStringFromPrintTemplate) {
    	writeData(context, printData, dataStringFromPrintTemplate, true);
    }

    public void writeData(PrintContext context, PrintDataMap printData, String dataStringFromPrintTemplate, boolean printAdditionalBottomLine) {
        if (context != null && context.getCopies() > 0 && printAdditionalBottomLine) {
        	// driver solution to make sure the printer is free for the next write operation
            long delaySinceLastWrite = System.currentTimeMillis() - lastWriteMillis - 1000*context.getCopies();
            // Leaves at least one second per copy of this job since the previous job: with 2
            // copies and the last job 500 ms ago, 500 - 2000 = -1500, so it sleeps 1500 ms.
            if (delaySinceLastWrite < 0) {
                Utility.sleepQuietly(-delaySinceLastWrite);
            }
            // Stamped after the sleep, so the next job measures from this job's start, not its
            // end.
            lastWriteMillis = System.currentTimeMillis();
        }
        connect(false);

        // Every closing qrcode tag gets a <br> tag after it in the text handed to the formatter;
        // the template string itself stays unchanged.
        String tmpString = dataStringFromPrintTemplate.replace("</qrcode>", "</qrcode><br>");

        byte[] data = formatter.formatText(context, tmpString).toByteArray();

        writeReadData(data, 0, true);
    }
}
