package com.brideto.cashbox.model.devices.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.devices.printing.ContextManager;
import app.model.LicenseManager;
import app.model.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ScaleAddon;

@RunWith(RobolectricTestRunner.class)
public class ScaleWeighingTest {

    @Test
    public void weighingHandsOnTheNetWeightAndPriceOfTheScale() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextManager.setContext(activity);
        LicenseManager.startDemoFeature(LicenseManager.Feature.SCALE, 2);
        Setting.SCALE_DRIVER_TYPE.setValue("ScaleNativeSunmiS2");
        double[] reading = new double[3];

        ScaleManager.getInstance().weighProduct(activity,
                (gross, tare, net, source, unit, price, total, negative, error, isFinal) -> {
                    reading[0] = net;
                    reading[1] = total;
                    reading[2] = error ? 1 : 0;
                },
                "EUR", "kg", "Apples", "1", 2.0, 7.0, 1);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.brideto.cashbox.scale.start", request.getAction());

        new ScaleAddon(1.25, 0.05).answer(activity, request);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1.2, reading[0], 1e-9);
        assertEquals(2.4, reading[1], 1e-9);
        assertTrue(reading[2] == 0);
    }
}
