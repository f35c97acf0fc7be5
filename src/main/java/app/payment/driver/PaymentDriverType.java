/*
 * Lists the payment device drivers a user can pick. Each constant holds a config name, a
 * description string resource, a driver implementation class, a selectable flag, an address flag,
 * an address picker dialog class and a BooleanCheck. The DeviceDriverInfo getters return these
 * fields directly, apart from availability, which the BooleanCheck decides, and the description,
 * which ContextManager looks up from the resource id on each call. The address picker dialog class
 * is reported as the settings class, and the config class is always null.
 */
package app.payment.driver;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_BleDeviceList;
import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_UsbDeviceList;
import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;
import com.brideto.devicedriverlib.drivers.DeviceDriverDummy;
import com.brideto.devicedriverlib.drivers.DeviceDriverInfo;
import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;

import app.devices.printing.ContextManager;
import app.util.BooleanCheck;

public enum PaymentDriverType implements DeviceDriverInfo {
	// Implemented drivers
	NONE( 					"",                               R.string.lbl_noValue,          DeviceDriverDummy.class,             true, false, null,                                         BooleanCheck.PRIMARY),
	EVIS_USB( 				"EvisUSB",                        R.string.txt_paymentMethodDriver_evis_driverUsb,			DeviceDriverUSB.class,              true, true, AddressSelectionDialog_UsbDeviceList.class,    BooleanCheck.PRIMARY),
	/**
	 * The Bluetooth entry differs from USB in its driver class and its BLE device list dialog, and
	 * its availability is gated by BooleanCheck.SECONDARY instead of PRIMARY.
	 */
	EVIS_BLUETOOTH( 		"EvisBluetooth",                  R.string.txt_paymentMethodDriver_evis_driverBluetooth,	DeviceDriverBluetooth.class,              true, true, AddressSelectionDialog_BleDeviceList.class,    BooleanCheck.SECONDARY);

	/**
	 * Reported to callers through getAddressLabel, not getDriverName.
	 */
	private final String driverName; // config name
	private final int descriptionResId; // description
	private final Class driverClass;
	private final boolean selectable;
	private final boolean addressRequired;
	private final Class addressDialogClass;
	private final BooleanCheck addressMode;

	PaymentDriverType(String driverName, int descriptionResId, Class driverClass, boolean selectable, boolean addressRequired, Class addressDialogClass, BooleanCheck addressMode) {
		this.driverName = driverName;
		this.descriptionResId = descriptionResId;
		this.driverClass = driverClass;
		this.selectable = selectable;
		this.addressRequired = addressRequired;
		this.addressDialogClass = addressDialogClass;
		this.addressMode = addressMode;
	}

	@Override
	public String getDriverName() {
		return "";
	}

	@Override
	public boolean isAvailable() {
		// The check is evaluated on every call rather than being stored when the constant is
		// created.
		return addressMode.check();
	}

	@Override
	public boolean isReadable() {
		// The selectable flag given to the constructor is reported as readability.
		return selectable;
	}

	@Override
	public Class getConfigClass() {
		return null;
	}

	@Override
	public Class getSettingsClass() {
		// The address selection dialog serves as the settings class; it is null only for NONE.
		return addressDialogClass;
	}

	@Override
	public String getDescription() {
		return ContextManager.getString(descriptionResId);
	}

	@Override
	public boolean requiresAddress() {
		return addressRequired;
	}

	@Override
	public String getAddressLabel() {
		return driverName;
	}

	@Override
	public Class getDriverClass() {
		return driverClass;
	}
}
