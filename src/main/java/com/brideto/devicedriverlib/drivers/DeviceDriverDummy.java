package com.brideto.devicedriverlib.drivers;

/**
 * Stands in when no driver class can be determined or created. Every call does nothing.
 */
public class DeviceDriverDummy extends DeviceDriver {

    public DeviceDriverDummy(String deviceAddress) {
        super(deviceAddress);
    }
}
