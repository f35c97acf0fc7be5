/*
 * Drives a USB smartcard reader through the AcsReader library and reports NFC tag UIDs to a
 * listener. startListening starts one background AsyncTask that polls every 100 ms. Each cycle
 * reconnects through connect, checks the card-present state bit, powers the card via getATR, sends
 * the UID command through writeReadApdu and publishes each new UID to the main thread for the
 * registered listener. connect finds the device by the vendor and product IDs in an "ID/vid/pid"
 * address, asks for USB permission once per device and opens the reader. A broadcast receiver
 * reconnects when permission is granted and disconnects when a device is detached. Helpers report
 * failure by returning null and leaving an error in the inherited deviceStatus, which callers
 * check after each step.
 */
package com.brideto.devicedriverlib.nfcsensor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import app.core.AppLog;
import app.util.Message;
import app.util.Utility;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.core.AppContext;
import resources.StringResources;

import acs.AcsReader;
import acs.AcsReaderException;

import java.util.Arrays;
import java.util.HashMap;

/**
 * <h1>ACS Reader Treiber</h1>
 *
 */
public class NfcSensorDriver_USBAcs extends DeviceDriver implements NfcSensorDriver {
    /**
     * Shared by every instance; the first constructor call fetches it from the application context
     * and later instances reuse it.
     */
    protected static UsbManager usbManager;
    /**
     * Broadcast action fired by the permission PendingIntent and filtered for by mUsbReceiver.
     */
    protected static final String ACTION_USB_PERMISSION = "com.brideto.devicedriverlib.USB_PERMISSION";
    /**
     * Static, so registration happens once per process: only the first instance that connects
     * registers its own mUsbReceiver, and later instances skip it.
     */
    protected static boolean mEventReceiverRegistered = false;

    /**
     * Built lazily in registerEventReceiver and passed to UsbManager.requestPermission.
     */
    protected PendingIntent mPermissionIntent;

    /**
     * Reader slot passed to every getState, powerOn, setProtocol and transmit call.
     */
    public static final int SLOT_NUMBER = 0;
    /**
     * Returned by readApduReturnCode when the response is too short to hold a status word.
     */
    private static int APDU_STATUS_GENERAL_ERROR = 0;
    /**
     * Status word 0x9000 held as an int; readApduReturnCode compares the last two response bytes
     * with it.
     */
    private static int APDU_STATUS_SUCCESS = 0x00009000;

    protected UsbDevice usbDevice;
    /**
     * Last device a permission dialog was requested for. connect runs on every poll cycle, so this
     * keeps the user from being asked again every 100 ms.
     */
    private UsbDevice permissionRequestedDevice = null;

    /**
     * Set by startListening and cleared by stopListening; stopListening compares against it to
     * decide whether a caller may unregister.
     */
    private Activity contextActivity = null;
    private NfcSensorDriver.NfcTagListener listener = null;
    /**
     * At most one polling task exists: startListening creates it only while this is null, and
     * shutdown cancels it and clears it.
     */
    private BackgroundTask backgroundTask = null;

    /**
     * Pause at the end of every poll cycle.
     */
    private static final int POLL_INTERVAL_MILLIS = 100;
    /**
     * Extra pause after a tag ID was read, on top of the poll interval, so a read cycle lasts
     * about 1800 ms.
     */
    private static final int READ_WAIT_INTERVAL_MILLIS = 1700;

    public NfcSensorDriver_USBAcs(String deviceAddress) {
        super(deviceAddress);

        if(NfcSensorDriver_USBAcs.usbManager == null) {
            NfcSensorDriver_USBAcs.usbManager = (UsbManager) AppContext.getInstance().getContext().getSystemService(Context.USB_SERVICE);
        }
    }

    /**
     * ATR from the latest power-on in getATR; reset to null at the start of each getATR call.
     */
    protected byte[] lastAtr = null;
    /**
     * Status word of the latest transmit as computed by readApduReturnCode; readTagIDHex checks it
     * after writeReadApdu.
     */
    private int lastApduStatusWord = 0;

    /**
     * Null whenever disconnected: disconnect closes it and nulls it, and connect then creates a
     * new instance.
     */
    private AcsReader acsReader = null;
    /**
     * Hex UID last published. The polling loop uses it to report a tag only once while it stays on
     * the reader, and resets it to null when no tag is present or the read fails, so a tag that is
     * presented again is reported again.
     */
    private String lastDetectedTagID = null;

    /**
     * Powers up and activates the card in the slot and returns its ATR, or null with the reason in
     * deviceStatus. The steps run in order: make sure a connection exists, confirm a card is
     * present, power on, then set the protocol. Each failure stops the sequence.
     */
    private synchronized byte[] getATR() {
        deviceStatus = Message.empty();
        lastAtr = null;

        // Create new connection.
        connect(false);
        // connect reports failures only through deviceStatus, so that is checked before the reader
        // is touched.
        if (deviceStatus.isError()) {
            return null;
        } else if (lastAtr != null) {
            AppLog.infoTagged("Speedy", "NfcSensorDriver_USBAcs: got fresh ATR by re-connecting.");
            return lastAtr;
        }
        try {
            // state bit 2: card present
            if ((this.acsReader.getState(NfcSensorDriver_USBAcs.SLOT_NUMBER) & 2) == 0) {
                deviceStatus = Message.newError().setText(StringResources.ERROR_NO_CARD);
                return null;
            }
        } catch (Exception e) {
            // A getState exception returns null without setting an error, so deviceStatus stays
            // empty in this case.
            return null;
        }

        // Power up(warm reset) and activate(reset) smartcard.
        try {
            lastAtr = acsReader.powerOn(NfcSensorDriver_USBAcs.SLOT_NUMBER, 2);
            AppLog.infoTagged("Speedy", "NfcSensorDriver_USBAcs: got fresh ATR by warm reset.");

        } catch (Exception ex) {
            deviceStatus = Message.newError().setText("Smartcard in ACS Reader kann nicht gebootet werden! " + ex.getMessage());
            AppLog.errorTagged("Speedy", "NfcSensorDriver_USBAcs: error when powering-up ACS reader smartcard. " + ex.getMessage());
            return null;
        }
        // Set protocol T=1.
        try {
            // If this fails, null is returned even though lastAtr already holds the new ATR.
            this.acsReader.setProtocol(NfcSensorDriver_USBAcs.SLOT_NUMBER, 2);
        } catch (Exception ex) {
            deviceStatus = Message.newError().setText("ACS Reader-Protokoll kann nicht gesetzt werden! " + ex.getMessage());
            AppLog.errorTagged("Speedy", "NfcSensorDriver_USBAcs: error when setting protocol to T1. " + ex.getMessage());
            return null;
        }

        return lastAtr;
    }

    /**
     * Reads the card-present bit of the slot state without connecting. Returns false when no
     * reader object exists, when the bit is clear (leaving ERROR_NO_CARD in deviceStatus) or when
     * getState throws.
     */
    private synchronized boolean isTagPresent() {
        if (this.acsReader == null) {
            return false;
        }
        try {
            // state bit 2: card present
            if ((this.acsReader.getState(NfcSensorDriver_USBAcs.SLOT_NUMBER) & 2) != 0) {
                return true;
            } else {
                deviceStatus = Message.newError().setText(StringResources.ERROR_NO_CARD);
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops the two trailing status-word bytes, so callers must ensure the length is at least 2,
     * as writeReadApdu does. Example: a 9-byte response yields its first 7 bytes.
     */
    private static byte[] readApduPayload(byte[] apduResponside, int apduResponseLength) {
        return Arrays.copyOfRange(apduResponside, 0, apduResponseLength-2);
    }

    /**
     * Combines the last two response bytes, SW1 high and SW2 low, into one status word and sets
     * deviceStatus to match, so after each transmit deviceStatus reflects the card's answer.
     * Example: a response ending 0x90 0x00 gives (0x90 << 8) | 0x00 = 0x9000, which counts as
     * success; one ending 0x6A 0x82 gives 0x6A82, which is logged and returned as an error.
     */
    private int readApduReturnCode(byte[] apduResponside, int apduResponseLength) {
        int responseStatus;
        if(apduResponseLength >= 2) {
            // The & 0xFF masks undo Java's byte sign extension, so 0x90 becomes 144 rather than
            // -112 before shifting.
            responseStatus = ( (apduResponside[apduResponseLength-2] &0xFF) << 8)|(apduResponside[apduResponseLength-1] &0xFF);
            if (responseStatus != APDU_STATUS_SUCCESS) {
                AppLog.errorTagged("Speedy", "Smartcard: smartcard error. Return code: 0x" + Utility.formatHex(responseStatus,2));
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.SMARTCARD_ERROR) + " APDU code " + Utility.formatHex(responseStatus, 2));
                return responseStatus;
            } else {
                deviceStatus = Message.empty();
                return APDU_STATUS_SUCCESS;
            }
        } else {
            // With fewer than two bytes there is no status word, so the general error value 0 is
            // returned.
            deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.SMARTCARD_ERROR) + " APDU code 0");
            return APDU_STATUS_GENERAL_ERROR;
        }
    }

    /**
     * Reads chipUID and returns it hex-encoded.
     *
     * @return HexID of chip UID.
     */
    private String readTagIDHex() {
        byte[] readUidCommandData = new byte[] {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};
        byte[] chipUID = writeReadApdu(readUidCommandData);
        // Every path where writeReadApdu returns null leaves an error in deviceStatus, so this
        // check keeps a null chipUID away from bytesToHex.
        if (deviceStatus.isError() || lastApduStatusWord != APDU_STATUS_SUCCESS) {
            AppLog.errorTagged("Speedy", "NfcSensorDriver_USBAcs.getChipUIDHex() failed to read. APDU status "+lastApduStatusWord);
            return null;
        }

        return Utility.bytesToHex(chipUID);
    }


    /**
     * Sends-Writes APDU command to smartcard, reads smartcard response and returns it.
     * @param apduCommand   command to send to smartcard.
     * @return APDU response, without the trailing SW1 SW2 bytes, or null in case of error.
     */
    private synchronized byte[] writeReadApdu(final byte[] apduCommand) {
        // Create connection to reader, if not done already.

        deviceStatus = Message.empty();
        // Reuses an open connection and only rebuilds it when the reader is closed or missing.
        connect(false);
        if (this.acsReader == null || !this.acsReader.isOpened()) {
            deviceStatus = Message.newError().setText("Keine Verbindung zum Smartcardreader!");
            AppLog.errorTagged("Speedy", "NfcSensorDriver_USBAcs: writeReadApdu: reader connection not open!");
            return null;
        }

        // Write APDU command do smartcard, read smartcard response.
        byte[] rapdu = new byte[300];
        int rapduResponseLength;
        try {
            // transmit fills rapdu and returns how many bytes it received, status word included;
            // rapdu.length tells it the buffer holds at most 300 bytes.
            rapduResponseLength = this.acsReader.transmit(NfcSensorDriver_USBAcs.SLOT_NUMBER, apduCommand, apduCommand.length, rapdu, rapdu.length);
        } catch (AcsReaderException e) {
            deviceStatus = Message.newError().setText("Fehler beim Schreiben auf den Smartcardreader! " + e.getMessage());
            AppLog.errorTagged("Speedy", "NfcSensorDriver_USBAcs: writeReadApdu: error when transmit! "+
                e.getClass().getName()+" "+e.getMessage()
            );
            return null;
        }
        // Read smartcard APDU return code, remove it from response data. Return simple byte[] response to caller.
        lastApduStatusWord = readApduReturnCode(rapdu, rapduResponseLength);
        // Checked only after readApduReturnCode has recorded the error, because readApduPayload
        // would throw on lengths below 2.
        if (rapduResponseLength < 2) {
            return null;
        }
        return NfcSensorDriver_USBAcs.readApduPayload(rapdu, rapduResponseLength);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected synchronized void connect(boolean forceConnect) {
        // Without forceConnect an open reader is kept as it is; in every other case the connection
        // is torn down and rebuilt. Each failure returns early with its reason in deviceStatus, so
        // callers check deviceStatus or acsReader.isOpened() afterwards.
        if ((forceConnect == false) && (this.acsReader != null)) {
            if(this.acsReader.isOpened()) {
                return;
            }
        }

        // disconnect also nulls acsReader and clears deviceStatus, so the steps below always build
        // a new AcsReader and start from an empty status.
        disconnect();
        AppLog.debugTagged("Speedy", "NfcSensorDriver_USBAcs: connect to NFC reader...");

        // Empfänger für USB-Berechtigungen registrieren, falls noch nicht getan.
        registerEventReceiver();

        // Options bestimmen
        if(deviceAddress.length() == 0) {
            deviceStatus = Message.newError().setText("Keine Adresse konfiguriert!");
            return ;
        }

        // Expected form is "ID/vid/pid" with decimal IDs. Example: "ID/1234/5678" splits into
        // ["ID", "1234", "5678"], giving vendorId 1234 and productId 5678; "ID/1234" has only two
        // parts and is not used.
        String addressParts[] = deviceAddress.split("/");
        int vendorId = -1;
        int productId = -1;
        boolean useAddressDefined;
        if(addressParts[0].equals("ID") && addressParts.length >= 3) {
            useAddressDefined = true;
        } else {
            useAddressDefined = false;
        }

        // Falls VID/PID mit der Addresse geliefert wurden, diese ermitteln
        if (useAddressDefined) {
            try {
                // A non-numeric part leaves its ID at -1, so the device search below is skipped
                // and the no-suitable-reader error is set.
                vendorId = Integer.parseInt(addressParts[1].trim());
                productId = Integer.parseInt(addressParts[2].trim());
            } catch (NumberFormatException nfe) {
                // do nothing
            }
        }

        HashMap<String, UsbDevice> deviceList = NfcSensorDriver_USBAcs.usbManager.getDeviceList();
        if (deviceList.isEmpty()) {
            deviceStatus = Message.newError().setText("Keine USB-Ger\u00e4te angeschlossen");
            AppLog.errorTagged("Speedy", "NfcSensorDriver_USBAcs: error when connecting to " + deviceAddress + ". No device connected.");
            return;
        }

        // Gewünschtes USB device suchen
        this.usbDevice = null;
        // Only positive IDs are searched, and the first device matching both IDs is taken.
        if ((vendorId > 0) && (productId > 0)) {
            for (UsbDevice curUsbDevice : deviceList.values()) {
                if ((curUsbDevice.getVendorId() == vendorId) && (curUsbDevice.getProductId() == productId)) {
                    this.usbDevice = curUsbDevice;
                    break;
                }
            }
        }
        if (this.usbDevice == null) {
            deviceStatus = Message.newError().setText("Kein geeigneter Smartcardreader erkannt");
            AppLog.errorTagged("Speedy", "DeviceDriverUSB: error when connecting to " + deviceAddress + ". No device found.");
            return;
        }
        // Berechtigung prüfen, ggf. anfragen.
        if (!NfcSensorDriver_USBAcs.usbManager.hasPermission(this.usbDevice)) {
            deviceStatus = Message.newError().setText("Keine USB-Zugriffsberechtigung auf den angeschlossenen Smartcardreader");
            if (!this.usbDevice.equals(permissionRequestedDevice)) {
                permissionRequestedDevice = this.usbDevice;
                NfcSensorDriver_USBAcs.usbManager.requestPermission(this.usbDevice, mPermissionIntent);
            }
        }
        if (!NfcSensorDriver_USBAcs.usbManager.hasPermission(this.usbDevice)) {
            deviceStatus = Message.newError().setText("Keine USB-Zugriffsberechtigung auf den angeschlossenen Smartcardreader");
            return;
        }

        // Initialize acsReader
        if (this.acsReader == null) {
            this.acsReader = new AcsReader(NfcSensorDriver_USBAcs.usbManager);
        }
        if (this.acsReader == null) {
            deviceStatus = Message.newError().setText("ACS Reader kann nicht gestartet werden!");
            AppLog.errorTagged("Speedy", "NfcSensorDriver_USBAcs: error when creating ACS reader instance.");
            return;
        }
        // Open reader connection.
        try {
            if (!this.acsReader.isOpened()) {
                this.acsReader.open(this.usbDevice);
            }
        } catch (Exception e) {
            deviceStatus = Message.newError().setText(e.getMessage());
            AppLog.errorTagged("Speedy", "NfcSensorDriver_USBAcs: error when opening ACS reader connection. " + e.getMessage());
            return;
        }
        if (!this.acsReader.isOpened()) {
            deviceStatus = Message.newError().setText("ACS Reader-Verbindung kann nicht ge\u00f6ffnet werden!");
            AppLog.errorTagged("Speedy", "NfcSensorDriver_USBAcs: error when opening ACS reader connection.");
            return;
        }
        // Pauses 50 ms after opening, then clears deviceStatus to signal success.
        Utility.sleepQuietly(50L);
        deviceStatus = Message.empty();
    }

    @Override
    public synchronized void disconnect() {
        // Closes the reader if one exists; calling it again with no reader only clears
        // deviceStatus.
        if (this.acsReader != null) {
            this.acsReader.close();
            AppLog.debugTagged("Speedy", "NfcSensorDriver_USBAcs: successfully disconnected");
        }
        this.acsReader = null;

        deviceStatus = Message.empty();
    }

    /**
     * Lazily creates this instance's permission PendingIntent and registers the receiver once per
     * process; connect calls it on every full reconnect.
     */
    protected void registerEventReceiver() {
        Context context = AppContext.getInstance().getContext().getApplicationContext();
        if (mPermissionIntent == null) {
            // setPackage limits the broadcast to this app, and FLAG_MUTABLE lets the system add
            // the device and grant extras that mUsbReceiver reads.
            mPermissionIntent = PendingIntent.getBroadcast(
                    context, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                    PendingIntent.FLAG_MUTABLE
            );
        }
        if(!mEventReceiverRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            Utility.registerExportedReceiver(context, mUsbReceiver, filter);
            mEventReceiverRegistered = true;
        }
    }

    /**
     * Handles two broadcasts: the user's answer to the permission request and a USB device being
     * detached.
     */
    protected final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Antwort des Anwenders auf die Berechtigungsanfrage
            if(ACTION_USB_PERMISSION.equals(action)) {
                // This lock is on the receiver object, not the driver; connect synchronizes on the
                // driver itself.
                synchronized (this) {
                    UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(usbDevice != null){
                            // Forces a full reconnect as soon as permission is granted, instead of
                            // waiting for the next poll.
                            connect(true);
                        }
                    } else {
                        // A refusal is not asked again for the same device, because
                        // permissionRequestedDevice still holds it.
                        deviceStatus = Message.newError().setText("Keine Berechtigung vom Benutzer erhalten");
                    }
                }
            }

            // Gerät wurde vom USB-Port abgesteckt.
            if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // Any detached device closes the reader connection, not only the reader; the next
                // poll reconnects if the reader is still attached.
                if(device != null) {
                    disconnect();
                }
            }
        }
    };

    @Override
    public boolean isEnabled() {
        // Reports enabled whether or not a reader is connected.
        return true;
    }

    @Override
    public boolean isLocalAccess() {
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void shutdown() {
        // Only logs a warning; contextActivity and listener are left as they are.
        if (this.contextActivity != null) {
            // a previous registration resulting from a previous startListening() call was finally not unregistered
            // this is a warning
            // this indicates a bug: the class calling startListening() is not properly calling stopListening()
            AppLog.warnTagged("Speedy", "NfcSensorDriver_USBAcs.shutdown: old, unused registration of "+this.contextActivity.getClass()+" found, this indicates a bug! The class should have called stopListening() in onPause()!");
        }
        if (backgroundTask != null) {
            AppLog.debugTagged("Speedy", "NfcSensorDriver_USBAcs.shutdown: stopping backgroundTask...");
            // cancel(true) interrupts the polling thread; the loop then exits and disconnects the
            // reader.
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
    }

    @Override
    public void startListening(Activity activity, NfcSensorDriver.NfcTagListener listener) {
        // A second call replaces the activity and listener but keeps the running task, so at most
        // one poll loop runs per driver.
        this.contextActivity = activity;
        this.listener = listener;

        if (backgroundTask == null) {
            backgroundTask = new BackgroundTask();
            backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void stopListening(Activity activity, NfcSensorDriver.NfcTagListener listener) {
        // An activity may only unregister itself. If another activity has registered since, for
        // example because its startListening ran before the old activity's stopListening, that
        // registration is kept. The background task keeps polling either way; only shutdown stops
        // it.
        if ((activity == this.contextActivity) || (this.contextActivity == null)) {
            this.contextActivity = null;
            this.listener = null;
        } else {
            AppLog.infoTagged("Speedy", "NfcSensorDriver_USBAcs.stopListening: "+contextActivity.getClass()+" is still registered!");
        }
    }

    /**
     * Polling loop that runs on the thread pool and hands new UIDs to the main thread through
     * publishProgress.
     */
    private class BackgroundTask extends AsyncTask<Void, String, Void> {
        /**
         * Checks for new NFC tag in background.
         *
         * @param voids ignored.
         * @return null on success, error or cancelled.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            AppLog.debugTagged("Speedy", "NfcSensorDriver_USBAcs: background task started.");
            try {
                while (!isCancelled()) {
                    try {
                        // Reconnecting each cycle picks up a reader that was detached, closed or
                        // newly permitted without restarting the task.
                        connect(false);
                        boolean tagPresent = isTagPresent();
                        if (tagPresent) {
                            AppLog.debugTagged("Speedy", "NfcSensorDriver_USBAcs: tag detected! Try to read tag ID...");
                            // Called for its effect of powering the card and setting the protocol
                            // before the UID command; the returned ATR is discarded.
                            getATR();
                            String idString = readTagIDHex();
                            if (idString != null && idString.length() > 0) {
                                // Publishes a UID only when it differs from the last one. Example:
                                // A, A, no tag, A publishes A twice; A then B publishes both.
                                if (lastDetectedTagID == null ||
                                        (lastDetectedTagID != null && !lastDetectedTagID.equals(idString))) {
                                    AppLog.debugTagged("Speedy", "NfcSensorDriver_USBAcs: NFC tag " + idString + " detected first time!");
                                    lastDetectedTagID = idString;
                                    publishProgress(idString);
                                } else {
                                    AppLog.debugTagged("Speedy", "NfcSensorDriver_USBAcs: NFC tag " + idString + " detected multiple times. Ignore that.");
                                }

                                // An InterruptedException from this sleep is caught by the
                                // Throwable handler below and logged; the loop then sees
                                // isCancelled and exits.
                                Thread.sleep(READ_WAIT_INTERVAL_MILLIS);
                            } else {
                                AppLog.warnTagged("Speedy", "NfcSensorDriver_USBAcs: failed to read tag ID!");
                                lastDetectedTagID = null;
                            }
                        } else {
                            lastDetectedTagID = null;
                        }
                    } catch (Throwable e) {
                        AppLog.warnTagged("Speedy", "NfcSensorDriver_USBAcs.BackgroundTask: failed with "+e.getClass().toString()+" "+e.getMessage());
                    }

                    // An interrupt here leaves through the outer catch; both exit paths end in
                    // disconnect.
                    Thread.sleep(POLL_INTERVAL_MILLIS);
                }
            } catch (InterruptedException ignore) {}
            // Releases the reader whenever the task stops.
            disconnect();
            AppLog.debugTagged("Speedy", "NfcSensorDriver_USBAcs: background task stopped. Bye!");
            return null;
        }

        /**
         * Notify main thread about new tag received.
         *
         * @param progress tag ID hex extras in string array.
         */
        protected void notifyTagDiscovered(String... progress) {
            // listener is read when the update is delivered, so a tag found after stopListening is
            // dropped; the status passed along is always empty.
            if (progress.length > 0) {
                String tagIDHex = progress[0];
                if (listener != null && tagIDHex != null && tagIDHex.length() > 0) {

                    AppLog.infoTagged("Speedy", "NFC tag discovered with HexID " + tagIDHex);
                    listener.onTagDetected(tagIDHex, Message.empty());
                }
            }
        }


        @Override
        protected void onProgressUpdate(String... progress) {
            // AsyncTask delivers progress updates on the main thread, so the listener is called
            // there.
            notifyTagDiscovered(progress);
        }
    }
}
