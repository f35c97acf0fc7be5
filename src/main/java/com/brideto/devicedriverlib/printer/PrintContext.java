package com.brideto.devicedriverlib.printer;

/**
 * The print context is described by some basic properties:
 * <ol>
 * <li>if the printer is ready
 * <li>the print mode
 * <li>the count of copies that should be printed
 * <li>line width for text formatting
 * <li>the local device name
 * </ol> 
 *
 */
public interface PrintContext {
	
	boolean isPrinterReady();
	
	int getPrintMode();
	
	int getCopies();
	void setCopies(int copies);
	
	int getLineWidth();
	
	String getDeviceName();
	
	
}
