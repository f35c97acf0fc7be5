/*
 * An image button that calls its click listener once on touch-down and again while the finger
 * stays down. The touch listener fires the first call, then posts itself as a Runnable on a shared
 * Handler after 400 ms. Each run fires again and reposts every 100 ms, until an up, cancel,
 * hover-exit or outside event removes the pending callback.
 */
package com.brideto.commonslib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

@SuppressLint("AppCompatCustomView")
public class AutoRepeatButton extends ImageButton {
    private Handler handler = new Handler();
    private View.OnClickListener autoRepeatClickListener;


    public AutoRepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new RepeatTouchListener(this));
    }


    public void setOnAutoRepeatClickListener(View.OnClickListener listener) {
        autoRepeatClickListener = listener;
    }

    private class RepeatTouchListener implements OnTouchListener, Runnable {
        private View view;

        public RepeatTouchListener(View view) {
            this.view = view;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action==MotionEvent.ACTION_DOWN)
            {
                // The listener may be null or set later; the repeat timer is scheduled either way,
                // and each run checks again before calling it.
                if (autoRepeatClickListener != null) {
                    autoRepeatClickListener.onClick(view);
                }
                // Removing before posting means a second down event restarts the 400 ms delay
                // instead of starting a second repeat chain.
                handler.removeCallbacks(this);
                handler.postDelayed(this, 400);
            } else if (action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL || action==MotionEvent.ACTION_HOVER_EXIT || action==MotionEvent.ACTION_OUTSIDE) {
                handler.removeCallbacks(this);
            }
            // Touch events are never consumed
            return false;
        }

        @Override
        public void run() {
            if (autoRepeatClickListener != null) {
                autoRepeatClickListener.onClick(view);
            }
            handler.postDelayed(this, 100);
        }
    }
}
