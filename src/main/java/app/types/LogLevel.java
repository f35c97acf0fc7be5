package app.types;

/**
 * Level of the printer driver log. A message is written when its level is at most the set level.
 */
public enum LogLevel {
    LOG_LEVEL_NONE(0),
    LOG_LEVEL_ERROR(1),
    LOG_LEVEL_INFO(2),
    LOG_LEVEL_DEBUG(3);

    private final int value;

    LogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
