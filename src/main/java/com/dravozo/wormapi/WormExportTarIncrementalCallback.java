/*
 * Java callback paired with a native object through swigCPtr, like the plain export callback
 * except that onNewData also receives a count and an offset, which are passed to WormAPIJNI
 * unchanged alongside the byte array.
 */
package com.dravozo.wormapi;

import java.io.Closeable;

public class WormExportTarIncrementalCallback implements Closeable {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected WormExportTarIncrementalCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(WormExportTarIncrementalCallback obj) {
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
   * Calls the native delete at most once: ownership is cleared before the call and the pointer is
   * zeroed after it, so close followed by finalize does nothing the second time.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WormAPIJNI.delete_WormExportTarIncrementalCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public int onNewData(byte[] data, long count, long offset) {
    return WormAPIJNI.WormExportTarIncrementalCallback_onNewData(swigCPtr, this, data, count, offset);
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    WormAPIJNI.WormExportTarIncrementalCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    WormAPIJNI.WormExportTarIncrementalCallback_change_ownership(this, swigCPtr, true);
  }

  /**
   * Starts with ownership set, so closing calls the native delete unless swigReleaseOwnership was
   * called first.
   */
  public WormExportTarIncrementalCallback() {
    this(WormAPIJNI.new_WormExportTarIncrementalCallback(), true);
    WormAPIJNI.WormExportTarIncrementalCallback_director_connect(this, swigCPtr, true, true);
  }

}
