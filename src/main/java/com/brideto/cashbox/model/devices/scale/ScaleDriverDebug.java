/*
 * Simulated scale. weighProduct starts a Runnable on a main-thread Handler that reports a weight
 * every 500 ms through the registered WeighingCallback, rising toward a random target below 2000.
 * The rise follows an overshoot curve, so reported values pass the target before they settle.
 * Stop, disable and shutdown clear isRunning, which ends the reposting. finishWeighing sets a flag
 * that the callback reports as finished once the curve is complete.
 */
package com.brideto.cashbox.model.devices.scale;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.OvershootInterpolator;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import java.util.concurrent.ThreadLocalRandom;
import weighing.WeightSource;

public class ScaleDriverDebug extends DeviceDriver implements ScaleController
{
    /**
     * Bound to the main looper, so each run of the weighing runnable and each callback happens on
     * the main thread.
     */
    private final Handler weightingHandler = new Handler(Looper.getMainLooper());
    private final WeightingRunnable weightingRunnable = new WeightingRunnable();
    private String quantityUnit = "";
    private double productPrice = 0;
    private WeighingCallback listener = null;
    private boolean finishWeighing = false;
    private boolean isRunning = false;


    public ScaleDriverDebug(String configData)
    {
        super(configData);
    }

    @Override
    public void enableScale(Context context, String entityId)
    {
    }

    @Override
    public void disableScale(Context context, boolean uiConfirmation)
    {
        isRunning=false;
    }

    @Override
    public boolean isScaleRunning()
    {
        return true;
    }

    @Override
    public void updateProductData(Context context, String entityId, String productType, String gtin, String productName, double salesPrice, double tareWeight, int nutritionFactCode)
    {
        // Stores productType as the unit reported in later callbacks, and the price that later
        // weights are multiplied by.
        this.quantityUnit = productType;
        this.productPrice = salesPrice;
    }

    @Override
    public void weighProduct(Context context, WeighingCallback listener, String productType, String quantityUnit, String gtin, String productName, double salesPrice, double tareWeight, int nutritionFactCode)
    {
        isRunning=true;
        finishWeighing = false;
        this.quantityUnit = quantityUnit;
        this.productPrice = salesPrice;
        this.listener = listener;
        // Resets progress to zero and picks a target from 0 to 1999 before the runnable is queued.
        weightingRunnable.start(ThreadLocalRandom.current().nextInt(2000));
        // Drops any queued run of the same runnable before posting, so a repeated call restarts
        // the single update chain instead of adding a second one.
        this.weightingHandler.removeCallbacks(weightingRunnable);
        this.weightingHandler.post(weightingRunnable);
    }

    @Override
    public void stopWeighing(Context context, boolean uiConfirmation)
    {
        isRunning=false;
    }

    @Override
    public void finishWeighing(Context context, boolean uiConfirmation)
    {
        finishWeighing = true;
    }

    @Override
    public void shutdown()
    {
        isRunning=false;
    }

    private class WeightingRunnable implements Runnable
    {
        private final OvershootInterpolator interpolator = new OvershootInterpolator();
        private float progress = 0;
        private int targetWeight = 0;

        public void start(int targetWeight)
        {
            this.targetWeight = targetWeight;
            this.progress = 0.0f;
        }

        @Override
        public void run()
        {
            final float interpolatedProgress = interpolator.getInterpolation(progress);
            // With the default overshoot curve, target 1000 at progress 0.5 interpolates to 1.125
            // and reports 1125, so values exceed the target midway and progress 0 reports 0.
            final int myWeight = (int) Math.floor(targetWeight * interpolatedProgress);
            final boolean isFinished;

            // Progress climbs by 0.1 per tick until it reaches 1; only after that does the
            // finished flag follow finishWeighing, so an early finishWeighing still waits for the
            // curve to complete.
            if (Float.compare(progress, 1) < 0)
            {
                progress += 0.1f;
                isFinished = false;
            } else
            {
                isFinished = finishWeighing;
            }

            if(listener!=null)
            {
                // Passes myWeight twice with 0 between them, and myWeight multiplied by
                // productPrice; for example 1125 at a price of 0.01 gives 11.25.
                listener.onWeighed(myWeight, 0, myWeight, WeightSource.NONE, quantityUnit, productPrice, myWeight * productPrice, false, false, isFinished);
            }
            if(isRunning)
            {
                // Reposting continues every 500 ms even after isFinished turns true; only a
                // cleared isRunning ends the chain.
                weightingHandler.postDelayed(weightingRunnable, 500);
            }
        }
    }

}
