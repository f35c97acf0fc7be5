/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package com.brideto.cashbox.model.devices.printer;

public abstract class PrinterFactory {
}
