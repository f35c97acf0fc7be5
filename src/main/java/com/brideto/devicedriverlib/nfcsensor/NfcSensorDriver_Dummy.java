/*
 * Stands in where no NFC reader should be driven: connect, startListening and stopListening do
 * nothing, and isEnabled always returns false, so no listener ever receives callbacks.
 */
package com.brideto.devicedriverlib.nfcsensor;

import android.app.Activity;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

/**
 * Dummy NFC sensor driver that does nothing and always reports NFC as disabled.
 */
public class NfcSensorDriver_Dummy extends DeviceDriver implements NfcSensorDriver {

    @Override
    protected void connect(boolean force) {
    }
    @Override
    public boolean isEnabled() {
        return false;
    }

    public NfcSensorDriver_Dummy(String key) {
        super(key);
    }

    @Override
    public void startListening(Activity contextActivity, NfcSensorDriver.NfcTagListener listener) {
    }
    @Override
    public void stopListening(Activity activity, NfcSensorDriver.NfcTagListener listener) {
    }

}
