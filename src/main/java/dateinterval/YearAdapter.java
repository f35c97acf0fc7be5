package dateinterval;

import android.content.Context;

import app.devices.printing.ServerTimeSync;

/**
 * Spinner adapter over the years: the current year first, then the nine years before it.
 */
public class YearAdapter extends LabelAdapter {

	private final int currentYear = ServerTimeSync.getClientTime().getYear();

	public YearAdapter(Context context) {
		super(context);
	}

	@Override
	public int getCount() {
		return 10;
	}

	@Override
	public Object getItem(int position) {
		return currentYear - position;
	}

	@Override
	protected String getLabel(int position) {
		return Integer.toString(currentYear - position);
	}
}
