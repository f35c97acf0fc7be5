/*
 * Android service that holds a CPU wake lock for as long as it exists: onCreate takes the lock
 * through WormStoreAndroidCompat and onDestroy releases it. Each start command promotes it to a
 * foreground service when the intent carries a notification configuration.
 */
package com.dravozo.wormapi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

final public class WormKeepAliveService extends Service {
    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported, so the service only runs through startService and stopService.
        return null;
    }

    @Override
    public void onCreate() {
        WormStoreAndroidCompat.activateKeepAlive(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        WormStoreAndroidCompat.deactivateKeepAlive();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final KeepAliveServiceConfiguration configuration = KeepAliveServiceConfiguration.createFromIntent(intent);
        if (configuration != null) {
            startForeground(configuration.getNotificationId(), configuration.getNotification());
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it, so the
        // wake lock is lost until the app starts it again.
        return START_NOT_STICKY;
    }
}
