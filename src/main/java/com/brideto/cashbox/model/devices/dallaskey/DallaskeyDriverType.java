/*
 * Lists the selectable Dallas key reader types, each pairing a settings label, string resources
 * and an image asset with the driver class that getDriverClass returns. DallaskeyDriverFactory
 * matches the stored setting against getAddressLabel, and NONE, with its empty label, maps to the
 * dummy driver. HID_STANDARD, HID_STANDARD2 and SAP6600 share one driver class and one help
 * message, differing in label, name resource and image.
 */
package com.brideto.cashbox.model.devices.dallaskey;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriverInfo;

import app.devices.printing.ContextManager;
import app.util.BooleanCheck;

/**
 * Enum-Klasse, die als Schnittstelle zwischen den Konfigurationsdaten und den Dallaskey-Treiberklassen dient
 */
public enum DallaskeyDriverType implements DeviceDriverInfo {
	/**
	 * Also the type DallaskeyDriverFactory falls back to when a lookup fails.
	 */
	NONE("", R.string.lbl_noValue, R.string.lbl_emptyDummyString, DallaskeyDriverDummy.class, true, false, "", BooleanCheck.PRIMARY),

	HID_STANDARD("DallaskeyHIDStandard", R.string.lbl_dallaskeyDriverHIDStandard, R.string.lbl_dallaskeyDriverHIDStandardMessage, DallaskeyDriverHIDStandard.class, true, false, "file:///android_asset/misc/dallaskeyTMR901.jpg", BooleanCheck.PRIMARY),
	HID_STANDARD2("DallaskeyHIDStandard2", R.string.lbl_dallaskeyDriverHIDStandard2, R.string.lbl_dallaskeyDriverHIDStandardMessage, DallaskeyDriverHIDStandard.class, true, false, "file:///android_asset/misc/dallaskeyGlancetronJB1300.jpg", BooleanCheck.PRIMARY),
	HP_ENGAGE("DallaskeyHPEngage", R.string.lbl_dallaskeyDriverHPEngage, R.string.lbl_emptyDummyString, DallaskeyDriverHPEngage.class, true, false, "file:///android_asset/misc/dallaskeyHPiButton.jpg", BooleanCheck.PRIMARY),
	CHD6800("DallaskeyCHD6800", R.string.lbl_dallaskeyDriverCHD6800, R.string.lbl_emptyDummyString, DallaskeyDriverNativeCHD6800.class, true, false, "file:///android_asset/misc/dallaskeyCHD6800.jpg", BooleanCheck.PRIMARY),
	SAP6600("DallaskeySAP6600", R.string.lbl_dallaskeyDriverSAP6600, R.string.lbl_dallaskeyDriverHIDStandardMessage, DallaskeyDriverHIDStandard.class, true, false, "file:///android_asset/misc/dallaskeySAP6600.jpg", BooleanCheck.PRIMARY);
	/**
	 * Decides isAvailable; every entry passes BooleanCheck.PRIMARY.
	 */
	private final BooleanCheck checker;
	private final int resIdDriverName;
	private final String driverType;
	private final int resIdDescription;
	/**
	 * Raw Class; the factory casts the created instance to DallaskeyDriver, so every entry's class
	 * must implement that interface.
	 */
	private final Class driverClass;
	private final boolean enabled;
	private final boolean hidden;
	private final String imageUrl;

	/**
	 * The arguments, in order, are the settings label, the name resource, the help-text resource,
	 * the driver class, the enabled and hidden flags, the image URL and the availability check.
	 */
	private DallaskeyDriverType(String typeString, int resIdDriverName, int resIdDescription, Class driverClass, boolean enabled, boolean hidden, String imageUrl, BooleanCheck checker) {
		driverType = typeString;
		this.resIdDriverName = resIdDriverName;
		this.resIdDescription = resIdDescription;
		this.driverClass = driverClass;
		this.enabled = enabled;
		this.hidden = hidden;
		this.imageUrl = imageUrl;
		this.checker = checker;
	}// of constructor

	@Override public boolean isAvailable() {
		return checker.check();
	}

	/**
	 * Returns the enabled flag, which every entry sets to true.
	 */
	@Override public boolean isReadable() {
		return enabled;
	}

	@Override public String getDriverName() {
		return imageUrl;
	}

	/**
	 * None of the Dallas key types supplies a configuration or settings class.
	 */
	@Override public Class getConfigClass() {
		return null;
	}

	@Override public Class getSettingsClass() {
		return null;
	}

	@Override public String getDescription() {
		return ContextManager.getString(resIdDriverName);
	}

	@Override public boolean requiresAddress() {
		return hidden;
	}

	/**
	 * Compared against the DALLASKEY_DRIVER_TYPE setting in DallaskeyDriverFactory; the labels are
	 * distinct, so at most one type matches.
	 */
	@Override public String getAddressLabel() {
		return driverType;
	}

	@Override public Class getDriverClass() {
		return driverClass;
	}

	/**
	 * Resolved at call time through ContextManager; entries without a specific message use the
	 * empty dummy string resource.
	 */
	public String getHelpText() {
		return ContextManager.getString(resIdDescription);
	}
}
