/*
 * Picks the barcode scanner driver from the settings and the license. It falls back to the NONE
 * driver when no type matches, when the chosen type is unavailable, or when creating its instance
 * throws.
 */
package com.brideto.cashbox.model.devices.barcodescanner;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.core.AppLog;
import app.model.LicenseManager;
import app.model.Setting;

/**
 * Fabriklogik zum Erzeugen von Instanzen der Schnittstelle {@link BarcodeScanner}.
 */
public abstract class BarcodeScannerFactory {

    @SuppressWarnings("unchecked")
    public static BarcodeScanner getScanner() {
        BarcodeScannerType barcodeScannerType = BarcodeScannerType.NONE;

        // Below edition feature level 2, or at any other level, the stored setting is ignored and
        // the type stays NONE.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
            for (BarcodeScannerType barcodeScannerTypeIter : BarcodeScannerType.values()) {
                // The stored type key is compared with each type's getAddressLabel. For example,
                // "BarcodeScannerCamera" selects NATIVE_CAMERA, and an unknown key leaves NONE.
                if (Setting.BARCODE_SCANNER_DRIVER_TYPE.getValue().equals(barcodeScannerTypeIter.getAddressLabel())) {
                    barcodeScannerType = barcodeScannerTypeIter;
                }
            }
        }

        if (!barcodeScannerType.isAvailable()) {
            return (BarcodeScanner) DeviceDriver.getBufferedInstance(BarcodeScannerType.NONE, "");
        } else {
            try {
                return (BarcodeScanner) DeviceDriver.getBufferedInstance(barcodeScannerType, Setting.BARCODE_SCANNER_DRIVER_ADDRESS.getValue());
            } catch (Exception e) {
                AppLog.errorTagged("Speedy", "Error getting barcode scanner driver instance of " + Setting.BARCODE_SCANNER_DRIVER_TYPE.getValue());
                return (BarcodeScanner) DeviceDriver.getBufferedInstance(BarcodeScannerType.NONE, "");
            }
        }
    }
}
