/*
 * Declares a dialog base whose subclasses receive the chosen driver info and its address through
 * setDriver, either of which may be null.
 */
package com.brideto.devicedriverlib.drivers;

import android.content.Context;

import androidx.annotation.Nullable;

import app.ui2.ImmersiveDialog;

public abstract class DriverSetterBase extends ImmersiveDialog {

  public DriverSetterBase(Context context) {
    super(context);
  }

  public abstract void setDriver(@Nullable DeviceDriverInfo driverInfo, @Nullable String driverAddress);
}
