/*
 * Feeds the base dialog's device list with the paired Bluetooth devices as "MAC/name". The list is
 * delivered at once on the calling thread, without a scan.
 */
package com.brideto.devicedriverlib.drivers;

import android.content.Context;

import java.util.List;
import java.util.function.Consumer;

/**
 * Address dialog listing the paired Bluetooth devices.
 */
public class AddressSelectionDialog_BluetoothDeviceList extends AddressSelectionDialog_AbstractDeviceList {

  public AddressSelectionDialog_BluetoothDeviceList(Context context) {
    super(context);
  }

  @Override
  protected void setAddressListListener(Context context, Consumer<List<String>> addressListConsumer) {
    DeviceDriverBluetooth.setAddressListListener(context, addressListConsumer);
  }
}
