/*
 * Defines the operations a scale driver offers: switching the scale on and off, and starting,
 * updating, finishing or stopping the weighing of one product, with results reported back through
 * a callback.
 */
package com.brideto.cashbox.model.devices.scale;

import android.content.Context;

import weighing.WeightSource;

public interface ScaleController
{
  interface WeighingCallback
  {
    /**
     * Carries one reading together with the product it belongs to and its price values, plus flags
     * for stability, tare and completion.
     */
    public void onWeighed(double grossWeight, double tare, double netWeight, WeightSource source, String productId, double unitPrice, double weightedPriceTotal, boolean stable, boolean tared, boolean finished);
  }

  public void weighProduct(Context context, WeighingCallback limitedCallback, String productId, String productCode, String source, String targetUnitKey, double price, double tara, int priceQuantityFractionDigits);
  public void finishWeighing(Context context, boolean confirm);
  public void stopWeighing(Context context, boolean updateProductID);
  public void updateProductData(Context context, String productId, String productCode, String source, String targetUnitKey, double price, double tara, int priceQuantityFractionDigits);

  public void enableScale(Context context, String scaleAddress);
  public void disableScale(Context context, boolean forced);
  boolean isScaleRunning();
}
