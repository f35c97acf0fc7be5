/*
 * Adapts a Consumer so that each accepted value is cast to a List and passed, together with the
 * stored dialog and list view, to the dialog class's static setAddressListAdapter method.
 */
package com.brideto.cashbox.model.devices.printer;

import android.widget.ListView;

import java.util.List;
import java.util.function.Consumer;

public final class AddressListConsumer implements Consumer {

    public final AddressSelectionDialog_PrinterSiiAbstract dialog;
    public final ListView listView;

    public AddressListConsumer(AddressSelectionDialog_PrinterSiiAbstract dialog, ListView listView) {
        this.dialog = dialog;
        this.listView = listView;
    }

    @Override
    public final void accept(Object obj) {
        // The unchecked cast fails with a ClassCastException if the value is not a List.
        AddressSelectionDialog_PrinterSiiAbstract.setAddressListAdapter(this.dialog, this.listView, (List) obj);
    }

    public Consumer andThen(Consumer after) {
        return Consumer.super.andThen(after);
    }
}
