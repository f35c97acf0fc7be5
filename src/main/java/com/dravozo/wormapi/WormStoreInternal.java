/*
 * Store variant whose native object reaches the device through a caller-supplied
 * WormTSEReaderWriter instead of a path. It keeps its own native pointer next to the upcast base
 * pointer. delete frees the derived object, then WormStore.delete clears the base handle.
 */
package com.dravozo.wormapi;

import java.io.Closeable;

public class WormStoreInternal extends WormStore implements Closeable {
  private transient long swigCPtr;

  protected WormStoreInternal(long cPtr, boolean cMemoryOwn) {
    // The base class receives the upcast address, and this class keeps the original one.
    super(WormAPIJNI.WormStoreInternal_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(WormStoreInternal obj) {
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
        WormAPIJNI.delete_WormStoreInternal(swigCPtr);
      }
      swigCPtr = 0;
    }
    // The ownership flag was cleared above, so the base delete only zeroes its pointer and the
    // native object is freed once.
    super.delete();
  }

  protected void finalize() {
    delete();
  }

  public WormStoreInternal(WormTSEReaderWriter transport) {
    // The transport goes over as its native pointer and as the Java object.
    this(WormAPIJNI.new_WormStoreInternal(WormTSEReaderWriter.getCPtr(transport), transport), true);
  }

}
