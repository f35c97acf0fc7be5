/*
 * Routes every customer-display request through one shared manager that looks up the configured
 * driver on each call and remembers the last screen it put up, so repeated welcome, exit and clear
 * requests become no-ops. The driver type is read from settings only at edition feature level 2 or
 * 3; otherwise, or when the lookup throws, the NONE type is used. Showing the exit screen posts a
 * delayed callback that brings back the welcome screen, and clearing, totals, positions and test
 * messages cancel that pending callback. reset() clears the display and shuts the driver down
 * shortly afterwards.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.os.Handler;

import app.core.AppLog;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

/**
 * Der Manager für die Kundendisplay-Treiber. Er stellt sicher, dass der Treiber nur bei tatsächlichen Änderungen gewechselt wird etc.
 */
public class CustomerDisplayManager implements CustomerDisplay {
	/**
	 * Last screen this manager put on the display, used to skip redundant driver calls; OTHER
	 * marks content that any later request may replace, and NOTHING is the state after
	 * construction or reset.
	 */
	private enum DisplayState {
		NOTHING, WELCOME_SCREEN, EXIT_SCREEN, CLEAR_DISPLAY, SHOW_RECEIPT_TOTAL, OTHER
	}
	/**
	 * A Handler built without a Looper argument binds to the Looper of the constructing thread,
	 * which is the thread that first calls getInstance(), so the timed callbacks run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * One shared Runnable instance, so that removeCallbacks in cancelWelcomeScreen can find and
	 * drop the exact callback that scheduleWelcomeScreen posted.
	 */
	private final Runnable welcomeRunnable = new Runnable() {
		@Override
		public void run() {
			onWelcomeTimeout();
		}
	};

	/**
	 * Driver handed out by the previous lookup; kept so that a lookup returning a different object
	 * can shut the old one down.
	 */
	private DeviceDriver driver = null;
	private DisplayState displayState = DisplayState.NOTHING;

	/**
	 * Holder idiom: the singleton is created when the holder class is first initialised, which the
	 * JVM performs once even under concurrent access.
	 */
	private abstract static class SingletonHolder {
		private static final CustomerDisplayManager instance = new CustomerDisplayManager();

		static CustomerDisplayManager getInstance() {
			return instance;
		}
	}

	public static CustomerDisplayManager getInstance() {
		return SingletonHolder.getInstance();
	}

	/**
	 * Gibt einen konfigurierten Treiber, ggf. einen Dummytreiber zurück
	 * @return Der Treiber für das Kundendisplay
	 */
	private CustomerDisplay getDisplayDriver() {
		// Stays NONE when the edition level is neither 2 nor 3 or when no type label equals the
		// stored setting.
		CustomerDisplayDriverType customerDisplayDriverType = CustomerDisplayDriverType.NONE;
		int featureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
		if(featureLevel == 3 || featureLevel == 2) {
			// There is no break, so if two types had the same label, the later one in values()
			// order would win.
			for(CustomerDisplayDriverType type : CustomerDisplayDriverType.values()) {
				if(Setting.CUSTOMER_DISPLAY_DRIVER_TYPE.getValue().equals(type.getAddressLabel())) {
					customerDisplayDriverType = type;
				}
			}
		}

		try {
			DeviceDriver driverNew = DeviceDriver.getBufferedInstance(customerDisplayDriverType, Setting.CUSTOMER_DISPLAY_DRIVER_ADDRESS.getValue());
			// The previous driver is shut down only when it exists and the new lookup returned a
			// different object; the same object is reused untouched.
			if(driverNew != driver && driver != null) { // Leftovers cleaning
				driver.shutdown();
			}
			driver = driverNew;
			// The cast requires the type's driver class to implement CustomerDisplay; a
			// ClassCastException lands in the catch below and yields the NONE driver.
			return (CustomerDisplay) driverNew;
		} catch(Exception e) {
			AppLog.errorThrowable("CustomerDisplayManager.getDisplayDriver: Failed to get driver instance for " + Setting.CUSTOMER_DISPLAY_DRIVER_TYPE.getValue() + ".", e);
			return (CustomerDisplay) DeviceDriver.getBufferedInstance(CustomerDisplayDriverType.NONE, "");
		}
	}

	/**
	 * The state is set to OTHER first because showWelcomeScreen returns early while the state is
	 * still EXIT_SCREEN.
	 */
	private void onWelcomeTimeout() {
		displayState = DisplayState.OTHER;
		showWelcomeScreen();
	}

	@Override public void clearDisplay() {
		// The state changes only after the driver call succeeds, so a failed clear is retried on
		// the next call instead of being skipped.
		if(displayState == DisplayState.CLEAR_DISPLAY) {
			return;
		}
		// Drops a pending welcome callback so that it cannot overwrite the cleared display.
		cancelWelcomeScreen();
		try {
			getDisplayDriver().clearDisplay();
			displayState = DisplayState.CLEAR_DISPLAY;
		} catch(Exception e) {
			AppLog.errorThrowable("CustomerDisplayManager.clearDisplay: error.", e);
		}
	}

	/**
	 * Passed straight to the driver; the remembered state is neither checked nor changed.
	 */
	@Override public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
		try {
			getDisplayDriver().setScaleDisplayEnabled(enabled, height, width, gravity);
		} catch(Exception e) {
			AppLog.errorThrowable("CustomerDisplayManager.setScaleDisplayEnabled: error.", e);
		}
	}

	@Override public void showExitScreen() {
		if(displayState == DisplayState.EXIT_SCREEN) {
			return;
		}
		try {
			getDisplayDriver().showExitScreen();
			displayState = DisplayState.EXIT_SCREEN;
			// Returns to the welcome screen after 8000 ms unless another request cancels it first.
			scheduleWelcomeScreen();
		} catch(Exception e) {
			AppLog.errorThrowable("CustomerDisplayManager.showExitScreen: error.", e);
		}

	}

	@Override public void showReceiptTotal(Receipt receipt) {
		// Null receipts and receipts with id -1 are ignored; there is no state check, so the same
		// total is sent again on every call.
		if(receipt != null && receipt.getId() != -1) {
			cancelWelcomeScreen();
			try {
				getDisplayDriver().showReceiptTotal(receipt);
				displayState = DisplayState.SHOW_RECEIPT_TOTAL;
			} catch(Exception e) {
				AppLog.errorThrowable("CustomerDisplayManager.showReceiptTotal: error.", e);
			}

		}
	}

	@Override public void showWelcomeScreen() {
		if(displayState == DisplayState.WELCOME_SCREEN) {
			return;
		}
		// While the exit screen is shown, explicit welcome requests are dropped; only the timed
		// callback through onWelcomeTimeout replaces it.
		if(displayState == DisplayState.EXIT_SCREEN) {
			return;
		}
		try {
			getDisplayDriver().showWelcomeScreen();
			displayState = DisplayState.WELCOME_SCREEN;
		} catch(Exception e) {
			AppLog.errorThrowable("CustomerDisplayManager.showWelcomeScreen: error.", e);
		}
	}

	@Override public void writeReceiptPosition(ReceiptPosition receiptPosition) {
		// Only positions whose own id and receipt id are both different from -1 reach the display.
		if(receiptPosition != null && receiptPosition.getId() != -1 && receiptPosition.getReceiptId() != -1) {
			cancelWelcomeScreen();
			try {
				getDisplayDriver().writeReceiptPosition(receiptPosition);
				displayState = DisplayState.OTHER;
			} catch(Exception e) {
				AppLog.errorThrowable("CustomerDisplayManager.writeReceiptPosition: error.", e);
			}
		}
	}

	@Override public void writeTestMessage() {
		cancelWelcomeScreen();
		try {
			getDisplayDriver().writeTestMessage();
			displayState = DisplayState.OTHER;
		} catch(Exception e) {
			AppLog.errorThrowable("CustomerDisplayManager.writeTestMessage: error.", e);
		}
	}

	private void scheduleWelcomeScreen() {
		handler.postDelayed(welcomeRunnable, 8000);
	}

	private void cancelWelcomeScreen() {
		handler.removeCallbacks(welcomeRunnable);
	}

	/**
	 * Leert das Display und fährt den Treiber kurz danach herunter.
	 */
	public void reset() {
		// The pending welcome is cancelled before the clear so that it cannot redraw the screen
		// after the reset.
		cancelWelcomeScreen();
		displayState = DisplayState.NOTHING;
		CustomerDisplay display = this.getDisplayDriver();
		try {
			display.clearDisplay();
		} catch(Exception e) {
			AppLog.errorThrowable("CustomerDisplayManager.shutdown: Failed to clear display for driver " + String.valueOf(display.getClass()), e);
		}
		displayState = DisplayState.NOTHING;
		// The clear is sent now and the shutdown runs 500 ms later on the handler's thread, using
		// the instance captured before the delay.
		handler.postDelayed(() -> shutdownDriver(display), 500);
	}

	/**
	 * The cast to DeviceDriver sits inside the try, so a driver of another type is logged rather
	 * than thrown.
	 */
	private static void shutdownDriver(CustomerDisplay display) {
		try {
			((DeviceDriver) display).shutdown();
		} catch(Exception e) {
			AppLog.errorThrowable("CustomerDisplayManager.shutdown: error.", e);
		}
	}

}
