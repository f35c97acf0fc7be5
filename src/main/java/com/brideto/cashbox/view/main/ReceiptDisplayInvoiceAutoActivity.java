/*
 * Shows the same invoice display without its button bar and shadow, and closes itself once the
 * device is turned to any orientation other than reverse portrait.
 */
package com.brideto.cashbox.view.main;

import android.os.Bundle;
import android.view.View;

import app.ui2.BaseActivity;
import com.brideto.cashbox.samposone.R;

public class ReceiptDisplayInvoiceAutoActivity extends ReceiptDisplayInvoiceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.buttonBar).setVisibility(View.GONE);
        findViewById(R.id.shadow).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The orientation sensor is turned back on each time the activity resumes.
        enableScreenRotationSensor(false, true);
    }

    @Override
    protected void onOrientationChanged(BaseActivity.Orientation oldOrientation, BaseActivity.Orientation newOrientation) {
        // Any new orientation other than reverse portrait stops the sensor and closes the display.
        if(newOrientation != BaseActivity.Orientation.PORTRAIT_REVERSE) {
            stopOrientationSensor();
            finish();
        }
    }
}
