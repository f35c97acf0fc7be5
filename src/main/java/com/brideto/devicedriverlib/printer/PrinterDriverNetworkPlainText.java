/*
 * Sends plain text to a network printer with no status or drawer support. Each non-empty template
 * is throttled, formatted by a new FormatHelperPlainTextNetwork, written with writeReadData, and
 * followed by a disconnect.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverNetwork;

import app.util.Utility;

import java.io.ByteArrayOutputStream;

public class PrinterDriverNetworkPlainText extends DeviceDriverNetwork implements DevicePrinter {

    private long lastWriteMillis = 0;
    public PrinterDriverNetworkPlainText(String deviceTypeName) {
        super(deviceTypeName);
    }


    @Override
    public void checkDeviceStatus(PrintContext printContext) {
        // no status info available for plain text printers
    }


    /**
     * Always reports the drawer as closed, because no status can be read.
     */
    @Override
    public boolean isDrawerOpen(PrintContext printContext) {
        // no status info available for plain text printers
        return false;
    }

    @Override
    public void kickoutDrawer(PrintContext printContext) {
    }

    @Override
    public void writeData(PrintContext printContext, PrintDataMap printData, String templateString) {
        writeData(printContext, printData, templateString, true);
    }

    public void writeData(PrintContext printContext, PrintDataMap printData, String templateString, boolean reallySend) {
        // Null or empty templates return before the throttle, so they never move lastWriteMillis.
        if(templateString == null || templateString.length() == 0) {
            return;
        }
        if(printContext != null && printContext.getCopies() > 0 && reallySend) {
            // Sleeps until copies × 1000 ms after the last throttled write; e.g. 2 copies after
            // 1500 ms sleeps 500 ms.
            long waitMillis = System.currentTimeMillis() - lastWriteMillis - printContext.getCopies() * 1000;
            if(waitMillis < 0) {
                Utility.sleepQuietly(-waitMillis);
            }
            lastWriteMillis = System.currentTimeMillis();
        }

        ByteArrayOutputStream fontData = new FormatHelperPlainTextNetwork().formatText(printContext, templateString);
        writeReadData(fontData.toByteArray(), 0, true);
        // Drops the connection after every job instead of keeping it open between writes.
        disconnect();
    }
}
