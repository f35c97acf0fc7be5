/*
 * Reads NFC tags through the device's NfcAdapter in reader mode. startListening stores the
 * listener and activity, enables reader mode for NFC-A, B, F, V and barcode tags without the NDEF
 * check, and registers a receiver for adapter state changes; stopListening undoes both. Each
 * discovered tag's ID becomes a hex string that is passed with a Message to the listener on the
 * activity's UI thread. The listener and contextActivity are volatile because the reader callback
 * reads them.
 */
package com.brideto.devicedriverlib.nfcsensor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.core.AppContext;
import resources.StringResources;
import app.core.AppLog;
import app.util.Message;
import app.util.Utility;

public class NfcSensorDriver_Native extends DeviceDriver implements NfcSensorDriver {

    @Override
    protected void connect(boolean force) {
    }

    @Override
    public boolean isEnabled() {
        try {
            // Uses the application context from AppContext rather than an activity. Any exception
            // is logged and treated as disabled.
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(AppContext.getInstance().getContext());
            if (adapter == null)                // device has no nfc
                return false;
            return adapter.isEnabled();
        }
        catch (Exception e) {
            AppLog.warnTagged("Speedy", "NfcSensorDriver_Native.isEnabled: getDefaultAdapter failed with " + e.getClass().toString() + " " + e.getMessage());
        }
        return false;
    }

    @Override
    public void shutdown() {
        // contextActivity is cleared only by stopListening on the matching activity, so a non-null
        // value here means a registration was left behind. This method only logs it.
        if (contextActivity != null)
            AppLog.warnTagged("Speedy", "NfcSensorDriver_Native.shutdown: old, unused registration of " + contextActivity.getClass() + " found, this indicates a bug! The class should have called stopListening() in onPause()!");
    }



    /**
     * Minimum length of the hex ID string. For example, "04A1" has length 4, so it is below 6 and
     * is flagged.
     */
    private static final int TAGID_MIN_LENGTH = 6;
    private volatile NfcTagListener listener = null;
    private NfcAdapter.ReaderCallback nfcReaderCallback = null;
    private volatile Activity contextActivity = null;
    /**
     * Maps adapter states to listener calls: STATE_OFF and STATE_TURNING_OFF give false, and
     * STATE_ON gives true. STATE_TURNING_ON is ignored, and a missing extra defaults to STATE_OFF,
     * so it reports false.
     */
    private BroadcastReceiver nfcBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                switch (state) {
                    case NfcAdapter.STATE_OFF:
                    case NfcAdapter.STATE_TURNING_OFF:
                        if (listener != null)
                            listener.onReaderStatusChanged(false);
                        break;
                    case NfcAdapter.STATE_ON:
                        if (listener != null)
                            listener.onReaderStatusChanged(true);
                        break;
                }
            }
        }
    };

    public NfcSensorDriver_Native(String key) {
        super(key);

        // Created once per driver and reused by every enableReaderMode call.
        nfcReaderCallback = new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(final Tag tag) {
                final String hexId = Utility.bytesToHex(tag.getId());
                AppLog.infoTagged("Speedy", "NFC tag discovered with HexID " + hexId);
                Message message = Message.newSuccess();
                // A short ID is still delivered. Only the Message is marked as an error with the
                // TAG_ID_TOO_SHORT text, leaving the listener to decide.
                if (hexId.length() < TAGID_MIN_LENGTH) {
                    AppLog.errorTagged("Speedy", "ReaderCallback.onTagDiscovered() fired, but tagID is too short (" + hexId.length() + "). Cannot use it, ignore it.");
                    message.markError().setText(StringResources.TAG_ID_TOO_SHORT);
                }

                // Copying the volatile fields once means the null check and the posted Runnable
                // use the same pair, even if stopListening clears contextActivity in between.
                final NfcTagListener currentListener = listener;
                final Activity currentActivity = contextActivity;
                if (currentListener == null || currentActivity == null)
                    AppLog.warnTagged("Speedy", "NfcSensorDriver_Native.onTagDiscovered: no listener or no contextActivity. Ignore NFC event");
                else {
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentListener.onTagDetected(hexId, message);
                        }
                    });
                }
            }
        };

    }
    @SuppressLint("NewApi")
    @Override
    public void startListening(Activity contextActivity, NfcTagListener listener) {
        // Both fields are overwritten before the null check, so a call with a null listener still
        // replaces the previous registration.
        this.listener = listener;
        this.contextActivity = contextActivity;

        if (listener == null) {
            AppLog.warnTagged("Speedy", "NfcSensorDriver_BuiltIn: cannot start, no listener registered!");
            return;
        }
        NfcAdapter adapter = null;
        try {
            adapter = NfcAdapter.getDefaultAdapter(contextActivity);
        }
        catch (Exception e) {
            AppLog.warnTagged("Speedy", "NfcSensorDriver_Native.startListening: getDefaultAdapter failed with " + e.getClass().toString() + " " + e.getMessage());
            return;
        }
        if (adapter == null) {
            AppLog.errorTagged("Speedy", "NfcSensorDriver_BuiltIn: cannot start, no NFC adapter found!");
            return;
        }
        try {
            // A failure here is logged but does not stop the receiver registration below. The null
            // final argument passes no extra reader options.
            adapter.enableReaderMode(contextActivity,
                    nfcReaderCallback,
                    // flags: all tag technologies plus barcodes, without NDEF check
                    NfcAdapter.FLAG_READER_NFC_A |
                            NfcAdapter.FLAG_READER_NFC_B |
                            NfcAdapter.FLAG_READER_NFC_F |
                            NfcAdapter.FLAG_READER_NFC_V |
                            NfcAdapter.FLAG_READER_NFC_BARCODE |
                            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                    null);
        }
        catch (Exception e) {
            AppLog.warnTagged("Speedy", "NfcSensorDriver_Native.startListening: enableReaderMode failed with " + e.getClass().toString() + " " + e.getMessage());
        }

        try {
            // Registered on this activity, so stopListening must be given the same activity to
            // unregister it.
            contextActivity.registerReceiver(nfcBroadcastReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        }
        catch (Exception e) {
            AppLog.warnTagged("Speedy", "NfcSensorDriver_Native.startListening: registerReceiver failed with " + e.getClass().toString() + " " + e.getMessage());
        }
    }
    @SuppressLint("NewApi")
    @Override
    public void stopListening(Activity activity, NfcTagListener listener) {
        try {
            // When a different activity has registered since, reader mode is left on for that
            // newer activity. The receiver is still unregistered from the activity passed in.
            if (contextActivity != null && activity != contextActivity) {
                AppLog.infoTagged("Speedy", "NfcSensorDriver_Native.stopListening: " + contextActivity.getClass() + " is still registered! Skip disableReaderMode.");
            }
            else {
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
                if (adapter != null)
                    adapter.disableReaderMode(activity);
                // This is the only place contextActivity is cleared, and shutdown checks it.
                contextActivity = null;
            }

            // Unregistering a receiver that this activity never registered throws
            // IllegalArgumentException, which the catch below logs.
            if (activity != null && nfcBroadcastReceiver != null)
                activity.unregisterReceiver(nfcBroadcastReceiver);
        }
        catch (Exception e) {
            AppLog.warnTagged("Speedy", "NfcSensorDriver_Native.stopListening: crashed with " + e.getClass().toString() + " " + e.getMessage());
        }
    }


}
