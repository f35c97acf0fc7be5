package dateinterval;

import app.devices.printing.DateInterval;

/**
 * Told when the interval chosen in a DateIntervalPicker changes.
 */
public interface DateSelectionListener {
    void onDateSelectionChanged(DateInterval interval);
}
