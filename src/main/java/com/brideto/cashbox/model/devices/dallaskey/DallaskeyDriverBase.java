/*
 * Empty abstract class in the Dallas key package; it declares no members.
 */
package com.brideto.cashbox.model.devices.dallaskey;

public abstract class DallaskeyDriverBase {}
