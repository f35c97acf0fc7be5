/*
 * Connects the customer display over USB, passing the configured device address through unchanged
 * and reporting its own driver type.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

public class CustomerDisplayDriverNativeSiiPrinterUsb extends CustomerDisplayDriverNativeSiiPrinterBase {

    public CustomerDisplayDriverNativeSiiPrinterUsb(String deviceAddress) {
        super(deviceAddress);
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
    }

    @Override
    protected String getDriverType() {
        return "sii_usb";
    }

    @Override
    protected String trimAddress(String deviceAddress) {
        // The address needs no parsing for USB, unlike the Bluetooth and network variants.
        return deviceAddress;
    }
}
