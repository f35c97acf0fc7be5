/*
 * Wraps a native flash health record: each accessor reads one value from the native object through
 * swigCPtr, and close, finalize or delete release it once if this wrapper owns it.
 */
package com.dravozo.wormapi;

import java.io.Closeable;

public class WormFlashHealthSummary implements Closeable {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected WormFlashHealthSummary(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(WormFlashHealthSummary obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void close() {
    delete();
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WormAPIJNI.delete_WormFlashHealthSummary(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Returned directly from the native call; nothing here derives it from the percentage values.
   */
  public boolean needsReplacement() {
    return WormAPIJNI.WormFlashHealthSummary_needsReplacement(swigCPtr, this);
  }

  /**
   * Percentages come back as Java short straight from WormAPIJNI, with no range check or scaling
   * here.
   */
  public short percentageRemainingEraseCounts() {
    return WormAPIJNI.WormFlashHealthSummary_percentageRemainingEraseCounts(swigCPtr, this);
  }

  public short percentageRemainingSpareBlocks() {
    return WormAPIJNI.WormFlashHealthSummary_percentageRemainingSpareBlocks(swigCPtr, this);
  }

  public short percentageRemainingTenYearsDataRetention() {
    return WormAPIJNI.WormFlashHealthSummary_percentageRemainingTenYearsDataRetention(swigCPtr, this);
  }

  /**
   * Returned as long, unlike the percentage fields, and passed through from the native call
   * unchanged.
   */
  public long uncorrectableEccErrors() {
    return WormAPIJNI.WormFlashHealthSummary_uncorrectableEccErrors(swigCPtr, this);
  }

}
