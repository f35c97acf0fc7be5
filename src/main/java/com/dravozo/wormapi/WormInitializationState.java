/*
 * Maps the native integer codes 0, 1 and 2 to enum constants; swigToEnum turns a code back into a
 * constant, and swigValue gives the code.
 */
package com.dravozo.wormapi;

public enum WormInitializationState {
  WORM_INIT_UNINITIALIZED(0),
  WORM_INIT_INITIALIZED(1),
  WORM_INIT_DECOMMISSIONED(2);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Tries the constant at index swigValue first, so 2 finds WORM_INIT_DECOMMISSIONED directly,
   * then scans all constants; an unmatched value such as 3 or -1 throws IllegalArgumentException.
   */
  public static WormInitializationState swigToEnum(int swigValue) {
    WormInitializationState[] swigValues = WormInitializationState.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (WormInitializationState swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + WormInitializationState.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private WormInitializationState() {
    this.swigValue = SwigNext.next++;
  }

  /**
   * Sets SwigNext.next to one past the given code, so a constant declared without a code would
   * take the next number, for example 3 after WORM_INIT_DECOMMISSIONED(2).
   */
  @SuppressWarnings("unused")
  private WormInitializationState(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private WormInitializationState(WormInitializationState swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
