/*
 * Base of the date picker adapters: subclasses supply the count, items and labels, while this
 * class builds and recycles the text views that show them, using one style for every row.
 */
package dateinterval;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.dialogs.PaddedAdapter;
import app.ui2.UiUtils;

/**
 * Spinner adapter of the date interval picker: each item is shown as the text getLabel gives.
 */
abstract class LabelAdapter extends PaddedAdapter {

	private final int padding;
	private final int textSize;
	private final int textColor;

	/**
	 * Padding, text size and color are read from the context and theme once, so every row built
	 * later shares them.
	 */
	LabelAdapter(Context context) {
		this.padding = UiUtils.dpToPixels(context, 10);
		this.textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
		this.textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);
	}

	protected abstract String getLabel(int position);

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v;
		// Styling is set only on a newly built view; a recycled view already carries it, so only
		// its text is replaced below.
		if (convertView == null) {
			v = new TextView(parent.getContext());
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			v.setTextColor(textColor);
			v.setPadding(padding, padding, padding, padding);
		}
		else {
			v = (TextView)convertView;
		}
		v.setText(getLabel(position));
		return v;
	}
}
