/*
 * Enum whose constants carry an int code that the no-argument constructor assigns in declaration
 * order from 0, so WORM_FW_1_1_0_USB is 0 and WORM_FW_NONE is 1.
 */
package com.dravozo.wormapi;

public enum WormTseFirmwareUpdate {
  WORM_FW_1_1_0_USB,
  WORM_FW_NONE;

  public final int swigValue() {
    return swigValue;
  }

  public static WormTseFirmwareUpdate swigToEnum(int swigValue) {
    WormTseFirmwareUpdate[] swigValues = WormTseFirmwareUpdate.class.getEnumConstants();
    // The direct index lookup works because codes equal ordinals here. Otherwise every constant is
    // scanned, and an unmatched code such as 2 or -1 throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (WormTseFirmwareUpdate swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + WormTseFirmwareUpdate.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private WormTseFirmwareUpdate() {
    // SwigNext.next starts at 0 and is bumped once per constant built this way.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private WormTseFirmwareUpdate(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private WormTseFirmwareUpdate(WormTseFirmwareUpdate swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
