/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package com.brideto.devicedriverlib.printer;

public abstract class PrinterFeature {

}
