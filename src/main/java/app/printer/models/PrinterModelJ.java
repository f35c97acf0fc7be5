/*
 * Sets capability values for one printer model on the EscPosPrinter base, with no behavior of its
 * own.
 */
package app.printer.models;

public class PrinterModelJ extends EscPosPrinter {
    public PrinterModelJ(int writeTimeout, int timeout, int retryTimeout, int mode, int codeTable) {
        super(writeTimeout, timeout, retryTimeout, mode, codeTable);
        // Every other value here matches PrinterModelI; only modelId and cutMode (1 here, 1331
        // there) differ.
        this.modelId = 26;
        this.cutMode = 1;
        this.underlineMode = 0;
        this.paperWidth = 1;
        this.supportsAutoCutter = true;
        this.supportsBeep = true;
        this.supportsBarcode = false;
        this.supportsImage = true;
        this.supportsQr = true;
        this.supportsPageMode = false;
        this.supportsPulse = true;
        this.supportsCashDrawer = false;
        this.cutOffset = 1;
        this.lineSpacing = 1;
        this.fontSize = 1;
        this.timeoutMs = 1;
        this.printSpeed = 1;
        this.printDensity = 1;
        this.printMode = 1;
        this.protocolVersion = 223;
        this.hasStatusCheck = true;
        this.hasAutoStatus = false;
    }
}
