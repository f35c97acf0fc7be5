/*
 * Sii printer dialog for network connections, where the address is typed into a text field.
 * setAddressListListener stays empty because hasAddressList returns false, so the base dialog
 * never calls it.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;

import java.util.List;
import java.util.function.Consumer;

public class AddressSelectionDialog_PrinterSiiNetwork extends AddressSelectionDialog_PrinterSiiAbstract {
    public AddressSelectionDialog_PrinterSiiNetwork(Context context) {
        super(context);
    }

    @Override
    protected void setAddressListListener(Context context, Consumer<List<String>> listener) {
    }


    @Override
    protected String getDriverType() {
        return "sii_network";
    }

    @Override
    protected boolean hasAddress() {
        return true;
    }

    @Override
    protected boolean hasAddressList() {
        return false;
    }
}
