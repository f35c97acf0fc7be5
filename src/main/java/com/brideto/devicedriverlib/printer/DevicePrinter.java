package com.brideto.devicedriverlib.printer;

import app.util.Message;

/**
 * Collects the device printer commands used in this device driver context.
 * 
 */
public interface DevicePrinter {
	
	/**
	 * Writes the given data to the printer.
	 *
	 * @param printContext Contains information about the print context.
	 * @param dataMap The print data that the printer interprets.
	 * @param text The original text prior to translation.
	 */
	void writeData(PrintContext printContext, PrintDataMap dataMap, String text);

    void checkDeviceStatus(PrintContext printContext);
	Message getDeviceStatus();
	
	/**
	 * This returns the open status of the printer drawer, if the printer and hardware supports this.
	 *
	 * @return The drawer status
	 */
	boolean isDrawerOpen(PrintContext printContext);
	
	/**
	 * Kicks out the drawer.
	 */
	void kickoutDrawer(PrintContext printContext);
}
