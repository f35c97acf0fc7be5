/*
 * Lists the product scale units as single-line text rows, followed by one extra entry that is a
 * localized "new" label in angle brackets. Styling comes from the theme at construction. indexOf
 * and isNewItem let callers find a unit by its text and spot the extra entry.
 */
package app.pricing;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.model.Product;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.PaddedAdapter;

import app.ui2.UiUtils;

import app.devices.printing.ContextManager;

public class SelectionAdapter extends PaddedAdapter {
	/**
	 * Built once when the class loads, so ContextManager must be able to supply strings by then.
	 */
	private static final String newLabel = "<" + ContextManager.getString(R.string.lbl_new) + ">";

	private Context context;
	private static int padding;
	private static int textSize;
	private static int textColor;
	private List items;

	public SelectionAdapter(Context context) {
		this.context = context;
		padding = UiUtils.dpToPx(10);
		textSize = UiUtils.getThemeDimensionPixelSize(context, R.attr.controlTextSize);
		textColor = UiUtils.getThemeColor(context, R.attr.controlTextColor);
		// Copied into a new list so the extra label can be appended; it always ends up at the last
		// position.
		items = new ArrayList(Product.getScaleUnits());
		items.add(newLabel);
	}

	/**
	 * Linear search by equals; returns -1 when no entry matches. Asking for the new label returns
	 * the last index.
	 */
	public int indexOf(String item) {
		int i = -1;
		for (Object o : items) {
			i++;
			if (((String) o).equals(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Compares text, so a scale unit whose text equals the label would also count as the new item.
	 */
	public boolean isNewItem(int position) {
		return ((String) items.get(position)).equals(newLabel);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, -1.
		return -1L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView t;
		if (convertView == null) {
			t = new TextView(context);
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			t.setTextColor(textColor);
			t.setPadding(padding, padding, padding, padding);
			t.setSingleLine();
			t.setMaxLines(1);
		} else {
			t = (TextView) convertView;
		}
		t.setText((String) items.get(position));
		return t;
	}

}
