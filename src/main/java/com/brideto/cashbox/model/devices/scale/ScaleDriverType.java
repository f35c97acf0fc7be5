/*
 * Lists the selectable scale drivers, each tying a setting identifier, a description string
 * resource, the driver class to instantiate and a visibility flag to the device driver library's
 * interface. ScaleManager picks the entry whose getAddressLabel value equals the configured driver
 * type and hands that entry to the library to build an instance.
 */
package com.brideto.cashbox.model.devices.scale;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;

import com.brideto.devicedriverlib.drivers.DeviceDriverInfo;

public enum ScaleDriverType implements DeviceDriverInfo
{
  /**
   * NONE has an empty identifier, so an empty driver setting resolves to the dummy driver.
   */
  NONE("", R.string.lbl_noValue, ScaleDriverDummy.class, true, false,
      ""),
  NATIVE_SUNMI_S2("ScaleNativeSunmiS2", R.string.lbl_scaleNativeSunmiS2, ScaleDriverNativeSunmiS2.class, true, false,
      "file:///android_asset/misc/scaleSunmiS2.jpg"),
  DEBUG("DEBUG", R.string.lbl_functionTest, ScaleDriverDebug.class, false, false,
      ""),
  ;

  private final String identifier;
  private final int descriptionResId;
  private final Class driverClass;
  private final boolean visible;
  private final boolean requiresAddress;
  private final String imageUrl;

  ScaleDriverType(String identifier, int descriptionRedId, Class driverClass, boolean visible, boolean requiresAddress, String imageUrl)
  {
    this.identifier = identifier;
    this.descriptionResId = descriptionRedId;
    this.driverClass = driverClass;
    this.visible = visible;
    this.requiresAddress = requiresAddress;
    this.imageUrl = imageUrl;
  }

  @Override
  public boolean isAvailable()
  {
    return true;
  }

  /**
   * DEBUG is the one entry built with visible set to false, so it is the only one reported as not
   * readable.
   */
  @Override
  public boolean isReadable()
  {
    return visible;
  }

  @Override
  public String getDriverName()
  {
    return imageUrl;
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
    return ContextManager.getString(descriptionResId);
  }

  @Override
  public boolean requiresAddress()
  {
    return requiresAddress;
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
