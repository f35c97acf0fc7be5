/*
 * Empty abstract class; it declares no fields or methods.
 */
package com.brideto.cashbox.model.devices.scale;

public abstract class ScaleHelper {

}
