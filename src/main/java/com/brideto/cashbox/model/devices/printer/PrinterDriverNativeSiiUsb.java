/*
 * A USB variant of the SII native driver that reports its own driver type and hands the device
 * address to the base class unchanged.
 */
package com.brideto.cashbox.model.devices.printer;

public class PrinterDriverNativeSiiUsb extends PrinterDriverNativeSiiBase { 
    public final static String DRIVER_TYPE = "";

    public PrinterDriverNativeSiiUsb(String address) {
        super(address);
    }

    @Override
    public String getDriverType() {
        return DRIVER_TYPE;
    }

    @Override
    protected String trimAddress(String address) {
        return address;
    }
}
