/*
 * Resolves the configured Dallas key driver. At edition feature level 2 or 3, the type whose label
 * equals the driver-type setting is chosen; otherwise the type is NONE. The instance comes from
 * DeviceDriver.getBufferedInstance with the address setting. Any exception, including a failed
 * cast to DallaskeyDriver, is logged and answered with the NONE driver and an empty address.
 */
package com.brideto.cashbox.model.devices.dallaskey;

import app.core.AppLog;
import app.model.LicenseManager;
import app.model.Setting;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

/**
 * Statische Klasse, die dazu verwendet wird, den konfigurierten Dallaskey-Treiber zu liefern
 */
public abstract class DallaskeyDriverFactory {
	public static DallaskeyDriver createDriver() {
		DallaskeyDriverType type = DallaskeyDriverType.NONE;
		if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 || LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3) {
			// Without a break, the last type whose label matches wins.
			for(DallaskeyDriverType dallaskeyDriverType : DallaskeyDriverType.values()) {
				if(Setting.DALLASKEY_DRIVER_TYPE.getValue().equals(dallaskeyDriverType.getAddressLabel())) {
					type = dallaskeyDriverType;
				}
			}
		}
		try {
			return (DallaskeyDriver) DeviceDriver.getBufferedInstance(type, Setting.DALLASKEY_DRIVER_ADDRESS.getValue());
		} catch(Exception e) {
			AppLog.errorTagged("Speedy", "Error getting dallaskey driver instance of " + Setting.DALLASKEY_DRIVER_TYPE.getValue());
			return (DallaskeyDriver) DeviceDriver.getBufferedInstance(DallaskeyDriverType.NONE, "");
		}
	}
}
