/*
 * Wraps a native transaction response held as a long handle and reads its log time, serial number,
 * signature, signature counter and transaction number through WormAPIJNI calls that each take the
 * handle. close, delete and finalization all go through delete, which frees the native object only
 * if this wrapper owns it.
 */
package com.dravozo.wormapi;

import java.io.Closeable;

public class WormTransactionResponse implements Closeable {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected WormTransactionResponse(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(WormTransactionResponse obj) {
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

  /**
   * Synchronized and repeatable: the first call zeroes the handle, so a later close or finalize
   * does nothing, and accessors called afterwards pass 0.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WormAPIJNI.delete_WormTransactionResponse(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long logTime() {
    return WormAPIJNI.WormTransactionResponse_logTime(swigCPtr, this);
  }

  public byte[] serialNumber() {
    return WormAPIJNI.WormTransactionResponse_serialNumber(swigCPtr, this);
  }

  public byte[] signature() {
    return WormAPIJNI.WormTransactionResponse_signature(swigCPtr, this);
  }

  public long signatureCounter() {
    return WormAPIJNI.WormTransactionResponse_signatureCounter(swigCPtr, this);
  }

  public long transactionNumber() {
    return WormAPIJNI.WormTransactionResponse_transactionNumber(swigCPtr, this);
  }

}
