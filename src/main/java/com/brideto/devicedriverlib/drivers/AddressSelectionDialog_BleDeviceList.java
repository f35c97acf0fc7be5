/*
 * Feeds the base dialog's device list from a Bluetooth LE scan. The null name prefix lets every
 * found device through, and the list arrives on the main thread once the scan ends.
 */
package com.brideto.devicedriverlib.drivers;

import android.content.Context;

import java.util.List;
import java.util.function.Consumer;

/**
 * Address dialog listing the Bluetooth LE devices found by a scan.
 */
public class AddressSelectionDialog_BleDeviceList extends AddressSelectionDialog_AbstractDeviceList {

  public AddressSelectionDialog_BleDeviceList(Context context) {
    super(context);
  }

  @Override
  protected void setAddressListListener(Context context, Consumer<List<String>> addressListConsumer) {
    DeviceDriverBluetooth.setBleAddressListListener(context, addressListConsumer, null);
  }
}
