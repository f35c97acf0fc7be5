// Stand-in for the thermal-printer SDK's log configuration reader (vendor SDK, not available).
package app.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the printer driver's log settings (key=value lines, e.g. LOGLEVEL=2, LOGSIZEMAX=5MB) from
 * the config file in the base directory. A missing file or key gives the default value.
 */
public final class LogConfig {
    private static final String FILE_NAME = "printer_log.conf";

    private static String baseDir = null;

    private LogConfig() {
    }

    public static synchronized void setBaseDir(String path) {
        baseDir = path;
    }

    public static synchronized String getValue(String key, String defaultValue) {
        if (baseDir == null) {
            return defaultValue;
        }
        File file = new File(baseDir, FILE_NAME);
        if (!file.exists()) {
            return defaultValue;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            return defaultValue;
        }
        return properties.getProperty(key, defaultValue).trim();
    }
}
