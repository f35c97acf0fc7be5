package logging;

/**
 * Hands out the logger of the terminal client classes.
 */
public final class LogFactory {
    private static final Logger2 logger = new Logger2();

    private LogFactory() {
    }

    public static Logger2 getLogger() {
        return logger;
    }
}
