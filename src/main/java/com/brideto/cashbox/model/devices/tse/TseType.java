/*
 * Lists the selectable TSE drivers, each tying a stored identifier to a display text resource, a
 * driver class, the access levels of two settings fields and a permission flag. TseDriverFactory
 * passes the result of fromKey to DeviceDriver.getBufferedInstance, which receives the constant as
 * its DeviceDriverInfo. Most interface methods return the same fixed answer for every constant, so
 * only the identifier, description and driver class tell the constants apart there.
 */
package com.brideto.cashbox.model.devices.tse;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriverInfo;
import com.brideto.devicedriverlib.tse.TSEDriver_Dummy;
import com.brideto.devicedriverlib.tse.TSEDriver_Swissbit;

import app.devices.printing.ContextManager;

/**
 * TSE driver choices of the Germany settings. The identifier is what Setting.SMARTCARD_DRIVER
 * holds; the address access level decides the PIN field, the port access level the PUK field.
 */
public enum TseType implements DeviceDriverInfo
{
  /**
   * NONE is also the fallback of fromKey for any key that no constant matches, so an unknown
   * stored value ends up with the dummy driver.
   */
  NONE("", R.string.lbl_noValue, TSEDriver_Dummy.class, AccessLevel.NONE, AccessLevel.NONE, false),
  SWISSBIT("TseSwissbit", R.string.lbl_tseDriverUsbSd, TSEDriver_Swissbit.class, AccessLevel.EDITABLE, AccessLevel.EDITABLE, true),
  CLOUD_DTFISKAL("TseCloudDtFiskal", R.string.lbl_tseDriverCloud, TSEDriver_CloudTSEDtFiskal.class, AccessLevel.NONE, AccessLevel.NONE, false),
  ;

  public enum AccessLevel { NONE, READONLY, EDITABLE }

  private final String identifier;
  private final int descriptionResId;
  private final Class driverClass;
  private final AccessLevel addressAccess;
  private final AccessLevel portAccess;
  private final boolean requiresPermission;

  TseType(String identifier, int descriptionResId, Class driverClass, AccessLevel addressAccess, AccessLevel portAccess, boolean requiresPermission)
  {
    this.identifier = identifier;
    this.descriptionResId = descriptionResId;
    this.driverClass = driverClass;
    this.addressAccess = addressAccess;
    this.portAccess = portAccess;
    this.requiresPermission = requiresPermission;
  }

  /**
   * Unknown identifiers (e.g. an Austrian card reader) give NONE.
   */
  public static TseType fromKey(String key)
  {
    // Scans in declaration order and compares with equals on the identifier. A null key matches
    // nothing, since String.equals(null) is false, so it also gives NONE.
    for (TseType type : values()) {
      if (type.identifier.equals(key)) {
        return type;
      }
    }
    return NONE;
  }

  public AccessLevel getAddressAccess()
  {
    return addressAccess;
  }

  public AccessLevel getPortAccess()
  {
    return portAccess;
  }

  /**
   * The TSE sits on external storage, so its driver needs the storage permission.
   */
  public boolean requiresPermission()
  {
    return requiresPermission;
  }

  @Override
  public boolean isAvailable()
  {
    return true;
  }

  @Override
  public boolean isReadable()
  {
    return true;
  }

  @Override
  public String getDriverName()
  {
    return "";
  }

  @Override
  public Class getConfigClass()
  {
    return null;
  }

  @Override
  public Class getSettingsClass()
  {
    return null;
  }

  @Override
  public String getDescription()
  {
    // The text is looked up on each call rather than stored in the constant.
    return ContextManager.getString(descriptionResId);
  }

  @Override
  public boolean requiresAddress()
  {
    return false;
  }

  @Override
  public String getAddressLabel()
  {
    return identifier;
  }

  @Override
  public Class getDriverClass()
  {
    return driverClass;
  }
}
