// Stand-in for the thermal-printer SDK's log file size constants (vendor SDK, not available).
package app.types;

/**
 * Maximum size of the printer driver log file.
 */
public enum LogSize {
    LOG_SIZE_MAX_1MB(1),
    LOG_SIZE_MAX_5MB(5),
    LOG_SIZE_MAX_10MB(10),
    LOG_SIZE_MAX_50MB(50);

    private final int megabytes;

    LogSize(int megabytes) {
        this.megabytes = megabytes;
    }

    public long getBytes() {
        return megabytes * 1024L * 1024L;
    }
}
