/*
 * Turns a configured driver name and address into a card handler by resolving the driver type,
 * obtaining a buffered driver instance, checking for a card and matching its ATR. The ATR,
 * rendered as a lowercase hex string by Utility.bytesToHex, chooses the card class, either by
 * exact match against the two virtual reader ATRs or by prefix. Every exit sets the static
 * lastStatus, so callers read getLastStatus after a null result to find the reason. The status is
 * shared across all callers and threads without synchronization.
 */
package com.brideto.devicedriverlib.smartcards;

import app.core.AppLog;
import app.util.Message;
import app.util.Utility;
import resources.StringResources;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

public abstract class SmartcardManager {

  /**
   * Starts as success and is overwritten by each call to getSmartcardDriver, whether it succeeds
   * or fails.
   */
  private static Message lastStatus = Message.newSuccess();

  public static Message getLastStatus() {
    return lastStatus;
  }


  /**
   * Returns null on any failure; the reason is then available from getLastStatus.
   */
  public static SmartCard getSmartcardDriver(String driverTypeAsString, String smartcardAddress) {
    SmartcardDriverType smartcardDriverType = null;
    // The loop has no break, so the last match would win; identifiers in SmartcardDriverType are
    // distinct, so at most one matches.
    for (SmartcardDriverType t : SmartcardDriverType.values()) {
      if (t.getAddressLabel().equals(driverTypeAsString)) {
        smartcardDriverType = t;
      }
    }
    if (smartcardDriverType == null) {
      lastStatus = Message.newError().setText("Fehler. Kein Treiber!");
      return null;
    }

    SmartcardDriver driver;
    try {
      // Throws ClassCastException when the configured driver class does not implement
      // SmartcardDriver; that case is reported as a wrong driver.
      driver = (SmartcardDriver) DeviceDriver.getBufferedInstance(smartcardDriverType, smartcardAddress);
    } catch (ClassCastException cce) {
      lastStatus = Message.newError().setText("Fehler. Falscher Treiber!");
      return null;
    }

    boolean cardInserted;
    byte[] atr;

    AppLog.debug("SmartcardManager.getSmartcardDriver: call driver.isCardInserted()...");
    // Device errors are read from the driver's own status after each call, because isCardInserted
    // and getATR return plain values.
    cardInserted = driver.isCardInserted();
    if (((DeviceDriver) driver).getDeviceStatus().isError()) {
      lastStatus = ((DeviceDriver) driver).getDeviceStatus();
      return null;

    } else if (!cardInserted) {
      lastStatus = Message.newError().setText(StringResources.noCardInserted);
      return null;
    }

    AppLog.debug("SmartcardManager.getSmartcardDriver: call driver.getATR()...");
    // For the ACS USB driver isCardInserted already fetched the ATR, so this call usually returns
    // the copy buffered within the last second.
    atr = driver.getATR();
    if (((DeviceDriver) driver).getDeviceStatus().isError()) {
      lastStatus = ((DeviceDriver) driver).getDeviceStatus();
      return null;
    }
    // An empty or null ATR yields an empty string, which is reported as no card inserted.
    String atrString = Utility.bytesToHex(atr);
    AppLog.debug("SmartcardManager.getSmartcardDriver: got ATR " + atrString);

    if (atrString.length() == 0) {
      lastStatus = Message.newError().setText(StringResources.noCardInserted);
      return null;
    }

    // Order matters: the exact matches for the two virtual reader types come first, then prefix
    // groups; an ATR matching none of these gives null with an unsupported-ATR status.
    if (atrString.equals(SmartcardReaderDriver_ATrustOnline.ATR_HEXSTRING)) {
      lastStatus = Message.newSuccess();
      AppLog.debug("SmartcardManager.getSmartcardDriver: A-Trust online detected");
      return new ATrustOnlineCard(driver);

    } else if (atrString.equals(SmartcardReaderDriver_SpeedyServer.ATR_HEXSTRING)) {
      lastStatus = Message.newSuccess();
      AppLog.debug("SmartcardManager.getSmartcardDriver: Speedy server detected");
      return new HttpSmartCard(driver);

    } else if (atrString.startsWith("3bbf11008131fe45455041") || atrString.startsWith("3bbf11008131fe454d4341")) {
      lastStatus = Message.newSuccess();
      AppLog.debug("SmartcardManager.getSmartcardDriver: A-Trust ACOS smartcard (V1) detected");
      return new ATrustAsciiPinSmartCard(driver);

    } else if (atrString.startsWith("3bdf18008131fe588031b05202046405c903ac73b7b1d422") || atrString.startsWith("3bdf18008131fe588031905241016405c903ac73b7b1d444")) {
      lastStatus = Message.newSuccess();
      AppLog.debug("SmartcardManager.getSmartcardDriver: A-Trust CardOS smartcard (V2) detected");
      return new ATrustV2CardOsSmartCard(driver);

    } else if (atrString.startsWith("3bdf96ff910131fe4680319052410264050200ac73d622c017")
        || atrString.startsWith("3bdf18ff910131fe4680319052410264050200ac73d622c099")
        || atrString.startsWith("3bdf97008131fe4680319052410364050201ac73d622c0f8")) {
      lastStatus = Message.newSuccess();
      AppLog.debug("SmartcardManager.getSmartcardDriver: A-Trust AcosID smartcard (V3) detected");
      return new ATrustV3SmartCard(driver);

    } else if (atrString.startsWith("3bd218008131fe58c90316")) {
      lastStatus = Message.newSuccess();
      AppLog.debug("SmartcardManager.getSmartcardDriver: GlobalTrust CardOS smartcard detected");
      return new ApduSmartCard(driver);

    } else {
      // Unlike the other failures this one also writes a warning to the log.
      lastStatus = Message.newError().setText(StringResources.unsupportedAtr);
      AppLog.warn("SmartcardManager.getSmartcardDriver: unsupported ATR!");
      return null;
    }
  }

}
