/*
 * Java callback paired with a native object whose address sits in swigCPtr; the public constructor
 * creates that object and connects it back to this instance, and onNewData forwards each chunk
 * through WormAPIJNI, returning the result code unchanged.
 */
package com.dravozo.wormapi;

import java.io.Closeable;

public class WormExportTarCallback implements Closeable {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected WormExportTarCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(WormExportTarCallback obj) {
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
   * Synchronized, and it zeroes swigCPtr, so repeated close or finalize calls do nothing;
   * delete_WormExportTarCallback runs only while this wrapper owns the pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WormAPIJNI.delete_WormExportTarCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public int onNewData(byte[] data) {
    return WormAPIJNI.WormExportTarCallback_onNewData(swigCPtr, this, data);
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    WormAPIJNI.WormExportTarCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    WormAPIJNI.WormExportTarCallback_change_ownership(this, swigCPtr, true);
  }

  public WormExportTarCallback() {
    this(WormAPIJNI.new_WormExportTarCallback(), true);
    WormAPIJNI.WormExportTarCallback_director_connect(this, swigCPtr, true, true);
  }

}
