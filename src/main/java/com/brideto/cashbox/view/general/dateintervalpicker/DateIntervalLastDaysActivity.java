/*
 * Asks for a whole number of days, at least 1, starting from the value passed in the "number"
 * extra (default 1), and returns the number under the same key with RESULT_OK when the close
 * button is pressed.
 */
package com.brideto.cashbox.view.general.dateintervalpicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.dialogs.BaseThemedActivity;

public class DateIntervalLastDaysActivity extends BaseThemedActivity {
    private NumberPickerWithLabel numberPicker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // must run before the base onCreate
        this.enableThemeOverlay();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_date_interval_last_days);
        this.numberPicker = this.findViewById(R.id.numberPicker);

        // Set up the user interface
        int lastDaysNumber = this.getIntent().getIntExtra(IO.NUMBER_KEY, 1);
        // The value is set before the bounds, and the maximum of Integer.MAX_VALUE leaves the
        // count effectively unbounded above.
        this.numberPicker.setValue(lastDaysNumber, false, true);
        this.numberPicker.setMinValue(1);
        this.numberPicker.setMaxValue(Integer.MAX_VALUE);
        this.numberPicker.setStepSize(1);
    }


    @SuppressWarnings("unused")
    public void onCloseBtnClick(View view) {
        Intent output = new Intent();
        // getValue(true) is narrowed with a cast so that it fits the int extra the caller reads
        // back.
        int lastDaysNumber = (int)this.numberPicker.getValue(true);
        output.putExtra(IO.NUMBER_KEY, lastDaysNumber);
        this.setResult(RESULT_OK, output);
        this.finish();
    }


    private class IO {
        private final static String NUMBER_KEY = "number";
    }
}
