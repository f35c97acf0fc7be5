package com.brideto.devicedriverlib.drivers;

import android.widget.ListView;

import java.util.List;
import java.util.function.Consumer;

/**
 * Passes the found address list on to the dialog so that its list view gets filled.
 */
public final class AddressListConsumer implements Consumer<List<String>> {

  public final AddressSelectionDialog_AbstractDeviceList dialog;
  public final ListView listView;

  public AddressListConsumer(final AddressSelectionDialog_AbstractDeviceList adsadl,
		final ListView lv) {
    super();
    dialog = adsadl;
    listView = lv;
    }

  @Override
  public final void accept(final List<String> addresses) {
      // Fills the dialog and list view given at construction with the addresses received.
      AddressSelectionDialog_AbstractDeviceList.populateList(dialog, listView, addresses);
  }
}
