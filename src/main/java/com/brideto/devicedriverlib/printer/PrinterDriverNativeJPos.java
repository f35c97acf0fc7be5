/*
 * Prints on a locally attached printer with two cash drawers through device control objects held
 * by the inner JPosHelper. Connection is asynchronous: connect marks the driver CONNECTING and
 * asks JposEnvironment to initialise with the helper as callback. onConnectionChanged later opens,
 * claims and enables the devices, sets CONNECTED and flushes queued print jobs. Output is
 * formatted by EpsonFormatHelper and passed to the printer as a string, with the shared state
 * field and deviceStatus updated by both the outer class and the helper.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.core.AppContext;
import app.util.Message;
import app.core.AppLog;
import app.jpos.CashDrawerControl;
import app.jpos.JposEnvironment;
import app.jpos.DeviceControlException;
import app.jpos.POSPrinterControl;
import pos.service.Callback;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PrinterDriverNativeJPos extends DeviceDriver implements DevicePrinter {

    private enum ConnectionState { NOT_CONNECTED, CONNECTING, CONNECTED };
    /**
     * Written by both the outer driver and JPosHelper; it only leaves CONNECTING when the helper
     * callback runs or disconnect resets it.
     */
    protected ConnectionState state = ConnectionState.NOT_CONNECTED;

    private JPosHelper jPosHelper = null;
    private EpsonFormatHelper formatter = null;

    public PrinterDriverNativeJPos(String deviceTypeName) {
        super(deviceTypeName);

        formatter = EpsonFormatHelper.getInstance();
    }


    /**
     * A call while CONNECTING returns at once and starts nothing new. A CONNECTED driver
     * reconnects only when forceConnect is true. The helper is created once and reused, so print
     * data it queued before a reconnect is still flushed afterwards.
     */
    @Override
    protected void connect(boolean forceConnect) {
        if (state == ConnectionState.CONNECTING) {
            AppLog.warnTagged("Speedy", "PrinterDriverNativeHPEngage.connect: reject second connect. Already connecting...");
            return;
        }

        if (state == ConnectionState.CONNECTED && forceConnect == false) {
            return;
        }

        AppLog.infoTagged("Speedy", "PrinterDriverNativeHPEngage: connect...");
        state = ConnectionState.CONNECTING;

        if(this.jPosHelper == null) {
            jPosHelper = new JPosHelper();
        }
        jPosHelper.connectDevices();

    }

    @Override
    public void disconnect() {
        if(jPosHelper != null) {
            jPosHelper.disconnectDevices();
        }
        state = ConnectionState.NOT_CONNECTED;
    }


    /**
     * Connects first if needed; because the devices come up in a callback, the first call may
     * still see no drawers and return false.
     */
    @Override
    public boolean isDrawerOpen(PrintContext printContext) {
        connect(false);
        if(jPosHelper != null) {
            return jPosHelper.isCashDrawerOpen();
        }
        return false;
    }

    @Override
    public void kickoutDrawer(PrintContext printContext) {
        connect(false);
        if(jPosHelper != null) {
            jPosHelper.openCashDrawer();
        }
    }

    @Override
    public void writeData(PrintContext printContext, PrintDataMap printData, String templateString) {
        writeData(printContext, printData, templateString, true);
    }

    /**
     * Goes through connect on every call and ignores copies and throttling; reallySend does not
     * change what is printed.
     */
    public void writeData(PrintContext printContext, PrintDataMap printData, String templateString, boolean reallySend) {
        connect(false);
        if(jPosHelper != null) {
            ByteArrayOutputStream fontData = formatter.formatText(printContext, templateString);
            try {
                // ISO-8859-1 maps each byte 0–255 to the char of the same value, so every raw
                // printer byte survives and the string length equals the byte count, which the
                // length prefix in JPosHelper.printData relies on.
                String printCommand = new String(fontData.toByteArray(), "ISO-8859-1");
                jPosHelper.printData(printCommand);
            }
            catch(UnsupportedEncodingException e) {
                AppLog.warnTagged("Speedy", "PrinterDriverNativeHPEngage.writeData: unsupported encoding");
            }
        }
    }

    @Override
    public void checkDeviceStatus(PrintContext printContext) {
        // no status info for HP Engage Printer driver available right now
    }


    @Override
    public boolean isLocalAccess() {
        // Always reports local access, unlike the Bluetooth and network drivers.
        return true;
    }

    /**
     * Owns the printer and both drawer objects. It is the callback that finishes an asynchronous
     * connect and holds print jobs that arrive before the printer exists.
     */
    private class JPosHelper implements Callback {

        private POSPrinterControl printer = null;
        private CashDrawerControl cashDrawer = null;
        private CashDrawerControl cashDrawerDockingStation = null;
        /**
         * Print strings received while printer is null, replayed in arrival order by
         * onConnectionChanged and then cleared.
         */
        private List pendingPrintData = new ArrayList();

        public void disconnectDevices() {
            // Printer and drawers sit in separate try blocks, so a printer failure does not stop
            // drawer release. Each drawer has its own try block as well.
            try {
                if(printer != null) {
                    printer.setDeviceEnabled2(false);
                    printer.release();
                    printer.close();
                }
            }
            catch(DeviceControlException e) {
                AppLog.debugTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: printer disconnect exception: " + e.getErrorCode() + " " + e.getClass().toString() + " " + e.getMessage());
            }
            // Cleared even if disabling or closing failed, so later print calls are queued rather
            // than sent to the old object.
            printer = null;

            try {
                if(cashDrawer != null) {
                    cashDrawer.setDeviceEnabled2(false);
                    cashDrawer.release();
                    cashDrawer.close();
                }
            }
            catch(DeviceControlException e) {
                AppLog.debugTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: cashdrawer disconnect exception: " + e.getErrorCode() + " " + e.getClass().toString() + " " + e.getMessage());
            }
            try {
                if(cashDrawerDockingStation != null) {
                    cashDrawerDockingStation.setDeviceEnabled2(false);
                    cashDrawerDockingStation.release();
                    cashDrawerDockingStation.close();
                }
            }
            catch(DeviceControlException e) {
                AppLog.debugTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: cashdrawer disconnect exception: " + e.getErrorCode() + " " + e.getClass().toString() + " " + e.getMessage());
            }
            AppLog.debugTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: disconnected!");
            state = ConnectionState.NOT_CONNECTED;
            // Replaces deviceStatus with a fresh success message instead of marking the existing
            // one.
            deviceStatus = Message.newSuccess();
        }

        @Override
        public void onConnectionChanged() {
            AppLog.debugTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: onComplete...");
            try {
                printer = new POSPrinterControl();
                printer.open("HPEngageOnePrimePrinter");
                printer.claim2(1000);
                printer.setDeviceEnabled2(true);
            }
            catch(DeviceControlException e) {
                AppLog.debugTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: printer connect exception: " + e.getErrorCode() + " " + e.getClass().toString() + " " + e.getMessage());
            }

            try {
                cashDrawer = new CashDrawerControl();
                cashDrawer.open("CashDrawerHPEngageOnePrimePrinter-1");
                cashDrawer.claim2(1000);
                cashDrawer.setDeviceEnabled2(true);
                cashDrawerDockingStation = new CashDrawerControl();
                cashDrawerDockingStation.open("HP_CashDrawerPort-1");
                cashDrawerDockingStation.claim2(1000);
                cashDrawerDockingStation.setDeviceEnabled2(true);
            }
            catch(DeviceControlException e) {
                AppLog.debugTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: cashdrawerOnDockingStation connect exception: " + e.getErrorCode() + " " + e.getClass().toString() + " " + e.getMessage());
            }
            state = ConnectionState.CONNECTED;
            deviceStatus = Message.newSuccess();

            AppLog.debugTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: connected!");

            // if there is some work to do for the new connection, we have to wait until the device is connected
            for(int i = 0; i < pendingPrintData.size(); i++) {
                printData((String) pendingPrintData.get(i));
            }
            pendingPrintData.clear();
        }


        public void connectDevices() {
            JposEnvironment.init(AppContext.getInstance().getContext().getApplicationContext(), this);
        }

        public boolean isCashDrawerOpen() {
            // Both drawers must exist; with only one present the answer is false even if that
            // drawer is open.
            if(cashDrawer == null || cashDrawerDockingStation == null) {
                return false;
            }
            boolean result = false;
            try {
                // Either drawer being open makes the result true; an exception keeps whatever was
                // found before it.
                if(cashDrawer != null && cashDrawer.isDrawerOpen()) {
                    result = true;
                }
                if(cashDrawerDockingStation != null && cashDrawerDockingStation.isDrawerOpen()) {
                    result = true;
                }
            }
            catch(DeviceControlException e) {
                AppLog.debugTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: cashdrawer exception: " + e.getErrorCode() + " " + e.getClass().toString() + " " + e.getMessage());
            }
            return result;
        }

        public void openCashDrawer() {
            // Like isCashDrawerOpen, does nothing unless both drawers exist; an exception from the
            // first drawer means the docking-station drawer is not opened.
            if(cashDrawer == null || cashDrawerDockingStation == null) {
                return;
            }
            try {
                if(cashDrawer != null) {
                    cashDrawer.openDrawer();
                }
                if(cashDrawerDockingStation != null) {
                    cashDrawerDockingStation.openDrawer();
                }
            }
            catch(DeviceControlException e) {
                AppLog.debugTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: cashdrawer exception: " + e.getErrorCode() + " " + e.getClass().toString() + " " + e.getMessage());
            }
        }

        /**
         * Queues the string while no printer object exists; otherwise prints it and cuts the paper
         * after every job.
         */
        public void printData(String printData) {
            try {
                if(printer == null) {
                    AppLog.infoTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: printer not connected yet. Put print data to queue");
                    pendingPrintData.add(printData);
                }
                else {
                    // For example, "AB" becomes ESC followed by "|2E" and then "AB".
                    printData = (char) 27 + "|" + printData.length() + "E" + printData; // escape sequence carrying the length of the raw data that follows
                    printer.printData(2, printData);
                    printer.cutPaper2(100);
                }
            }
            catch(DeviceControlException e) {
                AppLog.warnTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: print exception: " + e.getErrorCode() + " " + e.getClass().toString() + " " + e.getMessage());
            }
        }
    }
}
