/*
 * Sii printer dialog for Bluetooth connections. It needs an address and gets it from a list:
 * DeviceDriverBluetooth receives the consumer that fills the base dialog's address list view.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;

import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;

import java.util.List;
import java.util.function.Consumer;

public class AddressSelectionDialog_PrinterSiiBluetooth extends AddressSelectionDialog_PrinterSiiAbstract {
    public AddressSelectionDialog_PrinterSiiBluetooth(Context context) {
        super(context);
    }

    @Override
    protected void setAddressListListener(Context context, Consumer<List<String>> listener) {
        DeviceDriverBluetooth.setAddressListListener(context, listener);
    }

    @Override
    protected String getDriverType() {
        return "sii_bluetooth";
    }

    @Override
    protected boolean hasAddress() {
        return true;
    }

    @Override
    protected boolean hasAddressList() {
        return true;
    }

}
