/*
 * Store variant that connects to a device by IP address and port, and adds lock and unlock,
 * listing connected devices and selecting one. Like WormStoreInternal, it keeps its own native
 * pointer and chains delete into WormStore.delete.
 */
package com.dravozo.wormapi;

import java.io.Closeable;

public class WormStoreLan extends WormStore implements Closeable {
  private transient long swigCPtr;

  protected WormStoreLan(long cPtr, boolean cMemoryOwn) {
    super(WormAPIJNI.WormStoreLan_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(WormStoreLan obj) {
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
        WormAPIJNI.delete_WormStoreLan(swigCPtr);
      }
      swigCPtr = 0;
    }
    // The ownership flag was cleared above, so the base delete only forgets its pointer.
    super.delete();
  }

  protected void finalize() {
    delete();
  }

  public void lock() {
    WormAPIJNI.WormStoreLan_lock(swigCPtr, this);
  }

  /**
   * Each inner byte array is one device id, the same type tse_select takes.
   */
  public byte[][] tse_listConnectedTses() {
    return WormAPIJNI.WormStoreLan_tse_listConnectedTses(swigCPtr, this);
  }

  public void tse_select(byte[] tseId) {
    WormAPIJNI.WormStoreLan_tse_select(swigCPtr, this, tseId);
  }

  public void unlock() {
    WormAPIJNI.WormStoreLan_unlock(swigCPtr, this);
  }

  public WormStoreLan(String ip, String port) {
    this(WormAPIJNI.new_WormStoreLan(ip, port), true);
  }

}
