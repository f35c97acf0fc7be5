/*
 * Builds an Android NotificationChannel through a static call, passing id, name and importance
 * straight through.
 */
package app.support;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel create(final String id, final CharSequence name, final int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
