/*
 * Fixes the capability fields of one printer model on top of EscPosPrinter, and replaces printer
 * initialization with a handshake. The handshake sends initCommand, reads the reply and checks the
 * model number it reports. analyzeReceiveData writes that number into a one-element array, which
 * is then compared with modelId.
 */
package app.printer.models;

import app.events.ErrorCodeException;

import app.logging.DebugLog;

import app.manager.UsbSerialPort;

public class PrinterModelC extends EscPosPrinter {
    /**
     * Raw bytes sent on both handshake attempts. The array is static, so all instances share its
     * contents.
     */
    protected static final byte[] initCommand = new byte[]{(byte)31, 'L', 'D', '1', 4, 0, 0, 0, 'I', 'D', 'T', 1};

    public PrinterModelC(int writeTimeout, int timeout, int retryTimeout, int mode, int codeTable) {
        super(writeTimeout, timeout, retryTimeout, mode, codeTable);
        // initializePrinter compares the model number the printer reports with this value.
        this.modelId = 38;
        this.cutMode = 330;
        this.underlineMode = 0;
        this.paperWidth = 384;
        this.supportsAutoCutter = false;
        this.supportsBeep = false;
        this.supportsBarcode = false;
        this.supportsImage = false;
        this.supportsQr = false;
        this.supportsPageMode = false;
        this.supportsPulse = false;
        this.supportsCashDrawer = false;
        this.cutOffset = 2;
        this.lineSpacing = 2;
        this.fontSize = 2;
        this.timeoutMs = 2;
        this.printSpeed = 2;
        this.printDensity = 2;
        this.printMode = 2;
        this.protocolVersion = 23;
        this.hasStatusCheck = false;
        this.hasAutoStatus = true;
        this.hasDrawerSensor = false;
    }

    @Override
    public void initializePrinter(int model, int param) throws ErrorCodeException {
        // One-element array used as an out parameter for analyzeReceiveData.
        int[] receivedModel = new int[1];
        byte[] response = null;

        try {
            response = this.sendAndReceive(initCommand, (byte)16, (byte)0, 3000, 3000);
            if (response != null) {
                this.analyzeReceiveData(receivedModel, response, 1200);
                DebugLog.log("DSP_A01", "initializePrinter", 2, "analyzeReceiveData End");
                if (receivedModel[0] != this.modelId) {
                    // This throw is inside the try, so the handler below catches a mismatch and
                    // retries once. Only a mismatch on the retry reaches the caller.
                    throw new ErrorCodeException(-9999, "Parameter is invalid.:Printer model does not match.");
                }

                return;
            }
        } catch (ErrorCodeException e) {
            // retry once after resetting the port speed
            if (this.manager != null && this.manager instanceof UsbSerialPort) {
                // Only a UsbSerialPort manager has its speed reset before resending. Any other
                // manager is resent to unchanged.
                this.manager.setSpeed(this.writeTimeout);
            }

            try {
                // A short pause before resending. An interruption keeps the interrupt flag set and
                // ends without a retry.
                Thread.sleep(50L);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                Thread.currentThread().interrupt();
                throw e;
            }

            // Second and final attempt. Exceptions from here are no longer caught and go to the
            // caller.
            response = this.sendAndReceive(initCommand, (byte)16, (byte)0, 3000, 3000);
            if (response != null) {
                this.analyzeReceiveData(receivedModel, response, 1200);
                DebugLog.log("DSP_A01", "initializePrinter", 2, "analyzeReceiveData End");
                if (receivedModel[0] != this.modelId) {
                    throw new ErrorCodeException(-9999, "Parameter is invalid.:Printer model does not match.");
                }
            }
            return;
        }

    }
}
