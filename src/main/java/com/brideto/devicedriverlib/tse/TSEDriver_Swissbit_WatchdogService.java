/*
 * Android service that runs periodic upkeep for a TSEDriver_Swissbit driver. After initService
 * hands it a driver, a watchdog thread loops until stopped: it connects the driver, deletes a file
 * named TSE_DUMMY_FILE, calls checkTseState, and calls updateTseTime when more than 25 minutes
 * have passed, then waits up to 2 seconds. onStartCommand holds a partial wake lock and, from API
 * 26, runs the service in the foreground. onDestroy sets the stop flag, wakes the thread and
 * releases both.
 */
package com.brideto.devicedriverlib.tse;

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

import app.core.AppLog;

import java.io.File;

import app.core.AppContext;
import resources.StringResources;

import org.joda.time.DateTime;

public class TSEDriver_Swissbit_WatchdogService extends Service {
  /**
   * Only onDestroy clears this flag, so a thread that leaves its loop on its own keeps initService
   * from starting another one.
   */
  private boolean initialized = false;
  private final Object initLock = new Object();
  private PowerManager.WakeLock wakeLock = null;

  /**
   * Starts true, so the loop stays off until initService clears it. The thread reads it on every
   * pass.
   */
  private boolean stopRequested = true;
  private final Object waitLock = new Object();
  private TSEDriver_Swissbit driver = null;
  private File dummyFile = null;
  /**
   * Starts at epoch 0, so the first pass sees a huge gap and updates the TSE time at once.
   */
  private DateTime lastTseTime = new DateTime(0L);

  /**
   * Function to create a notification.
   * Should only be called for Android API >= 26
   *
   * @return notification
   */
  private Notification createNotification() {
    // create notification channel
    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // NotificationChannel exists only from API 26, which is why onStartCommand calls this method
    // only behind its version check.
    String NOTIFICATION_CHANNEL_ID = "TSEWatchdog";
    String appName = getString(StringResources.certTSE);
    NotificationChannel channel = new NotificationChannel(
        NOTIFICATION_CHANNEL_ID,
        appName,
        NotificationManager.IMPORTANCE_LOW
    );
    channel.setSound(null, null);
    channel.setShowBadge(false);
    notificationManager.createNotificationChannel(channel);

    // create notification
    return new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(getApplicationInfo().icon)
        .setContentText(getText(StringResources.certTSE))
        .setPriority(Notification.PRIORITY_LOW)
        .build();
  }


  /**
   * Replaces the driver on every call, even while the thread runs, and the thread picks up the new
   * one on its next pass. The initialized check under initLock lets repeated calls start at most
   * one thread.
   */
  public void initService(TSEDriver_Swissbit driver) {
    this.driver = driver;
    synchronized (initLock) {
      if (!initialized) {
        AppLog.debugTagged("Speedy", "TSEDriver_Swissbit_WatchdogService.initService: initialize and start thread ...");
        initialized = true;
        stopRequested = false;
        // start watchdog thread
        new WatchdogThread().start();
      } else {
        AppLog.debugTagged("Speedy", "TSEDriver_Swissbit_WatchdogService.initService: already initialized. Skip.");
      }
    }
  }


  /**
   * Binder pattern to provide reference to the service.
   */
  public class LocalBinder extends Binder {
    /**
     * A caller holding the binder from onBind uses this to reach the service instance and call
     * initService.
     */
    TSEDriver_Swissbit_WatchdogService getService() {
      return TSEDriver_Swissbit_WatchdogService.this;
    }
  }


  @Override
  public IBinder onBind(Intent intent) {
    AppLog.debugTagged("Speedy", "TSEDriver_Swissbit_WatchdogService.onBind called...");
    return new LocalBinder();
  }


  /**
   * Service start: acquire wakelock and run as foreground service.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AppLog.debugTagged("Speedy", "TSEDriver_Swissbit_WatchdogService.onStartCommand called...");

    try {
      // Called only to test that AppContext is ready. If it throws, START_NOT_STICKY keeps the
      // system from recreating the service.
      AppContext.getInstance().getContext();
    } catch (Exception e) {
      AppLog.errorTagged("Speedy", "TSEDriver_Swissbit_WatchdogService.onStartCommand: exception, no context, cannot proceed!");
      return Service.START_NOT_STICKY;
    }

    // prevent CPU from going to sleep while this service is running
    try {
      // The lock is created once and reused. The isHeld check stops repeated start commands from
      // acquiring it again, because a reference-counted wake lock needs one release per acquire
      // and onDestroy releases it once.
      if (wakeLock == null) {
        PowerManager pm = (PowerManager) AppContext.getInstance().getContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.brideto.devicedriverlib.tse.TSEDriver_Swissbit::WatchdogWakelock");
      }
      if (wakeLock != null && !wakeLock.isHeld())
        wakeLock.acquire();
    } catch (Exception e) {
      AppLog.warnTagged("Speedy", "TSEDriver_Swissbit_WatchdogService.onStartCommand: cannot acquire wakelock. " + e.getClass().toString() + " " + e.getMessage());
    }

    // from Android 8 (API 26) on, run as foreground service with a notification
    if (Build.VERSION.SDK_INT >= 26) {
      startForeground(1, createNotification());
    }

    return Service.START_STICKY;
  }


  /**
   * On service destruction: stop watchdog thread.
   */
  @Override
  public void onDestroy() {
    AppLog.debugTagged("Speedy", "TSEDriver_Swissbit_WatchdogService.onDestroy called... (stopService)");
    super.onDestroy();

    // reset state
    synchronized (initLock) {
      // Clearing both flags under initLock lets a later initService start a fresh thread. The
      // notify cuts short the thread's 2-second wait, so it sees the stop flag at once.
      stopRequested = true;
      initialized = false;

      synchronized (waitLock) {
        waitLock.notify(); // terminate wait state in watchdog thread immediately
      }
    }

    try {
      if (wakeLock != null) wakeLock.release();
    } catch (Exception e) {
      AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.tseWatchDogThread: cannot release wakelock. " + e.getClass().toString() + " " + e.getMessage());
    }
    stopForeground(true);
  }


  /**
   * Watchdog.
   */
  private class WatchdogThread extends Thread {

    @Override
    public void run() {
      AppLog.debugTagged("Speedy", "TSEDriver_Swissbit_WatchdogService.WatchdogServiceThread: thread started!");
      while (!isStopRequested()) {
        if (getDriver() == null) {
          AppLog.warnTagged("Speedy", "TSEDriver_Swissbit_WatchdogService.WatchdogServiceThread: no driver!");
        } else {
          try {
            getDriver().connect(false);

            // Breaking here runs the exit steps below, which disconnect and drop the driver.
            // Nothing here stops the service itself.
            if (getDriver().isAutomaticallyShutdownIfNoTSE() && !getDriver().isWormStoreExisting()) {
              AppLog.warnTagged("Speedy", "TSEDriver_Swissbit_WatchdogService.WatchdogServiceThread: no TSE connected. isAutomaticallyShutdownIfNoTSE=true. Stop watchdog!");
              break; // stop watchdog, if no tse exists
            }

            // The path is built once, as soon as the driver reports a TSE directory, and the file
            // is deleted on every later pass.
            if (getDummyFile() == null && getDriver().getTseDirectory() != null) {
              setDummyFile(new File(getDriver().getTseDirectory().getAbsolutePath() + File.separator + "TSE_DUMMY_FILE"));
            }
            if (getDummyFile() != null) {
              getDummyFile().delete();
            }

            getDriver().checkTseState();
            DateTime currentTime = new DateTime();
            long msDiff = currentTime.getMillis() - getLastTseTime().getMillis();
            // The limit is 1,500,000 ms. For example, a gap of 1,560,000 ms (26 minutes) triggers
            // an update, and so does a negative gap after the clock moves back.
            if (msDiff > 25 * 60 * 1000 /* 25 minutes */ || msDiff < 0) {
              AppLog.debugTagged("Speedy", "TSEDriver_Swissbit_WatchdogService.WatchdogServiceThread: update TSE time...");
              getDriver().updateTseTime();
              setLastTseTime(currentTime);
            }

          } catch (Exception e) {
            // Any exception is only logged, so one failed pass does not end the loop.
            AppLog.warnTagged("Speedy", "TSEDriver_Swissbit_WatchdogService.WatchdogServiceThread: error " + e.getClass().toString() + " " + e.getMessage());
            e.printStackTrace();
          }
        }

        if (isStopRequested()) break;

        // wait up to 2 seconds or until notified
        try {
          synchronized (getWaitLock()) {
            // wait releases waitLock while it sleeps, so the notify in onDestroy can end the pause
            // early.
            getWaitLock().wait(2 * 1000);
          }
        } catch (InterruptedException ignored) {
          // An interrupt is only logged; the loop ends only through the stop flag or a break.
          AppLog.debugTagged("Speedy", "TSEDriver_Swissbit_WatchdogService.WatchdogServiceThread: interrupted...");
        }
      }

      synchronized (getInitLock()) {
        setStopRequested(true);
      }

      if (getDriver() != null)
        getDriver().disconnect();
      setDriver(null);

      AppLog.debugTagged("Speedy", "TSEDriver_Swissbit_WatchdogService.WatchdogServiceThread: thread stopped. Bye!!!");
    }
  }


  private Object getInitLock() {
    return initLock;
  }

  private Object getWaitLock() {
    return waitLock;
  }

  private boolean isStopRequested() {
    return stopRequested;
  }

  private TSEDriver_Swissbit getDriver() {
    return driver;
  }

  private File getDummyFile() {
    return dummyFile;
  }

  private DateTime getLastTseTime() {
    return lastTseTime;
  }

  private void setDummyFile(File file) {
    dummyFile = file;
  }

  private void setStopRequested(boolean requested) {
    stopRequested = requested;
  }

  private void setDriver(TSEDriver_Swissbit driver) {
    this.driver = driver;
  }

  private void setLastTseTime(DateTime lastTseTime) {
    this.lastTseTime = lastTseTime;
  }
}
