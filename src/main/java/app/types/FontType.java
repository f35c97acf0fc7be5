package app.types;

/**
 * Font of the printer and display templates.
 */
public enum FontType {
    FONT_A(0),
    FONT_B(1);

    private final int value;

    FontType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
