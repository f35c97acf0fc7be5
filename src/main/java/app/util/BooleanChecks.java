package app.util;

import android.bluetooth.BluetoothAdapter;
import android.nfc.NfcAdapter;

import app.core.AppContext;

/**
 * Availability checks of the device types: primary types always work, secondary types need
 * Bluetooth and tertiary types need NFC on this device.
 */
public final class BooleanChecks {

    public static boolean primary() {
        return true;
    }

    public static boolean secondary() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean tertiary() {
        return NfcAdapter.getDefaultAdapter(AppContext.getInstance().getContext()) != null;
    }
}
