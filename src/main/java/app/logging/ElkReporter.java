package app.logging;

import app.core.AppLog;

/**
 * Reports terminal events and the exceptions of the terminal threads to the app log.
 */
public class ElkReporter {
    private static ElkReporter instance;

    private boolean handlerInstalled;

    public static synchronized ElkReporter getInstance() {
        if (instance == null) {
            instance = new ElkReporter();
        }
        return instance;
    }

    public void log(LogRequest request) {
        AppLog.info("ElkReporter: " + request);
    }

    public void logException(Exception e, String requestType) {
        log(LogRequest.builder().message(requestType).error(e.toString()).build());
    }

    /**
     * Uncaught exceptions are reported before the previous handler gets them.
     */
    public synchronized void installHandler() {
        if (handlerInstalled) {
            return;
        }
        handlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            log(LogRequest.builder().message(thread.getName()).error(throwable.toString()).build());
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}
