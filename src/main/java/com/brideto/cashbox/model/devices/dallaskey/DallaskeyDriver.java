/*
 * Contract for Dallas key readers: listening starts with an activity and a listener for login and
 * logoff events, and keystroke-based readers report whether handleKeyboardInput consumed a string.
 */
package com.brideto.cashbox.model.devices.dallaskey;

import android.app.Activity;

import app.model.User;

/**
 * Interface für die Kommunikation mit einem Dallaskey-Leser
 */
public interface DallaskeyDriver {
	void startListening(Activity activityContext, Listener callbackListener);

	void stopListening();

	public boolean handleKeyboardInput(String dallaskeyString);

	public static interface Listener {
		void onLogin(User activeUser, String inputString);

		void onLogoff();
	}
}
