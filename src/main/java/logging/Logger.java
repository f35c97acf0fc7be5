package logging;

import app.core.AppLog;

/**
 * Logger of the terminal client classes; writes to the app log.
 */
public class Logger {
    public void debug(String message) {
        AppLog.debug(message);
    }

    public void info(String message) {
        AppLog.info(message);
    }

    public void warn(String message) {
        AppLog.warn(message);
    }

    public void error(String message) {
        AppLog.error(message);
    }
}
