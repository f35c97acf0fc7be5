package com.brideto.devicedriverlib.drivers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui2.ImmersiveDialog;

/**
 * Base dialog for picking a device address. The result stays CANCELLED unless a subclass sets OK.
 */
public abstract class AddressDriverBase extends ImmersiveDialog {
  protected ResultCode resultCode;

  protected AddressDriverBase(final @NonNull Context context) {
    super(context);
    resultCode = ResultCode.CANCELLED;
  }

  /**
   * Turns a raw address into display text. It must accept null.
   */
  public abstract String convertToHumanReadable(@Nullable String address);

  /**
   * Rückgabe der aktuell selektierten Adresse
   *
   * @return unmodifizierte Adresse, Aufbereitung durch convertToHumanReadable() kann nötig werden
   */
  public abstract String getAddress();

  public ResultCode getResult() {
    return resultCode;
  }

  /**
   * setSelectedAddress
   *
   * @param address unmodifizierte Adresse, Aufbereitung durch convertToHumanReadable() kann nötig
   *     werden
   */
  public abstract void setSelectedAddress(@Nullable String address);

  public enum ResultCode {
    OK,
    CANCELLED
  }
}
