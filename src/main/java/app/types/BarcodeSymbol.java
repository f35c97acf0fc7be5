package app.types;

/**
 * Barcode symbology number of the printer commands.
 */
public enum BarcodeSymbol {
    BARCODE_SYMBOL_CODE128(73);

    private final int value;

    BarcodeSymbol(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
