/*
 * Connects SII printers over Bluetooth using the address part of the configuration before the
 * first "/".
 */
package com.brideto.cashbox.model.devices.printer;

import app.core.AppLog;

import app.util.Message;

import com.brideto.cashbox.samposone.R;

public class PrinterDriverNativeSiiBluetooth extends PrinterDriverNativeSiiBase {

  public static final String DRIVER_TYPE = "sii_bluetooth";

  public PrinterDriverNativeSiiBluetooth(String address) {
    super(address);
  }

  @Override
  protected String trimAddress(final String address) {
    if (address != null) {
      // "A/B" gives "A" and a string without "/" is kept whole. A lone "/" splits into no parts,
      // which sets the missing-address error.
      final String[] miniSplit = address.split("/");
      final String result = miniSplit.length >= 1 ? miniSplit[0] : null;
      if (result != null) {
        // An empty result is returned as it is and leads connectPrinterManager to report a
        // connection error.
        return result.trim(); // address is required
      }
      deviceStatus = Message.newError().setText(R.string.txt_deviceAddressMissing);
      AppLog.errorTagged("Speedy", "PrinterDriverNativeSiiBluetooth.connect: address '" + address + "' is empty or invalid.");
    }
    return null;
  }

  @Override
  protected String getDriverType() {
    return DRIVER_TYPE;
  }
}
