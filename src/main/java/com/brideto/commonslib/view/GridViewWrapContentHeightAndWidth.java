package com.brideto.commonslib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView, das sowohl in der Höhe als auch in der Breite auf die Inhalte angepasst wurde.
 */
public class GridViewWrapContentHeightAndWidth extends GridView {

  public GridViewWrapContentHeightAndWidth(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // großes Höhenmaß, damit die volle Inhaltshöhe gemessen wird
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
    // dann der normale measure-Aufruf
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int numColumns = getNumColumns();
    int numItems = (getAdapter() != null) ? getAdapter().getCount() : 0; // in Adapter

    // ein GridView, das sowohl in der Höhe als auch in der Breite auf die Inhalte angepasst wurde
    if(numItems < numColumns) {
      int setW = getColumnWidth() * numItems + getHorizontalSpacing() * Math.max(numItems - 1, 0) + getListPaddingLeft() + getListPaddingRight();
      setMeasuredDimension(setW, getMeasuredHeight());
    }
  }

}
