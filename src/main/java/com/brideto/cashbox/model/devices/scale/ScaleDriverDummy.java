/*
 * Scale controller that does nothing: every command returns at once without using the context or
 * any callback, and isScaleRunning always reports false, so weighProduct never delivers a weighing
 * result to its listener.
 */
package com.brideto.cashbox.model.devices.scale;

import android.content.Context;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

public class ScaleDriverDummy extends DeviceDriver implements ScaleController
{
    /**
     * The configuration string is only handed on to DeviceDriver, and this class keeps no state of
     * its own.
     */
    public ScaleDriverDummy(String configData) {
        super(configData);
    }

    @Override
    public void enableScale(Context context, String entityId)
    {
    }

    @Override
    public void disableScale(Context context, boolean uiConfirmation)
    {
    }

    @Override
    public boolean isScaleRunning()
    {
        return false;
    }

    @Override
    public void updateProductData(Context context, String entityId, String productType, String gtin, String productName, double salesPrice, double tareWeight, int nutritionFactCode)
    {
    }

    @Override
    public void weighProduct(Context context, WeighingCallback listener, String productType, String quantityUnit, String gtin, String productName, double salesPrice, double tareWeight, int nutritionFactCode)
    {
    }

    @Override
    public void stopWeighing(Context context, boolean uiConfirmation)
    {
    }

    @Override
    public void finishWeighing(Context context, boolean uiConfirmation)
    {
    }

}
