/*
 * Declares an empty abstract class that adds no members or behaviour to any subclass.
 */
package com.brideto.devicedriverlib.tse;

public abstract class TseTransactionBase {
}
