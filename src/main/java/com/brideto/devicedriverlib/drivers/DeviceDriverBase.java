/*
 * Empty abstract base with no members for subclasses to inherit.
 */
package com.brideto.devicedriverlib.drivers;

public abstract class DeviceDriverBase {
}
