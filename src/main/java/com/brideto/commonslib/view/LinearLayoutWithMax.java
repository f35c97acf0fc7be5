package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.core.ResourceIds;

/**
 * LinearLayout mit optionaler maximaler Breite und Höhe aus den Layout-Attributen.
 */
public class LinearLayoutWithMax extends LinearLayout {
  private final int maxWidth;
  private final int maxHeight;

  public LinearLayoutWithMax(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.LinearLayoutWithMax);
    // A value of 0 means no limit for that dimension.
    maxWidth = typedArray.getDimensionPixelSize(ResourceIds.LinearLayoutWithMax_maxWidth, 0);
    maxHeight = typedArray.getDimensionPixelSize(ResourceIds.LinearLayoutWithMax_maxHeight, 0);
    typedArray.recycle();
  }

  /**
   * Begrenzt die vorgegebene Größe auf die maximale Breite bzw. Höhe, sofern diese gesetzt sind; der Modus der
   * Maßvorschrift bleibt erhalten.
   *
   * @param meas_spec Maßvorschrift für die Breite
   * @param meas_spec2 Maßvorschrift für die Höhe
   */
  @Override
  protected void onMeasure(int meas_spec, int meas_spec2) {
    // Only the size is capped and the mode is kept: EXACTLY 1200 with a maximum of 800 becomes
    // EXACTLY 800.
    int width = MeasureSpec.getSize(meas_spec);
    if (maxWidth > 0 && width > maxWidth) {
      meas_spec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(meas_spec));
    }
    int height = MeasureSpec.getSize(meas_spec2);
    if (maxHeight > 0 && height > maxHeight) {
      meas_spec2 = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(meas_spec2));
    }
    super.onMeasure(meas_spec, meas_spec2);
  }
}
