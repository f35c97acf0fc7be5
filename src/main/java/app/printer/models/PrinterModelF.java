/*
 * Sets the fixed capability values of one printer model on the EscPosPrinter base and adds no
 * behavior of its own.
 */
package app.printer.models;

public class PrinterModelF extends EscPosPrinter {
    public PrinterModelF (int writeTimeout, int timeout, int retryTimeout, int mode, int codeTable) {
        super(writeTimeout, timeout, retryTimeout, mode, codeTable);
        // This is a static field on PrinterProtocol, so it affects every printer, not only this
        // instance.
        PrinterProtocol.protocolId = 1725;
        // Compared with PrinterModelC, which also uses paperWidth 384, this model turns on page
        // mode, cash drawer and status checks and turns off auto status.
        this.modelId = 33;
        this.cutMode = 330;
        this.underlineMode = 0;
        this.paperWidth = 384;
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
        this.hasDrawerSensor = false;
    }
}
