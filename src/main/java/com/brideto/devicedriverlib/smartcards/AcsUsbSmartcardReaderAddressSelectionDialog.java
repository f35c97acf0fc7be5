/*
 * Smartcard reader address dialog for USB. When asked for addresses, it hands the consumer one
 * list read right away from SmartcardReaderDriver_USBAcs instead of registering a listener.
 */
package com.brideto.devicedriverlib.smartcards;

import android.content.Context;

import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_AbstractDeviceList;

import java.util.List;
import java.util.function.Consumer;

public class AcsUsbSmartcardReaderAddressSelectionDialog extends AddressSelectionDialog_AbstractDeviceList {

    public AcsUsbSmartcardReaderAddressSelectionDialog(Context context) {
        super(context);
    }

    @Override
    protected void setAddressListListener(Context context, Consumer<List<String>> addressListConsumer) {
        addressListConsumer.accept(SmartcardReaderDriver_USBAcs.getUsbDeviceAddresses(context));
    }
}
