/*
 * Stands in as a printer with no hardware behind it. Every write, status check, connect and drawer
 * call returns without doing anything, and the drawer always reads as closed, so callers can use
 * the printer interface when no device is configured.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

public class PrinterDriverDummy extends DeviceDriver implements DevicePrinter  {

    public PrinterDriverDummy(String deviceTypeName) {
        super(deviceTypeName);
    }

    public void writeData(PrintContext printContext, PrintDataMap printData, String s,
            boolean reallySend) {
    }

    @Override
    public void writeData(PrintContext printContext, PrintDataMap printData, String s) {
        writeData(printContext, printData, s, true);
    }

    @Override
    public void checkDeviceStatus(PrintContext printContext) {

    }

    @Override
    protected void connect(boolean forceConnect) {

    }

    @Override
    public boolean isDrawerOpen(PrintContext printContext) {
        return false;
    }

    @Override
    public void kickoutDrawer(PrintContext printContext) {

    }
}
