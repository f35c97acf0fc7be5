/*
 * Sets four size limits right after the EscPPrinter constructor runs. It differs from
 * ReceiptPrinterMk2 only in the line count limit and the margin limit.
 */
package app.printer.models;

public class ReceiptPrinterMk1 extends EscPPrinter {
    public ReceiptPrinterMk1(final int writeTimeout, final int timeout, final int retryTimeout, final int mode, final int defaultMode, final int codeTable, final int defaultCodeTable) {
        super(writeTimeout, timeout, retryTimeout, mode, defaultMode, codeTable, defaultCodeTable);
        setColumnLimit(2400);
        setRowLimit(2400);
        setLineCountLimit(384);
        setMarginLimit(9);
    }
}
