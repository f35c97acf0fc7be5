/*
 * Turns Dallas key insert and removal frames read from a fixed serial port at 9600 baud into
 * listener calls on the UI thread. startListening opens the port through connect and starts a
 * single polling thread; stopListening flags that thread to stop, wakes it and closes the port.
 * The polling thread and connect/disconnect share serialPortLockObject, so the stream cannot be
 * closed in the middle of a frame. Keyboard input is never consumed.
 */
package com.brideto.cashbox.model.devices.dallaskey;

import android.app.Activity;

import android_serialport_api.SerialPort;

import app.core.AppLog;
import app.devices.printing.ObjectStatus;
import app.model.User;
import app.util.Message;
import app.util.Utility;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Treiber für ein Dallas-Schloss, das über den seriellen Port angeschlossen ist.
 */
public class DallaskeyDriverNativeCHD6800 extends DeviceDriver implements DallaskeyDriver {
	private static final String COM_PORT = "/dev/ttymxc2";
	private static final int COM_BAUD_RATE = 9600;
	private Activity activityContext = null;
	private Listener callbackListener = null;
	/**
	 * Set only when an input stream was obtained; while it is true, connect(false) returns without
	 * reopening the port.
	 */
	private boolean isConnected = false;
	private PollDallaskeyThread pollDallaskeyThread = null;
	/**
	 * Monitor the polling thread waits on between polls; stopListening notifies it so the thread
	 * sees the stop flag without waiting out the full 300 ms.
	 */
	private final Object threadSignalingObject = new Object();
	/**
	 * Guards serialPort and serialInStream against concurrent use by the polling thread and by
	 * connect/disconnect.
	 */
	private final Object serialPortLockObject = new Object();
	private SerialPort serialPort = null;
	private InputStream serialInStream = null;

	public DallaskeyDriverNativeCHD6800(String deviceAddress) {
		super(deviceAddress);
	}

	@Override protected void connect(boolean doReconnect) {
		if(isConnected && !doReconnect) return;
		synchronized(serialPortLockObject) {
			AppLog.infoTagged("Speedy", "DallaskeyDriverNativeCHD6800: connect...");
			try {
				serialPort = new SerialPort(new File(COM_PORT), COM_BAUD_RATE, 0, false);
				serialInStream = serialPort.getInputStream();
			} catch(Throwable t) {
				// On failure, isConnected stays false and deviceStatus holds the error, so the
				// next startListening tries again.
				AppLog.errorTagged("Speedy", "DallaskeyDriverNativeCHD6800.connect: error when connecting. " + t.getClass().toString() + ". " + t.getMessage());
				deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Dallas-Schloss: " + t.getClass().toString() + " " + t.getMessage());
				t.printStackTrace();
				return;
			}
			// A null stream produces an error status without marking the driver as connected.
			if(serialInStream != null) {
				deviceStatus = Message.newSuccess();
				isConnected = true;
			} else {
				deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Dallas-Schloss.");
			}
		}
	}

	@Override protected void disconnect() {
		synchronized(serialPortLockObject) {
			AppLog.infoTagged("Speedy", "DallaskeyDriverNativeCHD6800: disconnect...");
			// The stream is closed before the port; each close failure is only logged, and the
			// field is cleared regardless.
			if(serialInStream != null) {
				try {
					serialInStream.close();
				} catch(Exception e) {
					AppLog.errorTagged("Speedy", "DallaskeyDriverNativeCHD6800.disconnect: error when closing stream. " + e.getClass().toString() + " " + e.getMessage());
				}
				serialInStream = null;
			}
			if(serialPort != null) {
				try {
					serialPort.close();
				} catch(Exception e) {
					AppLog.errorTagged("Speedy", "DallaskeyDriverNativeCHD6800.disconnect: error when closing port. " + e.getClass().toString() + " " + e.getMessage());
				}
				serialPort = null;
			}
			deviceStatus = Message.newSuccess();
			isConnected = false;
		}
	}

	@Override public void startListening(Activity activityContext, Listener callbackListener) {
		this.activityContext = activityContext;
		this.callbackListener = callbackListener;
		// Connects before the thread starts; the thread also copes with a null stream because it
		// checks for one on every loop.
		connect(false);
		// At most one polling thread exists; repeated startListening calls only replace the
		// activity and the listener.
		if(pollDallaskeyThread == null) {
			pollDallaskeyThread = new PollDallaskeyThread();
			pollDallaskeyThread.start();
		}
	}

	@Override public void stopListening() {
		if(pollDallaskeyThread != null) {
			// The flag is set before notify so that the woken thread finds stopRequested true when
			// it re-checks its loop.
			pollDallaskeyThread.requestStop();
			synchronized(threadSignalingObject) {
				threadSignalingObject.notify();
			}
			// Clearing the field lets the next startListening create a fresh thread; the call to
			// disconnect waits on the lock until the old thread finishes any frame in progress.
			pollDallaskeyThread = null;
		}
		disconnect();
	}

	/**
	 * This reader delivers its data over the serial port, so keystrokes are never consumed.
	 */
	@Override public boolean handleKeyboardInput(String inputString) {
		return false;
	}

	private class PollDallaskeyThread extends Thread {

		private volatile boolean stopRequested = false;
		/**
		 * Reused for every frame: the 8 bytes that follow the start byte, with the last byte
		 * acting as the key-state flag.
		 */
		private byte[] buffer = new byte[8];

		public void requestStop() {
			stopRequested = true;
		}

		@Override public void run() {
			while(!stopRequested) {
				try {
					synchronized(serialPortLockObject) {
						// Checking available() first keeps read() from blocking while the lock is
						// held.
						if(serialInStream != null && serialInStream.available() > 0) {
							int startByte = serialInStream.read();
							// Any other byte is discarded, and because each loop then waits up to
							// 300 ms, stray bytes are skipped at one per cycle.
							if(startByte == (byte) 39) { // ANFANG des Strings: "'" bzw. dezimal 39
								int bytesReceived = 0;
								for(int i = 0; i < 8; i++) {
									// Each byte is awaited until it arrives or a stop is
									// requested. A stop or end of stream (-1) ends the frame early.
									while(serialInStream.available() == 0 && !stopRequested) {
										Thread.sleep(1);
									}
									if(serialInStream.available() == 0) {
										break;
									}
									int nextByte = serialInStream.read();
									if(nextByte == -1) {
										break;
									}
									buffer[i] = (byte) nextByte;
									bytesReceived++;
								}
								// A short frame is only logged; its partial bytes stay in the
								// buffer but are not used.
								if(bytesReceived < 8) {
									AppLog.warnTagged("Speedy", "DallaskeyDriverNativeCHD6800.PollDallaskeyThread: data incomplete! We received just " + bytesReceived + " bytes!");
								} else if(buffer[7] == (byte) 0) { // Schlüssel abgezogen: Logoff
									if(callbackListener != null) {
										// Listener calls are posted to the UI thread, and the
										// Runnable checks callbackListener again because the field
										// may change before it runs.
										activityContext.runOnUiThread(new Runnable() {
											@Override public void run() {
												if(callbackListener != null) {
													callbackListener.onLogoff();
												}
											}
										});
									}
								} else if(buffer[7] == (byte) 1) { // Schlüssel gesteckt: Login
									// The key string is produced by Utility.bytesToHex from all
									// eight bytes, including the trailing flag byte, and is
									// matched against the users' memo lines.
									String inputString = Utility.bytesToHex(buffer);
									boolean userFound = false;
									// The first active user for which hasMemoLine returns true is
									// reported, and the loop stops there.
									for(User user : (List<User>) User.getAll()) {
										if(user.getStatus() == ObjectStatus.ACTIVE && user.hasMemoLine(inputString)) {
											userFound = true;
											if(callbackListener != null) {
												activityContext.runOnUiThread(new Runnable() {
													@Override public void run() {
														if(callbackListener != null) {
															callbackListener.onLogin(user, inputString);
														}
													}
												});
											}
											break;
										}
									}
									// An unknown key is still reported as onLogin with a null
									// user, so the listener receives the key string.
									if(!userFound && callbackListener != null) {
										activityContext.runOnUiThread(new Runnable() {
											@Override public void run() {
												if(callbackListener != null) {
													callbackListener.onLogin(null, inputString);
												}
											}
										});
									}
								}
							}
						}
					}
				} catch(Exception e) {
					// Fehler abfangen und ignorieren, wir lassen diesen Thread bis stopRequested am Leben
					AppLog.warnTagged("Speedy", "DallaskeyDriverNativeCHD6800.PollDallaskeyThread: " + e.getClass().toString() + " " + e.getMessage());
				}
				// Waits up to 300 ms without holding the serial lock, so connect and disconnect
				// can proceed; a notify from stopListening ends the wait early, and interrupts are
				// ignored until stopRequested is set.
				try {
					synchronized(threadSignalingObject) {
						threadSignalingObject.wait(300);
					}
				} catch(InterruptedException ignore) {
				}
			}
		}
	}
}
