/*
 * A LinearLayout box that draws a text label in its top-left corner and, when help text is set, a
 * help icon in its top-right corner; a press on that icon opens a dialog with the help text. The
 * constructor fixes the padding and drawing offsets, reads the label and help text from XML
 * attributes, and only then applies paint, minimum height, icon, background and padding. The
 * icon's bounds link onDraw and onTouchEvent: onDraw sets them and onTouchEvent tests presses
 * against them, so a press before the first draw is tested against the drawable's initial bounds.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import app.core.DefaultAttrs;
import app.core.DrawableResIds;
import app.core.ResourceIds;

import app.ui2.UiUtils;
import app.ui2.HtmlDialogs;

public class BoxWithLabel extends LinearLayout {
    private String labelText = "";
    private final Paint labelPaint = new Paint();
    private CharSequence helpText = "";
    private Drawable icon;
    /**
     * The 25 dp top padding keeps child views below the label that onDraw paints into that strip.
     */
    private final int paddingTop;
    private final int paddingBottom;
    private final int paddingLeft;
    private final int paddingRight;
    private final int iconSize;
    private final int iconInset;
    private final int labelX;
    private final int labelYOffset;

    public BoxWithLabel(final Context ctx, final AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public BoxWithLabel(final Context ctx, final AttributeSet attrs, final int defStyle) {
        super(ctx, attrs, defStyle);
        this.paddingTop = UiUtils.dpToPixels(ctx, 25);
        this.paddingBottom = UiUtils.dpToPixels(ctx, 2);
        this.paddingLeft = UiUtils.dpToPixels(ctx, 10);
        this.paddingRight = UiUtils.dpToPixels(ctx, 10);
        this.iconSize = UiUtils.getThemeDimensionPixelSize(ctx, DefaultAttrs.helpIconSize);
        this.iconInset = UiUtils.dpToPixels(ctx, 2);
        this.labelX = UiUtils.dpToPixels(ctx, 10);
        this.labelYOffset = UiUtils.dpToPixels(ctx, 5);

        if (attrs != null) {
            readAttributes(attrs);
        }
        initAppearance();
    }

    private void initAppearance() {
        labelPaint.setColor(UiUtils.getThemeColor(this.getContext(), DefaultAttrs.labelTextColor));
        labelPaint.setTextSize(UiUtils.getThemeDimensionPixelSize(this.getContext(), DefaultAttrs.labelTextSize));
        labelPaint.setAntiAlias(true);
        this.setMinimumHeight(UiUtils.getThemeDimensionPixelSize(this.getContext(), DefaultAttrs.boxMinHeight));
        this.icon = UiUtils.getDrawable(this.getContext(), DrawableResIds.helpIcon);
        this.setBackgroundResource(DrawableResIds.boxBackground);
        this.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);
    }

    private void readAttributes(final AttributeSet attrs) {
        final TypedArray a = this.getContext().obtainStyledAttributes(attrs, ResourceIds.boxWithLabel);
        // getString returns null when the attribute is absent, replacing the empty default; onDraw
        // and onTouchEvent both check for null.
        this.labelText = a.getString(ResourceIds.boxWithLabelLabel);
        this.helpText = a.getText(ResourceIds.boxWithLabelHelpText);
        // The TypedArray goes back to the framework once both values are copied out.
        a.recycle();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.translate(0, 0);

        // draw the label text
        if (this.labelText != null && this.labelText.length() > 0) {
            // The text baseline sits one text size plus an offset below the top; with a 30 px text
            // size and a 10 px offset, the baseline is at y = 40.
            final int textY = (int) this.labelPaint.getTextSize() + this.labelYOffset;
            canvas.drawText(this.labelText, this.labelX, textY, this.labelPaint);
        }

        // draw the help icon
        if (this.helpText != null && this.helpText.length() > 0) {
            // The icon is a square of iconSize pixels inset from the top-right corner; with width
            // 300, iconSize 40 and inset 4, the bounds are (256, 4, 296, 44).
            this.icon.setBounds(canvas.getWidth() - this.iconSize - this.iconInset, this.iconInset,
                    canvas.getWidth() - this.iconInset, this.iconSize + this.iconInset);
            this.icon.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A press is consumed only when it is an ACTION_DOWN inside the icon and help text exists;
        // every other event goes to the LinearLayout.
        if (this.helpText != null && this.helpText.length() > 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                final boolean touchedIcon = this.icon.getBounds().contains((int) event.getX(), (int) event.getY());
                if (touchedIcon) {
                    HtmlDialogs.showHtmlDialog(this.getContext(), this.helpText);
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public void setLabelText(final String text) {
        this.labelText = text;
        this.invalidate();
    }

    public void setHelpText(final CharSequence text) {
        // There is no invalidate here, so the icon appears or disappears only at the next redraw,
        // although presses react to the new text at once.
        this.helpText = text;
    }
}
