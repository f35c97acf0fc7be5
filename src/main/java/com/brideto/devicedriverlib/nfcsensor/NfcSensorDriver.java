/*
 * Contract for NFC reader drivers: callers start listening with an activity and a listener, which
 * receives reader-status changes and detected tag IDs with a status message, then stop listening.
 */
package com.brideto.devicedriverlib.nfcsensor;

import android.app.Activity;

import app.util.Message;

public interface NfcSensorDriver {
    void startListening(Activity contextActivity, NfcSensorDriver.NfcTagListener listener);
    void stopListening(Activity contextActivity, NfcSensorDriver.NfcTagListener listener);
    boolean isEnabled();

    public interface NfcTagListener {
        public void onReaderStatusChanged(boolean ready);
        public void onTagDetected(String nfcTagInfo, Message deviceStatus);
    }
}
