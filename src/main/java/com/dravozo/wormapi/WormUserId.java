/*
 * Enum mapping the unauthenticated, admin and time-admin users to explicit int codes 0, 1 and 2,
 * which swigValue returns and swigToEnum maps back.
 */
package com.dravozo.wormapi;

public enum WormUserId {
  WORM_USER_UNAUTHENTICATED(0),
  WORM_USER_ADMIN(1),
  WORM_USER_TIME_ADMIN(2);

  public final int swigValue() {
    return swigValue;
  }

  public static WormUserId swigToEnum(int swigValue) {
    WormUserId[] swigValues = WormUserId.class.getEnumConstants();
    // Codes match ordinals, so the index lookup hits directly: 2 yields WORM_USER_TIME_ADMIN. A
    // negative or unknown code falls through to the scan and then throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (WormUserId swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + WormUserId.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private WormUserId() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private WormUserId(int swigValue) {
    // Each explicit code also sets SwigNext.next to code+1, so a constant declared after it
    // without a code would get the next number.
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private WormUserId(WormUserId swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
