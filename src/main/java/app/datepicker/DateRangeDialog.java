/*
 * Shows start and end date and time pickers preset from the given values and hides whichever part
 * is disabled. The close button only dismisses the dialog. The start and end values are read back
 * afterwards through pick, which replaces only the enabled parts of the original values with the
 * pickers' current state.
 */
package app.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.brideto.cashbox.samposone.R;

import org.joda.time.DateTime;

/**
 * Picks a range from a start to an end date and time. Dismissing the dialog keeps the range shown;
 * getStartDate/getEndDate then return it. The parts whose selection is disabled keep the values
 * passed to the constructor.
 */
public class DateRangeDialog extends Dialog {

    private final DateTime start;
    private final DateTime end;
    private final DatePicker startDatePicker;
    private final TimePicker startTimePicker;
    private final DatePicker endDatePicker;
    private final TimePicker endTimePicker;
    /**
     * By default only the dates can be chosen, and the time pickers stay hidden.
     */
    private boolean dateSelectionEnabled = true;
    private boolean timeSelectionEnabled = false;

    public DateRangeDialog(Context context, DateTime start, DateTime end) {
        super(context);
        this.start = start;
        this.end = end;

        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_daterange);
        startDatePicker = findViewById(R.id.startDatePicker);
        startTimePicker = findViewById(R.id.startTimePicker);
        endDatePicker = findViewById(R.id.endDatePicker);
        endTimePicker = findViewById(R.id.endTimePicker);

        // DatePicker months start at 0, joda months at 1
        startDatePicker.updateDate(start.getYear(), start.getMonthOfYear() - 1, start.getDayOfMonth());
        endDatePicker.updateDate(end.getYear(), end.getMonthOfYear() - 1, end.getDayOfMonth());
        // Both time pickers show 24-hour time, matching the hour of day that joda returns.
        startTimePicker.setIs24HourView(true);
        startTimePicker.setHour(start.getHourOfDay());
        startTimePicker.setMinute(start.getMinuteOfHour());
        endTimePicker.setIs24HourView(true);
        endTimePicker.setHour(end.getHourOfDay());
        endTimePicker.setMinute(end.getMinuteOfHour());

        findViewById(R.id.closeBtn).setOnClickListener(view -> dismiss());
        // Applies the default visibility before any setter is called.
        updateViews();
    }

    public void setDateSelectionEnabled(boolean enabled) {
        dateSelectionEnabled = enabled;
        updateViews();
    }

    public void setTimeSelectionEnabled(boolean enabled) {
        timeSelectionEnabled = enabled;
        updateViews();
    }

    public DateTime getStartDate() {
        return pick(start, startDatePicker, startTimePicker);
    }

    public DateTime getEndDate() {
        return pick(end, endDatePicker, endTimePicker);
    }

    /**
     * With both parts disabled, the constructor's value comes back unchanged. A picker month index
     * of 2 becomes month 3.
     */
    private DateTime pick(DateTime value, DatePicker datePicker, TimePicker timePicker) {
        if (dateSelectionEnabled) {
            value = value.withDate(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
        }
        if (timeSelectionEnabled) {
            // Seconds and milliseconds are set to zero, so a picked time is always on a whole
            // minute.
            value = value.withTime(timePicker.getHour(), timePicker.getMinute(), 0, 0);
        }
        return value;
    }

    private void updateViews() {
        // GONE rather than INVISIBLE, so hidden pickers take no space in the layout.
        int dateVisibility = dateSelectionEnabled ? View.VISIBLE : View.GONE;
        int timeVisibility = timeSelectionEnabled ? View.VISIBLE : View.GONE;
        startDatePicker.setVisibility(dateVisibility);
        endDatePicker.setVisibility(dateVisibility);
        startTimePicker.setVisibility(timeVisibility);
        endTimePicker.setVisibility(timeVisibility);
    }
}
