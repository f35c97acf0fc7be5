/*
 * Empty abstract class with no members, so it adds no state or behaviour to any subclass.
 */
package com.brideto.devicedriverlib.nfcsensor;

public abstract class NfcSensorDriverBase {

}
