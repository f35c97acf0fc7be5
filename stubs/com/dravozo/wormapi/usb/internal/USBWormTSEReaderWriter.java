// Stand-in for the TSE library's USB transport of a signature device: holds the USB connection
// of the device the store was opened on.
package com.dravozo.wormapi.usb.internal;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.dravozo.wormapi.WormTSEReaderWriter;

import java.io.IOException;

public class USBWormTSEReaderWriter extends WormTSEReaderWriter {
  private final UsbDeviceConnection connection;

  public USBWormTSEReaderWriter(UsbDevice device, UsbManager usbManager) throws IOException, IllegalArgumentException {
    if (!TSEConstants.isTSEDevice(device)) {
      throw new IllegalArgumentException("not a TSE");
    }
    connection = usbManager.openDevice(device);
    if (connection == null) {
      throw new IOException("Could not open USB device " + device.getDeviceName());
    }
  }

  @Override
  public void close() {
    connection.close();
    super.close();
  }
}
