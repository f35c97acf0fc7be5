package app.logging;

import app.types.LogLevel;
import app.types.LogSize;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static file logger of the printer driver code. Nothing is written until a directory and a level
 * other than LOG_LEVEL_NONE are set. The phase argument of the calls is 0 for entering a method,
 * 1 for leaving it and 2 for a message. Entering and leaving are logged at LOG_LEVEL_DEBUG,
 * messages at LOG_LEVEL_INFO and write calls (errors) at LOG_LEVEL_ERROR. When the file reaches the
 * maximum size it is renamed to a backup file and a new one is started.
 */
public final class DebugLog {
    private static final String FILE_NAME = "printer_debug.log";
    private static final String BACKUP_FILE_NAME = "printer_debug.log.bak";

    private static LogLevel level = LogLevel.LOG_LEVEL_NONE;
    private static String directory = null;
    private static long maxSize = LogSize.LOG_SIZE_MAX_1MB.getBytes();

    private DebugLog() {
    }

    public static synchronized void setLevel(LogLevel logLevel) {
        level = logLevel;
    }

    public static synchronized void setDirectory(String path) {
        directory = path;
    }

    public static synchronized void setMaxSize(LogSize size) {
        maxSize = size.getBytes();
    }

    public static void trace(String className, String methodName, int phase) {
        append(LogLevel.LOG_LEVEL_DEBUG, className, methodName, phase, null);
    }

    public static void log(String className, String methodName, int phase) {
        append(levelOf(phase), className, methodName, phase, null);
    }

    public static void log(String className, String methodName, int phase, String message) {
        append(levelOf(phase), className, methodName, phase, message);
    }

    public static void logDetail(String className, String methodName, int phase, String message) {
        append(levelOf(phase), className, methodName, phase, message);
    }

    public static void logMessage(String className, String methodName, int phase, String message) {
        append(levelOf(phase), className, methodName, phase, message);
    }

    public static void logMethod(String className, String methodName, int phase, String message) {
        append(levelOf(phase), className, methodName, phase, message);
    }

    public static void write(String className, String methodName, int phase, String message) {
        append(LogLevel.LOG_LEVEL_ERROR, className, methodName, phase, message);
    }

    private static LogLevel levelOf(int phase) {
        return phase == 2 ? LogLevel.LOG_LEVEL_INFO : LogLevel.LOG_LEVEL_DEBUG;
    }

    private static synchronized void append(LogLevel messageLevel, String className, String methodName, int phase, String message) {
        if (directory == null || level == LogLevel.LOG_LEVEL_NONE || messageLevel.getValue() > level.getValue()) {
            return;
        }
        StringBuilder line = new StringBuilder();
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
        line.append(' ').append(className).append('.').append(methodName);
        if (phase == 0) {
            line.append(" start");
        } else if (phase == 1) {
            line.append(" end");
        }
        if (message != null) {
            line.append(' ').append(message);
        }
        line.append('\n');
        File file = new File(directory, FILE_NAME);
        if (file.length() + line.length() > maxSize) {
            File backup = new File(directory, BACKUP_FILE_NAME);
            backup.delete();
            file.renameTo(backup);
        }
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line.toString());
        } catch (IOException e) {
            // logging must never disturb the printer communication
        }
    }
}
