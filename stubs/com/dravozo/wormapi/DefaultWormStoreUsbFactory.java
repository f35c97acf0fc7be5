// Stand-in for the TSE library's default USB store factory.
package com.dravozo.wormapi;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dravozo.wormapi.usb.WormStoreUsb;

public class DefaultWormStoreUsbFactory implements WormStoreUsbFactory {
  @Override
  public WormStore createWormStoreUsb(UsbDevice device, UsbManager usbManager) {
    return WormStoreUsb.create(device, usbManager);
  }
}
