/*
 * Drives the printer on a fixed serial port by writing Epson-formatted text and raw command bytes,
 * and collects replies on a background thread. connect(false) opens the port only when not yet
 * connected and starts a ReadThread that appends every received chunk to dataReceiveBuffer.
 * readData polls that buffer for about 3 seconds at most and then drains all of it. Status and
 * drawer queries clear the buffer, send DLE_EOT, wait 50 ms and test the first reply byte.
 * Failures are recorded in deviceStatus rather than thrown, and a failed write or a read-thread
 * IOException clears isConnected, so the next connect(false) reopens the port.
 */
package com.brideto.cashbox.model.devices.printer;

import android_serialport_api.SerialPort;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.PrintContext;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.core.AppLog;

import app.util.Message;
import app.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hier wird der Drucker-Treiber für den integrierten Drucker der A1088 Hardware implementiert.
 * 
 */
public class PrinterDriverNativeA1088 extends DeviceDriver implements DevicePrinter {
	/**
	 * readData multiplies this by 10, giving up to 30 polls of 100 ms while nothing has arrived.
	 */
	private final static int READ_TIMEOUT_SECS = 3;
	private final static byte[] DLE_EOT = new byte[] { 0x10, 0x04, 0x01 };

	/**
	 * Starts at 0, so the first write after construction never waits.
	 */
	private long lastWriteMillis = 0;
	private String COM_PORT = "/dev/ttyS1";
	private int COM_BAUD_RATE = 9600;
	private boolean isConnected = false;

	private SerialPort serialPort = null;
	private OutputStream serialOutStream = null;
	private InputStream serialInStream = null;
	/**
	 * Static, so one lock guards the buffers of every instance, although each instance has its own
	 * buffer.
	 */
	private static final Object dataReceiveBufferLockObject = new Object();
	private ByteArrayOutputStream dataReceiveBuffer = new ByteArrayOutputStream();
	protected ReadThread readThread = null;

	/*
	 * Konstruktor
	 */
	public PrinterDriverNativeA1088(String device) {
		super(device);
	}

	/*
	 * schreibt die Daten. 
	 */
	private void writeInternal(byte[] data) {
		// Any failure, including a null stream before the first successful connect, replaces
		// deviceStatus with an error and clears isConnected; callers therefore check
		// getDeviceStatus() afterwards.
		try {
			serialOutStream.write(data);
		} catch (Throwable t) {
			deviceStatus = Message.newError().setText("PrinterDriverNativeA1088: error when writing data. " + t.getClass().toString() + ". " + t.getMessage());
			isConnected = false;
			t.printStackTrace();
		}
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public void checkDeviceStatus(PrintContext printContext) {
		// Needed because connect(false) leaves deviceStatus untouched when already connected, so a
		// stale error would otherwise end this check as unknown.
		deviceStatus.markSuccess();

		// Drucker-Status via DLE EOT über 'Read'
		connect(false);
		AppLog.infoTagged("Speedy", "checkDeviceStatus: DLE_EOT");
		synchronized (dataReceiveBufferLockObject) {
			// Clearing before the write makes the following read return only the reply to this
			// query.
			dataReceiveBuffer.reset();
		}
		this.writeInternal(DLE_EOT);
		if (getDeviceStatus().isError()) {
			deviceStatus.markError().setText(R.string.txt_printerDeviceStatusUnknown);
			return;
		}

		Utility.sleepQuietly(50);
		// readData waits up to about 3 s and returns everything received, not just one byte.
		byte[] data = readData(1).toByteArray();
		if (getDeviceStatus().isError()) {
			deviceStatus.markError().setText(R.string.txt_printerDeviceStatusUnknown);
			return;
		}

		if (data != null && data.length > 0) {

			// Both sides are sign-extended bytes, so a reply with bit 7 set never matches.
			// Example: reply 0x16 gives 0x16 & 0x93 = 0x12, then 0x16 & 0x08 = 0, so the printer
			// is ready; reply 0x1E passes the first test but has 0x08 set and ends as offline.
			if ((data[0] & (byte) 0x93) == (byte) 0x12) {
				if ((data[0] & 0x08) == 0) { // Online
					deviceStatus.markSuccess().setText(R.string.txt_printerDeviceStatusReady);
					return;
				}
			}
		}

		// keine ok-Antwort, also offline
		deviceStatus.markError().setText(R.string.txt_printerDeviceStatusOffline);
		return;
	}

	@Override
	protected void connect(boolean force) {
		if (isConnected && !force) {
			return;
		}

		AppLog.infoTagged("Speedy", "PrinterDriverNativeA1088: connect...");

		// Verbindung aufbauen
		try {
			serialPort = new SerialPort(new File(COM_PORT), COM_BAUD_RATE, 0, false);
			this.serialInStream = serialPort.getInputStream();
			this.serialOutStream = serialPort.getOutputStream();

			// Lese-Thread starten, falls keiner läuft
			if (readThread == null || !readThread.isAlive() || readThread.isInterrupted()) {
				AppLog.infoTagged("Speedy", "PrinterDriverNativeA1088: start read thread");
				if (readThread != null) {
					AppLog.infoTagged("Speedy", "PrinterDriverNativeA1088: interrupt old read thread");
					readThread.interrupt();
				}
				readThread = new ReadThread();
				readThread.start();
			}
		} catch (Throwable e) {
			AppLog.errorTagged("Speedy", "PrinterDriverNativeA1088: error when connecting printer. " + e.getClass().toString() + ". " + e.getMessage());
			deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Drucker: " + e.getClass().toString() + ". " + e.getMessage());
			e.printStackTrace();
			return;
		}

		// isConnected becomes true only here, when both streams exist.
		if (this.serialInStream == null || this.serialOutStream == null) { 
			deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Drucker.");
		} else {
			deviceStatus = Message.newSuccess();
			isConnected = true;
		}
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public void disconnect() {
		AppLog.infoTagged("Speedy", "PrinterDriverNativeA1088: disconnect...");
		
		try {
			if (readThread != null) {
				readThread.interrupt();
			}
			if (serialOutStream != null) {
				serialOutStream.close();
			}
			if (serialInStream != null) {
				serialInStream.close();
			}
			if (serialPort != null) {
				serialPort.close();
			}
		} catch (Throwable e) {
			deviceStatus = Message.newError().setText("Fehler beim Abmelden von Drucker: " + e.getClass().toString() + ". " + e.getMessage());
			e.printStackTrace();
			isConnected = false;
			return;
		}
		isConnected = false;
		deviceStatus = Message.newSuccess();
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDrawerOpen(PrintContext printContext) {

		// Drucker-Status via DLE EOT über 'Read'
		connect(false);
		AppLog.infoTagged("Speedy", "isDrawerOpen: DLE_EOT");
		synchronized (dataReceiveBufferLockObject) {
			dataReceiveBuffer.reset();
		}
		this.writeInternal(DLE_EOT);
		Utility.sleepQuietly(50);
		byte[] data = readData(1).toByteArray();
		// Any connect, write or read error is reported as an open drawer.
		if (getDeviceStatus().isError()) {
			return true;
		}
		if (data != null && data.length > 0) {

			if ((data[0] & (byte) 0x93) == (byte) 0x12) {
				// Example: reply 0x16 passes the mask test and has bit 0x04 set, so the drawer
				// counts as closed; reply 0x12 passes but lacks 0x04 and counts as open.
				if ((data[0] & 0x04) == 4) { // Cash Drawer
					return false;
				}
			}
		}
		// keine ok-Antwort, also Schublade offen
		return true;
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public void kickoutDrawer(PrintContext printContext) {
		connect(false);
		writeInternal(new byte[] { 0x1B, 0x70, 0x00, 0x32, 0x32 });
		return;
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLocalAccess() {
		return true;
	}

	/**
	 * liest Daten von der seriellen Schnittstelle.
	 */
	@Override
	public ByteArrayOutputStream readData(int responseSize) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			connect(false);
			int readAttempts = 0;
			// responseSize does not limit the result; everything collected is returned, or an
			// empty stream after about 3 s without data. The size is checked without the lock, but
			// the drain below takes it.
			while (readAttempts < READ_TIMEOUT_SECS * 10 && dataReceiveBuffer.size() <= 0) {
				readAttempts++;
				Utility.sleepQuietly(100);
			}
			
			synchronized (dataReceiveBufferLockObject) {
				dataReceiveBuffer.writeTo(b);
				dataReceiveBuffer.reset();
			}

		} catch (Throwable t) {
			deviceStatus = Message.newError().setText("PrinterDriverNativeA1088: error when reading data. " + t.getClass().toString() + ". " + t.getMessage());
			t.printStackTrace();
		}
		return b;
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public void writeData(PrintContext printContext, PrintDataMap masterPrintData, String text) {
		writeData(printContext, masterPrintData, text, true);
	}

	public void writeData(PrintContext printContext, PrintDataMap printData, String text, boolean delayAfterWrite) {
		if (printContext != null && printContext.getCopies() > 0 && delayAfterWrite) {
			// Druckabstände erzwingen
			long millis = System.currentTimeMillis() - this.lastWriteMillis - printContext.getCopies() * 1000;
			if (millis < 0) {
				Utility.sleepQuietly(-millis);
			}
			// Taken after any sleep; a null context, zero copies or delayAfterWrite false skip
			// both the wait and the timestamp.
			this.lastWriteMillis = System.currentTimeMillis();
		}

		byte[] data = EpsonFormatHelper.getInstance().formatText(printContext, text).toByteArray();
		connect(false);
		this.writeInternal(data);
	}

	/**
	 * Dieser Thread liest dauerhaft Daten und schreibt sie in den Empfangspuffer.
	 */
	private class ReadThread extends Thread {

		public ReadThread() {
			super();
		}

		@Override
		public void run() {
			super.run();

			// The loop ends on interrupt, a missing stream or an IOException. An IOException clears
			// isConnected so the next connect(false) restarts it; otherwise connect(false) will not.
			while (!this.isInterrupted()) {
				try {
					byte[] buffer = new byte[64];

					if (serialInStream == null) {
						AppLog.errorTagged("Speedy", "PrinterDriverNativeA1088: read thread error! No input stream! Finish thread.");
						return;
					}
					int readSize = serialInStream.read(buffer);
					if (readSize > 0) {
						// The hex dump shows all 64 bytes, with zeros past readSize.
						AppLog.infoTagged("Speedy", "PrinterDriverNativeA1088 " + readSize + " bytes received: " + Utility.bytesToHex(buffer));
						
						synchronized (dataReceiveBufferLockObject) {
							dataReceiveBuffer.write(buffer, 0, readSize);
						}
					}
				} catch (IOException e) {
					AppLog.errorTagged("Speedy", "PrinterDriverNativeA1088: read thread error! " + e.getClass().toString() + " " + e.getMessage());
					e.printStackTrace();
					// Only the current reader clears isConnected, so a replaced thread failing
					// late does not mark the newer connection as down.
					if (readThread == this) {
						isConnected = false;
					}
					return;
				}
			}
			AppLog.infoTagged("Speedy", "PrinterDriverNativeA1088: read thread interrupted!");
		}
	}

}
