/*
 * Wraps a native response whose signature counters, export-complete flag and new-state bytes are
 * fetched from the native object through swigCPtr on every call; nothing is cached on the Java
 * side.
 */
package com.dravozo.wormapi;

import java.io.Closeable;

public class WormExportTarIncrementalResponse implements Closeable {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  /**
   * This protected constructor is the only one, so instances come from this package or a subclass
   * that already holds a native pointer; cMemoryOwn decides whether delete calls
   * delete_WormExportTarIncrementalResponse.
   */
  protected WormExportTarIncrementalResponse(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(WormExportTarIncrementalResponse obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public boolean allDataExported() {
    return WormAPIJNI.WormExportTarIncrementalResponse_allDataExported(swigCPtr, this);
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
        WormAPIJNI.delete_WormExportTarIncrementalResponse(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long firstSignatureCounter() {
    return WormAPIJNI.WormExportTarIncrementalResponse_firstSignatureCounter(swigCPtr, this);
  }

  public long lastSignatureCounter() {
    return WormAPIJNI.WormExportTarIncrementalResponse_lastSignatureCounter(swigCPtr, this);
  }

  public byte[] newState() {
    return WormAPIJNI.WormExportTarIncrementalResponse_newState(swigCPtr, this);
  }

}
