package app.types;

/**
 * On and off time of the drawer kick pulse, in milliseconds.
 */
public enum CloseRunTable {
    ON_OFF_TIME_500(500);

    private final int value;

    CloseRunTable(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
