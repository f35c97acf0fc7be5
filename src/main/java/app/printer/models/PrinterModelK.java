/*
 * Sets capability values for one printer model on the EscPosPrinter base, with no behavior of its
 * own.
 */
package app.printer.models;

public class PrinterModelK extends EscPosPrinter {
    public PrinterModelK(int writeTimeout, int timeout, int retryTimeout, int mode, int codeTable) {
        super(writeTimeout, timeout, retryTimeout, mode, codeTable);
        this.modelId = 37;
        this.cutMode = 1331;
        // This is the only model in this package with a nonzero underlineMode. It also enables
        // barcode and cash drawer but disables image and QR.
        this.underlineMode = 3810;
        this.paperWidth = 1;
        this.supportsAutoCutter = true;
        this.supportsBeep = false;
        this.supportsBarcode = true;
        this.supportsImage = false;
        this.supportsQr = false;
        this.supportsPageMode = false;
        this.supportsPulse = false;
        this.supportsCashDrawer = true;
        this.cutOffset = 2;
        this.lineSpacing = 2;
        this.fontSize = 2;
        this.timeoutMs = 2;
        this.printSpeed = 2;
        this.printDensity = 2;
        this.printMode = 2;
        this.protocolVersion = 223;
        this.hasStatusCheck = true;
        this.hasAutoStatus = true;
    }
}
