/*
 * Owns a native USB object that the public constructor creates with WormAPIJNI.new_WormUSB and
 * that delete frees once, from close or finalization. Static resetDevice forwards an int file
 * descriptor and returns the native result.
 */
package com.dravozo.wormapi;

import java.io.Closeable;

public class WormUSB implements Closeable {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected WormUSB(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(WormUSB obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  @Override
  public void close() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WormAPIJNI.delete_WormUSB(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static int resetDevice(int fd) {
    return WormAPIJNI.WormUSB_resetDevice(fd);
  }

  public WormUSB() {
    this(WormAPIJNI.new_WormUSB(), true);
  }

}
