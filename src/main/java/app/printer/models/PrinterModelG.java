/*
 * Sets the capability values of one printer model on the EscPosPrinter base, with no behavior of
 * its own. hasDrawerSensor is not assigned here, so it keeps whatever value the EscPosPrinter
 * constructor leaves.
 */
package app.printer.models;

public class PrinterModelG extends EscPosPrinter {
    public PrinterModelG(int writeTimeout, int timeout, int retryTimeout, int mode, int codeTable) {
        super(writeTimeout, timeout, retryTimeout, mode, codeTable);
        this.modelId = 36;
        this.cutMode = 220;
        this.underlineMode = 0;
        // Unlike the C and F models, which use 384, this model sets paperWidth to 576.
        this.paperWidth = 576;
        this.supportsAutoCutter = false;
        this.supportsBeep = false;
        this.supportsBarcode = false;
        this.supportsImage = false;
        this.supportsQr = false;
        this.supportsPageMode = true;
        this.supportsPulse = false;
        this.supportsCashDrawer = true;
        this.cutOffset = 2;
        this.lineSpacing = 2;
        this.fontSize = 2;
        this.timeoutMs = 2;
        this.printSpeed = 2;
        this.printDensity = 2;
        this.printMode = 2;
        this.protocolVersion = 23;
        this.hasStatusCheck = true;
        this.hasAutoStatus = false;
    }
}
