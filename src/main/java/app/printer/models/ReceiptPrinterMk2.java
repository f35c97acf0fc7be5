/*
 * Sets four size limits right after the EscPPrinter constructor runs. It differs from
 * ReceiptPrinterMk1 only in the line count limit and the margin limit.
 */
package app.printer.models;

public class ReceiptPrinterMk2 extends EscPPrinter {
    public ReceiptPrinterMk2(final int writeTimeout, final int timeout, final int retryTimeout, final int mode, final int defaultMode, final int codeTable, final int defaultCodeTable) {
        super(writeTimeout, timeout, retryTimeout, mode, defaultMode, codeTable, defaultCodeTable);
        setColumnLimit(2400);
        setRowLimit(2400);
        setLineCountLimit(832);
        setMarginLimit(7);
    }
}
