/*
 * Drives a Bluetooth smartcard reader through SmartCardReader on the streams of the inherited
 * Bluetooth connection. connect opens the link, reads the ATR and starts a ping timer. getATR
 * caches the ATR for one second and reconnects or re-reads it when needed. writeReadApdu connects
 * on demand, sends the APDU, and splits the reply into payload and status word. Public operations
 * are synchronized on the driver, and the ping task locks the same object.
 */
package com.brideto.devicedriverlib.smartcards;

import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;

import app.core.AppLog;
import app.util.Message;
import app.util.Utility;
import app.core.AppContext;
import resources.StringResources;
import smartcard.protocol.SmartCardReader;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class SmartcardReaderDriver_BluetoothFeitian extends DeviceDriverBluetooth implements SmartcardDriver {

	protected SmartCardReader feitianReader;
	/**
	 * The ATR cache: getATR serves lastAtr while lastAtrTimestamp is less than 1000 ms old.
	 */
	protected byte[] lastAtr = null;
	protected long lastAtrTimestamp = 0;

	private int lastApduStatusWord = 0;

	// keep-alive-ping
	private Timer wakeUpTimer = null;
	/**
	 * 600000 ms is a ping every ten minutes.
	 */
	private long WAKEUP_TIMER_INTERVAL_MILLIS = 600000;
	/**
	 * The keep-alive body. It locks the driver so a ping never interleaves with a transmit, and it
	 * cancels its own timer once the reader is gone or the status is an error.
	 */
	private TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			AppLog.infoTagged("Speedy", "SmartcardReaderDriver_BluetoothFeitian: ping reader to keep it alive...");
			synchronized(SmartcardReaderDriver_BluetoothFeitian.this) {
				if(feitianReader == null  ||  deviceStatus.isError()) {
					wakeUpTimer.cancel();
					return;
				}
				feitianReader.getAtr();
			}
		}
	};
	
	
	private static int APDU_STATUS_GENERAL_ERROR = 0;
	private static int APDU_STATUS_SUCCESS = 0x9000;
	
	public SmartcardReaderDriver_BluetoothFeitian(String address) {
		super(address);
	}

	/**
	 * Strips the two trailing status bytes. For example, a 5-byte reply gives a 3-byte payload. A
	 * reply shorter than two bytes is returned unchanged.
	 */
	private static byte[] readApduPayload(byte[] buffer, int length) {
		if(buffer.length >= 2  &&  length >= 2) {
			return Arrays.copyOfRange(buffer, 0, length - 2);
		}
		else {
			return Arrays.copyOfRange(buffer, 0, length);
		}
	}

	/**
	 * Combines the last two reply bytes into the status word and sets deviceStatus to success only
	 * for 0x9000. A reply shorter than two bytes yields 0 and an error status.
	 */
	private int readApduReturnCode(byte[] buffer, int length) {
		// Rückgabe = word aus den beiden letzten Bytes
		int returnCode;
		
		if(length < 2) {
			returnCode = APDU_STATUS_GENERAL_ERROR;
			deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.apduError) + " APDU code 0"); 
		}
		else {
			int last1AsInt = buffer[length - 2];
			// The mask turns a signed byte such as 0x90, which Java reads as -112, back into 144,
			// so that 0x90 and 0x00 combine to 0x9000.
			last1AsInt = last1AsInt & 0xFF;
			int last2AsInt = buffer[length - 1];
			last2AsInt = last2AsInt & 0xFF;
			returnCode = last1AsInt << 8 | last2AsInt;

			if(returnCode != APDU_STATUS_SUCCESS) {
				AppLog.errorTagged("Speedy", "Smartcard: smartcard error. Return code: 0x" + Utility.formatHex(returnCode, 2));
				deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.apduError) +  " APDU code " + Utility.formatHex(returnCode, 2));
			}
			else {
				deviceStatus = Message.newSuccess();
				returnCode = APDU_STATUS_SUCCESS;
			}
		}
		return returnCode;
	}
	
	@Override
	protected synchronized void connect(boolean forceAutodiscover) {
		// The existing session is reused unless autodiscovery is forced, the status shows a
		// problem, the link is down, or there is no reader.
		if(!forceAutodiscover  &&  deviceStatus.isProblem() == false  &&  bluetoothConnectionHelper.isConnected() == true  &&  feitianReader != null) {
			return;
		}
		AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothFeitian connect...");

		// Disconnecting first cancels the old timer and closes the old reader before new ones are
		// created.
		disconnect();
		super.connect(forceAutodiscover);
		if(deviceStatus.isError()) {
			return;
		}
		feitianReader = new SmartCardReader(bluetoothConnectionHelper.getInputStream(), bluetoothConnectionHelper.getOutputStream());
		// The short pause before readAtr lets the reader settle on the new streams.
		Utility.sleepQuietly(50);
		feitianReader.readAtr();
		lastAtr = feitianReader.getAtr();
		lastAtrTimestamp = System.currentTimeMillis();

		deviceStatus = Message.newSuccess();
		
		// A daemon timer is created for each connection. The shared timerTask is wrapped in a new
		// TimerTask because a TimerTask instance can be scheduled only once.
		wakeUpTimer = new Timer(true);
		wakeUpTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				timerTask.run();
			}
		}, WAKEUP_TIMER_INTERVAL_MILLIS, WAKEUP_TIMER_INTERVAL_MILLIS);
		AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothFeitian connected");
	}
	
	@Override
	public synchronized void disconnect() {
		AppLog.debugTagged("Speedy", "SmartcardReaderDriver_BluetoothFeitian disconnect...");
		if(wakeUpTimer != null) {
			wakeUpTimer.cancel();
		}
		if(feitianReader!= null) {
			feitianReader.getStatus();
			feitianReader.close();
			feitianReader.getLastError();
		}
		feitianReader = null;
		super.disconnect();
		deviceStatus = Message.newSuccess();
		AppLog.infoTagged("Speedy", "SmartcardReaderDriverBluetoothFeitianBR301: successfully disconnected");
	}
	
	@Override
	public synchronized byte[] getATR() {
		deviceStatus = Message.newSuccess();
	
		// The ATR is re-queried only when the cached one is older than 1000 ms.
		if(lastAtrTimestamp > System.currentTimeMillis() - 1000) {
			// erst wenn der ATR älter als 1000ms ist, wird er neu abgefragt
			AppLog.infoTagged("Speedy", "SmartcardReaderDriverBluetoothFeitianBR301: buffered ATR used");
			return lastAtr;
		}
		// lastAtr is cleared so that a non-null value after connect proves the reconnect fetched a
		// fresh ATR.
		lastAtr = null;
		connect(false);
		if(deviceStatus.isError()) {
			return null;
		}

		if(lastAtr != null) {
			// da der ATR durch das Verbinden sowieso neu beschafft wurde...
			AppLog.infoTagged("Speedy", "SmartcardReaderDriverBluetoothFeitianBR301: got fresh ATR by re-connecting.");
			return lastAtr;
		}
		
		// When the link was still up, the ATR is read again on the existing reader and the
		// timestamp is refreshed.
		feitianReader.getStatus();
		Utility.sleepQuietly(50);
		feitianReader.readAtr();
		lastAtr = feitianReader.getAtr();
		lastAtrTimestamp = System.currentTimeMillis();
		AppLog.infoTagged("Speedy", "SmartcardReaderDriverBluetoothFeitianBR301: got fresh ATR by re-powering smartcard.");
		return lastAtr;
	}
	
	@Override
	public boolean isCardInserted() {
		byte[] atr = getATR();
		return (atr != null  &&  atr.length != 0);
	}

	@Override
	public void shutdown() {
		disconnect();
	}
	
	@Override
	public synchronized byte[] writeReadApdu(byte[] apduBytes) {
		deviceStatus = Message.newSuccess();
		connect(false);
		if(feitianReader == null) {
			// Verbindung nicht aufgebaut
			deviceStatus = Message.newError().setText("Keine Verbindung zum Smartcardreader!");
			AppLog.errorTagged("Speedy", "SmartcardReaderDriverBluetoothFeitianBR301: writeReadApdu: reader connection not open!");
			return null;
		}
		
		// The reply goes into a 300-byte buffer, and transmit reports the real length through the
		// one-element array.
		byte[] responseData = new byte[300];
		int[] responseLength = new int[1];
		try {
			feitianReader.transmit(apduBytes.length, apduBytes, responseLength, responseData);
		}
		catch(Exception e) {
			deviceStatus = Message.newError().setText("Fehler beim Schreiben auf den Smartcardreader! " + e.getMessage());
			AppLog.errorTagged("Speedy", "SmartcardReaderDriverBluetoothFeitianBR301: writeReadApdu: error when writing! " + e.getMessage());
			return null;
		}
		// The status word is read before the payload, and this call also sets deviceStatus from
		// that word.
		lastApduStatusWord = readApduReturnCode(responseData, responseLength[0]);		// auslesen; wert wird in private member lastApduStatusWord abgelegt
		return readApduPayload(responseData, responseLength[0]);
	}

	@Override
	public int getLastApduStatusWord() {
		return lastApduStatusWord;
	}

	@Override
	public boolean isLocalAccess() {
		return true;
	}
}
