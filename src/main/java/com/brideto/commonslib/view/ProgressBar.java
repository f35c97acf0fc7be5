/*
 * An Android ProgressBar that, right after construction, tints its foreground progress layer and
 * its indeterminate drawable with the theme's progressBarColor. The progress drawable is cast to a
 * LayerDrawable whose layer 1 is treated as the foreground. Any exception while tinting is logged,
 * and the bar then keeps whatever tint was already applied.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import app.core.AppLog;
import app.core.DefaultAttrs;

import app.ui2.UiUtils;

public class ProgressBar extends android.widget.ProgressBar {
    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyTint();
    }

    // tints the progress layer and the indeterminate drawable with the theme color
    private void applyTint() {
        try {
            Drawable drawable = getProgressDrawable();
            if(drawable != null) {
                LayerDrawable progressDrawable = (LayerDrawable) drawable;
                progressDrawable.getDrawable(0);
                // Only layer 1 is tinted; layer 0 keeps its own colour. SRC_IN takes the filter
                // colour but keeps the layer's alpha shape.
                Drawable foregroundDrawable = progressDrawable.getDrawable(1);
                foregroundDrawable.setColorFilter( UiUtils.getThemeColor(getContext(), DefaultAttrs.progressBarColor), PorterDuff.Mode.SRC_IN);
            }

            drawable = getIndeterminateDrawable();
            if(drawable != null) {
                drawable.setColorFilter( UiUtils.getThemeColor(getContext(), DefaultAttrs.progressBarColor), PorterDuff.Mode.SRC_IN);
            }
        }
        catch(Exception ex) {
            // This also catches a ClassCastException when the progress drawable is not a
            // LayerDrawable.
            AppLog.errorTagged("Speedy", "ProgressBar.init: failed with " + ex.getClass() + " " + ex.getMessage());
        }
    }
}
