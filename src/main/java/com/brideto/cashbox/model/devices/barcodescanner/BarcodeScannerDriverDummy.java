/*
 * Driver that does nothing: connect and triggerScan are empty, so a listener passed to triggerScan
 * is never called. BarcodeScannerType maps NONE and BLUETOOTH_USB to it.
 */
package com.brideto.cashbox.model.devices.barcodescanner;

import android.app.Activity;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

public class BarcodeScannerDriverDummy extends DeviceDriver implements BarcodeScanner {
    public BarcodeScannerDriverDummy(String deviceAddress) {
        super(deviceAddress);
    }

    @Override
    protected void connect(boolean forceValidation) {
    }

    @Override
    public void triggerScan(Activity activity, ResultListener resultListener) {
    }
}
