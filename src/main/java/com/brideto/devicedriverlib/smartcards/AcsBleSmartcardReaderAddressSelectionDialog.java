/*
 * Smartcard reader address dialog for Bluetooth LE. The base device-list dialog gets its addresses
 * from the BLE listener in DeviceDriverBluetooth, which receives the consumer together with the
 * fixed device name "ACR".
 */
package com.brideto.devicedriverlib.smartcards;

import android.content.Context;

import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_AbstractDeviceList;
import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;

import java.util.List;
import java.util.function.Consumer;

public class AcsBleSmartcardReaderAddressSelectionDialog extends AddressSelectionDialog_AbstractDeviceList {
    private static final String ACS_DEVICE_NAME = "ACR";

    public AcsBleSmartcardReaderAddressSelectionDialog(Context context) {
        super(context);
    }

    @Override
    protected void setAddressListListener(Context context, Consumer<List<String>> addressListConsumer) {
        DeviceDriverBluetooth.setBleAddressListListener(context, addressListConsumer, ACS_DEVICE_NAME);
    }
}
