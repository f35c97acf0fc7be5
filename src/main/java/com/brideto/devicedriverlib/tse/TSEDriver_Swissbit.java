/*
 * Drives a TSE signing device through the WormStore SDK on Android. connect scans storage paths
 * until the SDK opens a store, and every operation shares that single WormStore handle under one
 * static lock. startup must run first: it buffers the client ID, PIN and PUK and starts the
 * watchdog service, and without a correctly sized buffered PIN and PUK, connect refuses to open
 * anything. Transaction calls run connect, then checkTseState (setup, self-test, admin login,
 * client registration, clock update), then admin login and client registration, then the SDK call,
 * retrying once after a fresh state check. Failures come back as Message values, and the latest
 * one is kept in deviceStatus.
 */
package com.brideto.devicedriverlib.tse;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.provider.Settings;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.dravozo.wormapi.WormError;
import com.dravozo.wormapi.WormException;
import com.dravozo.wormapi.WormInformation;
import com.dravozo.wormapi.WormInitializationState;
import com.dravozo.wormapi.WormStore;
import com.dravozo.wormapi.WormStoreAndroidCompat;
import com.dravozo.wormapi.WormTransactionResponse;
import com.dravozo.wormapi.WormUserId;

import app.core.AppContext;
import resources.StringResources;
import app.core.AppLog;
import org.joda.time.DateTime;
import app.util.FileHelper;
import app.util.Message;
import app.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TSEDriver_Swissbit extends DeviceDriver implements TSEDriverInterface {
    /**
     * Used only to build the text of updateFirmware's error when no firmware bytes are passed. The
     * firmware bytes themselves always come from the caller, never from this path.
     */
    private static final String FIRMWARE_ASSET_FILE_PATH = "/locallegal/germany/tse-v103-fwUpdate-v0.7.0-customer.bin";
    private static final String TSE_INFO_DAT_FILENAME = "TSE_INFO.DAT";
    /**
     * Passed as the first argument of tse_setup when an uninitialized device is set up, converted
     * with getBytes() in the platform default charset.
     */
    private static final String CREDENTIAL_SEED = "SwissbitSwissbit";
    private static final long FIRMWARE_FILE_VERSION = 70;

    /**
     * Exact lengths checked before any credential reaches the SDK. For example, a four-character
     * PIN or a seven-character PUK is rejected with a message whose "$1" placeholder is replaced
     * by 5 or 6.
     */
    private static final int LENGTH_OF_PIN=5;
    private static final int LENGTH_OF_PUK=6;
    /**
     * Static, so every instance of this driver waits on the same monitor. Public methods take it
     * and then call connect, checkTseState, runSelftest and updateTseTime, which take it again.
     * Java monitors are reentrant, so this nesting never blocks the thread that already owns the
     * lock.
     */
    private static final Object wormStoreLockObject = new Object();

    // Assigned in connect, maybe reset to null in disconnect!
    private File tseDirectory = null;
    /**
     * Non-null only after connect found a storage location the SDK accepted; disconnect closes it
     * and resets it to null. Each method that uses it calls connect(false) first and checks it for
     * null inside the lock.
     */
    private WormStore wormStore = null;

    /**
     * Filled by serviceConnection once the bind completes and cleared when the service
     * disconnects. startup starts the service only while this is still null.
     */
    private TSEDriver_Swissbit_WatchdogService watchdogService = null;
    /**
     * True once a bindService call reported success. shutdown reads it to decide whether
     * unbindService is called, and resets it before unbinding.
     */
    private boolean serviceBound = false;

    /**
     * Credentials buffered by startup and cleared by shutdown. changePIN replaces the PIN and
     * changePUK the PUK. checkTseState sets PIN and PUK to null when an admin login is rejected.
     * After that, connect and checkTseState stop at their length checks, so the rejected
     * credentials are not sent again until startup supplies new values.
     */
    private String clientIDBuffered = null;
    private String pukBuffered = null;
    private String pinBuffered = null;
    /**
     * Stored by startup even when startup then rejects its other arguments. It is exposed only
     * through isAutomaticallyShutdownIfNoTSE; no other code here reads it.
     */
    private boolean automaticallyShutdownIfNoTSE = false;

    public TSEDriver_Swissbit(String port) {
        super("");
    }

    /**
     * Changes one user's PIN and returns an error Message instead of throwing. With
     * silentlyIfFailedC, the old-PIN login is skipped and the PIN is reset through the PUK unblock
     * path. With retryIfFailed, a blocked PIN is also reset that way. The caller must hold the
     * lock and have a non-null wormStore.
     */
    private Message changePINInternal(WormUserId userId, String oldPin, String newPin, String puk, boolean retryIfFailed, boolean silentlyIfFailedC) {
        byte[] oldPinBytes;
        byte[] newPinBytes ;
        byte[] pukBytes;

        // All three values are converted before any SDK call. A null argument therefore surfaces
        // here as a NullPointerException from getBytes, and the catch turns it into an error
        // Message while the device is still untouched.
        try {
            oldPinBytes = convertNumberStringToByteArray(oldPin);
            newPinBytes = convertNumberStringToByteArray(newPin);
            pukBytes = convertNumberStringToByteArray(puk);
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.changePIN: convertNumberStringToByteArray failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " " + e.getClass().toString() + " " + e.getMessage());
        }

        // In this mode the old PIN is never checked: user_unblock sets newPin directly with the
        // PUK. The call therefore succeeds without knowing the old PIN and fails only through
        // unblockPIN's length checks or an SDK error.
        if(silentlyIfFailedC) {
            return unblockPIN(userId, newPin, puk);
        }

        // The PIN change below is reached only if this login with the old PIN succeeds; every
        // failure in the catch blocks returns before it.
        try {
            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.changePIN: call SDK wormStore.user_login(" + userId.name() + ")");
            wormStore.user_login(userId, oldPinBytes);
        }
        catch (WormException ex) {
            switch (ex.error()) {
                // A wrong old PIN is returned as a wrong-PIN error and nothing changes. The PUK
                // fallback is used only for a blocked PIN, never for a merely wrong one.
                case WORM_ERROR_AUTHENTICATION_FAILED:
                    AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.changePIN: WORM_ERROR_AUTHENTICATION_FAILED. PIN is wrong!");
                    return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PIN_WRONG));
                // With retryIfFailed the PUK replaces the blocked PIN. unblockPIN sets newPin
                // itself, so its Message is the final result and user_change_pin is skipped.
                case WORM_ERROR_AUTHENTICATION_PIN_BLOCKED:
                    if(!retryIfFailed) {
                        AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.changePIN: WORM_ERROR_AUTHENTICATION_FAILED. PIN is wrong and blocked!!! Don't try to unblock.");
                        return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PIN_WRONG) + " " + AppContext.getInstance().getContext().getString(StringResources.PIN_BLOCKED));
                    }
                    AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.changePIN: WORM_ERROR_AUTHENTICATION_PIN_BLOCKED. Try to unblock with PUK...");
                    return unblockPIN(userId, newPin, puk);

                default:
                    // Any other login error is returned with the SDK error name, without a retry.
                    AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.changePIN: error " + ex.error().name());
                    return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " " + ex.error().name());
            }
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.changePIN: the last SDK call failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " " + e.getClass().toString() + " " + e.getMessage());
        }


        try {
            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.changePIN: call SDK wormStore.user_change_pin(" + userId.name() + ")");
            wormStore.user_change_pin(userId, oldPinBytes, newPinBytes);

        } catch (Exception e) {
            // Any exception here, WormException included, becomes a generic error carrying the
            // exception class and message.
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.changePIN: the last SDK call failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " " + e.getClass().toString() + " " + e.getMessage());
        }

        // An empty Message signals success. changePIN tests only isError, so this and the
        // success-typed Message from unblockPIN are treated alike.
        return Message.empty();
    }

    /**
     * Used by startup and at the start of connect. The PUK is checked first, so when both are
     * wrong only the PUK message comes back. For a six-character PUK and a three-character PIN,
     * the result is the PIN message with "$1" replaced by "5".
     */
    private Message checkPinAndPukLength(String pin, String puk) {
        if (puk == null || puk.length() != LENGTH_OF_PUK) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.startup: PUK has wrong length!");
            return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PUK_LENGTH_ERROR).replace("$1", Integer.toString(LENGTH_OF_PUK)));
        }
        if (pin == null || pin.length() != LENGTH_OF_PIN) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.startup: PIN has wrong length!");
            return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PIN_LENGTH_ERROR).replace("$1", Integer.toString(LENGTH_OF_PIN)));
        }
        return Message.empty();
    }

    /**
     * Encodes each character as its ASCII code, so "12345" becomes the bytes 0x31 0x32 0x33 0x34
     * 0x35. This is the form sent to the SDK for every login, change, unblock and setup. A null
     * string throws NullPointerException at getBytes, which the callers' exception handlers
     * receive.
     */
    private byte[] convertNumberStringToByteArray(String numberString) {
        try {
            return numberString.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.convertNumberStringToByteArray: " + e.getClass() + " " + e.getMessage());
            return null;
        }
    }

    /**
     * only for fix pin/puk code error
     *
     * @param numberString Number as string.
     *
     * @return The byte array based on a number string.
     */
    private byte[] convertNumberStringToByteArray_oldAndWrong(String numberString) {
        // Writes each digit's numeric value as one byte instead of its character code, so "12345"
        // becomes 0x01 0x02 0x03 0x04 0x05. A non-digit character makes Integer.parseInt throw
        // NumberFormatException. A null string yields an empty array.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        if(numberString != null) {
            for (int i = 0; i < numberString.length(); i++) {
                outputStream.write(Integer.parseInt(Character.toString(numberString.charAt(i))));
            }
        }
        return outputStream.toByteArray();
    }

    /**
     * Moves the admin PIN, the time-admin PIN and the PUK from the digit-value bytes of
     * convertNumberStringToByteArray_oldAndWrong to the ASCII bytes of
     * convertNumberStringToByteArray. It returns false at the first step the SDK rejects, which
     * can leave the device partly converted. For example, if the time-admin login fails, the admin
     * PIN already uses ASCII bytes while the time-admin PIN and the PUK still use digit values.
     * Only WormException is caught; other exceptions reach the caller.
     */
    private boolean correctWrongBytesOfPINandPUK(String pin,String puk) {
        if (wormStore == null) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: wormStore is null! Stop here for safety!");
            return false;
        }

        if (pin == null || pin.length() != LENGTH_OF_PIN) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: PIN has wrong length! Stop here for safety!");
            return false;
        }
        if (puk == null || puk.length() != LENGTH_OF_PUK) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: PUK has wrong length! Stop here for safety!");
            return false;
        }

        // For PIN "12345" the correct bytes are 0x31 to 0x35 and the incorrect ones 0x01 to 0x05.
        // Both pairs are built up front, so each SDK step below only swaps one form for the other.
        byte[] correctPinBytes = convertNumberStringToByteArray(pin);
        byte[] incorrectPinBytes = convertNumberStringToByteArray_oldAndWrong(pin);
        byte[] correctPukBytes = convertNumberStringToByteArray(puk);
        byte[] incorrectPukBytes = convertNumberStringToByteArray_oldAndWrong(puk);

        // enter wormStoreLock
        synchronized (wormStoreLockObject) {
            // The admin must first log in with the digit-value PIN. If the device rejects it,
            // nothing has been changed and false is returned.
            try {
                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: call SDK wormStore.user_login(ADMIN) with (old byte sequence of) PIN ...");
                wormStore.user_login(WormUserId.WORM_USER_ADMIN, incorrectPinBytes);
            } catch (WormException ex) {
                AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: could not login ADMIN (with old byte sequence). " + ex.error().name() + ". Stop here for safety!");
                return false;
            }
            try {
                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: call SDK wormStore.user_change_pin(ADMIN) with old and new byte sequence of PIN ...");
                wormStore.user_change_pin(WormUserId.WORM_USER_ADMIN, incorrectPinBytes, correctPinBytes);
            } catch (WormException ex) {
                AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: could not change ADMIN pin. " + ex.error().name() + ". Stop here for safety!");
                return false;
            }


            // The time admin is converted with the same PIN bytes, because this driver keeps one
            // PIN for both users: tse_setup receives the same PIN twice, and changePIN updates
            // both users.
            try {
                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: call SDK wormStore.user_login(TIME_ADMIN) with (old byte sequence of) PIN ...");
                wormStore.user_login(WormUserId.WORM_USER_TIME_ADMIN, incorrectPinBytes);
            } catch (WormException ex) {
                AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: could not login TIME_ADMIN (with old byte sequence). " + ex.error().name() + ". Stop here for safety!");
                return false;
            }
            try {
                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: call SDK wormStore.user_change_pin(TIME_ADMIN) with old and new byte sequence of PIN ...");
                wormStore.user_change_pin(WormUserId.WORM_USER_TIME_ADMIN, incorrectPinBytes, correctPinBytes);
            } catch (WormException ex) {
                AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: could not change TIME_ADMIN pin! " + ex.error().name() + ". Stop here for safety!");
                return false;
            }

            // The PUK change runs only after the admin logs in again with the ASCII PIN. This
            // login also shows that the admin PIN change took effect.
            try {
                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: call SDK wormStore.user_login(ADMIN) with (new byte sequence of) PIN ...");
                wormStore.user_login(WormUserId.WORM_USER_ADMIN, correctPinBytes);
            } catch (WormException ex) {
                AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: could not login ADMIN (with new byte sequence). " + ex.error().name() + ". Stop here for safety!");
                return false;
            }


            try {
                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: call SDK wormStore.user_change_puk() with old and new byte sequence of PUK ...");
                // Last step. Once it succeeds, userLoginInternal retries its admin login with the
                // ASCII PIN bytes.
                wormStore.user_change_puk(incorrectPukBytes, correctPukBytes);
            } catch (WormException ex) {
                AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.correctWrongBytesOfPINandPUK: could not change puk! " + ex.error().name() + ". Stop here for safety!");
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the ordered list of directories that connect passes to createWormStore. Order
     * matters, because the first directory the SDK accepts wins. The list starts with app-specific
     * external directories and the legacy external storage root. Then come paths derived from
     * MediaStore volume names on API 29+, the directories of mounted storage volumes on API 30+,
     * and finally fixed mount points with and without the app's files subdirectory. Only the first
     * two sources are checked for duplicates, so later entries can repeat earlier ones and a path
     * may be tried twice.
     */
    private static List<File> getCandidatePathList() {
        List<File> result = new ArrayList<>();
        // getExternalFilesDirs can contain null for a volume that is not available, hence the null
        // check. Paths containing "/emulated/" are skipped, so built-in emulated storage is not
        // tried from this source.
        File[] userFileDir = AppContext.getInstance().getContext().getApplicationContext().getExternalFilesDirs(null);
        File path;
        for (File f : userFileDir) {
            if (f != null && !f.getAbsolutePath().contains("/emulated/")) {
                if (!result.contains(f)) {
                    result.add(f);
                }
            }
        }

        // The legacy external storage root is added only if it also lies outside emulated storage
        // and is not yet in the list.
        path = Environment.getExternalStorageDirectory();
        if (path != null && !path.getAbsolutePath().contains("/emulated/")) {
            if (!result.contains(path)) {
                result.add(path);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The volume named "external_primary" is the built-in primary storage and is skipped.
            // Other names are upper-cased, so a volume named "abcd-1234" yields
            // /mnt/media_rw/ABCD-1234 and /storage/ABCD-1234, each with and without
            // Android/data/<package>/files.
            Set<String> nameList = MediaStore.getExternalVolumeNames(AppContext.getInstance().getContext());
            String packageName = AppContext.getInstance().getContext().getPackageName();
            for (String name : nameList) {
                if (!"external_primary".equals(name)) {
                    name = name.toUpperCase(Locale.ROOT);
                    result.add(new File("/mnt/media_rw/" + name));
                    result.add(new File("/storage/" + name));
                    result.add(new File("/mnt/media_rw/" + name, "Android/data/" + packageName + "/files"));
                    result.add(new File("/storage/" + name, "Android/data/" + packageName + "/files"));
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager sm = (StorageManager) AppContext.getInstance().getContext().getSystemService(Context.STORAGE_SERVICE);
            // Only volumes in the MEDIA_MOUNTED state are added, using the directory the platform
            // reports for each.
            for (StorageVolume sv : sm.getStorageVolumes()) {
                if(sv.getState().equals(Environment.MEDIA_MOUNTED)) {
                    result.add(sv.getDirectory());
                }
            }
        }

	    // Fixed mount-point names, added whether or not they exist; the createWormStore attempts
	    // in connect decide which one, if any, works.
	    result.add(new File("/storage/sdcard0"));
	    result.add(new File("/storage/sdcard1"));
	    result.add(new File("/storage/extsd"));
	    result.add(new File("/storage/extSdCard"));
	    result.add(new File("/storage/usbdisk"));
	    result.add(new File("/storage/udisk"));

	    result.add(new File("/mnt/external_sd"));
	    result.add(new File("/mnt/extSdCard"));
	    result.add(new File("/mnt/ext_sdcard"));
	    result.add(new File("/mnt/external1"));
	    result.add(new File("/mnt/extsd"));
	    result.add(new File("/mnt/sd-ext"));
	    result.add(new File("/mnt/usb_storage"));
	    result.add(new File("/mnt/usb_storage1"));
	    result.add(new File("/mnt/usb_storage2"));
	    result.add(new File("/mnt/usb_storage3"));
	    result.add(new File("/mnt/usbdrive1"));
	    result.add(new File("/mnt/usbdrive2"));
	    result.add(new File("/mnt/usbdrive3"));
	    result.add(new File("/mnt/uhost"));
	    result.add(new File("/mnt/udisk"));

	    result.add(new File("/mnt/sdcard"));
	    result.add(new File("/mnt/sdcard1"));
	    result.add(new File("/mnt/sdcard2"));
	    result.add(new File("/mnt/UsbDriveA"));

        Context context = AppContext.getInstance().getContext();
        String packageName = context.getPackageName();

        // The same fixed roots again, this time pointing at the app's own files directory beneath
        // each one.
        result.add(new File("/storage/sdcard0/Android/data/" + packageName + "/files"));
        result.add(new File("/storage/sdcard1/Android/data/" + packageName + "/files"));
        result.add(new File("/storage/extsd/Android/data/" + packageName + "/files"));
        result.add(new File("/storage/extSdCard/Android/data/" + packageName + "/files"));
        result.add(new File("/storage/usbdisk/Android/data/" + packageName + "/files"));
        result.add(new File("/storage/udisk/Android/data/" + packageName + "/files"));

	    result.add(new File("/mnt/external_sd/Android/data/" + packageName + "/files"));
	    result.add(new File("/mnt/extSdCard/Android/data/" + packageName + "/files"));
	    result.add(new File("/mnt/ext_sdcard/Android/data/" + packageName + "/files"));
	    result.add(new File("/mnt/external1/Android/data/" + packageName + "/files"));
	    result.add(new File("/mnt/extsd/Android/data/" + packageName + "/files"));
	    result.add(new File("/mnt/sd-ext/Android/data/" + packageName + "/files"));
	    result.add(new File("/mnt/usb_storage/Android/data/" + packageName + "/files"));
	    result.add(new File("/mnt/usb_storage1/Android/data/" + packageName + "/files"));
	    result.add(new File("/mnt/usb_storage2/Android/data/" + packageName + "/files"));
	    result.add(new File("/mnt/usb_storage3/Android/data/" + packageName + "/files"));
	    result.add(new File("/mnt/usbdrive1/Android/data/" + packageName + "/files"));
	    result.add(new File("/mnt/usbdrive2/Android/data/" + packageName + "/files"));
	    result.add(new File("/mnt/usbdrive3/Android/data/" + packageName + "/files"));
	    result.add(new File("/mnt/uhost/Android/data/" + packageName + "/files"));

	    result.add(new File("/mnt/sdcard/Android/data/" + packageName + "/files"));
	    result.add(new File("/mnt/sdcard1/Android/data/" + packageName + "/files"));
	    result.add(new File("/mnt/sdcard2/Android/data/" + packageName + "/files"));

		result.add(new File("/mnt/UsbDriveA/Android/data/" + packageName + "/files"));

        return result;
    }

    /**
     * Closes every transaction the SDK lists as started for one client, each with empty process
     * data and an empty process type, and then deregisters that client. The result starts as
     * success and is marked as an error if any finish or the deregistration fails. Example: with
     * three open transactions of which one fails, the text reads "2 transactions closed..." then
     * "Failed to close 1 transactions...", and the Message is an error. purge calls this under the
     * lock after the admin login.
     */
    private Message purgeInternal(String clientID) {
        Message result = Message.newSuccess();

        long[] openTransactionList = null;
        try {
            // If listing fails, the list stays null, no transaction is finished, and the method
            // still goes on to deregister the client.
            openTransactionList = wormStore.transaction_listStartedTransactions(clientID);
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.purge: transaction_listStartedTransactions failed with " + e.getClass().toString() + " " + e.getMessage());
            result.appendText("Failed to get open transactions for client " + clientID + ".");
        }

        if(openTransactionList!=null && openTransactionList.length>0) {
            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.purge: purge " + openTransactionList.length + " open transactions for clientID " + clientID + " ...");
            int okCount = 0;
            int errorCount = 0;
            for (long openTransactionNr : openTransactionList) {
                try {
                    // Each transaction is counted separately, so one failing finish does not stop
                    // the remaining ones.
                    wormStore.transaction_finish(clientID, openTransactionNr, new byte[0], "");
                    okCount++;
                } catch (Exception e) {
                    AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.purge: transaction_finish failed with " + e.getClass().toString() + " " + e.getMessage());
                    errorCount++;
                }
            }
            if(okCount>0) {
                result.appendText(okCount + " transactions closed for client " + clientID + ".");
            }
            if(errorCount>0) {
                result.markError().appendText("Failed to close " + errorCount + " transactions for client " + clientID + ".");
            }
        }

        try {
            // Deregistration is attempted even when some transactions could not be closed.
            wormStore.tse_deregisterClient(clientID);
            result.appendText("Client " + clientID + " deregistered.");
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.purge: tse_deregisterClient failed for clientID " + clientID + " with " +  e.getClass().toString() + " " + e.getMessage());
            result.markError().appendText("Could not deregister client " + clientID + ".");
        }
        return result;
    }

    /**
     * Returns true only when tse_runSelfTest completes; every failure returns false. A
     * CLIENT_NOT_REGISTERED error leaves deviceStatus untouched, while any other failure records
     * an error there. checkTseState relies on the false result: its first attempt can fail because
     * the buffered client is not yet registered, and it then repeats the self-test after
     * tse_registerClient.
     */
    private boolean runSelftest() {
        synchronized (wormStoreLockObject) {
            try {
                // connect(false) leaves an already open store as it is. If no store can be opened,
                // the method returns false and deviceStatus keeps the status that connect set.
                connect(false);
                if(wormStore!=null) {
                    AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_runSelfTest() with clientID " + clientIDBuffered + " ... ---------------------------------------------");
                    wormStore.tse_runSelfTest(clientIDBuffered);
                    AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_runSelfTest() successfully done! ----------------------------------------");
                    return true;
                }
            }
            catch (WormException ex) {
                switch (ex.error()) {
                    case WORM_ERROR_CLIENT_NOT_REGISTERED:
                        AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_runSelfTest() failed with WORM_ERROR_CLIENT_NOT_REGISTERED. This is not at real error.");
                        break;
                    default:
                        AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK tse_runSelfTest() failed with " + ex.error().name());
                        // Any other SDK error is written to deviceStatus with its name, where the
                        // caller of checkTseState can read it.
                        deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " Selftest failed with " + ex.error().name());
                }
            }
            catch (Exception e) {
                AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK tse_runSelfTest() failed with " + e.getClass().toString() + " " + e.getMessage());
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " Selftest  " + e.getClass().toString() + " " + e.getMessage());
            }

        }
        return false;
    }

    /**
     * Sets a new PIN for userId with the PUK through user_unblock, after checking both lengths. In
     * this call an AUTHENTICATION_PIN_BLOCKED error is reported as a blocked PUK. Other failures
     * include the SDK error name or the exception. Callers test only isError, so the success-typed
     * Message returned here counts the same as an empty one.
     */
    private Message unblockPIN(WormUserId userId, String newPin, String puk) {
        if(puk == null || puk.length() != LENGTH_OF_PUK) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.unblockPIN: cannot proceed, PUK has wrong length!");
            return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PUK_LENGTH_ERROR).replace("$1", Integer.toString(LENGTH_OF_PUK)));
        }
        if(newPin == null || newPin.length() != LENGTH_OF_PIN) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.unblockPIN: cannot proceed, new PIN has wrong length!");
            return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PIN_LENGTH_ERROR).replace("$1", Integer.toString(LENGTH_OF_PIN)));
        }

        try {
            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.unblockPIN: call SDK wormStore.user_unblock(" + userId.name() + ") with PUK and new PIN");
            wormStore.user_unblock(userId, convertNumberStringToByteArray(puk), convertNumberStringToByteArray(newPin));
        } catch (WormException ex) {
            switch (ex.error()) {
                case WORM_ERROR_AUTHENTICATION_PIN_BLOCKED:
                    AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.unblockPIN: call SDK wormStore.user_unblock(" + userId.name() + ") failed with " + ex.error().name() + ". The PUK is blocked !!!!!!!!!!!!!!!!");
                    return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PIN_BLOCKED) + " " + AppContext.getInstance().getContext().getString(StringResources.UNBLOCK_FAILED) + " " + AppContext.getInstance().getContext().getString(StringResources.PUK_BLOCKED));
                default:
                    AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.unblockPIN: call SDK wormStore.user_unblock(" + userId.name() + ") failed with " + ex.error().name());
                    return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PIN_BLOCKED) + " " + AppContext.getInstance().getContext().getString(StringResources.UNBLOCK_FAILED) + " " + ex.error().name());
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.unblockPIN: call SDK wormStore.user_unblock(" + userId.name() + ") failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PIN_BLOCKED) + " " + AppContext.getInstance().getContext().getString(StringResources.UNBLOCK_FAILED) + " " + e.getClass().toString() + " " + e.getMessage());
        }

        return Message.newSuccess();
    }

    /**
     * Logs in the admin with the given PIN and reports failure by throwing WormException, so
     * callers can switch on the error code. The PUK is required as well, because a rejected PIN
     * triggers correctWrongBytesOfPINandPUK, which needs it. Missing or wrongly sized values throw
     * AUTHENTICATION_FAILED without any SDK call. The caller must hold the lock and have a
     * non-null wormStore.
     */
    private void userLoginInternal(String pin, String puk) {
        byte[] pinBytes;

        if (pin == null || pin.length() != LENGTH_OF_PIN || puk == null || puk.length() != LENGTH_OF_PUK) {
            AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.userLoginInternal: aborted, puk/pin missing or wrong length!! Do nothing.");
            // The thrown exception is built from the numeric value of
            // WORM_ERROR_AUTHENTICATION_FAILED, the error the callers' switches handle as a wrong
            // PIN.
            throw new WormException((WormError.WORM_ERROR_AUTHENTICATION_FAILED).swigValue());
        }
        pinBytes = convertNumberStringToByteArray(pin);
        try {
            // Only the admin logs in here; the time-admin user is logged in only during
            // correctWrongBytesOfPINandPUK.
            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.userLoginInternal: call SDK wormStore.user_login(ADMIN) ...");
            wormStore.user_login(WormUserId.WORM_USER_ADMIN, pinBytes);
        }
        catch (WormException ex) {
            switch (ex.error()) {
                // A rejected PIN may be stored on the device in digit-value form. If the
                // conversion succeeds, the same ASCII bytes are tried once more, and break ends
                // the switch so the method returns normally. A second rejection is rethrown
                // unchanged.
                case WORM_ERROR_AUTHENTICATION_FAILED:
                    AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.userLoginInternal: call SDK wormStore.user_login(ADMIN) failed with WORM_ERROR_AUTHENTICATION_FAILED. Try to correct (wrong bytes of) PIN...");
                    if(correctWrongBytesOfPINandPUK(pin,puk)) {
                        try {
                            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.userLoginInternal: call SDK wormStore.user_login(ADMIN) again ...");
                            wormStore.user_login(WormUserId.WORM_USER_ADMIN, pinBytes);
                        }
                        catch (Exception e) {
                            AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.userLoginInternal: call SDK user_login(ADMIN) failed again with " + e.getClass().toString() + " " + e.getMessage());
                            throw e;
                        }
                        break;
                    }
                    // The conversion failed, so the login is reported as AUTHENTICATION_FAILED
                    // again.
                    throw new WormException((WormError.WORM_ERROR_AUTHENTICATION_FAILED).swigValue());
                // Any other SDK error, such as a blocked PIN, is rethrown as it is.
                default:
                    throw ex;
            }
        }
    }

    @Override
    public Message changePIN(String oldPin, String newPin, String puk) {

        // Only the new PIN and the PUK are length-checked here. A null old PIN fails inside
        // changePINInternal's conversion and comes back as an error Message.
        if (newPin == null || newPin.length() != LENGTH_OF_PIN) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.changePIN: new PIN has wrong length!");
            return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PIN_LENGTH_ERROR).replace("$1", Integer.toString(LENGTH_OF_PIN)));
        }
        if (puk == null || puk.length() != LENGTH_OF_PUK) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.changePIN: PUK has wrong length!");
            return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PUK_LENGTH_ERROR).replace("$1", Integer.toString(LENGTH_OF_PUK)));
        }

        // enter wormStore lock
        synchronized (wormStoreLockObject) {
            // Opens the store if needed. The result of the checkTseState call that follows is not
            // used, so the change proceeds even if the state check reported a problem.
            connect(false);
            if (wormStore == null) {
                return Message.newError().setText(StringResources.NO_WORM_STORE).append(deviceStatus);
            }
            checkTseState();    // Just to assure everything is fine

            // The admin change may fall back to a PUK unblock if the old PIN is blocked. If it
            // fails, the method returns before the time admin or the buffered PIN is touched.
            Message messageA = changePINInternal(WormUserId.WORM_USER_ADMIN, oldPin, newPin, puk, true,false);
            if(messageA.isError()) {
                AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.changePIN: failed to set PIN of Admin. " + messageA.getText());
                return messageA;
            }

            // The time admin always goes through the PUK unblock path because silentlyIfFailedC is
            // true, so its old PIN is never checked. A failure here is only logged.
            Message messageB = changePINInternal(WormUserId.WORM_USER_TIME_ADMIN, oldPin, newPin, puk, true, true);
            if(messageB.isError()) {
                AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.changePIN: failed to set PIN of TimeAdmin. Silently failed. " + messageB.getText());
                // don't return error
            }

            // Update PIN-Buffer for 'user_login'
            pinBuffered = newPin;

            // The buffer was updated before this verifying login, so later calls use the new PIN
            // even if this login fails.
            try {
                // userLoginInternal confirms that the admin accepts the new PIN; it needs the PUK
                // as well for its conversion fallback.
                userLoginInternal(newPin, puk);
            }
            catch (Exception e) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.changePIN: user login failed with " + e.getClass().toString() + " " + e.getMessage());
                return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " " + e.getClass().toString() + " " + e.getMessage());
            }
        }
        AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.changePIN: successfully changed TSE PIN");
        return Message.empty();
    }

    @Override
    public Message changePUK(String oldPuk, String newPuk) {
        // Only the new PUK is length-checked. A null old PUK becomes a NullPointerException in the
        // conversion, which the generic catch below turns into an error Message.
        if (newPuk == null || newPuk.length() != LENGTH_OF_PUK) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.changePUK: new PUK has wrong length!");
            return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PUK_LENGTH_ERROR).replace("$1", Integer.toString(LENGTH_OF_PUK)));
        }

        // enter wormStore lock
        synchronized (wormStoreLockObject) {
            connect(false);
            if (wormStore == null) {
                return Message.newError().setText(StringResources.NO_WORM_STORE).append(deviceStatus);
            }
            checkTseState();    // Just to assure everything is fine

            try {
                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.changePUK: call SDK wormStore.user_change_puk()");
                // On success the buffered PUK is replaced after the lock is released. Every
                // failure returns before that, so the buffer keeps the old PUK.
                wormStore.user_change_puk(convertNumberStringToByteArray(oldPuk), convertNumberStringToByteArray(newPuk));
            }
            catch (WormException ex) {
                switch (ex.error()) {
                    case WORM_ERROR_AUTHENTICATION_FAILED:
                        AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.changePUK: call SDK wormStore.user_change_puk() failed with WORM_ERROR_AUTHENTICATION_FAILED, old PUK is wrong!");
                        return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PUK_WRONG));
                    // In this call the blocked error is reported as a blocked PUK.
                    case WORM_ERROR_AUTHENTICATION_PIN_BLOCKED:
                        AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.unblockPIN: call SDK wormStore.user_change_puk failed with " + ex.error().name() + ". The PUK is blocked !!!!!!!!!!!!!!!!");
                        return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PUK_BLOCKED));
                    default:
                        AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.changePUK: call SDK wormStore.user_change_puk() failed with " + ex.error().name());
                        return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " " + ex.error().name());
                }
            }
            catch (Exception e) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.changePUK: call SDK wormStore.user_change_puk() failed with " + e.getClass().toString() + " " + e.getMessage());
                return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " " + e.getClass().toString() + " " + e.getMessage());
            }
        }
        // Update PUK-Buffer
        pukBuffered = newPuk;

        AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.changePUK: successfully changed TSE PUK");
        return Message.empty();
    }

    /**
     * Brings the device into a usable state and reports whether it succeeded. Except for the early
     * abort, the reason for a false result is stored in deviceStatus. It sets up an uninitialized
     * device, runs a self-test when needed, logs in as admin, registers the buffered client and
     * sets the device clock. A device that is set up and has passed its self-test returns true at
     * once, without login, registration or clock update. The method takes the lock itself.
     */
    boolean checkTseState() {
        WormInformation wormInfo;
        boolean needRunTse = false;

        // Without a buffered client ID and a correctly sized PIN and PUK, nothing is done and
        // false is returned; deviceStatus keeps its previous value.
        if (clientIDBuffered == null || clientIDBuffered.length() == 0 || pukBuffered == null || pinBuffered == null || pukBuffered.length() != LENGTH_OF_PUK || pinBuffered.length() != LENGTH_OF_PIN) {
            AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: aborted, clientID/puk/pin missing!! Do nothing.");
            return false;
        }

        // enter wormStore lock
        synchronized (wormStoreLockObject) {
            connect(false);
            if(wormStore!=null) {
                try {
                    // A failing info() call ends the check with false and the error text in
                    // deviceStatus.
                    wormInfo = wormStore.info();
                }
                catch (WormException ex) {
                    AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.info() failed with " + ex.error().name());
                    deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " WormStore.info() failed with " + ex.error().name());
                    return false;
                }
                catch (Exception e) {
                    AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.info() failed with " + e.getClass().toString() + " " + e.getMessage());
                    deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " WormStore.info() failed with " + e.getClass().toString() + " " + e.getMessage());
                    return false;
                }

                // When info() returns null, the self-test flag is set and the flow continues to
                // login and registration.
                if (wormInfo == null) {
                    AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: wormStore.info() returned NULL !?!?! What to do? Try to run selftest....");
                    needRunTse = true;
                }
                else {
                    // For an uninitialized device, a self-test is attempted first and its failure
                    // ignored. tse_setup then receives the seed bytes, the PUK, the PIN twice and
                    // the buffered client ID. After setup, needRunTse stays false and the flow
                    // continues with login, registration and clock update.
                    if (wormInfo.initializationState() == WormInitializationState.WORM_INIT_UNINITIALIZED) {
                        // TSE not initialized, run setup!
                        try {
                            try {
                                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.checkTseState: wormInfo.initializationState()==WORM_INIT_UNINITIALIZED, call SDK wormStore.tse_runSelfTest() with clientID " + clientIDBuffered + " ...");
                                wormStore.tse_runSelfTest(clientIDBuffered);
                                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_runSelfTest() successfully done!");
                            }
                            catch (WormException ex) {
                                AppLog.infoTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_runSelfTest() failed with " + ex.error().name() + ". This is expected and will be ignored.");
                            }

                            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.checkTseState: wormInfo.initializationState()==WORM_INIT_UNINITIALIZED, call SDK wormStore.tse_setup() with clientID " + clientIDBuffered + " ...");
                            byte[] pin = convertNumberStringToByteArray(pinBuffered);
                            byte[] puk = convertNumberStringToByteArray(pukBuffered);
                            wormStore.tse_setup(CREDENTIAL_SEED.getBytes(), puk, pin, pin, clientIDBuffered);
                            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_setup() successfully done!");
                        }
                        catch (WormException ex) {
                            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK tse_setup() failed with " + ex.error().name());
                            deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " Setup failed with " + ex.error().name());
                            return false;
                        }
                        catch (Exception e) {
                            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK tse_setup() failed with " + e.getClass().toString() + " " + e.getMessage());
                            deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " Setup failed with " + e.getClass().toString() + " " + e.getMessage());
                            return false;
                        }

                    }
                    else if (!wormInfo.hasPassedSelfTest()) {
                        AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.checkTseState: wormInfo.hasPassedSelfTest()==false --> run selftest");
                        needRunTse = true;
                    }
                    else if (wormInfo.timeUntilNextSelfTest() < 82800 && DateTime.now().getHourOfDay() == 4) {    // 82800 seconds == 23 hours
                        AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.checkTseState: next selftest required in " + wormInfo.timeUntilNextSelfTest() +" secs (" + wormInfo.timeUntilNextSelfTest()/60 +" min). But it's between 4 and 5 o'clock, lets run selftest now");
                        needRunTse = true;
                    }
                    else {
                        // initialized and selftest passed, nothing to do
                        return true;
                    }
                }

                // First self-test attempt. A failure, for example because the buffered client is
                // not registered yet, keeps needRunTse true, so the test is repeated after
                // registration.
                if (needRunTse) {
                    needRunTse = !runSelftest();
                }

                // A login rejected for an invalid parameter, a wrong PIN or a blocked PIN clears
                // the buffered PIN and PUK and sets the wrong-PIN text. Later state checks and
                // connects then stop at their length checks instead of sending the same
                // credentials again.
                try {
                    userLoginInternal(pinBuffered, pukBuffered);
                }
                catch (WormException ex) {
                    switch (ex.error()) {
                        case WORM_ERROR_INVALID_PARAMETER:
                        case WORM_ERROR_AUTHENTICATION_FAILED:
                        case WORM_ERROR_AUTHENTICATION_PIN_BLOCKED:
                            AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: user login failed with " + ex.error().name() + ". Clear buffered pin/puk.");
                            pukBuffered = null;
                            pinBuffered = null;
                            deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PIN_WRONG));
                            break;
                        default:
                            AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK user_login(ADMIN) failed with " + ex.error().name());
                            deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " Login failed with " + ex.error().name());
                    }
                    return false;
                }
                catch (Exception e) {
                    AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK user_login(ADMIN) failed with " + e.getClass().toString() + " " + e.getMessage());
                    deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " Login failed with " + e.getClass().toString() + " " + e.getMessage());
                    return false;
                }

                try {
                    AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_registerClient() with clientID " + clientIDBuffered + " ...");
                    // Registers the buffered client ID. The transaction methods additionally
                    // register whichever client ID they are given.
                    wormStore.tse_registerClient(clientIDBuffered);
                }
                catch (WormException ex) {
                    AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK tse_registerClient() failed with " + ex.error().name());
                    deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " Register client failed with " + ex.error().name());
                    return false;
                }
                catch (Exception e) {
                    AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK tse_registerClient() failed with " + e.getClass().toString() + " " + e.getMessage());
                    deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " Register client failed with " + e.getClass().toString() + " " + e.getMessage());
                    return false;
                }

                // Repeated self-test. Its result is not checked, so the state check can still
                // return true after this test failed.
                if(needRunTse) {
                    runSelftest();
                }

                // The clock update is required for success: if it fails, its error is already in
                // deviceStatus and the whole check returns false.
                if( !updateTseTime() ) {
                    return false;
                }
                return true;
            }
            else {
                // connect could not open a store; its own status is overwritten by this generic
                // message.
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " wormStore=null!");
            }
        }

        return false;
    }

    @SuppressLint("SdCardPath")
    @TargetApi(23)
    @Override
    protected void connect(boolean forceDisconnectBeforeConnect) {
        // Before anything else, the buffered PIN and PUK lengths are checked and the outcome is
        // stored in deviceStatus. Before startup, or after the credentials were cleared, connect
        // therefore returns without opening a store, and an already open store is kept. Success
        // leaves deviceStatus empty. Total failure records DEVICE_NOT_FOUND and logs the
        // directories under /mnt and /storage.
        if((deviceStatus = checkPinAndPukLength(pinBuffered, pukBuffered)).isError()) {
            return;
        }

        // enter wormStore lock
        synchronized (wormStoreLockObject) {
            // A forced reconnect, or having no open store, starts a full search. Otherwise the
            // open store is reused untouched. disconnect closes any current store first.
            if (forceDisconnectBeforeConnect || wormStore == null) {
                disconnect();

                if(AppContext.getInstance().getContext()==null) {
                    AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.connect: no context set! Cannot connect!");
                    deviceStatus = Message.newError().setText(StringResources.ERROR_PREFIX).appendText("No context set!");
                    return;
                }
                // Without storage permission, no path is tried at all, because createWormStore
                // needs to reach the external directories.
                if (!FileHelper.hasStoragePermission(AppContext.getInstance().getContext())) {
                    AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.connect: no file permission! Cannot connect!");
                    deviceStatus = Message.newError().setText(StringResources.NO_FILE_PERMISSION);
                    return;
                }

                List<File> tseDirCandidateList = new ArrayList<>();
                // For the manufacturer matched here, no directory is tried. On API 30+ the app
                // writes its package name into a system setting when it is allowed to write
                // settings. The method then relies on the createWormStore overload without a path
                // further below. A failure to write the setting is only logged.
                if(Build.MANUFACTURER.equalsIgnoreCase("neostra")) {
                    // iMin
                    AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.connect: well-known device neostra (iMin) detected");
                    if (Build.VERSION.SDK_INT >= 30) {
                        try {
                            Context context = AppContext.getInstance().getContext().getApplicationContext();
                            boolean isAllowed = Settings.System.canWrite(context);
                            if (isAllowed) {
                                Settings.System.putString(context.getContentResolver(), "imin_system_add", context.getPackageName());
                            } else {
                                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.connect: Settings.System.canWrite() is false. Cannot write imin_system_add");
                            }
                        } catch (Exception e) {
                            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.connect: Settings.System.putString(imin_system_add) failed with " + e.getClass() + " " + e.getMessage());
                        }
                    }
                }
                else {
                    // Two device models get fixed paths tried before the generic list; all other
                    // devices start directly with getCandidatePathList.
                    if (Build.MODEL.startsWith("XORO MegaPAD")) {
                        AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.connect: well-known device XORO MegaPAD detected");
                        String packageName = AppContext.getInstance().getContext().getPackageName();
                        tseDirCandidateList.add(new File("/mnt/usb_storage/USB_DISK2/udisk0/Android/data/" + packageName + "/files"));
                        tseDirCandidateList.add(new File("/mnt/usb_storage/USB_DISK2/udisk0(1)/Android/data/" + packageName + "/files"));
                        tseDirCandidateList.add(new File("/mnt/usb_storage/USB_DISK2/udisk0(2)/Android/data/" + packageName + "/files"));
                    }
                    else if (Build.MODEL.startsWith("SM-T510")) {
                        AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.connect: well-known device samsung SM-T510 detected");
                        String packageName = AppContext.getInstance().getContext().getPackageName();
                        tseDirCandidateList.add(new File("/storage/5AFD-8706/Android/data/" + packageName + "/files"));
                    }

                    tseDirCandidateList.addAll(getCandidatePathList());
                }

                // The first directory for which createWormStore returns a store wins and is kept
                // in tseDirectory, which getInfo and getTseDirectory read. Catching Throwable
                // covers Errors as well as exceptions, so one failing path does not end the
                // search.
                for (File tseDirCandidate : tseDirCandidateList) {
                    try {
                        wormStore = WormStoreAndroidCompat.createWormStore(AppContext.getInstance().getContext().getApplicationContext(), tseDirCandidate);
                        if(wormStore!=null) {
                            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.connect: call SDK WormStoreAndroidCompat.createWormStore(context, path) with path '" + tseDirCandidate.getAbsolutePath() + "' succeeded!");
                            tseDirectory = tseDirCandidate;
                            deviceStatus = Message.empty();
                            return;
                        }
                    } catch (Throwable th) {
                        AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.connect: SDK WormStoreAndroidCompat.createWormStore(context, path) with path '" + tseDirCandidate.getAbsolutePath() + "' failed with " + th.getClass().toString() + " " + th.getMessage());
                    }
                }

                if(wormStore==null && tseDirCandidateList.size()>0) {
                    AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.connect: SDK WormStoreAndroidCompat.createWormStore(context, path) failed for all " + tseDirCandidateList.size() + " paths.");
                }

                // Fallback without a path. If it succeeds, tseDirectory stays null, and getInfo
                // writes an empty string where it otherwise puts the directory path.
                if(wormStore==null) {
                    try {
                        wormStore = WormStoreAndroidCompat.createWormStore(AppContext.getInstance().getContext().getApplicationContext());
                        if (wormStore != null) {
                            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.connect: call SDK WormStoreAndroidCompat.createWormStore(context) succeeded!");
                            tseDirectory = null;
                            deviceStatus = Message.empty();
                            return;
                        }
                    } catch (Throwable th) {
                        AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.connect: SDK WormStoreAndroidCompat.createWormStore(context) failed with " + th.getClass().toString() + " " + th.getMessage());
                    }
                }

                // Every attempt failed, so wormStore is still null when the method returns.
                AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.connect: SDK WormStoreAndroidCompat.createWormStore failed entirely! Give up :-(");
                deviceStatus = Message.newError().setText(StringResources.DEVICE_NOT_FOUND);

                // Log file system with possible paths
                String possiblePaths = "";
                // The directory names under /mnt and /storage are joined as 'a', 'b' for the log,
                // to show which mount points existed when no path worked.
                for (File possibleTSEdir : FileHelper.listDirectories("/mnt")) {
                    possiblePaths = possiblePaths + (possiblePaths.length()>0?", ":"") + "'"+possibleTSEdir.getAbsolutePath()+"'";
                }
                for (File possibleTSEdir : FileHelper.listDirectories("/storage")) {
                    possiblePaths = possiblePaths + (possiblePaths.length()>0?", ":"") + "'"+possibleTSEdir.getAbsolutePath()+"'";
                }

                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.connect: model = '" + Build.MODEL + "', android version = " + Build.VERSION.SDK_INT);
                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.connect: possible paths: " + possiblePaths);
            }
        }
    }

    @Override
    public void disconnect() {
        // enter wormStore lock
        synchronized (wormStoreLockObject) {
            // Close errors are logged and otherwise ignored. Store, directory and status are
            // always reset afterwards, so the next connect(false) performs a full search.
            if (wormStore != null) {
                try {
                    AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.disconnect: call SDK wormStore.close() ...");
                    wormStore.close();
                }
                catch (Exception e) {
                    AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.disconnect: call SDK wormStore.close() failed with " + e.getClass().toString() + " " + e.getMessage());
                }
            }
            wormStore = null;
            tseDirectory= null;
            deviceStatus = Message.empty();
        }
    }

    @Override
    public Message factoryReset() {
        // enter wormStore lock
        synchronized (wormStoreLockObject) {
            // Opens the store if needed and runs the SDK factory reset; any exception becomes an
            // error Message. The buffered credentials are kept, so a later checkTseState acts on
            // whatever state the reset left. For example, it runs setup if the device then reports
            // itself uninitialized.
            connect(false);
            if (wormStore == null) {
                return Message.newError().setText(StringResources.NO_WORM_STORE).append(deviceStatus);
            }
            try {
                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.factoryReset: call SDK wormStore.tse_factoryReset() ...");
                wormStore.tse_factoryReset();
                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.factoryReset: call SDK wormStore.tse_factoryReset() successfully done!");
            }
            catch (Exception e) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.tse_factoryReset: call SDK wormStore.tse_factoryReset() failed with " + e.getClass().toString() + " " + e.getMessage());
                return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " " + e.getClass().toString() + " " + e.getMessage());
            }
        }
        return Message.empty();
    }

    @Override
    public String getCertificateBase64() {
        byte[] logCertificateBytes;

        String certificate = null;

        // enter wormStore lock
        synchronized (wormStoreLockObject) {
            // Returns the log-message certificate encoded with Utility.base64Encode. It returns
            // null when no store could be opened or the SDK call failed; the reason is then in
            // deviceStatus.
            connect(false);
            if (wormStore != null) {
                try {
                    AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.getCertificateBase64: call SDK wormStore.getLogMessageCertificate() ...");
                    logCertificateBytes = wormStore.getLogMessageCertificate();
                    certificate = Utility.base64Encode(logCertificateBytes, false);
                } catch (WormException ex) {
                    AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.getCertificateBase64: call SDK wormStore.getLogMessageCertificate() failed with " + ex.error().name());
                    deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " " + ex.error().name());
                } catch (Exception e) {
                    AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.getCertificateBase64: call SDK wormStore.getLogMessageCertificate() failed with " + e.getClass().toString() + " " + e.getMessage());
                    deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " " + e.getClass().toString() + " " + e.getMessage());
                }
            } else {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.getCertificateBase64: wormStore is NULL !! Must stop with error!");
                // connect's status is appended to NO_WORM_STORE, so the message also shows why no
                // store was opened.
                deviceStatus = Message.newError().setText(StringResources.NO_WORM_STORE).append(deviceStatus);
            }
        }
        return certificate;
    }

    @Override
    public TseInfo getInfo() {
        TseInfo info = new TseInfo();

        // enter wormStore lock
        synchronized (wormStoreLockObject) {
            // Fills a TseInfo from one info() call while holding the lock. Any exception,
            // including one caused by a null information object, sets info.status and keeps the
            // fields already assigned up to that point. Without a store, status is the current
            // device status.
            connect(false);
            if (wormStore != null) {
                try {
                    WormInformation wormInfo;

                    wormInfo = wormStore.info();
                    info.certificate = wormInfo.tseDescription();
                    info.serialNumber = "Swissbit";
                    info.firmwareVersion = tseDirectory != null ? tseDirectory.getAbsolutePath() : "";
                    info.serial = Utility.base64Encode(wormInfo.tseSerialNumber(), false);
                    info.maxTransactions = wormInfo.size();
                    info.usedTransactions = wormInfo.capacity();
                    info.tseType = wormInfo.formFactor();
                    info.signatureCounter = wormInfo.hardwareVersion();
                    info.signatureCounterMax = wormInfo.softwareVersion();
                    info.initialized = wormInfo.isDevelopmentFirmware();
                    // The SDK value is in seconds. The 1000L literal turns the product into a long
                    // count of milliseconds, as DateTime expects, even if the SDK returns an int.
                    info.lastUpdate = new DateTime(wormInfo.certificateExpirationDate() * 1000L);
                    info.tseDescription = Utility.base64Encode(wormInfo.tsePublicKey(), false);
                    info.certificateExpiry = wormInfo.createdSignatures();
                    info.transactionOpen = wormInfo.hasValidTime();
                    info.publicKey = wormInfo.customizationIdentifier();
                    info.setupComplete = wormInfo.hasChangedAdminPin();
                    info.pinLocked = wormInfo.hasChangedPuk();
                    info.pukLocked = wormInfo.hasChangedTimeAdminPin();
                    info.adminPinSet = wormInfo.hasPassedSelfTest();
                    info.totalMemory = wormInfo.maxRegisteredClients();
                    info.freeMemory = wormInfo.registeredClients();
                    info.logSize = wormInfo.maxStartedTransactions();
                    info.usedMemory = wormInfo.startedTransactions();
                    info.logCapacity = wormInfo.timeUntilNextSelfTest();
                    info.logEntries = wormInfo.maxTimeSynchronizationDelay();
                } catch (Exception e) {
                    AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.getInfo: call SDK wormStore.info() failed with " + e.getClass().toString() + " " + e.getMessage());
                    info.status = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " " + e.getClass().toString() + " " + e.getMessage());
                }
            } else {
                info.status = getDeviceStatus();
            }
        }
        return info;
    }

    public boolean isPresent() {
        return true;
    }

    @Override
    public boolean isLocalAccess() {
        return true;
    }

	/**
	 * Purge - close the open transactions and deregister the given client, or all registered clients if none is given.
	 *
	 * @param clientIDBufferedToPurge Client ID
	 * @return Message
	 */
	@Override
	public Message purge(String clientIDBufferedToPurge) {
        Message result = Message.newSuccess();

        // enter wormStore lock
        synchronized (wormStoreLockObject) {
            // The store must exist and the admin must log in before any transaction can be
            // finished or any client deregistered. Both failures return early with an error
            // Message.
            connect(false);
            if (wormStore == null) {
                return result.markError().setText(StringResources.NO_WORM_STORE).append(deviceStatus);
            }

            // log in as ADMIN
            try {
                // A missing PIN gets the specific wrong-PIN text here. userLoginInternal would
                // throw as well, but it additionally requires a six-character PUK.
                if (pinBuffered == null || pinBuffered.length() != LENGTH_OF_PIN) {
                    AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.purge: user_login failed. No PIN set.");
                    return result.markError().setText(AppContext.getInstance().getContext().getString(StringResources.PIN_WRONG));
                }
                userLoginInternal(pinBuffered, pukBuffered);
            } catch (Exception e) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.purge: user_login failed with " + e.getClass().toString() + " " + e.getMessage());
                return result.markError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " " + e.getClass().toString() + " " + e.getMessage());
            }

            // A null or empty ID purges every registered client. Only per-client results flagged
            // as a problem are appended, so a fully successful run returns the plain success
            // Message. A single given client instead returns that client's own result, including
            // its success texts.
            if (clientIDBufferedToPurge == null || clientIDBufferedToPurge.length() == 0) {
                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.purge: purge for ALL clients ...");
                String[] activeClientList;
                try {
                    activeClientList = wormStore.tse_listRegisteredClients();
                } catch (Exception e) {
                    AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.purge: tse_listRegisteredClients failed with " + e.getClass().toString() + " " + e.getMessage());
                    return result.markError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " " + e.getClass().toString() + " " + e.getMessage());
                }

                if (activeClientList != null) {
                    for (String clientID : activeClientList) {
                        Message clientResultMsg = purgeInternal(clientID);
                        if (clientResultMsg.isProblem()) {
                            result.append(clientResultMsg);
                        }
                    }
                }
            } else {
                result = purgeInternal(clientIDBufferedToPurge);
            }

            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.purge: successfully done!");
            return result;
        }
	}

    @Override
    public void shutdown() {
        AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.shutdown");

        // Stops and unbinds the watchdog service, then clears the buffered client ID, PIN and PUK.
        // Exceptions while stopping the service are only logged, so the buffers are cleared in
        // every case. The WormStore is not closed here. With the buffers cleared, connect and
        // checkTseState stop at their length checks until startup runs again.
        try {
            // Stop the background service
            if(serviceBound) {
                // The flag is reset before unbinding, so an exception from unbindService cannot
                // leave it set.
                serviceBound = false;
                AppContext.getInstance().getContext().getApplicationContext().unbindService(serviceConnection);
            }
            watchdogService = null;
            // stopService runs even when no binding was recorded, so a service that was started
            // but never bound is stopped as well.
            Intent i = new Intent(AppContext.getInstance().getContext(), TSEDriver_Swissbit_WatchdogService.class);
            AppContext.getInstance().getContext().stopService(i);
        }
        catch (Exception e) {
            AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.shutdown: error during stopping watchdog service " + e.getClass().getName() + " " + e.getMessage());
        }
        clientIDBuffered = null;
        pukBuffered = null;
        pinBuffered = null;
    }

	/**
	 * Buffers client ID, PUK and PIN and starts the watchdog service.
     *
	 * @param clientIDBuffered Client ID, for Swissbit a transaction must be started with a registered client.
	 * @param pukBuffered PUK of the TSE
	 * @param pinBuffered PIN of the TSE
     * @param automaticallyShutdownIfNoTSE value returned by isAutomaticallyShutdownIfNoTSE()
	 */
    @Override
    public Message startup(String clientIDBuffered, String pukBuffered, String pinBuffered, boolean automaticallyShutdownIfNoTSE) {
        // Stored before validation, so this value takes effect even when startup rejects its other
        // arguments.
        this.automaticallyShutdownIfNoTSE = automaticallyShutdownIfNoTSE;

        if (clientIDBuffered == null || clientIDBuffered.length() == 0) {
            AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.startup: no clientID given!");
            return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " No clientID!");
        }

        // The length check result is also kept in deviceStatus. A rejected PIN or PUK therefore
        // shows in the device status, and on success the status becomes empty.
        if( (deviceStatus = checkPinAndPukLength(pinBuffered, pukBuffered)).isError() ) {
            return deviceStatus;
        }

        // The values are buffered only after all checks passed, so a rejected startup keeps the
        // previous credentials.
        this.pukBuffered = pukBuffered;
        this.pinBuffered = pinBuffered;
        this.clientIDBuffered = clientIDBuffered;
        AppLog.debugTagged("Speedy", "TSEDriver_Swissbit: buffered clientID " + this.clientIDBuffered + ", puk and pin");

        // Start watchdog
        if(watchdogService == null) {
            Intent i = new Intent(AppContext.getInstance().getContext(), TSEDriver_Swissbit_WatchdogService.class);
            ComponentName serviceResult;
            // From API 26 on, a service started while the app may be in the background has to be
            // started with startForegroundService.
            if(Build.VERSION.SDK_INT >= 26) {
                serviceResult = AppContext.getInstance().getContext().startForegroundService(i);
            }
            else {
                serviceResult = AppContext.getInstance().getContext().startService(i);
            }
            // Flag 0 binds without BIND_AUTO_CREATE and relies on the service started just above.
            // The |= keeps serviceBound true once any bind succeeded, until shutdown resets it.
            boolean bindSuccessful = AppContext.getInstance().getContext().getApplicationContext().bindService(i, serviceConnection, 0);
            serviceBound |= bindSuccessful;
            AppLog.debug("TSEDriver_Swissbit.startup: startService returned '"+(serviceResult==null?"null":serviceResult.toString())+"', bindService returned '"+bindSuccessful+"'.");
        }

        return Message.empty();
    }

	/**
	 * Transaction finish
	 *
	 * @param clientID        Client ID
	 * @param tseSerialNrBase64 base64 encoded serial number of tse
	 * @param transactionNumber  number of the transaction to finish
	 * @param processType         process type
	 * @param processDataBase64         process data
	 * @return Result of transaction
	 */
	@Override
	public TseTransactionResult transactionFinish(String clientID, String tseSerialNrBase64, long transactionNumber, String processType, String processDataBase64) {
        TseTransactionResult transactionResult = new TseTransactionResult();
		WormTransactionResponse response;   // response from sdk

        // enter wormStore lock
        synchronized (wormStoreLockObject) {
            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.transactionFinish...");
            // connect runs before the argument checks, so even a call with invalid arguments can
            // trigger a full storage search.
            connect(false);
            if (wormStore == null) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: wormStore is NULL !! Must stop here!!");
                transactionResult.status = deviceStatus;
                return transactionResult;
            }

            // The numbers 310 to 313 in the texts show which argument was missing. Each check also
            // overwrites deviceStatus.
            if (tseSerialNrBase64==null || tseSerialNrBase64.length() == 0) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: tseSerialNrBase64 missing!");
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.TRANSACTION_ERROR) + " 310 tseSerialNrBase64 missing!");
                transactionResult.status = deviceStatus;
                return transactionResult;
            }
            // Zero is accepted as a transaction number; only negative values count as missing.
            if (transactionNumber < 0) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: transaction number missing!");
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.TRANSACTION_ERROR) + " 311 Transaction number missing!");
                transactionResult.status = deviceStatus;
                return transactionResult;
            }
            if (processType == null || processType.length() == 0) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: processType missing!");
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.TRANSACTION_ERROR) + " 312 ProcessType missing!");
                transactionResult.status = deviceStatus;
                return transactionResult;
            }
            if (processDataBase64 == null || processDataBase64.length() == 0) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: processData missing!");
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.TRANSACTION_ERROR) + " 313 ProcessData missing!");
                transactionResult.status = deviceStatus;
                return transactionResult;
            }

            // checkTseState may already log in, register the buffered client and set the clock. If
            // it fails, its reason is already in deviceStatus.
            if( !checkTseState() ) {
                transactionResult.status = deviceStatus;
                return transactionResult;
            }

            // Comparing if tse changed since transaction start. In this case it must throw an error for fraud prevention.
            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: call SDK wormStore.info() to read current TSE serial number (check if TSE has changed since transactionStart) ...");
            // The current serial number is encoded with the same Base64 call and compared as text
            // with tseSerialNrBase64, so the caller must pass exactly that encoding. A different
            // device, a null info or an empty serial ends the finish with an error before anything
            // is signed.
            WormInformation wormInfo;
            try {
                wormInfo = wormStore.info();
            }
            catch (Exception e) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: call SDK wormStore.info() failed with " + e.getClass().toString() + " " + e.getMessage());
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.TRANSACTION_ERROR) + " " + e.getClass().toString() + " " + e.getMessage());
                transactionResult.status = deviceStatus;
                return transactionResult;
            }
            if(wormInfo==null) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: wormStore.info() returned NULL !?!?! What to do? Must stop here with error!");
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.TRANSACTION_ERROR) + " 320 TSE info empty!");
                transactionResult.status = deviceStatus;
                return transactionResult;
            }
            byte[] currentSerialNumber = wormInfo.tseSerialNumber();
            if(currentSerialNumber==null || currentSerialNumber.length==0) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: wormStore.info() returned empty serial number !?!?! What to do? Must stop here with error!");
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.TRANSACTION_ERROR) + " 321 TSE serialNo empty!");
                transactionResult.status = deviceStatus;
                return transactionResult;
            }

            String currentSerialNumberBase64 = Utility.base64Encode(currentSerialNumber, false);
            if (!currentSerialNumberBase64.equals(tseSerialNrBase64)){
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: tseSerialNrBase64 differs! Given serial: "+tseSerialNrBase64+", actual serial: "+currentSerialNumberBase64);
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.TRANSACTION_ERROR) + " 321 TSE has changed, cannot finish transaction!");
                transactionResult.status = deviceStatus;
                return transactionResult;
            }

            // Admin login and registration of the given client ID come before the finish. The
            // process data sent is the UTF-8 bytes of the Base64 text itself, not the decoded
            // data.
            try {
                // log in as ADMIN
                userLoginInternal(pinBuffered, pukBuffered);

                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: call SDK wormStore.tse_registerClient() with clientID " + clientID + " ...");
                wormStore.tse_registerClient(clientID);

                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: call SDK wormStore.transaction_finish with clientID " + clientID + ", transactionNr " + transactionNumber + ", processType '" + processType + "', processData '" + processDataBase64 + "'");
                response = wormStore.transaction_finish(clientID, transactionNumber, processDataBase64.getBytes("UTF-8"), processType);
            }
            catch (WormException ex) {
                // A wrong or blocked PIN ends the method at once, without a retry. Any other SDK
                // error falls through the switch into the single retry below.
                switch (ex.error()) {
                    case WORM_ERROR_AUTHENTICATION_FAILED:
                        AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: WORM_ERROR_AUTHENTICATION_FAILED. PIN is wrong!");
                        deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PIN_WRONG));
                        transactionResult.status = deviceStatus;
                        return transactionResult;
                    case WORM_ERROR_AUTHENTICATION_PIN_BLOCKED:
                        AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: WORM_ERROR_AUTHENTICATION_PIN_BLOCKED. PIN is wrong and blocked!");
                        deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PIN_WRONG) + " " + AppContext.getInstance().getContext().getString(StringResources.PIN_BLOCKED));
                        transactionResult.status = deviceStatus;
                        return transactionResult;
                }
                AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: failed first time with " + ex.getClass().toString() + " " + ex.getMessage() + " Check TSE state ...");

                // Before the retry, the state check runs again and may redo setup, self-test,
                // login and registration. The clock is updated too, and that call's result is
                // ignored here.
                if( !checkTseState() ) {
                    AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: checkTseState() failed! Give up!");
                    transactionResult.status = deviceStatus;
                    return transactionResult;
                }

                try {
                    updateTseTime();
                    AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: call SDK wormStore.transaction_finish (2nd try) with clientID " + clientID + ", transactionNr " + transactionNumber + ", processType '" + processType + "', processData '" + processDataBase64 + "'");
                    response = wormStore.transaction_finish(clientID, transactionNumber, processDataBase64.getBytes("UTF-8"), processType);
                }
                catch (Exception e) {
                    AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: failed (2) with " + e.getClass().toString() + " " + e.getMessage());
                    deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.TRANSACTION_ERROR) + " 330 " + e.getClass().toString() + " " + e.getMessage());
                    transactionResult.status = deviceStatus;
                    return transactionResult;
                }
            }
            catch (Exception e) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: failed (3) with " + e.getClass().toString() + " " + e.getMessage());
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.TRANSACTION_ERROR) + " 331 " + e.getClass().toString() + " " + e.getMessage());
                transactionResult.status = deviceStatus;
                return transactionResult;
            }



            // The SDK response is checked before its values are copied: a null response becomes
            // error 340 and a negative transaction number error 341.
            if (response==null) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: wormStore.transaction_finish returned empty response !?!? Must stop with error!");
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.TRANSACTION_ERROR) + " 340 Empty response!");
                transactionResult.status = deviceStatus;
                return transactionResult;
            }
            if (response.transactionNumber()<0) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: wormStore.transaction_finish returned a strange negative transaction number "+response.transactionNumber()+" ! Must stop with error!");
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.TRANSACTION_ERROR) + " 341 Invalid transaction number!");
                transactionResult.status = deviceStatus;
                return transactionResult;
            }

            // logTime is in seconds; multiplying by 1000L gives the milliseconds DateTime expects.
            transactionResult.timestamp = new DateTime(response.logTime() * 1000L);
            transactionResult.signatureCounterValue = response.signatureCounter();
            transactionResult.processData = Utility.base64Encode(response.serialNumber(), false);
            transactionResult.transactionNumber = response.transactionNumber();
            transactionResult.signature = Utility.base64Encode(response.signature(), false);
            // The hash algorithm comes from the static WormStore.signatureAlgorithm, not from this
            // response.
            transactionResult.hashAlgorithm = WormStore.signatureAlgorithm();
            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.transactionFinish: succeeded for transactionNr " + transactionResult.transactionNumber + ". ProcessData: " + transactionResult.signature);
            // Success clears deviceStatus, so an earlier error no longer shows once a finish has
            // gone through.
            deviceStatus = Message.empty();
            transactionResult.status = Message.empty();
        }
        return transactionResult;
	}

	/**
	 * Transaction start
	 *
	 * @param clientID Client ID
	 * @return Result of transaction
	 */
    @Override
    public TseTransactionResult transactionStart(String clientID) {
        WormTransactionResponse response;   // response from sdk
        TseTransactionResult transactionResult = new TseTransactionResult();

        // enter wormStore lock
        synchronized (wormStoreLockObject) {
            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.transactionStart...");
            connect(false);
            if (wormStore == null) {
                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.transactionStart: wormStore is NULL !! Must stop here!!");
                transactionResult.status = deviceStatus;
                return transactionResult;
            }

            // A failed state check ends the start before any login, registration or transaction
            // call for the given client.
            if( !checkTseState() ) {
                transactionResult.status = deviceStatus;
                return transactionResult;
            }

            // Admin login and registration of the given client come before transaction_start,
            // which receives empty process data and an empty process type.
            try {
                // log in as ADMIN
                userLoginInternal(pinBuffered, pukBuffered);

                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.transactionStart: call SDK wormStore.tse_registerClient() with clientID " + clientID + " ...");
                wormStore.tse_registerClient(clientID);

                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.transactionStart: call SDK wormStore.transaction_start() with clientID " + clientID + " ...");
                response = wormStore.transaction_start(clientID, new byte[0], "");
            } catch (WormException ex) {
                // A wrong PIN, a blocked PIN or an expired certificate ends the call without a
                // retry. Other SDK errors get one retry after a fresh state check and a clock
                // update.
                switch (ex.error()) {
                    case WORM_ERROR_AUTHENTICATION_FAILED:
                        AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionStart: WORM_ERROR_AUTHENTICATION_FAILED. PIN is wrong!");
                        deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PIN_WRONG));
                        transactionResult.status = deviceStatus;
                        return transactionResult;
                    case WORM_ERROR_AUTHENTICATION_PIN_BLOCKED:
                        AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionStart: WORM_ERROR_AUTHENTICATION_PIN_BLOCKED. PIN is wrong and blocked!");
                        deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PIN_WRONG) + " " + AppContext.getInstance().getContext().getString(StringResources.PIN_BLOCKED));
                        transactionResult.status = deviceStatus;
                        return transactionResult;
                    case WORM_ERROR_CERTIFICATE_EXPIRED:
                        AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionStart: WORM_ERROR_CERTIFICATE_EXPIRED!");
                        deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.CERTIFICATE_EXPIRED)).appendText("WORM_ERROR_CERTIFICATE_EXPIRED");
                        transactionResult.status = deviceStatus;
                        return transactionResult;
                }
                AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.transactionStart: failed first time with " + ex.getClass().toString() + " " + ex.getMessage());

                if( !checkTseState() ) {
                    AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionStart: checkTseState() failed! Give up!");
                    transactionResult.status = deviceStatus;
                    return transactionResult;
                }

                try {
                    updateTseTime();
                    AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.transactionStart: call SDK wormStore.transaction_start (2nd try) with clientID " + clientID + " ...");
                    response = wormStore.transaction_start(clientID, new byte[0], "");
                } catch (Exception e) {
                    AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionStart: failed (2) with " + e.getClass().toString() + " " + e.getMessage());
                    deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.TRANSACTION_ERROR) + " 210 " + e.getClass().toString() + " " + e.getMessage());
                    transactionResult.status = deviceStatus;
                    return transactionResult;
                }
            } catch (Exception e) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionStart: failed (3) with " + e.getClass().toString() + " " + e.getMessage());
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.TRANSACTION_ERROR) + " 220 " + e.getClass().toString() + " " + e.getMessage());
                transactionResult.status = deviceStatus;
                return transactionResult;
            }


            // A null response becomes error 230. Otherwise all values are copied, with logTime
            // converted from seconds to milliseconds.
            if (response==null) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.transactionStart: SDK wormStore.transaction_start() returned NULL response !!!!!");
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.TRANSACTION_ERROR) + " 230 NULL response!");
                transactionResult.status = deviceStatus;
                return transactionResult;
            }

            transactionResult.processData = Utility.base64Encode(response.serialNumber(), false);
            transactionResult.timestamp = new DateTime(response.logTime() * 1000L);
            transactionResult.signatureCounterValue = response.signatureCounter();
            transactionResult.transactionNumber = response.transactionNumber();
            transactionResult.signature = Utility.base64Encode(response.signature(), false);
            transactionResult.hashAlgorithm = WormStore.signatureAlgorithm();
            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.transactionStart: succeeded with transactionNumber " + transactionResult.transactionNumber);
            deviceStatus = Message.empty();
        }
        return transactionResult;
    }

	/**
	 * Update the firmware of the TSE.
	 *
	 * @param filedata Data which is needed for the update
	 */
    @Override
    public Message updateFirmware(byte[] filedata) {
        // enter wormStore lock
        synchronized (wormStoreLockObject) {
            // The store is opened first, so an empty firmware buffer is reported only when a store
            // exists; otherwise NO_WORM_STORE is returned.
            connect(false);
            if (wormStore == null) {
                return Message.newError().setText(StringResources.NO_WORM_STORE).append(deviceStatus);
            }

            try {
                if (filedata == null || filedata.length == 0) {
                    AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.updateFirmware: no data bytes given!!");
                    return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.FIRMWARE_FILE_MISSING).replace("$1", FIRMWARE_ASSET_FILE_PATH));
                }
                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.updateFirmware: call SDK wormStore.tse_firmwareUpdate() with " + filedata.length + " bytes ...");
                // The whole image goes to the SDK in one call; this driver does not inspect its
                // contents.
                wormStore.tse_firmwareUpdate(filedata);
                AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.updateFirmware: call SDK wormStore.tse_firmwareUpdate() successfully done!");
            } catch (Exception e) {
                AppLog.errorTagged("Speedy", "TSEDriver_Swissbit.updateFirmware call SDK wormStore.tse_firmwareUpdate() failed with " + e.getClass().toString() + " " + e.getMessage());
                return Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " " + e.getClass().toString() + " " + e.getMessage());
            }
        }
        return Message.empty();
    }

    boolean updateTseTime() {
        // enter wormStore lock
        synchronized (wormStoreLockObject) {
            try {
                connect(false);
                if (wormStore != null) {
                    // Sends the current system time to the device in whole seconds and returns
                    // whether it was accepted. Integer division truncates, so 1700000000999 ms
                    // becomes 1700000000 s. If connect could not open a store, the method returns
                    // false and deviceStatus keeps the status connect set.
                    long actualTimeInMillis = new Date().getTime();
                    AppLog.debugTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK wormStore.tse_updateTime(" + actualTimeInMillis/1000 + " unix seconds) ...");     // signature requires seconds and not milliseconds
                    wormStore.tse_updateTime(actualTimeInMillis / 1000);    // signature requires seconds and not milliseconds
                    return true;
                }
            }
            catch (WormException ex) {
                AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK tse_updateTime() failed with " + ex.error().name());
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " Register client failed with " + ex.error().name());
            }
            catch (Exception e) {
                AppLog.warnTagged("Speedy", "TSEDriver_Swissbit.checkTseState: call SDK tse_updateTime() failed with " + e.getClass().toString() + " " + e.getMessage());
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.ERROR_PREFIX) + " Register client failed with " + e.getClass().toString() + " " + e.getMessage());
            }
        }
        return false;
    }



    /** ----------------------------------------------------------------------------------------------------------
     * Connection to the watchdog service, which is handed this driver once bound
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast expects the service's LocalBinder. initService then hands this driver
            // instance to the service.
            TSEDriver_Swissbit_WatchdogService.LocalBinder binder = (TSEDriver_Swissbit_WatchdogService.LocalBinder) iBinder;
            watchdogService = binder.getService();
            watchdogService.initService(TSEDriver_Swissbit.this);

            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit: watchdog service bound");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference lets the next startup start the service again.
            watchdogService = null;
            AppLog.debugTagged("Speedy", "TSEDriver_Swissbit: watchdog service disconnected/unbound");
        }
    };

    /**
     * Package-private accessors. None of them takes the lock, so each returns the field's value at
     * the moment it is read.
     */
    File getTseDirectory() {
        return tseDirectory;
    }
    boolean isWormStoreExisting() {
        return wormStore != null;
    }
    boolean isAutomaticallyShutdownIfNoTSE() {
        return automaticallyShutdownIfNoTSE;
    }

}
