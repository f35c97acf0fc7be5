package app.printer.models;

public class ReceiptPrinterMk1 extends EscPPrinter {
    public ReceiptPrinterMk1(final int connectionType, final int address, final int baudRate, final int parity, final int stopBits, final int dataBits, final int flowControl) {
        super(connectionType, address, baudRate, parity, stopBits, dataBits, flowControl);
        // Only the line count and margin limits differ from those of ReceiptPrinterMk2.
        setColumnLimit(2400);
        setRowLimit(2400);
        setLineCountLimit(384);
        setMarginLimit(9);
    }
}
