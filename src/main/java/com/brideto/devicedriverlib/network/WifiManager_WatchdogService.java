/*
 * Runs a started Android service that holds a partial wake lock and one background daemon thread.
 * The thread checks Wi-Fi through WifiHelper, pausing up to 10 seconds between checks, and
 * remembers the last non-empty SSID it has seen. When isOnWifi reports false, it asks WifiHelper
 * to connect to that remembered network if it is still configured, and otherwise forgets it.
 * onStartCommand acquires the wake lock and starts the thread only while running is false.
 * onDestroy sets stopRequested, clears running and notifies wakeSignal so the thread leaves its
 * loop, then releases the wake lock. Writes to both flags happen under stateLock, while the thread
 * reads stopRequested without it.
 */
package com.brideto.devicedriverlib.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import app.core.AppContext;
import resources.StringResources;
import app.core.AppLog;
import app.network.WifiHelper;
import app.support.NoOpHelper;
import app.support.NotificationChannelFactory;

@SuppressWarnings({"deprecation", "ConstantConditions"})
public class WifiManager_WatchdogService extends Service {

    // True from the moment onStartCommand launches a thread until onDestroy, so repeated start
    // commands never start a second watchdog thread.
    private boolean running = false;
    private final Object stateLock = new Object();
    private PowerManager.WakeLock wakeLock = null;
    // Starts true and is cleared only when a thread is launched. The thread re-reads it on each
    // loop pass, and both onDestroy and the thread's own exit set it back to true.
    private boolean stopRequested = true;
    // Monitor used only for the timed wait in the thread and the notify in onDestroy, so a stop
    // can end the 10-second pause early.
    private final Object wakeSignal = new Object();

    public WifiManager_WatchdogService() {
        super();
    }


    /** ----------------------------------------------------------------------
     * Service Interface
     * ---------------------------------------------------------------------*/
    @Override
    public IBinder onBind(Intent intent) {
        AppLog.debugTagged("Speedy", "WifiManager_WatchdogService.onBind");
        // The binder has no methods, so a bound client receives only a handle and can make no
        // calls through it.
        return new WatchdogBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground promotion happens only from Android O on, where the NotificationChannel used
        // by createNotification exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = createNotification();
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        AppLog.debugTagged("Speedy", "WifiManager_WatchdogService.onDestroy (stopService)");
        super.onDestroy();
        // The locks are taken in the order stateLock, then wakeSignal. The notify wakes a thread
        // that is inside wait(10000), so it sees stopRequested at once instead of sleeping out its
        // pause.
        synchronized (stateLock) {
            stopRequested = true;
            running = false;
            synchronized (wakeSignal) {
                wakeSignal.notify();
            }
        }
        // A failed release is only logged, so teardown always goes on to stopForeground.
        try {
            if (wakeLock != null)
                wakeLock.release();
        } catch (Exception e) {
            AppLog.warnTagged("Speedy", "WifiManager_WatchdogService.WifiWatchdogServiceThread: cannot release wakelock. " + e.getClass().toString() + " " + e.getMessage());
        }
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debugTagged("Speedy", "WifiManager_WatchdogService.onStartCommand called...");

        try {
            // The returned context is discarded; the call only checks that AppContext can supply
            // one. If it throws, START_NOT_STICKY keeps the system from recreating the service.
            AppContext.getInstance().getContext();
        } catch(Exception e) {
            AppLog.errorTagged("Speedy", "WifiManager_WatchdogService.onStartCommand: exception, no context, cannot proceed!");
            return Service.START_NOT_STICKY;    // do not continue
        }

        // wakelock
        try {
            // A new lock is created only when none exists or the old one is no longer held, so
            // repeated start commands do not stack acquisitions. It is acquired without a timeout
            // and stays held until onDestroy releases it.
            if (wakeLock == null || !wakeLock.isHeld()) {
                PowerManager powerManager = (PowerManager) AppContext.getInstance().getContext().getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.brideto.devicedriverlib.network.WifiManager::WatchdogWakelock");
                if (wakeLock != null)
                    wakeLock.acquire();
            }
        } catch (Exception e) {
            AppLog.warnTagged("Speedy", "WifiManager_WatchdogService.onStartCommand: cannot acquire wakelock. " + e.getClass().toString() + " " + e.getMessage());
        }

        // start the service thread
        synchronized (stateLock) {
            // The check and the set happen under one lock, so two concurrent start commands still
            // launch only one thread.
            if (!running) {
                AppLog.debugTagged("Speedy", "WifiManager_WatchdogService.onStartCommand: initialize and start thread ...");
                running = true;
                stopRequested = false;
                Thread thread = new WatchdogThread();
                // As a daemon, the thread does not keep the process's JVM alive on its own.
                thread.setDaemon(true);
                thread.start();
            }
        }
        // START_STICKY asks the system to recreate the service after the process is killed, which
        // runs onStartCommand again.
        return Service.START_STICKY;
    }

    public class WatchdogBinder extends Binder {
    }


    /** ----------------------------------------------------------------------
     * Create Notification
     * ---------------------------------------------------------------------*/
    private Notification createNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NoOpHelper.doNothing();
        int titleResId = StringResources.WIFI_WATCHDOG_TITLE;
        // The channel id "WifiWatchdog" must match the id given to Notification.Builder below. The
        // title string serves as both the channel name and the notification text.
        NotificationChannel notificationChannel = NotificationChannelFactory.create("WifiWatchdog", getString(titleResId), NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setSound(null, null);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);
        Notification notification
            = new Notification.Builder(this, "WifiWatchdog")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentText(getText(titleResId))
                .setPriority(Notification.PRIORITY_LOW)
                .build();

        return notification;
    }




    /** ----------------------------------------------------------------------
     * Service Thread
     * ---------------------------------------------------------------------*/
    private class WatchdogThread extends Thread {
        /**
         * Both fields belong to this thread alone. lastConnectedSsid persists across loop passes,
         * which is what allows a reconnect after the current SSID has gone empty.
         */
        WifiHelper wifiManager = null;
        String lastConnectedSsid = null;

        @Override
        public void run() {
            AppLog.debugTagged("Speedy", "WifiManager_WatchdogService.WifiWatchdogServiceThread: thread started!");
            try {
                wifiManager = WifiHelper.getInstance();
            } catch(Exception e) {
                AppLog.errorTagged("Speedy", "WifiManager_WatchdogService.WifiWatchdogServiceThread: got no wifiManager! Must stop! "
                        + e.getClass().toString() + " " + e.getMessage());
                return;
            }
            if (wifiManager == null) {
                AppLog.errorTagged("Speedy", "WifiManager_WatchdogService.WifiWatchdogServiceThread: got no wifiManager! Must stop!");
                return;
            }

            while (!stopRequested) {
                String connectedSsid = wifiManager.getCurrentSsid();
                // A null or empty SSID leaves the remembered one in place. For example, after
                // "Lab" is seen and then null comes back while disconnected, lastConnectedSsid
                // stays "Lab".
                if (connectedSsid != null && connectedSsid.length() > 0) {
                    AppLog.debugTagged("Speedy", "WifiManager_WatchdogService.WifiWatchdogServiceThread: currently connected to SSID " + connectedSsid + ". Store it as lastConnectedSSID.");
                    lastConnectedSsid = connectedSsid;
                }
                // A reconnect is tried only when a non-empty SSID is remembered. If that SSID has
                // no configuration any more, it is cleared, and attempts stop until a new SSID is
                // seen.
                if (!wifiManager.isOnWifi()) {
                    if (lastConnectedSsid != null && lastConnectedSsid.length() > 0) {
                        WifiHelper helper = WifiHelper.getInstance();
                        if (helper.isWifiConfigured(lastConnectedSsid)) {
                            AppLog.debugTagged("Speedy", "WifiManager_WatchdogService.WifiWatchdogServiceThread: wifi is not connected! Try to reconnect to " + lastConnectedSsid);
                            helper = WifiHelper.getInstance();
                            helper.connectNetwork(lastConnectedSsid);
                        } else {
                            AppLog.debugTagged("Speedy", "WifiManager_WatchdogService.WifiWatchdogServiceThread: lastConnectedSSID '" + lastConnectedSsid + "' has no configuration anymore. Clear lastConnectedSSID and stop trying to reconnect");
                            lastConnectedSsid = null;
                        }
                    }
                }
                // Re-checking here lets a stop that arrived during the checks skip the pause
                // entirely.
                if (stopRequested)
                    break;
                try {
                    synchronized (wakeSignal) {
                        // Returns after at most 10000 ms or on notify from onDestroy. An interrupt
                        // is only logged, and the loop condition then decides whether to go on.
                        wakeSignal.wait(10000);
                    }
                } catch (InterruptedException e) {
                    AppLog.debugTagged("Speedy", "WifiManager_WatchdogService.WifiWatchdogServiceThread: interrupted...");
                }
            }
            // Reached only after the loop ends, not on the early returns when no WifiHelper was
            // obtained.
            synchronized (stateLock) {
                stopRequested = true;
            }
            AppLog.debugTagged("Speedy", "WifiManager_WatchdogService.WifiWatchdogServiceThread: thread stopped. Bye!!!");
        }
    }
}
