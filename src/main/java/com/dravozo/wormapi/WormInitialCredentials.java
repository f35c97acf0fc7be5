/*
 * Wraps a native record of three credential byte arrays, each fetched through swigCPtr when its
 * accessor is called.
 */
package com.dravozo.wormapi;

import java.io.Closeable;

public class WormInitialCredentials implements Closeable {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected WormInitialCredentials(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(WormInitialCredentials obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Each call returns the array that WormAPIJNI produces for that call; nothing is cached or
   * cleared on the Java side.
   */
  public byte[] adminPin() {
    return WormAPIJNI.WormInitialCredentials_adminPin(swigCPtr, this);
  }

  public byte[] adminPuk() {
    return WormAPIJNI.WormInitialCredentials_adminPuk(swigCPtr, this);
  }

  public void close() {
    delete();
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Once swigCPtr is zeroed the accessors pass 0 to WormAPIJNI, so read the credentials before
   * closing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WormAPIJNI.delete_WormInitialCredentials(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public byte[] timeAdminPin() {
    return WormAPIJNI.WormInitialCredentials_timeAdminPin(swigCPtr, this);
  }

}
