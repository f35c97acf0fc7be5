/*
 * Holds the color as HSV plus a separate alpha, draws a saturation/value square, a hue bar and an
 * optional alpha bar, and maps touches in those areas back to HSV or alpha. The area rectangles
 * are recomputed from the view size before every draw. A touch stays bound to the area where it
 * went down until it ends, so dragging outside that area clamps to its edge instead of switching
 * areas. Each touch step redraws and reports getColor to the listener.
 */
package com.brideto.cashbox.view.general.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Color wheel replacement: a saturation/value square for the current hue, a hue bar on the right
 * and, if visible, an alpha bar below. Touching a part changes the color and reports it.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    /**
     * Hue stops from top to bottom, 360 down to 0, both ends red; this matches the marker and
     * touch mapping, where the top of the bar is hue 360.
     */
    private static final int[] HUE_COLORS = {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF svRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();
    /**
     * Hue in degrees 0 to 360, saturation and value 0 to 1.
     */
    private final float[] hsv = {0f, 0f, 0f};
    private int alpha = 0xFF;
    private boolean alphaSliderVisible = false;
    private OnColorChangedListener listener;
    private RectF touchedRect;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3f);
        markerPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        // Alpha is kept apart because the HSV conversion ignores it; getColor joins them again.
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // Without a width limit the view takes 240 dp. Height is 95 % of the width with the
            // alpha bar and 85 % without, e.g. 240 dp wide gives 204 dp high.
            width = (int) (getResources().getDisplayMetrics().density * 240);
        }
        int height = (int) (width * (alphaSliderVisible ? 0.95f : 0.85f));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Bars are 10 % of the width and gaps 4 %. Example w = 400: the square spans 0 to 344, the
        // hue bar 360 to 400; with the alpha bar the square and hue bar end at h - 56 and the
        // alpha bar spans h - 40 to h.
        float gap = w * 0.04f;
        float bar = w * 0.1f;
        float bottom = alphaSliderVisible ? h - bar - gap : h;
        svRect.set(0, 0, w - bar - gap, bottom);
        hueRect.set(w - bar, 0, w, bottom);
        alphaRect.set(0, h - bar, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputed here because setAlphaSliderVisible changes the split of the areas without a
        // size change that would call onSizeChanged.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        int hueColor = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        // A vertical white-to-black gradient multiplied with a horizontal white-to-hue gradient
        // gives white top left, the pure hue top right and black along the bottom.
        Shader value = new LinearGradient(svRect.left, svRect.top, svRect.left, svRect.bottom, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
        Shader saturation = new LinearGradient(svRect.left, svRect.top, svRect.right, svRect.top, 0xFFFFFFFF, hueColor, Shader.TileMode.CLAMP);
        paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(svRect, paint);
        paint.setShader(new LinearGradient(hueRect.left, hueRect.top, hueRect.left, hueRect.bottom, HUE_COLORS, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        if (alphaSliderVisible) {
            int opaque = Color.HSVToColor(hsv);
            // The alpha bar runs from the opaque color on the left to fully transparent on the
            // right, matching the touch mapping alpha = (1 - fx) * 255.
            paint.setShader(new LinearGradient(alphaRect.left, alphaRect.top, alphaRect.right, alphaRect.top, opaque, opaque & 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
        }
        paint.setShader(null);

        // Marker positions are the inverse of the touch mapping, so a marker sits where the touch
        // that set the value landed.
        canvas.drawCircle(svRect.left + hsv[1] * svRect.width(), svRect.top + (1f - hsv[2]) * svRect.height(), 8f, markerPaint);
        float hueY = hueRect.top + (1f - hsv[0] / 360f) * hueRect.height();
        canvas.drawLine(hueRect.left, hueY, hueRect.right, hueY, markerPaint);
        if (alphaSliderVisible) {
            float alphaX = alphaRect.left + (1f - alpha / 255f) * alphaRect.width();
            canvas.drawLine(alphaX, alphaRect.top, alphaX, alphaRect.bottom, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The area is chosen only on ACTION_DOWN, in the order square, hue bar, alpha bar;
            // later events of the gesture reuse it.
            touchedRect = svRect.contains(x, y) ? svRect : hueRect.contains(x, y) ? hueRect
                    : alphaSliderVisible && alphaRect.contains(x, y) ? alphaRect : null;
        }
        if (touchedRect == null) {
            return super.onTouchEvent(event);
        }
        // Fractions are clamped to 0..1. Example: hue bar 200 px high, touch at y = 50 from its
        // top gives fy 0.25 and hue (1 - 0.25) * 360 = 270.
        float fx = Math.max(0f, Math.min(1f, (x - touchedRect.left) / touchedRect.width()));
        float fy = Math.max(0f, Math.min(1f, (y - touchedRect.top) / touchedRect.height()));
        if (touchedRect == svRect) {
            hsv[1] = fx;
            hsv[2] = 1f - fy;
        } else if (touchedRect == hueRect) {
            hsv[0] = (1f - fy) * 360f;
        } else {
            // The result is truncated: fx 0 gives 255 (opaque), fx 1 gives 0.
            alpha = (int) ((1f - fx) * 255);
        }
        invalidate();
        if (listener != null) {
            listener.onColorChanged(getColor());
        }
        // The final up still sets the value above; clearing afterwards makes the next gesture pick
        // its area afresh.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touchedRect = null;
        }
        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }
}
