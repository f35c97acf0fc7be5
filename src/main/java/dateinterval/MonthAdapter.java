package dateinterval;

import android.content.Context;

import java.text.DateFormatSymbols;

/**
 * Spinner adapter over the months: the items are the month numbers 1 to 12, shown by name.
 */
public class MonthAdapter extends LabelAdapter {

	private final String[] monthNames = new DateFormatSymbols().getMonths();

	public MonthAdapter(Context context) {
		super(context);
	}

	@Override
	public int getCount() {
		return 12;
	}

	@Override
	public Object getItem(int position) {
		return position + 1;
	}

	@Override
	protected String getLabel(int position) {
		return monthNames[position];
	}
}
