package logging;

/**
 * Hands out the logger of the terminal client classes.
 */
public final class LogFactory {
    private static final Logger logger = new Logger();

    private LogFactory() {
    }

    public static Logger getLogger() {
        return logger;
    }
}
