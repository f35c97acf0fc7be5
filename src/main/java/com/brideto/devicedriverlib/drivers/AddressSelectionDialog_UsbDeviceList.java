/*
 * Feeds the base dialog's device list from DeviceDriverUSB.setAddressListListener, passing null as
 * its third argument. Click handling and preselection come from the base class.
 */
package com.brideto.devicedriverlib.drivers;

import android.content.Context;

import java.util.List;
import java.util.function.Consumer;

/**
 * Address dialog listing the attached USB devices.
 */
public class AddressSelectionDialog_UsbDeviceList extends AddressSelectionDialog_AbstractDeviceList {

  public AddressSelectionDialog_UsbDeviceList(Context context) {
    super(context);
  }

  @Override
  protected void setAddressListListener(Context context, Consumer<List<String>> addressListConsumer) {
    DeviceDriverUSB.setAddressListListener(context, addressListConsumer, null);
  }
}
