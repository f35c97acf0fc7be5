/*
 * Extends TextView so compound drawables are drawn at a set width and height and tinted from a
 * color state list. Sizes come first from theme dimensions and then from XML attributes. Each path
 * that sets drawables ends in the overridden setCompoundDrawables, which resizes their bounds and
 * reapplies the tint as a SRC_ATOP color filter. drawableStateChanged recomputes that filter for
 * the current view state, so the tint follows states such as pressed or disabled. setDrawableSize
 * and setDrawableColor store new values and push them onto the drawables already set.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import app.core.DefaultAttrs;
import app.core.ResourceIds;

import app.ui2.UiUtils;

public class TextViewWithScaledImage extends TextView {
    /**
     * A value of zero or less means a drawable keeps its current bounds in that dimension; -1
     * lasts only until loadDefaultDrawableSize runs in each constructor.
     */
    private int drawableWidth = -1;
    private int drawableHeight = -1;
    /**
     * Null means no color filter; setCompoundDrawables then passes a null filter to the new
     * drawables.
     */
    private ColorStateList drawableTint = null;

    // =============================================================================================================
    public TextViewWithScaledImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Theme defaults come first. readDrawableAttributes then overwrites a size only where the
        // XML sets that attribute; where it is missing, the theme default
        // is kept.
        loadDefaultDrawableSize();
        readDrawableAttributes(attrs);
    }

    // =============================================================================================================
    public TextViewWithScaledImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadDefaultDrawableSize();
        readDrawableAttributes(attrs);
    }

    // =============================================================================================================
    public TextViewWithScaledImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDefaultDrawableSize();
        readDrawableAttributes(attrs);
    }

    // =============================================================================================================
    public TextViewWithScaledImage(Context context) {
        super(context);
        // No attribute set here, so only the theme sizes apply and the tint stays null.
        loadDefaultDrawableSize();
    }

    // =============================================================================================================
    private static void applyColorFilter(Drawable drawable, ColorFilter colorFilter) {
        // mutate gives the drawable its own state, so the filter does not also recolor other
        // drawables loaded from the same resource.
        drawable.mutate().setColorFilter(colorFilter);
    }

    // =============================================================================================================
    private void loadDefaultDrawableSize() {
        drawableHeight = UiUtils.getThemeDimensionPixelSize(getContext(), DefaultAttrs.scaledImageDrawableHeight);
        drawableWidth = UiUtils.getThemeDimensionPixelSize(getContext(), DefaultAttrs.scaledImageDrawableWidth);
    }

    // =============================================================================================================
    private void readDrawableAttributes(AttributeSet attrs) {
        TypedArray themeAttributes = getContext().obtainStyledAttributes(attrs, ResourceIds.TextViewWithScaledImage);
        // The current field values serve as defaults, so a theme size survives when the XML omits
        // the attribute.
        drawableWidth = themeAttributes.getDimensionPixelSize(ResourceIds.TextViewWithScaledImage_drawableWidth, drawableWidth);
        drawableHeight = themeAttributes.getDimensionPixelSize(ResourceIds.TextViewWithScaledImage_drawableHeight, drawableHeight);
        drawableTint = themeAttributes.getColorStateList(ResourceIds.TextViewWithScaledImage_drawableTint);
        themeAttributes.recycle();

        Drawable[] drawable = getCompoundDrawables();
        // Setting the existing drawables again runs them through the overridden
        // setCompoundDrawables with the sizes and tint just read.
        setCompoundDrawables(drawable[0], drawable[1], drawable[2], drawable[3]);
    }

    // =============================================================================================================
    private void setDrawableColorInternal(ColorFilter colorFilter) {
        Drawable[] drawables = getCompoundDrawables();
        for (int i = 0; i < 4; i++) {
            if (drawables[i] != null) {
                applyColorFilter(drawables[i], colorFilter);
                // Requests a redraw of this drawable so the new filter becomes visible.
                invalidateDrawable(drawables[i]);
            }
        }
    }

    // =============================================================================================================
    public void setDrawableSize(int drawableWidth, int drawableHeight) {
        this.drawableHeight = drawableHeight;
        this.drawableWidth = drawableWidth;
        Drawable[] drawable = getCompoundDrawables();
        // With no drawables there is nothing to resize; the stored sizes still apply to drawables
        // set later.
        if (drawable[0] != null || drawable[1] != null || drawable[2] != null || drawable[3] != null) {
            setCompoundDrawables(drawable[0], drawable[1], drawable[2], drawable[3]);
        }
    }

    // =============================================================================================================
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        ColorFilter colorFilter = null;
        if (drawableTint != null) {
            // Picks the color for the current state set, with black when no entry matches;
            // SRC_ATOP keeps the drawable's shape and alpha while replacing its color.
            int color = drawableTint.getColorForState(getDrawableState(), Color.BLACK);
            colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        setDrawableColorInternal(colorFilter);
    }

    // =============================================================================================================
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Each dimension is applied on its own and falls back to the drawable's current bounds.
        // Example: width 24, height -1 and a drawable bounded (0,0,48,32) give new bounds
        // (0,0,24,32).
        if (drawableWidth > 0 || drawableHeight > 0) {
            if (left != null) {
                left.setBounds(0, 0, drawableWidth > 0 ? drawableWidth : left.getBounds().right,
                               drawableHeight > 0 ? drawableHeight : left.getBounds().bottom);
            }
            if (top != null) {
                top.setBounds(0, 0, drawableWidth > 0 ? drawableWidth : top.getBounds().right,
                              drawableHeight > 0 ? drawableHeight : top.getBounds().bottom);
            }
            if (right != null) {
                right.setBounds(0, 0, drawableWidth > 0 ? drawableWidth : right.getBounds().right,
                                drawableHeight > 0 ? drawableHeight : right.getBounds().bottom);
            }
            if (bottom != null) {
                bottom.setBounds(0, 0, drawableWidth > 0 ? drawableWidth : bottom.getBounds().right,
                                 drawableHeight > 0 ? drawableHeight : bottom.getBounds().bottom);
            }
        }
        super.setCompoundDrawables(left, top, right, bottom);
        // Reapplies the stored tint, so the drawables passed in get the same filter as the ones
        // they replace.
        setDrawableColor(drawableTint);
    }

    // =============================================================================================================
    @SuppressWarnings({"WeakerAccess"})
    public void setDrawableColor(int color) {
        // A single color becomes a state list with that color for every state.
        setDrawableColor(ColorStateList.valueOf(color));
    }

    // =============================================================================================================
    public void setDrawableColor(ColorStateList colorStateList) {
        this.drawableTint = colorStateList;
        ColorFilter colorFilter = null;
        if (drawableTint != null) {
            int color = drawableTint.getColorForState(getDrawableState(), Color.BLACK);
            colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        setDrawableColorInternal(colorFilter);
    }
}
