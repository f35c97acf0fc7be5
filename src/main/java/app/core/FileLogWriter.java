/*
 * Writes AppLog entries to rotating text files through java.util.logging's FileHandler. write
 * turns each entry into a LogRecord, carrying the tag in the source-class-name field and the level
 * through CustomLevels. LogFormatter then renders each record as one tab-separated line with an
 * optional stack trace. close shuts the handler and walks the log directory to delete tiny .txt
 * files and any .log or .lck files. Two writers for the same directory string are equal, so AppLog
 * registers only one of them.
 */
package app.core;

import app.util.Utility;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class FileLogWriter implements AppLog.LogSink {
    private final FileHandler handler;
    private final String directory;

    public FileLogWriter(String directory) throws IOException {
        this.directory = directory;
        // Adds a slash only when missing, e.g. "logs" becomes "logs/" while "logs/" stays as is.
        String prefix = directory.endsWith("/") ? directory : directory + "/";
        // In the pattern, %u is FileHandler's unique number for resolving conflicts and %g its
        // generation number. Files rotate at 2 MiB each across 4 generations, and append mode
        // keeps what earlier runs wrote.
        handler = new FileHandler(
                prefix + "cashbox-log-%u-%g.txt",
                2 * 1024 * 1024,
                4,
                true);
        this.handler.setFormatter(new LogFormatter());
    }

    @Override
    public void write(AppLog.LogLevel level, String tag, String message, Throwable throwable) {
        LogRecord record = new LogRecord(CustomLevels.toLevel(level), message);
        // The tag travels in the source class name; LogFormatter reads it back and prints "<None>"
        // when it is null.
        record.setSourceClassName(tag);

        if (throwable != null) {
            record.setThrown(throwable);
        }

        handler.publish(record);
    }

    @Override
    public boolean isEnabled(AppLog.LogLevel level, String tag) {
        return true;
    }

    @Override
    public void close() {
        // The handler is closed before the walk so its files are no longer held open when the
        // cleaner deletes them.
        handler.close();
        // Any failure is swallowed, including a missing directory. Because visitFile throws on a
        // failed delete, that failure also ends the walk early.
        try {
            Files.walkFileTree(new File(directory).toPath(), new LogFileCleaner());
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileLogWriter that = (FileLogWriter) o;
        // Equality compares the raw directory string, so "logs" and "logs/" count as different
        // writers.
        return Objects.equals(directory, that.directory);
    }

    @Override
    public int hashCode() {
        return Objects.hash(directory);
    }

    private static class LogFormatter extends Formatter {
        /**
         * One static formatter serves all writers; Joda formatters are immutable and thread-safe.
         */
        private static final DateTimeFormatter formatter = Utility.ISO_DATE_TIME_MILLIS_FORMAT;

        @Override
        public String format(LogRecord record) {
            DateTime dateTime = new DateTime(record.getMillis());
            String tag = record.getSourceClassName() != null ? record.getSourceClassName() : "<None>";
            String level = record.getLevel().getName();
            String message = record.getMessage();
            String thrown = "";

            if (record.getThrown() != null) {
                StringWriter out = new StringWriter();
                // The leading println puts the stack trace on its own line below the message.
                PrintWriter writer = new PrintWriter(out);
                writer.println();
                record.getThrown().printStackTrace(writer);
                writer.close();
                thrown = out.toString();
            }

            // Produces, for example, "<timestamp>\tMain\tINFO\tStarted\n", with the level name
            // coming from Level.getName.
            return formatter.print(dateTime) + "\t" + tag + "\t" + level + "\t" + message + thrown + "\n";
        }
    }

    /**
     * Standard levels are INFO 800, WARNING 900 and SEVERE 1000, so DEBUG becomes 850, ERROR 950
     * and CRITICAL 1050. DEBUG therefore ranks above INFO in file output.
     */
    private static class CustomLevels extends Level {
        private static final Level infoLevel = Level.INFO;
        private static final Level debugLevel = new CustomLevels("DEBUG", Level.INFO.intValue() + 50);
        private static final Level warningLevel = Level.WARNING;
        private static final Level errorLevel = new CustomLevels("ERROR", Level.WARNING.intValue() + 50);
        private static final Level criticalLevel = new CustomLevels("CRITICAL", Level.SEVERE.intValue() + 50);

        protected CustomLevels(String name, int value) {
            super(name, value);
        }

        static Level toLevel(AppLog.LogLevel severity) {
            return mapSeverity(severity);
        }

        private static Level mapSeverity(AppLog.LogLevel severity) {
            switch (severity) {
                case INFO:
                    return infoLevel;
                case DEBUG:
                    return debugLevel;
                case WARNING:
                    return warningLevel;
                case ERROR:
                    return errorLevel;
                // CRITICAL is the only constant reaching the default branch.
                default:
                    return criticalLevel;
            }
        }
    }

    // Deletes near-empty .txt logs and leftover .log/.lck files.
    private static class LogFileCleaner extends SimpleFileVisitor<Path> {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
            String name = file.toString();

            // Because && binds tighter than ||, the size limit applies only to .txt files, so a
            // 5-byte .txt is deleted. Every .log or .lck file is deleted regardless of size. The
            // check runs on the full path string and reaches subdirectories too.
            if (name.endsWith(".txt") && attributes.size() < 10 || name.endsWith(".log") || name.endsWith(".lck")) {
                Files.delete(file);
            }

            return FileVisitResult.CONTINUE;
        }
    }
}
