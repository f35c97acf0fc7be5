/*
 * Styles a single-line dialog title from theme values. The constructor applies the background,
 * text size and minimum height from the theme, fixed padding, and an ellipsis at the end of long
 * text. Compound drawables are tinted with the current text color at construction and again after
 * each setCompoundDrawablesWithIntrinsicBounds call, so icons set later match the title text.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import app.core.DefaultAttrs;

import app.ui2.UiUtils;

/**
 * A title-text view for dialogs with customized padding, text-size and background-material.
 */
public class TitleDialogTextView extends TextViewWithScaledImage {
    // XML-constructor
    // =============================================================================================================
    public TitleDialogTextView(Context context, AttributeSet attrs) {
        // A style attribute of 0 means no default style attribute, so the parent reads sizes and
        // tint only from the theme and the given attributes.
        this(context, attrs, 0);
    }

    // =============================================================================================================
    public TitleDialogTextView(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);

        int titleDialogTextSizeFromTheme = UiUtils.getThemeDimensionPixelSize(getContext(), DefaultAttrs.titleDialogTextSize);
        int hLeftRightPadding = UiUtils.dpToPixels(getContext(), 10);
        int vTopBottomPadding = UiUtils.dpToPixels(getContext(), 5);
        int backgroundResId = UiUtils.getThemeResourceId(getContext(), DefaultAttrs.titleDialogBackground);

        setBackgroundResource(backgroundResId);
        setPadding(hLeftRightPadding, vTopBottomPadding, hLeftRightPadding, vTopBottomPadding);
        setGravity(Gravity.CENTER_VERTICAL);
        // The theme size is read as pixels, so the unit must be PX; the default SP unit would
        // scale it a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, titleDialogTextSizeFromTheme);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        //noinspection SuspiciousNameCombination
        setMinHeight(UiUtils.getThemeDimensionPixelSize(getContext(), DefaultAttrs.titleDialogMinHeight));
        // Tints drawables given by XML attributes, which are already set when the parent
        // constructor returns.
        tintCompoundDrawables();
    }

    // =============================================================================================================
    private void tintCompoundDrawables() {
        Drawable[] drawables = getCompoundDrawables();

        if (drawables[0] != null) {
            // setTint uses the text color at call time; a later change of text color reaches the
            // icons only when drawables are set again.
            drawables[0].setTint(getCurrentTextColor());
        }
        if (drawables[1] != null) {
            drawables[1].setTint(getCurrentTextColor());
        }
        if (drawables[2] != null) {
            drawables[2].setTint(getCurrentTextColor());
        }
        if (drawables[3] != null) {
            drawables[3].setTint(getCurrentTextColor());
        }
    }

    // =============================================================================================================
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        // Drawables set through this path get the same tint as those present at construction.
        tintCompoundDrawables();
    }

    // =============================================================================================================
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        tintCompoundDrawables();
    }
}
