package com.brideto.cashbox.model.devices.tse;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.tse.TSEDriverInterface;

/**
 * Hands out the (buffered) driver of the TSE chosen in the settings.
 */
public class TseDriverFactory
{
  /**
   * @return the driver, or null if the chosen driver could not be created
   */
  public static TSEDriverInterface getDriver(String driverKey, String address)
  {
    DeviceDriver driver = DeviceDriver.getBufferedInstance(TseType.fromKey(driverKey), address);
    return driver instanceof TSEDriverInterface ? (TSEDriverInterface) driver : null;
  }
}
