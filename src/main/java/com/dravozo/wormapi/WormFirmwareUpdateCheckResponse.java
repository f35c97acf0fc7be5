/*
 * Wraps a native update-check result and exposes an availability flag and a download URL string,
 * each read from the native object through swigCPtr on every call.
 */
package com.dravozo.wormapi;

import java.io.Closeable;

public class WormFirmwareUpdateCheckResponse implements Closeable {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected WormFirmwareUpdateCheckResponse(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(WormFirmwareUpdateCheckResponse obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void close() {
    delete();
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * After the first call swigCPtr is 0, so later calls skip the native delete, and any accessor
   * called afterwards passes a zero pointer to WormAPIJNI.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WormAPIJNI.delete_WormFirmwareUpdateCheckResponse(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String downloadUrl() {
    return WormAPIJNI.WormFirmwareUpdateCheckResponse_downloadUrl(swigCPtr, this);
  }

  public boolean isAvailable() {
    return WormAPIJNI.WormFirmwareUpdateCheckResponse_isAvailable(swigCPtr, this);
  }

}
