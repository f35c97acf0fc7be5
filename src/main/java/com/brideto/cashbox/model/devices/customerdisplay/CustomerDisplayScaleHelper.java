/*
 * Static helper that takes a display plus the scale parameters of setScaleDisplayEnabled; its
 * method body performs no action.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

public abstract class CustomerDisplayScaleHelper {

    public static void applyScaleDisplay(
            CustomerDisplay customerDisplay,
            boolean enabled,
            float height,
            float width,
            int gravity) {
    }

}
