/*
 * Sets up a display driver on the printer-based base class with one fixed configuration: the
 * constructor hands the base the serialized CONFIG, getDriverType returns the same DRIVER_TYPE,
 * and trimAddress returns params unchanged.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.brideto.cashbox.model.devices.printer.PrinterDriverNativeSiiBase;

public class CustomerDisplayDriverNativeSiiDspA01 extends CustomerDisplayDriverNativeSiiPrinterBase {
  public static final String DRIVER_TYPE   = "sii_dspa01_usb";
  private static final PrinterDriverNativeSiiBase.Configuration CONFIG =
      new PrinterDriverNativeSiiBase.Configuration(
          DRIVER_TYPE,
          "DSP-A01",
          "%%SII_USB%%");

  /**
   * The caller's params are discarded, so every instance gets the identical configuration.
   */
  public CustomerDisplayDriverNativeSiiDspA01(String params) {
    super(PrinterDriverNativeSiiBase.writeConfiguration(CONFIG));
  }

  @Override
  public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
    CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
  }

  @Override
  protected String getDriverType() {
    return DRIVER_TYPE;
  }

  @Override
  protected String trimAddress(String params) {
    return params;
  }
}
