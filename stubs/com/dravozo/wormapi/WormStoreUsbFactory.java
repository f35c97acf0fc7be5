// Stand-in for the TSE library's factory interface that opens a store on a USB signature device.
package com.dravozo.wormapi;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public interface WormStoreUsbFactory {
  WormStore createWormStoreUsb(UsbDevice device, UsbManager usbManager);
}
