package com.brideto.commonslib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView, dessen Breite dem Inhalt angepasst wird, falls weniger Elemente als Spalten vorhanden sind.
 */
public class GridViewWrapContentWidth extends GridView {

  public GridViewWrapContentWidth(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // normaler measure-Aufruf
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int numColumns = getNumColumns();
    int numItems = (getAdapter() != null) ? getAdapter().getCount() : 0; // in Adapter

    // ein GridView, dessen Breite dem Inhalt angepasst wurde
    if(numItems < numColumns) {
      int setW = getColumnWidth() * numItems + getHorizontalSpacing() * Math.max(0, numItems - 1) + getListPaddingLeft() + getListPaddingRight();
      setMeasuredDimension(setW, getMeasuredHeight());
    }
  }

}
