package com.brideto.commonslib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import lib.core.commons.BackgroundResources;

@SuppressLint("AppCompatCustomView")
public class TitleTextView extends TextView {
    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }


    /**
     * This runs after super, so these values override the same attributes set in layout XML.
     */
    private void applyStyle() {
        setBackgroundResource(BackgroundResources.titleBackground);
        // 10 dp left and right and 3 dp top and bottom, converted to pixels for the screen
        // density.
        setPadding(ViewUtils.dpToPx(10), ViewUtils.dpToPx(3), ViewUtils.dpToPx(10), ViewUtils.dpToPx(3));
        setGravity(Gravity.CENTER_VERTICAL);
        setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        setCompoundDrawablePadding(ViewUtils.dpToPx(15));
    }
}
