/*
 * Connects SII printers over the network and requires an active connection and a non-empty
 * address, which it prefixes with "//".
 */
package com.brideto.cashbox.model.devices.printer;

import app.network.NetworkManager;

import app.util.Message;

import com.brideto.cashbox.samposone.R;

public class PrinterDriverNativeSiiNetwork extends PrinterDriverNativeSiiBase {

  public static final String DRIVER_TYPE = "sii_network";

  public PrinterDriverNativeSiiNetwork(String address) {
    super(address);
  }

  @Override
  protected String trimAddress(final String address) {
    // Without a network connection no address is returned, whatever is configured.
    if (!NetworkManager.getInstance().isNetworkConnected()) {
      deviceStatus = Message.newError().setText(R.string.lbl_services_http_444);
    }
    else if (address != null) {
      if (address.isEmpty()) {
        deviceStatus = Message.newError().setText(R.string.txt_deviceAddressMissing);
      }
      else {
        final String result = address.trim();
        // "host" becomes "//host" and "//host" is kept. A blank-only address trims to "" and
        // becomes "//".
        return result.startsWith("//") ? result : "//" + result;
      }
    }
    return null;
  }

  @Override
  protected String getDriverType() {
    return DRIVER_TYPE;
  }
}
