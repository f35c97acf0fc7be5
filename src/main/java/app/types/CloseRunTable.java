package app.types;

/**
 * On and off time of the drawer kick pulse, in milliseconds.
 */
public enum CloseRunTable {
    ON_OFF_TIME_100(100),
    ON_OFF_TIME_200(200),
    ON_OFF_TIME_300(300),
    ON_OFF_TIME_400(400),
    ON_OFF_TIME_500(500);

    private final int value;

    CloseRunTable(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
