package com.brideto.devicedriverlib.drivers;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brideto.cashbox.samposone.R;

import java.util.List;
import java.util.function.Consumer;

import app.ui2.TextListAdapter;

/**
 * Base dialog that lists the device addresses a driver finds. Picking an entry confirms and
 * closes; the address is stored as listed.
 */
public abstract class AddressSelectionDialog_AbstractDeviceList extends AddressDriverBase {
  protected String selectedAddress;

  protected AddressSelectionDialog_AbstractDeviceList(final @NonNull Context context) {
    super(context);
  }

  /**
   * Sets a new adapter for every list passed in and preselects the stored address.
   */
  public static void populateList(AddressSelectionDialog_AbstractDeviceList dialog, ListView listView, final List<String> addressList) {
    listView.setAdapter(new TextListAdapter(dialog.getContext(), addressList));
    listView.setSelection(addressList.indexOf(dialog.selectedAddress));
  }

  /**
   * Passes the found addresses to the consumer, possibly later and from another thread's callback.
   */
  protected abstract void setAddressListListener(Context context, Consumer<List<String>> addressListConsumer);

  @Override
  public String convertToHumanReadable(@Nullable String address) {
    return address == null ? "" : address;
  }

  @Override
  public String getAddress() {
    return selectedAddress;
  }

  @Override
  public void setSelectedAddress(@Nullable String address) {
    selectedAddress = address;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_addressselection_devicelist_dialog);

    ListView addressListView = findViewById(R.id.addressListView);
    setAddressListListener(getContext(), new AddressListConsumer(this, addressListView));

    addressListView.setOnItemClickListener((parent, view, position, id) -> {
      resultCode = ResultCode.OK;
      selectedAddress = (String) parent.getAdapter().getItem(position);
      dismiss();
    });
  }
}
