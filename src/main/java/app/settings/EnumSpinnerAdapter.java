/*
 * Lists every PriceLevelMode constant as a spinner entry in declaration order, so a spinner
 * position is an array index and a stored integer value maps back through positionOf or getItemId.
 * Text size, color and padding are read from the theme once, at construction, and applied to each
 * newly created row.
 */
package app.settings;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.ProductPriceLevelFinder;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

public class EnumSpinnerAdapter extends PaddedAdapter {

	private final ProductPriceLevelFinder.PriceLevelMode[] values;
	private final int padding;
	private final int textSize;
	private final int textColor;
	
	public EnumSpinnerAdapter(Context context) {
		this.values = ProductPriceLevelFinder.PriceLevelMode.values();
		this.padding = UiUtils.dpToPixels(context, 10);
		this.textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
		this.textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);
	}

	/**
	 * Searches by the constant's integer value and returns -1 when no constant carries it, so
	 * callers must check the result before selecting that position.
	 */
	public int positionOf(int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].getValue() == value) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getCount() {
		return values.length;
	}

	@Override
	public Object getItem(int position) {
		try {
			return values[position];
		} catch(IndexOutOfBoundsException iofe) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		try {
			// The id is the constant's own integer value, not its position, which matches what
			// positionOf searches for.
			return values[position].getValue();
		} catch(IndexOutOfBoundsException iofe) {
			return -1l;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v;
		if (convertView == null) {
			v = new TextView(parent.getContext());
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			v.setTextColor(textColor);
			v.setPadding(padding, padding, padding, padding);
		} 
		else {
			v = (TextView)convertView;
		}
		// The label is set on every call, including for recycled views, because a reused TextView
		// still shows the label of the position it last displayed.
		v.setText(values[position].getLabelResId());
		return v;
	}

}
