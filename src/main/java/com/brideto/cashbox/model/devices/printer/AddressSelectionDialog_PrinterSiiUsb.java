/*
 * Sii printer dialog for USB connections. Only a model is chosen, both address inputs stay hidden,
 * and getAddress writes a fixed marker in place of an address.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;

import java.util.List;
import java.util.function.Consumer;

public class AddressSelectionDialog_PrinterSiiUsb extends AddressSelectionDialog_PrinterSiiAbstract {
    public AddressSelectionDialog_PrinterSiiUsb(Context context) {
        super(context);
    }

    @Override
    protected void setAddressListListener(Context context, Consumer<List<String>> listener) {
    }

    @Override
    protected String getDriverType() {
        return "sii_usb";
    }

    @Override
    protected boolean hasAddress() {
        return false;
    }

    @Override
    protected boolean hasAddressList() {
        return false;
    }

    @Override
    public String convertToHumanReadable(String address) {
        PrinterDriverNativeSiiBase.Configuration config = PrinterDriverNativeSiiBase.readConfiguration(address, getDriverType());
        // Because getAddress stores the marker, the address of a configuration saved by this
        // dialog is not blank, so it shows as the model followed by "| USB". A blank address still
        // gives "-".
        if (config.address.isBlank()) {
            return "-";
        } else {
            return config.model + " | USB";
        }
    }

    @Override
    public String getAddress() {
        // Overwrites any loaded address before the base class serializes the configuration.
        selectedAddress = "%%SII_USB%%";
        return super.getAddress();
    }
}
