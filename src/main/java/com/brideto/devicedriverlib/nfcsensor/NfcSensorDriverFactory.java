package com.brideto.devicedriverlib.nfcsensor;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.core.AppLog;

abstract public class NfcSensorDriverFactory {
    /**
     * returns an instance of a NFC-Sensor driver of the given type
     *
     * @param typeAddress type name of the driver
     * @param deviceAddressSetting device address passed to the driver
     * @return driver instance, or the NONE driver if the instance could not be created
     */
    public static NfcSensorDriver createDriver(String typeAddress, String deviceAddressSetting) {
        NfcSensorType useSensorType = NfcSensorType.NONE;


            // No break: the last match wins. typeAddress must not be null, and an unknown name
            // keeps NONE.
            for (NfcSensorType sensorType : NfcSensorType.values()) {
                if (typeAddress.equals(sensorType.getAddressLabel())) {
                    useSensorType = sensorType;
                }
            }


        NfcSensorDriver instance = null;

        try {
            // Any exception falls back to the NONE driver with an empty address. That fallback
            // call is outside the try, so an exception from it reaches the caller.
            instance = (NfcSensorDriver) DeviceDriver.getBufferedInstance(useSensorType, deviceAddressSetting);
            return instance;
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Error getting NFC driver instance of "+typeAddress + " "+deviceAddressSetting);
        }
        return (NfcSensorDriver) DeviceDriver.getBufferedInstance(NfcSensorType.NONE, "");
    }

}
