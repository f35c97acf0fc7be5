/*
 * Drives a USB receipt printer through the Epson USB base driver and gives it an Epson format
 * helper whose raw bytes are INIT_HP_ENGAGE. During construction it sends the mode query and asks
 * for a two-byte reply. If the reply has at least two bytes and its first byte is non-zero, it
 * sends the switch sequence, drops the connection and waits 500 ms. A zero first byte, a null
 * reply or a shorter reply leaves the printer unchanged.
 */
package com.brideto.cashbox.model.devices.printer;

import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.FormatHelper;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.PrinterDriverUSBEpson;

import app.core.AppLog;

import app.util.Utility;

import java.io.ByteArrayOutputStream;

/**
 * Treiber für USB-Drucker mit Epson-Befehlen.
 * 
 */
public class PrinterDriverHPEngageUSB extends PrinterDriverUSBEpson implements DevicePrinter {
	protected final static byte[] INIT_HP_ENGAGE = new byte[] { 0x1B, 0x40, 0x1C, 0x2E };	

	private final static byte[] CHECK_DRIVER_MODE = new byte[] { 0x1B, 0x6A, 0x70 };	
	private final static byte[] SWITCH_TO_WINDRIVER_MODE = new byte[] { 0x1B, 0x73, 0x42, 0x45, (byte) 0x92, (byte) 0x9A, 0x00, 0x00, 0x70, 0x1B, 0x01, 0x23 };	
	
	private FormatHelper formatHelper = new EpsonFormatHelper();

	/**
	 * Erstellt einen neuen Drucker-Treiber.
	 */
	public PrinterDriverHPEngageUSB(String id) {
		// The id argument is not used; the base class always receives this fixed identifier.
		super("ID/1008/3690");
		formatHelper.setRawBytes(INIT_HP_ENGAGE);

		// ggf. in Windriver-Modus umschalten
		ByteArrayOutputStream positionResponse = writeReadData(CHECK_DRIVER_MODE, 2, false);
		if (positionResponse != null && positionResponse.size() > 1) {
			byte[] data = positionResponse.toByteArray();
			// Only the first reply byte decides; the second byte is required to be present but is
			// not examined.
			if (data[0] != 0) {
				AppLog.debugTagged("Speedy", "PrinterDriverHPEngageUSB: switch printer to windriver mode...");
				this.writeReadData(SWITCH_TO_WINDRIVER_MODE, 0, false);
				this.disconnect();
				Utility.sleepQuietly(500);
			} else {
				AppLog.debugTagged("Speedy", "PrinterDriverHPEngageUSB: printer is in windriver mode already.");
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected FormatHelper getFormatHelper() {
		// Returns the per-instance helper set up in the constructor, not a shared one.
		return formatHelper;
	}
}
