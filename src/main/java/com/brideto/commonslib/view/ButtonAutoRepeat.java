/*
 * A button that calls the auto-repeat listener once when pressed, then again after 400 ms and
 * every 100 ms after that, until release, cancel or disabling. For a press at t = 0, calls happen
 * at 0, 400, 500, 600 ms and so on. A single object serves as both the touch listener and the
 * repeating Runnable on a shared Handler, so removeCallbacks(this) cancels whatever repeat is
 * pending.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ButtonAutoRepeat extends ButtonWithScaledImage {
    private View.OnClickListener autoRepeatListener;
    private Handler             repeatHandler = new android.os.Handler();
    public ButtonAutoRepeat(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(new RepeatingTouchListener(this));
    }

    public void setOnAutoRepeatClickListener(View.OnClickListener listener) {
        autoRepeatListener = listener;
    }

    private class RepeatingTouchListener implements OnTouchListener, Runnable {
        private View targetView;
        public RepeatingTouchListener(View v) {
            this.targetView = v;
        }

        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (autoRepeatListener != null) {
                        autoRepeatListener.onClick(this.targetView);
                    }
                    // Clearing before posting leaves at most one pending repeat, even when two
                    // ACTION_DOWN events arrive without an ACTION_UP between them.
                    repeatHandler.removeCallbacks(this);
                    repeatHandler.postDelayed(this, 400);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_HOVER_EXIT:
                case MotionEvent.ACTION_OUTSIDE:
                    repeatHandler.removeCallbacks(this);
                    break;
            }
            // Returning false lets the button still handle the event, so its pressed state and
            // ordinary click listener keep working.
            return false;
        }

        @Override
        public void run() {
            // Once the view is disabled it gets no touches, so no ACTION_UP stops the chain; it ends here.
            if (!this.targetView.isEnabled()) {
                return;
            }
            if (autoRepeatListener != null) {
                autoRepeatListener.onClick(this.targetView);
            }
            // The runnable reschedules itself, so only the stopping actions in onTouch or a
            // disabled view end the chain.
            repeatHandler.postDelayed(this, 100);
        }
    }
}
