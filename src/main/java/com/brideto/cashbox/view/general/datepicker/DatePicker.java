/*
 * Compound view that edits a Joda DateTime through five number pickers for day, month, year, hour
 * and minute. setDate stores the value and pushes its fields into the pickers. Each picker's
 * listener builds a new date with one field changed and then calls refreshPickers, which writes
 * all five fields back, so a rejected or adjusted value is replaced on screen by the real one.
 * setShowTime and setEnableDateSelection choose which pickers and separators are visible.
 */
package com.brideto.cashbox.view.general.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.NumberPickerWithLabel;



import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DatePicker extends RelativeLayout {
    private final static DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("E dd.MM.yyyy");
    private final static DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormat.forPattern("E dd. MMMM yyyy  HH:mm");

    private NumberPickerWithLabel dayPicker;
    private NumberPickerWithLabel monthPicker;
    private NumberPickerWithLabel yearPicker;
    private NumberPickerWithLabel hourPicker;
    private NumberPickerWithLabel minutePicker;
    private TextView firstDateDot;
    private TextView secondDateDot;
    private TextView timeDots;

    /**
     * Defaults are time hidden and date shown, but they take effect only when updateVisibility
     * runs through one of the setters, as the constructor never calls it.
     */
    private boolean showTime = false;
    private boolean showDate = true;
    /**
     * Null until setDate; refreshPickers does nothing while it is null.
     */
    private DateTime date = null;

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.fragment_datepicker, this);

        // Only use the code below when not in Edit-Mode of the (Android Studio) Layout Editor (Graphical UI Designer)
        if( !this.isInEditMode() ) {
            dayPicker = findViewById(R.id.dayPicker);
            monthPicker = findViewById(R.id.monthPicker);
            yearPicker = findViewById(R.id.yearPicker);
            hourPicker = findViewById(R.id.hourPicker);
            minutePicker = findViewById(R.id.minutePicker);
            firstDateDot = findViewById(R.id.firstDateDot);
            secondDateDot = findViewById(R.id.secondDateDot);
            timeDots = findViewById(R.id.timeDots);

            dayPicker.setSoftInputSuppressed(true);
            monthPicker.setSoftInputSuppressed(true);
            yearPicker.setSoftInputSuppressed(true);
            hourPicker.setSoftInputSuppressed(true);
            minutePicker.setSoftInputSuppressed(true);

            dayPicker.setOnValueChangedListener(new NumberPickerWithLabel.ValueChangedListener() {
                @Override
                public void onValueChanged(View va, double vb) {
                    // withDayOfMonth throws IllegalArgumentException for a day the month lacks. On
                    // 28 Feb 2023 a request for 29 passes all three tests (29 > 27, 28 > 27, 29 >
                    // 28) and gets the last day, 28; on 1 Feb a request for 31 fails the second
                    // test and gets the first day, 1.
                    try {
                        date = date.withDayOfMonth((int) vb);
                    } catch (IllegalArgumentException iae) {
                        // day does not exist in this month: jump to the month's last or first day
                        if( vb > 27.0 && date.getDayOfMonth() > 27 && vb > date.getDayOfMonth() ) {
                            // Taken only when the requested value and date.getDayOfMonth() are both above 27
                            // and the requested value is the larger one.
                            date = date.dayOfMonth().withMaximumValue();
                        }
                        else {
                            date = date.dayOfMonth().withMinimumValue();
                        }
                    }
                    refreshPickers();
                }
            });
            monthPicker.setOnValueChangedListener(new NumberPickerWithLabel.ValueChangedListener() {
                @Override
                public void onValueChanged(View va, double vb) {
                    try {
                        // Joda clamps the day to the new month, so 31 Jan set to month 2 becomes
                        // the last day of February. A month outside 1 to 12 throws and is ignored,
                        // and refreshPickers then puts the old month back on the picker.
                        date = date.withMonthOfYear((int) vb);
                    } catch (IllegalArgumentException iae) {
                        // ignore
                    }
                    refreshPickers();
                }
            });
            yearPicker.setOnValueChangedListener(new NumberPickerWithLabel.ValueChangedListener() {
                @Override
                public void onValueChanged(View va, double vb) {
                    try {
                        // A leap day moved to a common year becomes 28 Feb, as Joda clamps it; an
                        // invalid year leaves date unchanged and the picker is reset.
                        date = date.withYear((int) vb);
                    } catch (IllegalArgumentException iae) {
                        // ignore
                    }
                    refreshPickers();
                }
            });
            hourPicker.setOnValueChangedListener(new NumberPickerWithLabel.ValueChangedListener() {
                @Override
                public void onValueChanged(View va, double vb) {
                    try {
                        // Hours outside 0 to 23 throw and are ignored; refreshPickers restores the
                        // shown hour.
                        date = date.withHourOfDay((int) vb);
                    } catch (IllegalArgumentException iae) {
                        // ignore
                    }
                    refreshPickers();
                }
            });
            minutePicker.setOnValueChangedListener(new NumberPickerWithLabel.ValueChangedListener() {
                @Override
                public void onValueChanged(View va, double vb) {
                    try {
                        // Minutes outside 0 to 59 are handled the same way as hours.
                        date = date.withMinuteOfHour((int) vb);
                    } catch (IllegalArgumentException iae) {
                        // ignore
                    }
                    refreshPickers();
                }
            });
        }
    }

    /**
     * Sets all five pickers, including hidden ones, so showing them later needs no refresh.
     */
    private void refreshPickers() {
        if( date == null ) {
            return;
        }
        dayPicker.setValue(date.getDayOfMonth(), false, true);
        monthPicker.setValue(date.getMonthOfYear(), false, true);
        yearPicker.setValue(date.getYear(), false, true);
        hourPicker.setValue(date.getHourOfDay(), false, true);
        minutePicker.setValue(date.getMinuteOfHour(), false, true);
    }

    /**
     * Uses the bound pickers, which are set only when the view is not in edit mode.
     */
    public void updateVisibility() {
        if( showTime ) {
            hourPicker.setVisibility(View.VISIBLE);
            minutePicker.setVisibility(View.VISIBLE);
            timeDots.setVisibility(View.VISIBLE);
        }
        else {
            hourPicker.setVisibility(View.GONE);
            minutePicker.setVisibility(View.GONE);
            timeDots.setVisibility(View.GONE);
        }
        if( showDate ) {
            dayPicker.setVisibility(View.VISIBLE);
            monthPicker.setVisibility(View.VISIBLE);
            yearPicker.setVisibility(View.VISIBLE);
            firstDateDot.setVisibility(View.VISIBLE);
            secondDateDot.setVisibility(View.VISIBLE);
        }
        else {
            dayPicker.setVisibility(View.GONE);
            monthPicker.setVisibility(View.GONE);
            yearPicker.setVisibility(View.GONE);
            firstDateDot.setVisibility(View.GONE);
            secondDateDot.setVisibility(View.GONE);
        }
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
        updateVisibility();
    }

    /**
     * Joda DateTime is immutable, so picker edits create new instances in this field and the
     * caller's object never changes.
     */
    public void setDate(DateTime date) {
        this.date = date;
        refreshPickers();
    }

    /**
     * Only shows or hides the date pickers and dots; the stored date keeps its day, month and
     * year.
     */
    public void setEnableDateSelection(boolean enable) {
        this.showDate = enable;
        updateVisibility();
    }

    /**
     * Returns the date with all picker edits made since setDate, or null if setDate was never
     * called.
     */
    public DateTime getDate() {
        return this.date;
    }
}
