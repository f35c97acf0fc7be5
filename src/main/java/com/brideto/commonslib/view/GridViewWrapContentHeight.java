package com.brideto.commonslib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView, dessen Höhe bis maximal 2000 Pixel dem Inhalt angepasst wird.
 */
public class GridViewWrapContentHeight extends GridView {

  public GridViewWrapContentHeight(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // compute maximum height as 2000 pixels
    int maxAcceptableHeight = 2000;
    // create a new measuring specification for the height
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxAcceptableHeight, MeasureSpec.AT_MOST);

    // pass it on to normal laying out operation.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
