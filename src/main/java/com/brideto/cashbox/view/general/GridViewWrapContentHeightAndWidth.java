package com.brideto.cashbox.view.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

// sehr einfache Hilfsklasse, die die Höhe des GridView automatisch an die Inhalte anpasst
public class GridViewWrapContentHeightAndWidth extends GridView {

	public GridViewWrapContentHeightAndWidth(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// HACK: simulate infinite height by passing a very large value
		int expandspec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandspec);
		// with fewer items than columns, shrink the width to the columns actually used
		int numColumns = getNumColumns();
		// Requires an adapter to be set before measuring.
		int itemCount = getAdapter().getCount();
		if (itemCount < numColumns) {
			// Example: 2 items, column width 100, spacing 10, padding 8 on each side gives 2*100 +
			// 1*10 + 8 + 8 = 226.
			int width = getColumnWidth() * itemCount +
					(itemCount-1) * getHorizontalSpacing() + getListPaddingLeft() +
					getListPaddingRight();
			setMeasuredDimension(width, getMeasuredHeight());
		}
	}
}
