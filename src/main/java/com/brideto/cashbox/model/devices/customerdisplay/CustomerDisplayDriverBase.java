/*
 * Abstract class with no fields or methods; it only names a type.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

public abstract class CustomerDisplayDriverBase {
}
