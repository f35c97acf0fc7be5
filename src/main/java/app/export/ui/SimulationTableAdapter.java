/*
 * Renders rows of String arrays as single-line horizontal rows of TextViews, one per column, with
 * the first row in bold as the header. Column widths arrive as character counts and are turned
 * into pixels using the measured width of "w" at the current text-size setting.
 */
package app.export.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.model.Setting;

public class SimulationTableAdapter extends BaseAdapter {
	private Context context = null;
	private LayoutInflater inflater = null;
	private List rows = null;
	private int[] columnWidths = null;
	private int columnCount = 0;
	private int charWidth = 0;

	public SimulationTableAdapter(Context context, List rows, int[] columnWidths) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.rows = rows;
		this.columnWidths = columnWidths;

		this.columnCount = columnWidths.length;
		// Caps every column except the last at 15 characters, writing into the caller's array; the
		// last column keeps its full width.
		for(int i = 0; i < columnWidths.length - 1; i++) {
			if(columnWidths[i] > 15) {
				columnWidths[i] = 15;
			}
		}
	}

	@Override
	public int getCount() {
		return rows == null ? 0 : rows.size();
	}

	@Override
	public Object getItem(int index) {
		return rows.get(index);
	}

	@Override
	public long getItemId(int index) {
		return -1;
	}

	@Override
	public View getView(int index, View reusableView, ViewGroup parent) {
		LinearLayout listItemView;
		if(reusableView == null) {
			listItemView = new LinearLayout(context);
			listItemView.setOrientation(LinearLayout.HORIZONTAL);
			// Text size is read only here, when a row is built, so recycled rows keep the size
			// they were created with.
			for(int i = 0; i < columnCount; i++) {
				TextView columnView = new TextView(context);
				columnView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				columnView.setMaxLines(1);
				columnView.setEllipsize(TextUtils.TruncateAt.END);
				columnView.setTextSize(Setting.ACCOUNTING_SIMULATION_TEXTSIZE.getIntValue());
				listItemView.addView(columnView);
			}
		} else {
			listItemView = (LinearLayout)reusableView;
		}

		String[] row = (String[])rows.get(index);
		for(int i = 0; i < columnCount; i++) {
			TextView columnView = (TextView)listItemView.getChildAt(i);

			if(columnView == null) {
				continue;
			}

			if(charWidth <= 0) {
				// Measured once, from the first cell bound, and then reused for all columns.
				charWidth = (int)columnView.getPaint().measureText("w");
			}

			// Example: if "w" measures 20 px, a width of 7 characters gives 140 px; longer text is
			// cut off with an ellipsis at the end.
			columnView.getLayoutParams().width = charWidth * columnWidths[i];
			if(row[i] != null) {
				columnView.setText(row[i]);
			} else {
				columnView.setText("");
			}
			// The typeface is reset on every bind, because a recycled header row could otherwise
			// stay bold.
			if(index == 0) {
				columnView.setTypeface(null, Typeface.BOLD);
			} else {
				columnView.setTypeface(null, Typeface.NORMAL);
			}
		}

		return listItemView;
	}
}
