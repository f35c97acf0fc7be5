/*
 * Drives an Epson-style printer over the network connection inherited from DeviceDriverNetwork.
 * Template text is formatted by EpsonFormatHelper and sent with writeReadData. Status uses the GS
 * r 1 request and its first reply byte, while the drawer check sends DLE EOT. When the print
 * context says the printer is ready, writeData checks status before sending and stops on an error;
 * jobs are throttled through lastWriteMillis.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverNetwork;

import app.core.AppContext;
import resources.StringResources;
import app.core.AppLog;
import app.util.Utility;

import java.io.ByteArrayOutputStream;

public class PrinterDriverNetworkEpson extends DeviceDriverNetwork implements DevicePrinter {

    private static final byte[] GS_R1_STATUS_REQUEST = new byte[] { 0x1d, 0x72, 0x01 }; // GS + r + 1
    private static final byte[] DLE_EOT = new byte[] { 0x10, 0x04, 0x01 }; // DLE + EOT

    private long lastWriteMillis = 0;
    public PrinterDriverNetworkEpson(String deviceTypeName) {
        super(deviceTypeName);
    }


    /**
     * Order matters: 0x0F matches the 0x03 test first and reports paper low, not paper empty. 0x0C
     * gives paper empty, 0x01 or 0x04 gives a generic error, and an empty reply is reported
     * offline.
     */
    private void checkGSR1StatusResponse(byte[] response) {
        if(response.length == 0) {
            deviceStatus.markError().setText(StringResources.printerStatusOffline);
        }
        else {
            byte b = response[0];
            if((b & 0x0f) == 0) {
                deviceStatus.markSuccess().setText(StringResources.printerStatusOk);
            }
            else if((b & 0x03) == 0x03) {
                deviceStatus.markWarning().setText(StringResources.printerStatusPaperLow);
            }
            else if((b & 0x0c) == 0x0c) {
                deviceStatus.markError().setText(StringResources.printerStatusPaperEmpty);
            }
            else {
                deviceStatus.markError().setText(StringResources.printerStatusError);
            }
        }
    }


    @Override
    public void checkDeviceStatus(PrintContext printContext) {
        byte[] response = writeReadData(GS_R1_STATUS_REQUEST, 1, true).toByteArray();
        checkGSR1StatusResponse(response);
    }


    /**
     * Uses DLE EOT rather than GS r 1. It returns true for no reply, a reply failing the 0x93/0x12
     * pattern, or bit 0x04 clear; e.g. 0x16 gives false.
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
        // Skips the throttle; with a null printContext the early return in writeData means nothing
        // is sent.
        writeData(printContext, null, "<kickdrawer>", false);
    }

    @Override
    public void writeData(PrintContext printContext, PrintDataMap printData, String templateString) {
        writeData(printContext, printData, templateString, true);
    }

    public void writeData(PrintContext printContext, PrintDataMap printData, String templateString, boolean reallySend) {
        // Null or empty templates and a missing context end the call before any delay, log or
        // network traffic.
        if(templateString == null || templateString.length() == 0 || printContext == null) {
            return;
        }
        AppLog.infoTagged("Speedy", "Print to " + getDeviceAddress() + "...");
        if(printContext != null && printContext.getCopies() > 0 && reallySend) {
            // Waits out copies × 1000 ms since the previous throttled job; e.g. 3 copies after
            // 1000 ms sleeps 2000 ms.
            long waitMillis = System.currentTimeMillis() - lastWriteMillis - printContext.getCopies() * 1000;
            if(waitMillis < 0) {
                Utility.sleepQuietly(-waitMillis);
            }
            lastWriteMillis = System.currentTimeMillis();
        }

        ByteArrayOutputStream fontData = EpsonFormatHelper.getInstance().formatText(printContext, templateString);
        // When isPrinterReady is false the data is sent without any status query.
        if(!printContext.isPrinterReady()) {
            writeReadData(fontData.toByteArray(), 0, true);
        }
        else {
            byte[] response = writeReadData(GS_R1_STATUS_REQUEST, 1, true).toByteArray();
            checkGSR1StatusResponse(response);
            // An error found before printing stops the job, so nothing is sent to a printer
            // reporting paper empty or a generic error.
            if(deviceStatus.isError()) {
                return;
            }
            writeReadData(fontData.toByteArray(), 0, true).toByteArray();
            // If deviceStatus is in error after the write, the after-print notice is appended
            // below the existing text, separated by a blank line.
            if(deviceStatus.isError()) {
                deviceStatus.appendNewline().appendNewline().appendText(AppContext.getInstance().getContext().getString(StringResources.printerErrorAfterPrint));
            }
        }
    }

}
