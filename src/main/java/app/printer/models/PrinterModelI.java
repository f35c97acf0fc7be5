/*
 * Sets capability values for one printer model on the EscPosPrinter base. The extra variant
 * argument only chooses which model number is stored.
 */
package app.printer.models;

public class PrinterModelI extends EscPosPrinter {
    public PrinterModelI(int writeTimeout, int timeout, int retryTimeout, int mode, int codeTable, int variant) {
        super(writeTimeout, timeout, retryTimeout, mode, codeTable);
        // Any nonzero variant, including -1, gives modelId 28. Only a variant of exactly 0 gives
        // 30.
        if (variant != 0) {
            this.modelId = 28;
        } else {
            this.modelId = 30;
        }

        this.cutMode = 1331;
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
