package com.brideto.cashbox.view.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

// sehr einfache Hilfsklasse, die die Höhe des GridView automatisch an die Inhalte anpasst
public class GridViewWrapContentHeight extends GridView {

	public GridViewWrapContentHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// HACK: let the grid grow up to a fixed height limit instead of scrolling
		int expandspec = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandspec);
	}

}
