/*
 * A SeekBar that draws a text label near its top-left corner and records whether the user has
 * moved the thumb since a caller last reset that record. The constructor reads the label
 * attribute. initView then sets the paint, thumb, minimum height and top padding from the theme
 * and installs an internal change listener. setOnSeekBarChangeListener only stores the caller's
 * listener, and the internal listener forwards every callback to it after updating userDragged.
 */
package com.brideto.commonslib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import app.core.DefaultAttrs;
import app.core.ResourceIds;

import app.ui2.UiUtils;

@SuppressLint("AppCompatCustomView")
public class SeekBarWithLabel extends SeekBar {
    /**
     * Can become null when the label attribute is absent, since TypedArray.getString returns null
     * in that case. onDraw then draws nothing.
     */
    private String label = "";
    private Paint labelPaint = new Paint();

    private int bottomPadding = 0;
    private int leftPadding = 0;
    private OnSeekBarChangeListener userListener = null;
    private boolean userDragged = false;

    private void initView() {
        labelPaint.setColor( UiUtils.getThemeColor(getContext(), DefaultAttrs.seekBarLabelColor) );
        labelPaint.setTextSize( UiUtils.getThemeDimensionPixelSize(getContext(), DefaultAttrs.seekBarLabelTextSize) );
        labelPaint.setAntiAlias(true);

        this.setThumb( UiUtils.getDrawable(getContext(), UiUtils.getThemeResourceId(getContext(), android.R.attr.thumb)) );
        this.setMinimumHeight( UiUtils.getThemeDimensionPixelSize(getContext(), DefaultAttrs.seekBarMinHeight) );

        // Reserves 20 dp of top padding for the label, but only when no top padding was set by XML
        // or style.
        if(getPaddingTop() == 0) {
            setPadding(getPaddingLeft(), UiUtils.dpToPixels(getContext(), 20), getPaddingRight(), getPaddingBottom());
        }

        // Both paddings are captured once here, so later padding changes do not move the label.
        bottomPadding = getPaddingBottom();
        leftPadding = getPaddingLeft();

        // Calls super because this class's own override only stores the listener and would never
        // install this one.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    // Raised on any user-originated change and stays true until readProgress or
                    // setProgressValue is called with true.
                    userDragged = true;
                }
                if(userListener != null) {
                    userListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(userListener != null) {
                    userListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(userListener != null) {
                    userListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    private void readLabelAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceIds.SeekBarWithLabel);
        label = a.getString(ResourceIds.SeekBarWithLabel_label);
        a.recycle();
    }

    public SeekBarWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);

        readLabelAttributes(attrs);
        initView();
    }


    /**
     * Passing true returns the progress and clears the drag record in one call, which suits
     * callers that poll for user changes.
     */
    public int readProgress(boolean resetUserDragged) {
        if(resetUserDragged) {
            userDragged = false;
        }
        return super.getProgress();
    }

    public boolean isUserDragged() {
        return userDragged;
    }

    public void setProgressValue(int progress, boolean resetUserDragged) {
        super.setProgress(progress);
        if(resetUserDragged) {
            userDragged = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.translate(0, 0);
        if(label != null) {
            // y is the text baseline: the text size plus half the bottom padding. For example, 14
            // px text and 8 px bottom padding give y = 18.
            int y_padding = bottomPadding / 2;
            int y = (int)labelPaint.getTextSize() + y_padding;
            canvas.drawText(label, leftPadding, y, labelPaint);
        }
    }

    public void setLabel(String newLabel) {
        this.label = newLabel;
        invalidate();
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // The listener is only stored. The internal listener installed in initView keeps receiving
        // events and forwards them to it.
        this.userListener = l;
    }
}
