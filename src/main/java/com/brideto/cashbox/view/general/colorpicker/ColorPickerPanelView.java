/*
 * Paints one color as a filled rectangle inside the view's padding and keeps both the int color
 * and a text form of it. setColorString parses the text but stores it verbatim, while setColor
 * stores a formatted text; the getters with setAsOriginal move the baseline used by
 * isColorChanged.
 */
package com.brideto.cashbox.view.general.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.util.Utility;

/**
 * Swatch showing one color. The color set with setAsOriginal is the baseline for isColorChanged;
 * the color string is kept as it was set, so an empty string stays empty.
 */
public class ColorPickerPanelView extends View {
    private final Paint paint = new Paint();
    /**
     * Color and baseline start equal, so a fresh panel reports no change.
     */
    private int color = 0xFF000000;
    private int originalColor = 0xFF000000;
    private String colorString = "";

    public ColorPickerPanelView(Context context) {
        this(context, null);
    }

    public ColorPickerPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Text that is no color gives 0 (transparent).
     */
    public static int parseColor(String colorText) {
        return Utility.parseColor(colorText, 0);
    }

    public static String formatColor(int color) {
        return Utility.toHexColor(color, true, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(color);
        canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), paint);
    }

    public void setColor(int color) {
        setColor(color, false);
    }

    public void setColor(int color, boolean setAsOriginal) {
        this.color = color;
        this.colorString = formatColor(color);
        if (setAsOriginal) {
            originalColor = color;
        }
        invalidate();
    }

    public int getColor(boolean setAsOriginal) {
        if (setAsOriginal) {
            originalColor = color;
        }
        return color;
    }

    public void setColorString(String colorString) {
        // The order matters: setColor first writes the formatted text, which the next line
        // replaces with the caller's text. Example: text that is no color parses to 0, yet
        // colorString keeps the given text instead of the formatted transparent value.
        setColor(parseColor(colorString));
        this.colorString = colorString;
    }

    public String getColorString(boolean setAsOriginal) {
        // Called only for its baseline side effect; the returned int is not used.
        getColor(setAsOriginal);
        return colorString;
    }

    public boolean isColorChanged() {
        return color != originalColor;
    }
}
