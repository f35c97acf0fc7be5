/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.brideto.cashbox.model.fendatra;

public abstract class AbstractPrintForm {
}
