/*
 * Displays a headline as a single line of text. Its background drawable, text size and text color
 * are all resolved from the current theme's attributes when the view is constructed.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.ui2.UiUtils;

/**
 * Ueberschrift, aktuell nur zur Anzeige.
 */
public class HeadlineTextView extends TextView {

  /**
   * @param context der Kontext
   * @param attrs   die Attribute
   */
  public HeadlineTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyStyle();
  }

  private void applyStyle() {
    // Stile anwenden
    int headlineBackgroundDrawable = UiUtils.getThemeResourceId(getContext(), R.attr.headlineBackgroundDrawable);
    this.setBackgroundResource(headlineBackgroundDrawable);
    // Horizontal padding is given in raw pixels, not dp.
    this.setPadding(5, 0, 5, 0);
    int headlineTextSize = UiUtils.getThemeDimensionPixelSize(getContext(), R.attr.headlineTextSize);
    // COMPLEX_UNIT_PX is needed because getThemeDimensionPixelSize already returns pixels, and the
    // default unit would scale the value again.
    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, headlineTextSize);
    int headlineTextColor = UiUtils.getThemeColor(getContext(), R.attr.headlineTextColor);
    this.setTextColor(headlineTextColor);
    // Longer text is cut to one line and ends with an ellipsis.
    this.setMaxLines(1);
    this.setEllipsize(TextUtils.TruncateAt.END);
  }

}
