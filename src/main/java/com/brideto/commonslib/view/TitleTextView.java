/*
 * A single-line title label that styles itself in its constructor: title background, 10 dp
 * horizontal and 3 dp vertical padding, vertically centered large text cut with an end ellipsis,
 * and a 15 dp gap before compound drawables.
 */
package com.brideto.commonslib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import app.core.DrawableResIds;
import app.ui2.UiUtils;

@SuppressLint("AppCompatCustomView")
public class TitleTextView extends TextView {
    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }


    private void applyStyle() {
        setBackgroundResource(DrawableResIds.titleBackground);
        setPadding(UiUtils.dpToPx(10), UiUtils.dpToPx(3), UiUtils.dpToPx(10), UiUtils.dpToPx(3));
        setGravity(Gravity.CENTER_VERTICAL);
        setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        setCompoundDrawablePadding(UiUtils.dpToPx(15));
    }
}
