/*
 * Drives a Bluetooth LE smart-card reader through the app's BLE protocol classes and exposes it as
 * a SmartcardDriver that returns the ATR, card presence and APDU responses. connect sets up the
 * adapter, ReaderManager and GATT callback and opens a GATT connection. It then blocks on syncLock
 * while callbacks detect the reader, register its listeners, set the master key and request info,
 * until the data listener delivers the ATR that marks the reader connected. Each public call runs
 * connect(false) first, so a dropped link is rebuilt on demand; writeReadApdu sends one command
 * and waits on the same lock for the value listener. disconnect tears down the reader and the GATT
 * connection and clears all card flags, and the connection callback also runs it when the link
 * drops.
 */
package com.brideto.devicedriverlib.smartcards;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Build;

import app.ble.protocol.BaseGattClient;
import app.ble.protocol.BleGattCallback;
import app.ble.protocol.ReaderManager;
import app.ble.protocol.SecureBleReader;
import app.ble.protocol.SecureGattClient;
import app.core.AppContext;
import resources.StringResources;
import app.core.AppLog;
import app.util.Message;
import app.util.Utility;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

import java.util.Arrays;

public class SmartcardReaderDriver_BluetoothAcs extends DeviceDriver implements SmartcardDriver {
    // reader authentication keys (16 bytes each); set the real keys here
    private static final byte[] AUTHENTICATION_KEY_ACR3901 = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Master key passed to setMasterKey when the detected reader is a SecureBleReader, which is
     * checked before SecureGattClient in the error listener.
     */
    private static final byte[] AUTHENTICATION_KEY_ACR1255 = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Status word treated as success by readApduReturnCode; any other value turns deviceStatus
     * into an error.
     */
    private static int APDU_STATUS_SUCCESS = 0x9000;
    /**
     * Returned by readApduReturnCode when the response is null or shorter than two bytes, so there
     * is no status word to read.
     */
    private static int APDU_STATUS_GENERAL_ERROR = 0;
    /**
     * Single monitor shared by three waits: connect waiting for the ATR, connect waiting for the
     * card to leave power saving mode, and writeReadApdu waiting for a response. The data listener
     * and the value listener notify it.
     */
    private final Object syncLock = new Object();
    /**
     * Overall limit in milliseconds for each wait loop, multiplied by 1000000 to compare against
     * System.nanoTime values.
     */
    final int TIMEOUT_MILLIS = 10000;
    private BluetoothAdapter btAdapter = null;
    private BleGattCallback btACSReaderGattCallback = null;
    private ReaderManager btReaderMgr = null;
    private BluetoothGatt btGattConnection = null;
    /**
     * Volatile because the detection callback sets it and disconnect clears it, while caller
     * threads read it in connect and writeReadApdu.
     */
    private volatile BaseGattClient btAcsReader = null;
    private BluetoothDevice btDevice = null;
    /**
     * Response of the current writeReadApdu call, set by the value listener; null after an error
     * callback.
     */
    private byte[] apduResponse;
    /**
     * Set under syncLock by the value listener; ends the writeReadApdu wait loop.
     */
    private boolean responseReceived;
    /**
     * ATR kept from the last successful data callback and returned by getATR until disconnect
     * clears it.
     */
    private byte[] atrResponse = null;
    private int lastApduStatusWord = 0; // last status word
    /**
     * Set only inside the data listener after a non-null ATR arrives; one of the four conditions
     * of isConnected.
     */
    private boolean isReaderConnected = false; // is true as soon as the ATR has been received
    /**
     * Cleared by state 1, set by state 2 and by a received ATR; isConnected also requires it, so
     * with no card present connect keeps waiting until it times out.
     */
    private boolean isCardInserted = false;
    private boolean isCardPowered = false;
    /**
     * Set by state 255 and cleared by state 1, state 3 or a new ATR; while it is set,
     * connect(false) asks for info and waits for it to clear.
     */
    private boolean isCardInPowerSavingMode = false;

    /**
     * The address is kept by DeviceDriver and parsed in connect, where only the part before the
     * first '/' is used as the Bluetooth MAC address.
     */
    public SmartcardReaderDriver_BluetoothAcs(String deviceAdress) {
        super(deviceAdress);
    }

    /**
     * Strips the trailing two status bytes: {0x12, 0x34, 0x90, 0x00} gives {0x12, 0x34}, a
     * two-byte response gives an empty array, and null or a one-byte response gives null.
     */
    private static byte[] readApduPayload(byte[] apduCardResponse) {
        int dataLen = (apduCardResponse != null) ? apduCardResponse.length : 0;
        if (dataLen < 2) {
            return null;
        }
        return Arrays.copyOfRange(apduCardResponse, 0, dataLen - 2);
    }

    /**
     * Reads the last two bytes as a big-endian status word and sets deviceStatus from it as a side
     * effect, so a caller sees the error even though the payload is still returned.
     */
    private int readApduReturnCode(byte[] apduCardResponse) {
        int rc = APDU_STATUS_GENERAL_ERROR;
        int dataLen = (apduCardResponse != null) ? apduCardResponse.length : 0;
        if (dataLen >= 2) {
            // Masking with 0xFF stops sign extension of the signed bytes: 0x90 and 0x00 give (0x90
            // << 8) | 0x00 = 0x9000.
            rc = ((apduCardResponse[dataLen - 2] & 0xFF) << 8) | (apduCardResponse[dataLen - 1] & 0xFF);
            if (rc != APDU_STATUS_SUCCESS) {
                // log the smartcard error and map it to the device status
                AppLog.errorTagged("Speedy", "Smartcard: smartcard error. Return code: 0x" + Utility.formatHex(rc, 2));
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.smartcardError) + " APDU code " + Utility.formatHex(rc, 2));
            } else {
                deviceStatus = Message.newSuccess();
            }
        } else { // RC = APDU_STATUS_GENERAL_ERROR
            deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.smartcardError) + " APDU code 0");
        }
        return rc;
    }

    /**
     * Registers the callbacks that carry the reader from detection to a powered card. When result
     * is 0, the error listener sets the master key that matches the reader type. When result is 0,
     * the status listener calls requestInfo. The data listener stores the ATR and wakes connect.
     * Notifications are enabled between these registrations.
     */
    private void setAcsReaderListeners(BaseGattClient smartcardReader) {
        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.setAcsReaderListeners...");
        // set card status listener
        smartcardReader.setStateListener(new BaseGattClient.StateListener() {
            @Override
            public void onStateChanged(BaseGattClient base, int state) {
                // Only the card flags change here; isReaderConnected is not touched, so a removed
                // card makes isConnected false but does not close the link.
                switch (state) {
                    case 1:
                        isCardInserted = false;
                        isCardPowered = false;
                        isCardInPowerSavingMode = false;
                        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onCardStatusChange: CARD_STATUS_ABSENT");
                        break;
                    // State 3 does not set isCardInserted; that flag comes from state 2 or from a
                    // received ATR.
                    case 3:
                        isCardPowered = true;
                        isCardInPowerSavingMode = false;
                        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onCardStatusChange: CARD_STATUS_POWERED");
                        break;
                    case 2:
                        isCardInserted = true;
                        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onCardStatusChange: CARD_STATUS_PRESENT");
                        break;
                    case 255:
                        isCardInPowerSavingMode = true;
                        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onCardStatusChange: CARD_STATUS_POWER_SAVING_MODE");
                        break;
                    default:
                        AppLog.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onCardStatusChange: unknown card status " + state);
                        break;
                }
            }
        });

        smartcardReader.setErrorListener(new BaseGattClient.ErrorListener() {
            @Override
            public void onError(BaseGattClient base, int result) {
                // A result of 0 leads to authentication: SecureBleReader is tested first, so a
                // reader that is also a SecureGattClient gets the ACR1255 key.
                if (result == 0) {
                    if (btAcsReader instanceof SecureBleReader) {
                        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onEnableNotificationComplete: success. Call authenticate (ACR1255)...");
                        btAcsReader.setMasterKey(AUTHENTICATION_KEY_ACR1255);

                    } else if (btAcsReader instanceof SecureGattClient) {
                        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onEnableNotificationComplete: success. Call authenticate (ACR3901)...");
                        btAcsReader.setMasterKey(AUTHENTICATION_KEY_ACR3901);
                    }
                } else {
                    AppLog.errorTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onEnableNotificationComplete: error. result=" + result);
                }
            }
        });
        smartcardReader.enableNotifications(true);

        smartcardReader.setStatusListener(new BaseGattClient.ResultListener() {
            @Override
            public void onResult(BaseGattClient base, int result) {
                // Any non-zero result is only logged, so the ATR never arrives and connect ends
                // with its timeout error.
                if (result == 0) {
                    AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onAuthenticationComplete: successfully connected. Now powerOnCard...");
                    // now, after the reader has been authenticated, the communication with the smartcard can be triggered
                    btAcsReader.requestInfo();
                } else {
                    // handle authentication error here
                    AppLog.errorTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onAuthenticationComplete: error. errorCode=" + result);
                }
            }
        });

        // set ATR listener
        smartcardReader.setDataListener(new BaseGattClient.DataListener() {
            @Override
            public void onData(BaseGattClient base, byte[] response, int errorCode) {
                // A null response or a non-zero errorCode is only logged and does not notify, so a
                // waiting connect keeps polling until its timeout.
                if ((response != null) && (errorCode == 0)) {
                    deviceStatus = Message.newSuccess();
                    atrResponse = response;
                    isCardInserted = true;
                    isCardPowered = true;
                    isCardInPowerSavingMode = false;
                    AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onAtrAvailable: successfully powered-on the card and received ATR = " + Utility.bytesToHex(response));
                    // The flag is set and notify is called while holding syncLock, so the connect
                    // thread, which checks isConnected under the same lock, cannot miss the
                    // wake-up between its check and its wait.
                    synchronized (syncLock) {
                        deviceStatus = Message.newSuccess();
                        isReaderConnected = true;
                        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onAtrAvailable: notify...");
                        syncLock.notify();
                    }
                } else {
                    AppLog.errorTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onAtrAvailable: error receiving ATR. errorCode=" + errorCode);
                }
            }
        });
    }

    /**
     * Either returns quickly when the reader is connected (or, in power saving mode, waits until
     * it leaves that mode), or builds a new connection and blocks up to about TIMEOUT_MILLIS for
     * the ATR. The outcome is reported only through deviceStatus, which starts as success and
     * becomes an error on each failing path.
     */
    @Override
    @SuppressLint("NewApi")
    protected void connect(boolean forceReconnect) {
        deviceStatus = Message.newSuccess();
        // 1. Search for BluetoothAdapter (check if BT is supported and enabled)
        // create connection between BT adapter and new BluetoothDevice

        if ((forceReconnect) || (!isConnected())) {
            // A forced reconnect first tears everything down, which nulls btDevice so the address
            // is parsed again below, then pauses 200 ms before reconnecting.
            if (forceReconnect) {
                AppLog.debug("SmartcardReaderDriver_BluetoothAcs.connect: forceReconnect!");
                disconnect();
                Utility.sleepQuietly(200L);
            }

            AppLog.debug("SmartcardReaderDriver_BluetoothAcs.connect: connecting...");
            if (!AppContext.getInstance().getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // BT LE not supported by this device
                AppLog.errorTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs: BT LE not supported by this device!");
                deviceStatus = Message.newError().setText(StringResources.bluetoothLeNotSupported);
                return;
            }

            // Step 1: check if BT is supported and enabled
            if (btAdapter == null) {
                btAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (btAdapter == null) {
                // BT not supported by this device
                AppLog.errorTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs: BT not supported by this device!");
                deviceStatus = Message.newError().setText(StringResources.bluetoothNotSupported);
                return;
            }
            // BT adapter available
            if (!btAdapter.isEnabled()) {
                // BT not enabled on this device
                AppLog.errorTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs: BT not enabled!");
                deviceStatus = Message.newError().setText(StringResources.bluetoothNotEnabled);
                return;
            }
            // BT adapter enabled
            // Step 2: set up the reader manager and the GATT callback
            if (btReaderMgr == null) {
                btReaderMgr = new ReaderManager();
            }
            // Initializes Gatt Callback
            if (btACSReaderGattCallback == null) {
                btACSReaderGattCallback = new BleGattCallback(btReaderMgr);
            }
            // Set connection change listener
            btACSReaderGattCallback.setConnectionListener(new BleGattCallback.ConnectionListener() {
                @Override
                public void onConnectionStateChange(final BluetoothGatt gatt, final int state, final int newState) {
                    AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onConnectionStateChange: state=" + state + ", newState=" + newState);
                    if (state == BluetoothGatt.GATT_SUCCESS) {
                        // Reader detection runs only after the link is up; detectReader later
                        // leads to onReaderDetected with the identified reader instance.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onConnectionStateChange: successfully established bluetooth connection. Call detectReader...");
                            // After successful connection, detect the reader on the connected GATT
                            btReaderMgr.detectReader(gatt, btACSReaderGattCallback);
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            AppLog.errorTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onConnectionStateChange: bluetooth connection disconnected. Call disconnect...");
                            // Clearing the state here makes isConnected false, so the next public
                            // call runs a full reconnect.
                            disconnect();
                        }
                    } else {
                        AppLog.errorTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onConnectionStateChange: error when establishing bluetooth connection. Call disconnect...");
                        deviceStatus = Message.newError().setText("Error when connecting to reader. " + state);
                        disconnect();
                    }
                }
            });
            // Set reader detection listener
            btReaderMgr.setListener(new ReaderManager.DetectionListener() {
                @Override
                public void onReaderDetected(BaseGattClient reader) {
                    AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onReaderDetection...");
                    // Listeners are registered only when the instance changes, so a repeated
                    // detection of the same reader does not register them again.
                    if (btAcsReader != reader) {
                        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onReaderDetection: reader instance has changed. Register listeners...");
                        btAcsReader = reader; // reference is set by ReaderManager after the reader has been detected and identified in detectReader
                        setAcsReaderListeners(btAcsReader);
                        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.onReaderDetection: reader instance has changed. Start bonding...");
                        if (btAcsReader instanceof SecureGattClient) {
                            ((SecureGattClient) btAcsReader).disconnect();
                        }
                    }
                }
            });

            // create a reference to the device instance (described by the BT device MAC address)
            if (btDevice == null) {
                // An empty address is rejected before split, which would otherwise give a single
                // empty element.
                if (deviceAddress.length() == 0) {
                    deviceStatus = Message.newError().setText(StringResources.invalidDeviceAddress);
                    return;
                }
                // use only the part before '/' as MAC address for getRemoteDevice
                String[] deviceParams = deviceAddress.split("/");
                deviceParams[0] = deviceParams[0].trim();
                try {
                    // getRemoteDevice throws IllegalArgumentException for a string that is not a
                    // valid MAC address, which is mapped to the invalid-address error.
                    btDevice = btAdapter.getRemoteDevice(deviceParams[0]);
                } catch (IllegalArgumentException iaE) {
                    AppLog.errorTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: " + iaE.getClass().toString() + " " + iaE.getMessage());
                    deviceStatus = Message.newError().setText(StringResources.invalidDeviceAddress);
                    return;
                }
                if (btDevice == null) {
                    AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: device = null");
                    deviceStatus = Message.newError().setText(StringResources.invalidDeviceAddress);
                    return;
                }
            }
            try {
                // A GATT connection left from an earlier attempt is disconnected and closed before
                // a new one is opened, so at most one GATT connection is held in btGattConnection.
                if (btGattConnection != null) {
                    AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: before calling connectGatt, close old GATT connection first...");
                    btGattConnection.disconnect();
                    btGattConnection.close();
                }

                // Try to establish a bluetooth gatt connection to the reader
                AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: connectGatt()...");
                // autoConnect is true, so the system may finish the connection in the background;
                // the wait loop below caps how long this call blocks.
                btGattConnection = btDevice.connectGatt(AppContext.getInstance().getContext(), true, btACSReaderGattCallback);
            } catch (SecurityException e) {
                AppLog.debugThrowable("SmartcardReaderDriver_BluetoothAcs.connect: connectGatt() failed. ", e);
                deviceStatus = Message.newError().setText(StringResources.smartcardError).appendResource(StringResources.securityError).appendText(e.getClass().toString());
                return;
            } catch (Exception e) {
                AppLog.debugThrowable("SmartcardReaderDriver_BluetoothAcs.connect: connectGatt() failed. ", e);
                deviceStatus = Message.newError().setText(StringResources.smartcardError).appendResource(StringResources.unexpectedError).appendText(e.getClass().toString());
                return;
            }
            synchronized (syncLock) {
                // Despite its name, this holds System.nanoTime, which is why the timeout check
                // multiplies TIMEOUT_MILLIS by 1000000.
                long startTimeMillis = System.nanoTime();
                while (!isConnected()) {
                    try {
                        // Listeners will notify when conditions have changed but if not: use timeouts
                        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: wait for syncLock...");
                        // The 2000 ms wait re-checks isConnected about every 2 s even without a
                        // notify; wait releases syncLock so the data listener can enter and
                        // notify.
                        syncLock.wait(2000);
                    } catch (java.lang.InterruptedException ie) {
                        // keep the interrupt flag for the caller and stop waiting
                        Thread.currentThread().interrupt();
                        deviceStatus = Message.newError().setText(StringResources.smartcardError).appendText("Interrupted!");
                        return;
                    }
                    // check for timeouts
                    if (startTimeMillis < System.nanoTime() - TIMEOUT_MILLIS * 1000000L) {
                        AppLog.errorTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: timeout!");
                        deviceStatus = Message.newError().setText(StringResources.smartcardError).appendText("Timeout!");
                        return;
                    }
                }
                AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: connected!");
                deviceStatus = Message.newSuccess();
            }
        } else {
            // Reached when already connected (and not forced); only the power saving case needs
            // work, otherwise nothing is sent to the reader.
            if (isCardInPowerSavingMode) {
                // power the card on again and wait until it has left the power saving mode
                AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: isInPowerSavingMode. Trigger reader.powerOnCard()...");
                // Asking for info again is expected to bring a new ATR through the data listener,
                // which clears isCardInPowerSavingMode and notifies syncLock.
                btAcsReader.requestInfo();
                synchronized (syncLock) {
                    long startTimeMillis = System.nanoTime();
                    while (isCardInPowerSavingMode) {
                        try {
                            // Listener will notify when conditions have changed but if not: use timeout
                            AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: wait for syncLock...");
                            // An interrupt is swallowed here and the loop keeps going until the
                            // flag clears or the timeout passes.
                            syncLock.wait(2000);
                        } catch (java.lang.InterruptedException ie) {
                            // ignore exception is ok
                        }
                        // check for timeouts
                        if (startTimeMillis < System.nanoTime() - TIMEOUT_MILLIS * 1000000L) {
                            AppLog.errorTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: timeout during powerOnCard!");
                            deviceStatus = Message.newError().setText(StringResources.smartcardError).appendText("Timeout!");
                            return;
                        }
                    }
                }
            }
            AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: already connected. Do nothing.");
        }
    }

    /**
     * Clears the reader, the GATT connection, the device and the ATR, resets all four flags, and
     * always leaves deviceStatus as success, so an earlier error is overwritten. It is also called
     * from the GATT callback.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void disconnect() {
        AppLog.debug("SmartcardReaderDriver_BluetoothAcs.disconnect...");
        // disable notification and powerOffCard
        if (btAcsReader != null) {
            AppLog.debug("SmartcardReaderDriver_BluetoothAcs.disconnect: disable notification and powerOffCard");
            // Notifications are disabled and requestStatus is sent before the reader reference is
            // dropped, because after the next line this driver can no longer reach that reader.
            btAcsReader.enableNotifications(false);
            btAcsReader.requestStatus();
            btAcsReader = null;
        }
        // close Bluetooth gatt connection
        if (btGattConnection != null) {
            // Failures while closing are only logged, so the rest of the teardown still runs and
            // btGattConnection is always nulled.
            try {
                AppLog.debug("SmartcardReaderDriver_BluetoothAcs.disconnect: btGattConnection close");
                btGattConnection.disconnect();
                btGattConnection.close();
            } catch (SecurityException e) {
                AppLog.debugThrowable("SmartcardReaderDriver_BluetoothAcs.disconnect: btGattConnection.close/disconnect failed. ", e);
            } catch (Exception e) {
                AppLog.debugThrowable("SmartcardReaderDriver_BluetoothAcs.disconnect: btGattConnection.close/disconnect failed. ", e);
            }
            btGattConnection = null;
        }
        // destroy all objects
        btDevice = null;
        atrResponse = null;
        isCardInserted = false;
        isCardPowered = false;
        isCardInPowerSavingMode = false;
        isReaderConnected = false;
        deviceStatus = Message.newSuccess();
        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.disconnected");
    }

    @Override
    public byte[] getATR() {
        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.getATR...");
        // Connecting first means the ATR returned is the one buffered by the data listener during
        // this or an earlier connect; null is returned when connect sets an error.
        connect(false);
        if (deviceStatus.isError()) {
            return null;
        }
        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.getATR: returned buffered ATR = '" + Utility.bytesToHex(atrResponse) + "'");
        return atrResponse;
    }

    @Override
    public boolean isCardInserted() {
        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.isCardInserted: isCardInserted called...");
        // Returns false both when no card is present and when connecting failed; deviceStatus
        // tells the two apart.
        connect(false);
        if (deviceStatus.isError()) {
            return false;
        }
        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.isCardInserted: isCardInserted = " + isCardInserted);
        return isCardInserted;
    }

    @Override
    public void shutdown() {
        AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.shutdown...");
        disconnect();
    }

    @Override
    public byte[] writeReadApdu(byte[] apduCommand) {
        deviceStatus = Message.newSuccess();
        connect(false);
        if (deviceStatus.isError()) {
            return null;
        }
        // Both fields are reset per call, so a late response from an earlier command cannot be
        // read as this one's before the listener runs again.
        apduResponse = null;
        responseReceived = false;
        // A local copy is taken because the connection callback can run disconnect and null
        // btAcsReader while this method is waiting.
        final BaseGattClient reader = btAcsReader;
        if (reader == null) {
            deviceStatus = Message.newError().setText(StringResources.smartcardError);
            return null;
        }

        // Set response APDU listener
        reader.setValueListener(new BaseGattClient.ValueListener() {
            @Override
            public void onValue(BaseGattClient base, byte[] response, int errorCode) {
                if (errorCode == 0) {
                    AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.writeReadApdu.onResponseApduAvailable: successfully received APDU response " + response.length + " bytes");
                    apduResponse = response;
                    deviceStatus = Message.newSuccess();
                } else {
                    AppLog.errorTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.writeReadApdu.onResponseApduAvailable: error receiving APDU response. errorCode = " + errorCode);
                    apduResponse = null;
                    deviceStatus = Message.newError().setText(StringResources.smartcardError).appendText(Integer.toString(errorCode));
                }
                // responseReceived is set and notify is called under syncLock, pairing with the
                // loop below, which checks responseReceived only while holding the same lock.
                synchronized (syncLock) {
                    responseReceived = true;
                    syncLock.notify();
                }
            }
        });

        // sendApdu is called while holding syncLock, so a fast response cannot notify before the
        // wait begins: the listener's synchronized block waits until wait releases the lock.
        synchronized (syncLock) {
            AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.writeReadApdu: transmitApdu command " + Utility.bytesToHex(apduCommand) + "...");
            reader.sendApdu(apduCommand);
            long startTimeMillis = System.nanoTime();
            while (!responseReceived) {
                try {
                    // Listener will notify when conditions have changed but if not: use timeout
                    AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.writeReadApdu: wait for syncLock...");
                    // One full-length wait normally covers the whole limit; an interrupt or a
                    // notify from another waiter only leads to another pass of the loop.
                    syncLock.wait(TIMEOUT_MILLIS);
                } catch (java.lang.InterruptedException ie) {
                    // ignore exception is ok
                    AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.writeReadApdu: syncLock.wait InterruptedException");
                }
                // check for timeouts
                if (startTimeMillis < System.nanoTime() - TIMEOUT_MILLIS * 1000000L) {
                    AppLog.errorTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.writeReadApdu: writeReadApdu response timeout");
                    deviceStatus = Message.newError().setText(StringResources.smartcardError);
                    return null;
                }
            }
            // Decoded only after a response arrived; on an errorCode callback apduResponse is
            // null, which gives status 0, an error deviceStatus and a null payload.
            lastApduStatusWord = readApduReturnCode(apduResponse);
            return readApduPayload(apduResponse);
        }
    }

    /**
     * Reader counts as connected only when the device is resolved, a reader is detected, an ATR
     * has arrived and a card is present; removing the card alone makes this false and sends
     * connect back to a full reconnect.
     */
    private boolean isConnected() {
        return (btDevice != null) && (btAcsReader != null) && (isReaderConnected) && (isCardInserted);
    }

    @Override
    public int getLastApduStatusWord() {
        return lastApduStatusWord;
    }

    @Override
    public boolean isLocalAccess() {
        return true;
    }
}
