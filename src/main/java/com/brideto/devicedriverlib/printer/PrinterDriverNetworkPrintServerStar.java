package com.brideto.devicedriverlib.printer;

/**
 * A printer that is accessed via a print server on the network, with print data formatted
 * by the Star format helper.
 */
public class PrinterDriverNetworkPrintServerStar extends PrinterDriverNetworkPrintServer {

  public PrinterDriverNetworkPrintServerStar(String deviceAddress) {
    super(deviceAddress);
  }

  @Override
  protected FormatHelper getFormatHelper() {
    return FormatHelperStar.getInstance();
  }

}
