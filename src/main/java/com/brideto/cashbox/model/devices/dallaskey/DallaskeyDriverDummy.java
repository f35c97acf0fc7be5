/*
 * No-op Dallas key driver: starting and stopping listening do nothing, and keyboard input is never
 * consumed, so no login or logoff events are ever reported.
 */
package com.brideto.cashbox.model.devices.dallaskey;

import android.app.Activity;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

public class DallaskeyDriverDummy extends DeviceDriver implements DallaskeyDriver {

	public DallaskeyDriverDummy(String deviceAddress) {
		super(deviceAddress);
	}

	@Override
	public boolean handleKeyboardInput(String inputString) {
		return false;
	}

	@Override
	public void startListening(Activity activityContext, Listener callbackListener) {

	}

	@Override
	public void stopListening() {
	}
}
