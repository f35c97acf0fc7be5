package app.printer.models;

public class ReceiptPrinterMk2 extends EscPPrinter {
    public ReceiptPrinterMk2(final int connectionType, final int address, final int baudRate, final int parity, final int stopBits, final int dataBits, final int flowControl) {
        super(connectionType, address, parity, baudRate, stopBits, dataBits, flowControl);
        setColumnLimit(2400);
        setRowLimit(2400);
        // The column and row limits match those of ReceiptPrinterMk1.
        setLineCountLimit(832);
        setMarginLimit(7);
    }
}
