/*
 * Logs users in and out from strings that a reader delivers as keystrokes. Between startListening
 * and stopListening, handleKeyboardInput treats the logoff string as a logoff; any other string
 * selects the first active user for which hasMemoLine returns true. Either match is reported to
 * the listener and marks the input as consumed.
 */
package com.brideto.cashbox.model.devices.dallaskey;

import android.app.Activity;

import app.core.AppLog;
import app.devices.printing.ObjectStatus;
import app.model.User;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import java.util.List;

/**
 * Treiber für Standard Dallaskey-Kartenleser, die Ihre Daten als HID Tastaturanschlag senden
 */
public class DallaskeyDriverHIDStandard extends DeviceDriver implements DallaskeyDriver {
	private static final String LOGOFF_INPUTSTRING = "$logoff";
	private boolean isDriverActive = false;
	private DallaskeyDriver.Listener listener = null;
	@SuppressWarnings("FieldCanBeLocal")
	private Activity contextActivity = null;

	public DallaskeyDriverHIDStandard(String deviceAddress) {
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
		// While the driver is inactive, and for null or empty input, false is returned and the
		// input is left unconsumed.
		if(!isDriverActive) return false;
		if(inputString != null && inputString.length() != 0) {
			if(inputString.equals(LOGOFF_INPUTSTRING)) {
				AppLog.debugTagged("Speedy", "DallaskeyDriverHIDStandard.handleKeyboardInput: logoff detected!");
				if(listener != null) {
					listener.onLogoff();
				}
				// True is returned even without a listener, so the logoff string is consumed
				// either way.
				return true;
			}
			// The first active user in User.getAll() order wins; when no user matches, the method
			// falls through and returns false.
			for(User user : (List<User>) User.getAll()) {
				if(user.getStatus() == ObjectStatus.ACTIVE && user.hasMemoLine(inputString)) {
					AppLog.debugTagged("Speedy", "DallaskeyDriverHIDStandard.handleKeyboardInput: login detected!");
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
