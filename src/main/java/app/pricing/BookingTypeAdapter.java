/*
 * Supplies a fixed set of four text rows, each a localized booking-type label chosen by position,
 * through the PaddedAdapter base. The constructor reads padding, text size and text colour from
 * the theme, and getView applies them only when it builds a new TextView.
 */
package app.pricing;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

public class BookingTypeAdapter extends PaddedAdapter {

	private Context context;
	/**
	 * These are static, so each new adapter overwrites the styling for all instances.
	 */
	private static int padding;
	private static int textSize;
	private static int textColor;

	public BookingTypeAdapter(Context context) {
		this.context = context;
		padding = UiUtils.dpToPx(10);
		textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
		textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);
	}

	@Override
	public int getCount() {
		// Must match the four cases in getView; a fifth position would get no text.
		return 4;
	}

	@Override
	public Object getItem(int position) {
		// Rows have no backing objects; callers work with the position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView t;
		if (convertView == null) {
			t = new TextView(context);
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			t.setTextColor(textColor);
			t.setPadding(padding, padding, padding, padding);
		} else {
			t = (TextView) convertView;
		}
		switch (position) {
		case 0:
			t.setText(context.getResources().getString(R.string.txt_productBooking_directSingle));
			break;
		case 1:
			t.setText(context.getResources().getString(R.string.txt_productBooking_directMerge));
			break;
		case 2:
			t.setText(context.getResources().getString(R.string.txt_productBooking_popupSingle));
			break;
		case 3:
			t.setText(context.getResources().getString(R.string.txt_productBooking_popupMerge));
			break;
		}
		return t;
	}

}
