/*
 * Forwards every scale operation to the driver chosen by the current settings, resolving it again
 * on each call so that a changed setting takes effect on the next call. The single shared instance
 * keeps the last resolved driver in an atomic reference and shuts the previous one down whenever
 * resolution yields a different object. Without the scale license feature, or if building the
 * driver throws, calls go to the NONE dummy driver.
 */
package com.brideto.cashbox.model.devices.scale;

import android.content.Context;

import app.core.AppLog;
import app.model.LicenseManager;
import app.model.Setting;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import java.util.concurrent.atomic.AtomicReference;

public class ScaleManager implements ScaleController
{
  // holds the currently active scale driver instance
  private final AtomicReference driverRef = new AtomicReference(null);

  /**
   * Starts from NONE and scans all types; the loop does not break, but the identifiers are
   * distinct, so at most one entry matches, and a setting that matches none keeps NONE.
   */
  private ScaleController getDriver()
  {
    ScaleDriverType type = ScaleDriverType.NONE;
    if(LicenseManager.hasFeature(LicenseManager.Feature.SCALE))
    {
      final ScaleDriverType[] types = ScaleDriverType.values();
      for(ScaleDriverType ct : types)
      {
        if(Setting.SCALE_DRIVER_TYPE.getValue().equals(ct.getAddressLabel()))
        {
          type = ct;
        }
      }
    }

    try
    {
      // The old driver is shut down only when the library returns a different object than the
      // stored one, so repeated calls that return the same instance keep it running.
      ScaleController driver = (ScaleController) DeviceDriver.getBufferedInstance(type, Setting.SCALE_DRIVER_ADDRESS.getValue());
      ScaleController oldInstance = (ScaleController) driverRef.getAndSet(driver);
      if(driver != oldInstance && oldInstance != null)
      {
        // cross comparison of objects allowed here
        ((DeviceDriver) oldInstance).shutdown();
      }
      driverRef.set(driver);
      return driver;
    }
    catch(Exception e)
    {
      // The fallback dummy is returned without being stored in driverRef.
      AppLog.errorTagged("Speedy", "Error getting scale driver instance of " + Setting.SCALE_DRIVER_TYPE.getValue() + ". " + e.getClass() + " " + e.getMessage());
      // dummy driver return
      return (ScaleController) DeviceDriver.getBufferedInstance(ScaleDriverType.NONE, "");
    }
  }

  public static String getDriverType()
  {
    return Setting.SCALE_DRIVER_TYPE.getValue();
  }


  public static ScaleManager getInstance()
  {
    return InstanceHolder.getInstance();
  }

  public static boolean isDriverConfigured()
  {
    // Configured means licensed with a non-empty driver type, so the empty NONE setting counts as
    // not configured.
    return LicenseManager.hasFeature(LicenseManager.Feature.SCALE) && Setting.SCALE_DRIVER_TYPE.getValue().length() > 0;
  }

  /**
   * The holder class delays creating the singleton until getInstance is first called, and class
   * initialization guarantees it is created once.
   */
  private static abstract class InstanceHolder
  {
    private final static ScaleManager INSTANCE = new ScaleManager();

    static ScaleManager getInstance()
    {
      return INSTANCE;
    }

  }

  @Override
  public void disableScale(Context context, boolean forced)
  {
    getDriver().disableScale(context, forced);
  }

  /**
   * Ensures to free the wrapped device driver by evicting it.
   * This method is not synchronized!
   */
  public void shutdownDriver()
  {
    // Clearing the reference first means a later getDriver finds no old instance and will not shut
    // this one down a second time.
    final DeviceDriver oldInstance = (DeviceDriver) this.driverRef.getAndSet(null);
    if(oldInstance != null)
    {
      oldInstance.shutdown();
    }
  }

  @Override
  public void enableScale(Context context, String scaleAddress)
  {
    getDriver().enableScale(context, scaleAddress);
  }

  @Override
  public void finishWeighing(Context context, boolean confirm)
  {
    getDriver().finishWeighing(context, confirm);
  }

  @Override
  public boolean isScaleRunning()
  {
    return getDriver().isScaleRunning();
  }

  @Override
  public void stopWeighing(Context context, boolean updateProductID)
  {
    getDriver().stopWeighing(context, updateProductID);
  }

  @Override
  public void updateProductData(Context context, String productId, String productCode, String source, String targetUnitKey, double price, double tara, int priceQuantityFractionDigits)
  {
    getDriver().updateProductData(context, productId, productCode, source, targetUnitKey, price, tara, priceQuantityFractionDigits);
  }

  @Override
  public void weighProduct(Context context, WeighingCallback limitedCallback, String productId, String productCode, String source, String targetUnitKey, double price, double tara, int priceQuantityFractionDigits)
  {
    getDriver().weighProduct(context, limitedCallback, productId, productCode, source, targetUnitKey, price, tara, priceQuantityFractionDigits);
  }
}
