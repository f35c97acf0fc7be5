/*
 * Lists each selectable smartcard reader driver together with its driver class, setup dialogs and
 * the availability check that enables it. Every constant fixes a string identifier, a string
 * resource for its label, and two flags that are read back through DeviceDriverInfo. Several
 * getters return fields whose names differ from the method name, so callers should follow the
 * mapping in each getter rather than the names. SmartcardManager looks types up by the value
 * returned from getAddressLabel.
 */
package com.brideto.devicedriverlib.smartcards;

import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_BluetoothDeviceList;
import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_UsbDeviceList;
import com.brideto.devicedriverlib.drivers.DeviceDriverDummy;
import com.brideto.devicedriverlib.drivers.DeviceDriverInfo;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_AddressFinderDialog;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_ConfigDialog;

import app.core.AppContext;
import app.util.BooleanCheck;
import resources.StringResources;

public enum SmartcardDriverType implements DeviceDriverInfo {
  /**
   * NONE has an empty identifier, no dialogs and the dummy driver class; every other constant has
   * a non-empty, distinct identifier.
   */
  NONE("", StringResources.noneLabel, DeviceDriverDummy.class, true, false, null, null, BooleanCheck.PRIMARY),

  SMARTCARD_USB("SmartcardUSB", StringResources.smartcardUsbLabel, SmartcardReaderDriver_USB.class, false, true, AddressSelectionDialog_UsbDeviceList.class, null, BooleanCheck.PRIMARY),

  SMARTCARD_USB_ACS("SmartcardUSBAcs", StringResources.smartcardUsbAcsLabel, SmartcardReaderDriver_USBAcs.class, true, true, AcsUsbSmartcardReaderAddressSelectionDialog.class, null, BooleanCheck.PRIMARY),

  SMARTCARD_BLUETOOTH_ACS("SmartcardBluetoothAcs", StringResources.smartcardBluetoothAcsLabel, SmartcardReaderDriver_BluetoothAcs.class, true, true, AcsBleSmartcardReaderAddressSelectionDialog.class, null, BooleanCheck.SECONDARY),
  SMARTCARD_BLUETOOTH_FEITIAN("SmartcardBluetoothFeitian", StringResources.smartcardBluetoothFeitianLabel, SmartcardReaderDriver_BluetoothFeitian.class, true, true, AddressSelectionDialog_BluetoothDeviceList.class, null, BooleanCheck.SECONDARY),

  SMARTCARD_NATIVE_TS7002("SmartcardNativeTS7002", StringResources.smartcardNativeTs7002Label, SmartcardReaderDriver_NativeTS7002.class, true, false, null, null, BooleanCheck.PRIMARY),
  SMARTCARD_ATRUSTONLINE("SmartcardATrustOnline", StringResources.smartcardATrustOnlineLabel, SmartcardReaderDriver_ATrustOnline.class, true, true, null, null, BooleanCheck.PRIMARY),
  SMARTCARD_SPEEDYSERVER("SmartcardSpeedyServer", StringResources.smartcardSpeedyServerLabel, SmartcardReaderDriver_SpeedyServer.class, true, true, PrinterDriverNetworkPrintServer_AddressFinderDialog.class, PrinterDriverNetworkPrintServer_ConfigDialog.class, BooleanCheck.PRIMARY),
  ;


  /**
   * Stored string key; SmartcardManager compares it exactly, case included, to the configured
   * driver name.
   */
  private final String identifier;
  /**
   * Resource id that getDescription resolves through the application context each time it is
   * called.
   */
  private final int descriptionId;
  /**
   * Class that DeviceDriver.getBufferedInstance instantiates; SmartcardManager casts the result to
   * SmartcardDriver.
   */
  private final Class driverClass;
  private final boolean addressRequired;
  private final boolean selectable;
  /**
   * May be null, as for NONE, the native and A-Trust online types.
   */
  private final Class addressDialogClass;
  private final Class configDialogClass;
  /**
   * Availability is evaluated on each isAvailable call, not once at construction.
   */
  private final BooleanCheck capabilities;


  SmartcardDriverType(String identifier, int descriptionId, Class driverClass, boolean addressRequired, boolean selectable, Class addressDialogClass, Class configDialogClass, BooleanCheck capabilities) {
    this.identifier = identifier;
    this.descriptionId = descriptionId;
    this.driverClass = driverClass;
    this.addressRequired = addressRequired;
    this.selectable = selectable;
    this.addressDialogClass = addressDialogClass;
    this.configDialogClass = configDialogClass;
    this.capabilities = capabilities;
  }

  @Override
  public boolean isAvailable() {
    return capabilities.check();
  }

  /**
   * Returns the addressRequired constructor argument, the fourth value in each constant.
   */
  @Override
  public boolean isReadable() {  return addressRequired; }

  @Override
  public String getDriverName() {
    // Returns an empty string for every constant.
    return "";
  }

  @Override
  public Class getConfigClass() {
    return configDialogClass;
  }

  @Override
  public Class getSettingsClass() {
    // Returns the address dialog class, the sixth constructor argument.
    return addressDialogClass;
  }

  @Override
  public String getDescription() {
    return AppContext.getInstance().getContext().getString(descriptionId);
  }

  @Override
  public boolean requiresAddress() {
    // Returns the selectable flag, the fifth constructor argument, not addressRequired.
    return selectable;
  }

  @Override
  public String getAddressLabel() {
    // Returns the identifier, which serves as the lookup key in
    // SmartcardManager.getSmartcardDriver.
    return identifier;
  }

  @Override
  public Class getDriverClass() {
    return driverClass;
  }

}
