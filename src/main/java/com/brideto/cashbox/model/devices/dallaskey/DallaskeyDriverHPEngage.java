/*
 * Applies the same keystroke-driven login and logoff flow as the HID standard driver, differing
 * only in the string that signals a logoff. Input is handled only between startListening and
 * stopListening; a matching active user or the logoff string is reported to the listener and the
 * input is consumed.
 */
package com.brideto.cashbox.model.devices.dallaskey;

import android.app.Activity;

import app.core.AppLog;
import app.devices.printing.ObjectStatus;
import app.model.User;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import java.util.List;

/**
 * Treiber für den Dallaskey-Kartenleser von HP Engage
 */
public class DallaskeyDriverHPEngage extends DeviceDriver implements DallaskeyDriver {
	private static final String LOGOFF_INPUTSTRING = "$DALL";
	private boolean isDriverActive = false;
	private DallaskeyDriver.Listener listener = null;
	@SuppressWarnings("FieldCanBeLocal")
	private Activity contextActivity = null;

	public DallaskeyDriverHPEngage(String deviceAddress) {
		super(deviceAddress);
	}

	@Override public void startListening(Activity activityContext, DallaskeyDriver.Listener callbackListener) {
		this.contextActivity = activityContext;
		this.listener = callbackListener;
		isDriverActive = true;
	}

	@Override public void stopListening() {
		isDriverActive = false;
	}

	@Override public boolean handleKeyboardInput(String inputString) {
		// While inactive, and for null or empty input, the input is not consumed.
		if(!isDriverActive) return false;
		if(inputString != null && inputString.length() != 0) {
			if(inputString.equals(LOGOFF_INPUTSTRING)) {
				AppLog.debugTagged("Speedy", "DallaskeyDriverHPEngage.handleKeyboardInput: logoff detected!");
				if(listener != null) {
					listener.onLogoff();
				}
				return true;
			}
			// The first active user in User.getAll() order for which hasMemoLine returns true
			// triggers the login; with no match, false is returned.
			for(User user : (List<User>) User.getAll()) {
				if(user.getStatus() == ObjectStatus.ACTIVE && user.hasMemoLine(inputString)) {
					AppLog.debugTagged("Speedy", "DallaskeyDriverHPEngage.handleKeyboardInput: login detected!");
					if(listener != null) {
						listener.onLogin(user, inputString);
					}
					return true;
				}
			}
		}
		return false;
	}
}
