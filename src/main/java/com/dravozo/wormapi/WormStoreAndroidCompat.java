/*
 * Android factory and keep-alive helpers for the store. createWormStore tries USB first on Android
 * 11 and later. It then tries a fixed card path on one device model and each app external files
 * folder through doCreateWormStore, then USB once more, rethrowing that failure. doCreateWormStore
 * accepts a folder only if its info file exists and is 512 bytes; otherwise it creates a trigger
 * directory and throws WormCardNeedsRemountException so the caller can remount and retry.
 * startKeepAliveService launches WormKeepAliveService, whose onCreate and onDestroy call
 * activateKeepAlive and deactivateKeepAlive, and these share the one static wake lock.
 */
package com.dravozo.wormapi;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.dravozo.wormapi.usb.WormStoreUsbCreator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class WormStoreAndroidCompat {
    /**
     * Info file whose presence and 512-byte size mark a usable store folder; it is also the file
     * probed for write access.
     */
    private static final String WORMINFO_DAT = "TSE_INFO.DAT";
    /**
     * Directory created to request a remount when the folder is not yet usable.
     */
    private static final String WORMTRIGGER_DIRNAME = ".SwissbitWorm";
    private static final String APP_FILES_SUBFOLDER = ".swissbit.tse";
    private static final int ANDROID_11_SDK_VERSION = 30; // Build.VERSION_CODES.R
    /**
     * The single wake lock shared by activate and deactivate; null while none is held.
     */
    private static PowerManager.WakeLock wakeLock = null;

    @SuppressLint("WakelockTimeout")
    public static void activateKeepAlive(final Context context) {
        // Keep the CPU awake while the keep-alive service runs
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            throw new IllegalStateException("Could not access the PowerManger system service.");
        }
        // Releasing any earlier lock first means repeated activation holds one lock instead of
        // leaving the old one acquired.
        deactivateKeepAlive();
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WORM::KeepAliveWakeLock");
        // Acquired with no timeout, so it stays held until deactivateKeepAlive runs.
        wakeLock.acquire();
    }

    private static void createTriggerDir(final File triggerDir, final String wormCardDir) {
        // Remount is needed - create trigger dir via filesystem call
        boolean triggerCreated = triggerDir.mkdirs();
        if (!triggerCreated) {
            throw new RuntimeException("Could not initialize WormStore at '" + wormCardDir + "'");
        }
    }

    public static WormStore createWormStore(final Context context) {
        final int sdkVersion = Build.VERSION.SDK_INT;
        // On Android 11 and later the usb port is tried first
        if (sdkVersion >= ANDROID_11_SDK_VERSION) {
            // A null future means no USB route is available, and the storage paths below are
            // tried.
            final Future<WormStore> wormStoreFuture = WormStoreUsbCreator.getUSBWormStore(context);
            if (wormStoreFuture != null) {
                try {
                    return wormStoreFuture.get();
                } catch (final InterruptedException interruptedException) {
                    // Restores the interrupt flag before wrapping, so callers further up still see
                    // the interruption.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(interruptedException);
                } catch (final Exception ignored) {
                    // Worm Store was not accessible through usb, try to find it on external media instead
                }
            }
        }

        // This one model uses a fixed card mount with no subfolder; a denied write check throws
        // SecurityException carrying the manifest hint.
        if (Build.MODEL.equals("Verifone Carbon-10")) {
            final String cardmountPath = "/storage/sdcard1";
            ensureTseIsWritable(cardmountPath,
                    "Please make sure that your AndroidManifest.xml contains the following entries:\n"
                            + "<uses-permission android:name=\"android.permission.WRITE_EXTERNAL_STORAGE\" tools:remove=\"android:maxSdkVersion\" />\n"
                            + "<uses-permission android:name=\"android.permission.WRITE_MEDIA_STORAGE\" />\n\n"
                            + "Also, please make sure that the apk is signed with the system vendor's signature key in order to be granted the WRITE_MEDIA_STORAGE permission at runtime."
            );
            return new WormStore(cardmountPath);
        }

        // External folders are tried in order and the first success wins. Remount exceptions move
        // on to the next folder, but any other exception stops the loop. Example: if the first
        // folder lacks the info file, it gets a trigger directory and a remount exception, and the
        // second folder is tried.
        for (final File dir : context.getExternalFilesDirs(null)) {
            if (dir != null) {
                try {
                    // Try with .swissbit.tse subfolder
                    return doCreateWormStore(dir.getAbsolutePath(), true);
                } catch (final WormCardNeedsRemountException ignored) {

                }
            }
        }

        // Final USB attempt on every Android version; on Android 11 and later this repeats the
        // first attempt.
        final Future<WormStore> wormStore_future = WormStoreUsbCreator.getUSBWormStore(context);
        if (wormStore_future == null) {
            // With no USB route left, the caller gets the same remount signal the storage folders
            // produced.
            throw new WormCardNeedsRemountException();
        }
        try {
            return wormStore_future.get();
        } catch (final InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(interruptedException);
        } catch (final ExecutionException executionException) {
            // SecurityException and WormException are rethrown unchanged so callers can catch them
            // by type; any other cause is wrapped.
            final Throwable cause = executionException.getCause();
            if (cause instanceof SecurityException) {
                throw (SecurityException) cause;
            } else if (cause instanceof WormException) {
                throw (WormException) cause;
            } else {
                throw new RuntimeException(cause);
            }
        }
    }

    /**
     * Connects to a network store by address and port; the returned object owns its native LAN
     * store.
     */
    public static WormStoreLan createWormStoreLan(final Context context, final String ipAdress, final String port) {
        return new WormStoreLan(ipAdress, port);
    }

    /**
     * Does nothing when no lock is held, and clears the field so a second call is also a no-op.
     */
    public static void deactivateKeepAlive() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * With useSubfolder false the path is used as is and only the write check runs. With true, the
     * subfolder is created if needed and validated, and the method may throw the remount
     * exception.
     */
    private static WormStore doCreateWormStore(final String cardmountPath, final boolean useSubfolder) {
        File wormPath = new File(cardmountPath);

        if (useSubfolder) {
            wormPath =  new File(wormPath, APP_FILES_SUBFOLDER);
            if (!wormPath.exists()) {
                // Automatically create the subfolder for autodetect
                if (!wormPath.mkdirs()) {
                    throw new RuntimeException("Failed to create subfolder in '" + cardmountPath + "'");
                }
            }

            final File triggerDir = new File(wormPath, WORMTRIGGER_DIRNAME);
            // The result is ignored; File.delete removes only an empty directory, so a non-empty
            // leftover stays and later makes createTriggerDir fail.
            triggerDir.delete(); // Remove a leftover trigger dir, ignore error

            // Check if this is already a usable TSE
            final File wormInfoDat = new File(wormPath, WORMINFO_DAT);
            // A missing info file means the folder is not usable yet: a trigger directory is
            // created and a remount is requested.
            if (!wormInfoDat.exists()) {
                createTriggerDir(triggerDir, cardmountPath);

                // The card needs to be remounted before it can be used
                throw new WormCardNeedsRemountException();
            }

            // Example: an info file of 1024 bytes fails the check, so the subfolder's entries are
            // deleted, the trigger directory is created and a remount is requested.
            if (!tseInfoHasCorrectSize(wormPath)) {
                // The subfolder does not seem to contain a valid TSE partition, clear it
                for (final File sdcardFile : wormPath.listFiles()) {
                    // Deletes only files and empty directories one level deep, and ignores the
                    // results.
                    sdcardFile.delete();
                }

                createTriggerDir(triggerDir, cardmountPath);

                throw new WormCardNeedsRemountException();
            }
        }

        // try to write to the WORM mount
        final String errorHint = "Please ensure that you have write access to this file.";
        // The write check runs before the native store is created, so permission problems surface
        // as SecurityException instead of a native error.
        ensureTseIsWritable(wormPath.getAbsolutePath(), errorHint);

        return new WormStore(wormPath.getAbsolutePath());
    }

    private static void ensureTseIsWritable(final String cardmountPath, final String errorHint) {
        // Probes by opening the info file read-write and writing one zero byte at offset 0, which
        // overwrites the file's first byte.
        final File wormInfoDat = new File(cardmountPath, WORMINFO_DAT);
        if (!wormInfoDat.exists()) {
            throw new IllegalStateException("Tried to access '" + wormInfoDat.getAbsolutePath() + "', but it does not exist!");
        }

        RandomAccessFile randomFile = null;
        try {
            randomFile = new RandomAccessFile(wormInfoDat, "rw");
            randomFile.seek(0);
            randomFile.write(new byte[1]);
        } catch (final FileNotFoundException fileNotFoundException) {
            // RandomAccessFile in "rw" mode throws FileNotFoundException when the file cannot be
            // opened for writing; this becomes SecurityException with the caller's hint.
            throw new SecurityException("Write access to '" + wormInfoDat.getAbsolutePath() + "' denied: " + fileNotFoundException.getMessage() + "\n" + errorHint, fileNotFoundException);
        } catch (final IOException ioException) {
            throw new RuntimeException("Failed to write to '" + wormInfoDat.getAbsolutePath() + "': " + ioException.getMessage(), ioException);
        } finally {
            // Close errors are ignored so they cannot hide the exception from the write.
            if (randomFile != null) {
                try {
                    randomFile.close();
                } catch (final IOException ioException) {
                    // Ignore
                }
            }
        }
    }

    public static void startKeepAliveService(final Context context) {
        // Uses a default configuration; the notification it carries, if any, is decided by
        // KeepAliveServiceConfiguration.
        startKeepAliveService(context, new KeepAliveServiceConfiguration());
    }

    public static void stopKeepAliveService(final Context context) {
        // Stopping the service runs its onDestroy, which releases the wake lock.
        final Intent intent = new Intent(context, WormKeepAliveService.class);
        context.stopService(intent);
    }

    private static boolean tseInfoHasCorrectSize(final File mountLocation) {
        // A valid TSE info file is exactly 512 bytes long
        final File infoFile = new File(mountLocation, WORMINFO_DAT);
        final long size = infoFile.length();

        // Anything other than exactly 512 bytes, including 0 for a missing file, counts as
        // invalid.
        return size == 512;
    }

    public static void startKeepAliveService(final Context context, final int notificationId, final Notification notification) {
        final KeepAliveServiceConfiguration configuration = new KeepAliveServiceConfiguration();
        configuration.setNotificationId(notificationId);
        // The service later passes this id and notification to startForeground.
        configuration.setNotification(notification);

        startKeepAliveService(context, configuration);
    }

    private static void startKeepAliveService(final Context context, final KeepAliveServiceConfiguration configuration) {
        final Intent intent = configuration.createServiceIntent(context);
        // Uses startService rather than startForegroundService; the service promotes itself once
        // it reads the configuration.
        context.startService(intent);
    }

    /**
     * If the info file sits directly in mountLocation, that folder is used as is; otherwise the
     * subfolder flow with its remount handling runs.
     */
    public static WormStore createWormStore(final Context context, final File mountLocation) {
        // Check if this is already a usable TSE
        final File wormInfoDat = new File(mountLocation, WORMINFO_DAT);
        final boolean useSubfolder = !wormInfoDat.exists();

        return doCreateWormStore(mountLocation.getAbsolutePath(), useSubfolder);
    }
}
