/*
 * Empty abstract class with no fields, methods or behavior.
 */
package com.brideto.cashbox.model.devices.digitalreceipt;

public abstract class DigitalReceiptDriverHelper {
}
