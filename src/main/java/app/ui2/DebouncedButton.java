package app.ui2;

import android.content.Context;
import android.widget.Button;

import app.core.AppLog;

public class DebouncedButton extends Button {
    private long lastClickTime = 0;

    public DebouncedButton(Context context) {
        super(context);
    }

    /**
     * A click within 1000 ms of the previous attempt is dropped, and that attempt also restarts
     * the window. With taps at 0, 800 and 1600 ms, only the first fires. A suppressed click
     * returns false.
     */
    @Override
    public boolean performClick() {
        final long currentTime = System.currentTimeMillis();
        final long doubleClickThreshold = 1000;
        if (currentTime - lastClickTime < doubleClickThreshold) {
            AppLog.warnTagged("Speedy", "Button was clicked multiple times. Suppress double click.");
            lastClickTime = currentTime;
            return false; // Consume the second click
        }

        // If the time difference is not below the threshold, it's a new click
        lastClickTime = currentTime;
        return super.performClick(); // Allow the click
    }
}
