/*
 * Forwards drawing, sizing, state, tint and filter calls to a held Drawable and registers itself
 * as that Drawable's callback, so redraw and scheduling requests from the inner drawable are
 * raised again as this wrapper's own. Subclasses change behaviour by overriding individual
 * forwarding methods. The forwarding methods dereference the wrapped drawable, so it must be
 * non-null when they are called.
 */
package ui.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

/**
 * Drawable that forwards all calls to a wrapped Drawable.
 */
public abstract class DrawableWrapper extends Drawable implements Drawable.Callback {
    private Drawable wrapped;

    public DrawableWrapper(Drawable wrapped) {
        setWrapped(wrapped);
    }

    /**
     * Return the wrapped Drawable
     */
    public Drawable getWrapped() {
        return wrapped;
    }

    /**
     * Set the wrapped Drawable
     */
    public void setWrapped(Drawable wrapped) {
        // Detaches the previous drawable so its later invalidations no longer reach this wrapper
        // after it is replaced.
        if (this.wrapped != null) {
            this.wrapped.setCallback(null);
        }
        this.wrapped = wrapped;
        if (this.wrapped != null) {
            // Becoming the callback is what routes the inner drawable's invalidate and schedule
            // requests into the methods below.
            this.wrapped.setCallback(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        wrapped.draw(canvas);
    }

    @Override
    public int getChangingConfigurations() {
        return wrapped.getChangingConfigurations();
    }

    @Override
    public Drawable getCurrent() {
        return wrapped.getCurrent();
    }

    @Override
    public int getIntrinsicHeight() {
        return wrapped.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrapped.getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return wrapped.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        return wrapped.getMinimumWidth();
    }

    @Override
    public int getOpacity() {
        return wrapped.getOpacity();
    }

    @Override
    public boolean getPadding(Rect padding) {
        return wrapped.getPadding(padding);
    }

    @Override
    public int[] getState() {
        return wrapped.getState();
    }

    @Override
    public Region getTransparentRegion() {
        return wrapped.getTransparentRegion();
    }

    @Override
    public void invalidateDrawable(Drawable self) {
        // The request is passed up as this wrapper's own, reaching whatever callback holds the
        // wrapper; without it the inner drawable's changes would not be redrawn.
        invalidateSelf();
    }

    @Override
    public boolean isAutoMirrored() {
        return wrapped.isAutoMirrored();
    }

    @Override
    public boolean isStateful() {
        return wrapped.isStateful();
    }

    @Override
    public void jumpToCurrentState() {
        wrapped.jumpToCurrentState();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Bounds set on the wrapper are copied to the inner drawable so it draws inside the same
        // rectangle.
        wrapped.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // The inner drawable's answer decides whether the level change is treated as requiring a
        // redraw.
        return wrapped.setLevel(level);
    }

    @Override
    public void scheduleDrawable(Drawable self, Runnable what, long when) {
        // Scheduling is forwarded through the wrapper's own callback, since the inner drawable's
        // callback is this wrapper.
        scheduleSelf(what, when);
    }

    @Override
    public void setAlpha(int alpha) {
        wrapped.setAlpha(alpha);
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        wrapped.setAutoMirrored(mirrored);
    }

    @Override
    public void setChangingConfigurations(int configs) {
        wrapped.setChangingConfigurations(configs);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        wrapped.setColorFilter(cf);
    }

    @Override
    public void setDither(boolean dither) {
        wrapped.setDither(dither);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        wrapped.setFilterBitmap(filter);
    }

    @Override
    public void setHotspot(float x, float y) {
        wrapped.setHotspot(x, y);
    }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        wrapped.setHotspotBounds(left, top, right, bottom);
    }

    @Override
    public boolean setState(int[] stateSet) {
        return wrapped.setState(stateSet);
    }

    @Override
    public void setTint(int tint) {
        wrapped.setTint(tint);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        wrapped.setTintList(tint);
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        wrapped.setTintMode(tintMode);
    }


    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // super runs first to update the wrapper's own visibility flag; with changed on the right
        // of ||, wrapped.setVisible is always evaluated, and the result is true if either changed.
        boolean changed = super.setVisible(visible, restart);
        return wrapped.setVisible(visible, restart) || changed;
    }

    @Override
    public void unscheduleDrawable(Drawable self, Runnable what) {
        // Mirrors scheduleDrawable so callbacks scheduled through the wrapper can be cancelled the
        // same way.
        unscheduleSelf(what);
    }
}
