/*
 * Transport the native store calls into for its reads and writes. Subclasses override the read and
 * write methods, and the no-argument constructor connects the object as a director so native calls
 * reach those Java overrides. Each method converts the native integer result to WormError.
 * swigReleaseOwnership and swigTakeOwnership move responsibility for freeing between Java and
 * native.
 */
package com.dravozo.wormapi;

import java.io.Closeable;

public class WormTSEReaderWriter implements Closeable{
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected WormTSEReaderWriter(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(WormTSEReaderWriter obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  public void close() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WormAPIJNI.delete_WormTSEReaderWriter(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  public WormError readComm(byte[] data) {
    return WormError.swigToEnum(WormAPIJNI.WormTSEReaderWriter_readComm(swigCPtr, this, data));
  }

  public WormError readInfo(byte[] data) {
    return WormError.swigToEnum(WormAPIJNI.WormTSEReaderWriter_readInfo(swigCPtr, this, data));
  }

  public WormError readStore(long offset, byte[] data) {
    return WormError.swigToEnum(WormAPIJNI.WormTSEReaderWriter_readStore(swigCPtr, this, offset, data));
  }

  /**
   * Clears ownership before delete, so disconnecting only forgets the pointer without freeing the
   * native object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    // After release, delete no longer frees the native object and only forgets the pointer.
    WormAPIJNI.WormTSEReaderWriter_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    // Makes delete free the native object again.
    swigCMemOwn = true;
    WormAPIJNI.WormTSEReaderWriter_change_ownership(this, swigCPtr, true);
  }

  public WormError writeComm(byte[] data) {
    return WormError.swigToEnum(WormAPIJNI.WormTSEReaderWriter_writeComm(swigCPtr, this, data));
  }

  public WormError writeStore(long offset, byte[] data) {
    return WormError.swigToEnum(WormAPIJNI.WormTSEReaderWriter_writeStore(swigCPtr, this, offset, data));
  }

  public WormTSEReaderWriter() {
    this(WormAPIJNI.new_WormTSEReaderWriter(), true);
    // Must follow this(...), because connecting the director needs the swigCPtr that the delegated
    // constructor just assigned.
    WormAPIJNI.WormTSEReaderWriter_director_connect(this, swigCPtr, true, true);
  }

}
