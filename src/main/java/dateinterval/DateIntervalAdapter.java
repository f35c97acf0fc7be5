package dateinterval;

import android.content.Context;

import app.devices.printing.DateInterval;

/**
 * Spinner adapter over all date intervals, in the order of DateInterval.values().
 */
public class DateIntervalAdapter extends LabelAdapter {

	public DateIntervalAdapter(Context context) {
		super(context);
	}

	@Override
	public int getCount() {
		return DateInterval.values().length;
	}

	@Override
	public Object getItem(int position) {
		return DateInterval.values()[position];
	}

	@Override
	protected String getLabel(int position) {
		return DateInterval.values()[position].getLabel();
	}
}
