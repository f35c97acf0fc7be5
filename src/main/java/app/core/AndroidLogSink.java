/*
 * Forwards AppLog entries to Android's logcat by mapping each level to the matching
 * android.util.Log call, passing the throwable only when one is given. It accepts every level and
 * tag and holds no state. All instances of the class compare equal, so AppLog.addSink's contains
 * check refuses a second one.
 */
package app.core;

import android.util.Log;

import java.util.Objects;

public class AndroidLogSink implements AppLog.LogSink {

    public AndroidLogSink() {
    }

    @Override
    public void write(AppLog.LogLevel level, String tag, String message, Throwable throwable) {
        switch (level) {
            case INFO:
                if (throwable != null) {
                    Log.i(tag, message, throwable);
                } else {
                    Log.i(tag, message);
                }
                break;
            case DEBUG:
                if (throwable != null) {
                    Log.d(tag, message, throwable);
                } else {
                    Log.d(tag, message);
                }
                break;
            case WARNING:
                if (throwable != null) {
                    Log.w(tag, message, throwable);
                } else {
                    Log.w(tag, message);
                }
                break;
            case ERROR:
                if (throwable != null) {
                    Log.e(tag, message, throwable);
                } else {
                    Log.e(tag, message);
                }
                break;
            // The default branch handles CRITICAL, the only level not matched above, through
            // Log.wtf.
            default:
                if (throwable != null) {
                    Log.wtf(tag, message, throwable);
                } else {
                    Log.wtf(tag, message);
                }
                break;
        }
    }

    @Override
    public boolean isEnabled(AppLog.LogLevel level, String tag) {
        // Every level and tag is accepted, so AppLog.log calls write for each entry it routes
        // here.
        return true;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality is by class alone, and hashCode agrees by hashing the class, which keeps
        // duplicate registrations out of AppLog's sink list.
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass());
    }
}
