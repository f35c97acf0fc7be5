/*
 * Button that drops any click arriving less than 1500 ms after the previous click attempt and
 * returns false for it.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

public class ButtonImproved extends Button {
	private long lastClickTime = 0;

	public ButtonImproved(Context context) {
		super(context);
	}

	@Override
	public boolean performClick() {
		// prevent double clicking on buttons
		long currentClickTime = System.currentTimeMillis();
		long clickDelay = currentClickTime - lastClickTime;
		// A suppressed click also resets the timestamp, so with clicks at 0, 1000 and 2000 ms only
		// the first gets through; a 1.5 s pause is needed before the next one counts.
		if (clickDelay < 1500) {
			Log.w("Speedy", "Button was clicked multiple times. Suppress double click.");
			lastClickTime = currentClickTime;
			return false;
		}
		lastClickTime = currentClickTime;
		return super.performClick();
	}

	public ButtonImproved(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
