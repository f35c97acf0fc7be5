package com.brideto.cashbox.model.devices.customerdisplay;

/**
 * USB variant that passes the address through without any normalisation.
 */
public class CustomerDisplayDriverNativeSiiPrinterUsb extends CustomerDisplayDriverNativeSiiPrinterBase {

    public CustomerDisplayDriverNativeSiiPrinterUsb(String deviceAddress) {
        super(deviceAddress);
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float scaleValue, float tara, int unit) {
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, scaleValue, tara, unit);
    }

    @Override
    protected String getDriverType() {
        return "sii_usb";
    }

    @Override
    protected String trimAddress(String deviceAddress) {
        // Returned unchanged, including null and surrounding whitespace.
        return deviceAddress;
    }
}
