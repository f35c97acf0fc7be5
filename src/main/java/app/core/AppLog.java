/*
 * Static logging facade that sends each entry to a shared list of LogSink objects. Every
 * convenience method ends in log, which first installs an AndroidLogSink if the list is empty. It
 * then writes to each sink whose isEnabled accepts the level and tag. Untagged calls use a global
 * default tag, initially empty, that setTag replaces. closeAll closes and drops every sink, after
 * which the next log call reinstalls the Android sink.
 */
package app.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AppLog {

    /**
     * A copy-on-write list lets log iterate without locking while addSink or closeAll change it on
     * other threads.
     */
    private static final List<LogSink> sinks = new CopyOnWriteArrayList<>();
    /**
     * Read on every untagged call, so setTag takes effect for all threads at once.
     */
    private static final AtomicReference<String> tag = new AtomicReference<>("");

    public static void closeAll() {
        for (LogSink sink : sinks) {
            sink.close();
        }
        sinks.clear();
    }

    public static void debug(String message) {
        logDefault(AppLog.LogLevel.DEBUG, message);
    }

    public static void debugTagged(String tag, String message) {
        logTagged(AppLog.LogLevel.DEBUG, tag, message);
    }

    public static void debugThrowable(String message, Throwable throwable) {
        logThrowable(AppLog.LogLevel.DEBUG, message, throwable);
    }

    public static void error(String message) {
        logDefault(AppLog.LogLevel.ERROR, message);
    }

    public static void errorTagged(String tag, String message) {
        logTagged(AppLog.LogLevel.ERROR, tag, message);
    }

    /**
     * Two String arguments resolve to this tag-and-message overload, while a String and a
     * Throwable resolve to the one below.
     */
    public static void error(String tag, String message) {
        errorTagged(tag, message);
    }

    public static void error(String message, Throwable throwable) {
        errorThrowable(message, throwable);
    }

    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
        log(AppLog.LogLevel.ERROR, tag, message, throwable);
    }

    public static void errorThrowable(String message, Throwable throwable) {
        logThrowable(AppLog.LogLevel.ERROR, message, throwable);
    }

    /**
     * Synchronized so that two threads finding the list empty cannot both add an AndroidLogSink.
     * It shares the class lock with addSink.
     */
    private static synchronized void ensureSinks() {
        if (sinks.isEmpty()) {
            sinks.add(new AndroidLogSink());
        }
    }

    public static void info(String message) {
        logDefault(AppLog.LogLevel.INFO, message);
    }
    public static void infoTagged(String tag, String message) {
        logTagged(AppLog.LogLevel.INFO, tag, message);
    }
    public static void info(String tag, String message) {
        infoTagged(tag, message);
    }
    /**
     * contains uses the sinks' equals, so a second AndroidLogSink or a FileLogWriter for the same
     * directory string is ignored. The lock makes the check and the add one step.
     */
    public static synchronized void addSink(LogSink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public static void setTag(String tag) {
        AppLog.tag.set(tag);
    }

    public static void warn(String message) {
        logDefault(AppLog.LogLevel.WARNING, message);
    }

    public static void warnTagged(String tag, String message) {
        logTagged(AppLog.LogLevel.WARNING, tag, message);
    }

    public static void warnWithThrowable(String tag, String message, Throwable throwable) {
        log(AppLog.LogLevel.WARNING, tag, message, throwable);
    }

    public static void warnThrowable(String message, Throwable throwable) {
        logThrowable(AppLog.LogLevel.WARNING, message, throwable);
    }

    private static void logDefault(AppLog.LogLevel level, String message) {
        log(level, tag.get(), message, null);
    }

    private static void logTagged(AppLog.LogLevel level, String tag, String message) {
        log(level, tag, message, null);
    }

    /**
     * ensureSinks runs on every call, so logging never finds an empty sink list, even right after
     * closeAll.
     */
    public static void log(AppLog.LogLevel level, String tag, String message, Throwable throwable) {
        ensureSinks();

        for (LogSink sink : sinks) {
            if (sink.isEnabled(level, tag)) {
                sink.write(level, tag, message, throwable);
            }
        }
    }

    private static void logThrowable(AppLog.LogLevel level, String message, Throwable throwable) {
        log(level, tag.get(), message, throwable);
    }

    /**
     * CRITICAL has no convenience method here and is reached only through log.
     */
    public enum LogLevel {
        INFO, DEBUG, WARNING, ERROR, CRITICAL
    }

    public interface LogSink {
        void write(AppLog.LogLevel level, String tag, String message, Throwable throwable);

        boolean isEnabled(AppLog.LogLevel level, String tag);

        void close();
    }
}
