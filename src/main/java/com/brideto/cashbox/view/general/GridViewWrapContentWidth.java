package com.brideto.cashbox.view.general;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

// sehr einfache Hilfsklasse, die die Breite des GridView automatisch an die Inhalte anpasst
public class GridViewWrapContentWidth extends GridView {

	public GridViewWrapContentWidth(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Calculate entire width
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The height comes from the normal measure, and only the width is narrowed afterwards.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// with fewer items than columns, shrink the width to the columns actually used
		int numColumns = getNumColumns();
		int itemCount = getAdapter().getCount();
		if (itemCount < numColumns) {
			// Example: 3 items in a 4-column grid with width 50, spacing 4 and no padding gives
			// 3*50 + 2*4 = 158.
			int width = getColumnWidth() * itemCount +
					(itemCount-1) * getHorizontalSpacing() + getListPaddingLeft() +
					getListPaddingRight();
			setMeasuredDimension(width, getMeasuredHeight());
		}
	}
}
