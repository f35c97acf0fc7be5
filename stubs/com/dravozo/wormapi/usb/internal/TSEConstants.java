// Stand-in for the TSE library's USB identification of a signature device.
package com.dravozo.wormapi.usb.internal;

import android.hardware.usb.UsbDevice;

public class TSEConstants {
  public static boolean isTSEDevice(UsbDevice device) {
    return device != null && device.getProductName() != null && device.getProductName().contains("TSE");
  }
}
