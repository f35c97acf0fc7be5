/*
 * Drives a serial-port receipt printer with Epson-style commands, formatting print-template text
 * through an EpsonFormatHelper and writing raw bytes to the port. connect opens the SerialPort and
 * starts a background ReadThread that appends every byte the printer sends to a receive buffer.
 * Status queries clear that buffer, send DLE EOT 1, wait 50 ms and then poll the buffer through
 * readData, so replies are only seen while the read thread runs. Failures are recorded in
 * deviceStatus, and write or read-thread errors clear isConnected so the next connect(false)
 * reopens the port.
 */
package com.brideto.cashbox.model.devices.printer;

import android_serialport_api.SerialPort;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.FormatHelper;
import com.brideto.devicedriverlib.printer.PrintContext;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.core.AppLog;

import app.util.Message;
import app.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriverNativeCHD6800 extends DeviceDriver implements DevicePrinter {
    
    /**
     * Epoch milliseconds of the last throttled print job; only writeData reads and sets it.
     */
    private long lastWriteMillis = 0;


    private final String COM_PORT = "";
    private final int COM_BAUD_RATE = 38400;

    private static final int READ_TIMEOUT_SECS = 3;

    /**
     * Druckerstatus abfragen
     * 
     * Anfrage DLE , EOT , n
     * Status erfolgreich 0x12
     */
    protected final static byte[] INIT_PRINTER = new byte[]{};
    /**
     * DLE EOT 1; the printer answers with one status byte that checkDeviceStatus and isDrawerOpen
     * test bit by bit.
     */
    private final static byte[] DLE_EOT = new byte[] {0x10, 0x04, 0x01};
    private final static byte[] CUT_BYTES = new byte[] {};
    
    private EpsonFormatHelper formatter = null;
    
    /**
     * Set only when connect obtained both streams; cleared by disconnect, a failed write or a
     * read-thread IOException.
     */
    private boolean isConnected = false;
 
    private SerialPort serialPort = null;
    private OutputStream serialOutStream = null;
    private InputStream serialInStream = null;
    /**
     * Filled by ReadThread and drained by readData; callers reset it before a request so an
     * earlier reply is not taken for the new one.
     */
    private ByteArrayOutputStream dataReceiveBuffer = new ByteArrayOutputStream();
    /**
     * Static, so one lock guards the receive buffers of all instances of this driver.
     */
    private static final Object dataReceiveBufferLockObject = new Object();
    protected ReadThread readThread = null;
    


    public PrinterDriverNativeCHD6800(String configuredDeviceName) {
        super(configuredDeviceName);
 
        formatter = new EpsonFormatHelper();
        formatter.setRawBytes(INIT_PRINTER);
        formatter.putTagCommand("", CUT_BYTES);
        formatter.addImageOption(FormatHelper.ImageOption.IMAGE_PRINTING_VIA_GSV0);
        formatter.putCharCommand('\u20AC', new byte[] {});
    }


    @Override
    public void checkDeviceStatus(PrintContext context) {
        // Set first so that an error left from an earlier call does not end this check at once;
        // the checks below react to this call's failures.
        deviceStatus.markSuccess();
        connect(false);
        
        // Status abfragen und auswerten
        // DLE , EOT, n
        AppLog.infoTagged("Speedy", "checkDeviceStatus: DLE_EOT");       
        // Discards bytes received earlier so the following read returns only the reply to this
        // request.
        synchronized (dataReceiveBufferLockObject) {
            dataReceiveBuffer.reset();
        }
        writeInternal(DLE_EOT);
        if(getDeviceStatus().isError() ) {
            deviceStatus.markError().setText(R.string.txt_printerDeviceStatusUnknown);
            return;
        }
        
        // Short pause to give the printer time to answer before readData starts polling.
        Utility.sleepQuietly(50);
        byte[] status = readData(1).toByteArray();

        if(getDeviceStatus().isError() ) {
            deviceStatus.markError().setText(R.string.txt_printerDeviceStatusUnknown);
            return;
        }
       
        if (status != null && status.length > 0) {
            // Ready needs bits 4 and 1 set, bits 7 and 0 clear, and bit 3 clear: 0x12 passes,
            // while 0x1A matches the first mask but has bit 3 set and is reported offline.
            if ((status[0] & 0b10010011) == 0b00010010 &&
                (status[0] & 0b00001000) == 0) {
                deviceStatus.markSuccess().setText(R.string.txt_printerDeviceStatusReady);
                return;
            }
        } 
        // An empty reply after readData's wait also ends here as offline.
        deviceStatus.markError().setText(R.string.txt_printerDeviceStatusOffline);
    }

    @Override
    protected void connect(boolean force) {
        
        // Already open: skip unless a reopen is forced.
        if(isConnected && !force) return;
        
        AppLog.infoTagged("Speedy", "PrinterDriverNativeCHD6800: connect...");

        try {

            serialPort = new SerialPort(new File(COM_PORT), COM_BAUD_RATE, 0, false);

            serialInStream = serialPort.getInputStream();
            serialOutStream = serialPort.getOutputStream();

            // new Thread, which receives data in buffer while serialOutstream.write 
            if ((readThread == null) || !readThread.isAlive() || readThread.isInterrupted()) {
                // A reader thread that is still alive is kept; a new one is started only when none
                // exists, it has ended or it is flagged interrupted, and any old one is
                // interrupted first.
                AppLog.infoTagged("Speedy", "PrinterDriverNativeCHD6800: start read thread");
                if(readThread != null) {
                    AppLog.infoTagged("Speedy", "PrinterDriverNativeCHD6800: interrupt old read thread");
                    readThread.interrupt();
                }
                readThread = new ReadThread();
                readThread.start();
            }
            
        } catch (Throwable e) {
            AppLog.errorTagged("Speedy", "PrinterDriverNativeCHD6800: error when connecting printer. " + e.getClass().toString() + ". " + e.getMessage());
            // Returning here leaves isConnected false, so the next connect(false) tries again.
            deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Drucker: " + e.getClass().toString() + ". " + e.getMessage());
            e.printStackTrace();
            return;
        }

        // Both streams are needed: writeInternal writes to the output and ReadThread reads the
        // input.
        if (serialInStream == null || serialOutStream == null) {
            deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Drucker.");
        } else {
            deviceStatus = Message.newSuccess();
            isConnected = true;
        }
    }


    @Override
    public void disconnect() {
        AppLog.infoTagged("Speedy", "PrinterDriverNativeCHD6800: disconnect...");

        try {
            // Interrupting only sets the thread's flag, which ReadThread checks between reads.
            if(readThread != null) readThread.interrupt();
            serialOutStream.close();
            serialInStream.close();
            serialPort.close();
        } catch (Throwable e) {
            deviceStatus = Message.newError().setText("Fehler beim Abmelden von Drucker: " + e.getClass().toString() + ". " + e.getMessage());
            e.printStackTrace();
            // isConnected is cleared even when closing fails, so the next connect opens the port
            // afresh.
            isConnected = false;
            return;
        }
        isConnected = false;
        deviceStatus = Message.newSuccess();
    }


    /**
     * Abfrage, ob das Schubfach offen ist.
     */
    @Override
    public boolean isDrawerOpen(PrintContext context) {
        connect(false);
        
        // Status abfragen und auswerten
        // DLE , EOT, n
        AppLog.infoTagged("Speedy", "");
        synchronized (dataReceiveBufferLockObject) {
            dataReceiveBuffer.reset();
        }
        writeInternal(DLE_EOT);
        // Any write or read failure is reported as an open drawer.
        if(getDeviceStatus().isError() ) return true; 
        
        Utility.sleepQuietly(50);
        byte[] status = readData(1).toByteArray();

        if(getDeviceStatus().isError() ) return true; 
        
        if (status != null && status.length > 0) {
            // Closed needs bits 4 and 1 set, bits 7 and 0 clear and bit 2 set: reply 0x16 gives
            // 0x12 and 0x04 and returns false, while 0x12 has bit 2 clear and reports open.
            if ((status[0] & 0b10010011) == 0b00010010 &&
                (status[0] & 0b00000100) == 0b00000100) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Kassenlade ansteuern.
     */
    @Override
    public void kickoutDrawer(PrintContext context) {
        connect(false);
        writeInternal(new byte[] {0x1b, 0x70, 0x00, 0x19, (byte) 0xfa}); // ESC p 0 t1 t2
    }


    @Override
    public ByteArrayOutputStream readData(int timeoutSeks) {

        ByteArrayOutputStream result = new ByteArrayOutputStream();

        try {
            connect(false);

            int receiveTime = 0;
                    
            // Polls every 100 ms, at most 30 times, so it waits about 3 seconds for the first
            // byte; the copy below then takes whatever has arrived, which may be nothing.
            while(dataReceiveBuffer.size() <= 0  && receiveTime < 30) {
                Utility.sleepQuietly(100);
                receiveTime++;
            }
            
            // Copying and clearing under one lock keeps bytes the read thread appends in between
            // from being lost.
            synchronized (dataReceiveBufferLockObject) {
                dataReceiveBuffer.writeTo(result);
                dataReceiveBuffer.reset();
            } 
            
        } catch (Throwable e) {
            deviceStatus = Message.newError().setText("PrinterDriverNativeCHD6800: error when reading data. " + e.getClass().toString() + ". " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }


    @Override
    public void writeData(PrintContext context, PrintDataMap printData, String dataStringFromPrintTemplate) {
    	writeData(context, printData, dataStringFromPrintTemplate, true);
    }

    public void writeData(PrintContext context, PrintDataMap printData, String dataStringFromPrintTemplate, boolean printAdditionalBottomLine) {
        if (context != null && context.getCopies() > 0 && printAdditionalBottomLine) {
        	// driver solution to make sure the printer is free for the next write operation
            long delaySinceLastWrite = System.currentTimeMillis() - lastWriteMillis - 1000*context.getCopies();
            // Leaves at least one second per copy since the previous job: 3 copies and a last job
            // 1200 ms ago give 1200 - 3000 = -1800, so it sleeps 1800 ms.
            if (delaySinceLastWrite < 0) {
                Utility.sleepQuietly(-delaySinceLastWrite);
            }
            lastWriteMillis = System.currentTimeMillis();
        }

        byte[] data = formatter.formatText(context, dataStringFromPrintTemplate).toByteArray();
        
        connect(false);
        
        // Write errors are not returned to the caller; they show only in deviceStatus.
        writeInternal(data);
    }


    @Override
    public boolean isLocalAccess() {
        return true;
    }
 
    
    /**
     * write data to printer
     * serialOutStream.write
     * 
     * @param data
     */
    private void writeInternal(final byte[] data) {
        try {
            serialOutStream.write(data);
        } catch (Throwable e) {
            deviceStatus = Message.newError().setText("PrinterDriverNativeCHD6800: error when writing data. " + e.getClass().toString() + ". " + e.getMessage());
            // Clearing isConnected makes the next connect(false) reopen the port instead of
            // reusing the broken stream.
            isConnected = false;
            e.printStackTrace();
        }
    }
    
    
    /**
     *  thread for receiving over SerialPortInputStream
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();

            // The flag is checked only between reads, so a thread blocked in read ends after data
            // arrives or the read throws.
            while (!isInterrupted()) {
                try {
                    byte[] buffer = new byte[64];

                    if (serialInStream == null) {
                        AppLog.errorTagged("Speedy", "PrinterDriverNativeCHD6800: read thread error! No input stream! Finish thread.");
                        return;
                    }
                    int readBytecount = serialInStream.read(buffer);

                    // A fresh 64-byte buffer is used per pass, and only its first readBytecount
                    // bytes are appended to the receive buffer.
                    if (readBytecount > 0) {
                    	AppLog.infoTagged("Speedy", "PrinterDriverNativeCHD6800 " + readBytecount + " bytes received: " + Utility.bytesToHex(buffer));

                        synchronized (dataReceiveBufferLockObject) {
                            dataReceiveBuffer.write(buffer, 0, readBytecount);
                        }
                    }
                } catch (IOException e) {
                    AppLog.errorTagged("Speedy", "PrinterDriverNativeCHD6800: read thread error! " + e.getClass().toString() + " " + e.getMessage());
                    // Any IOException ends the thread and marks the driver disconnected, so the
                    // next connect(false) reopens the port and starts a new reader.
                    isConnected = false;
                    e.printStackTrace();
                    return;
                }
            }
            AppLog.infoTagged("Speedy", "PrinterDriverNativeCHD6800: read thread interrupted!");
        } // run()
    } // ReadThread
}
