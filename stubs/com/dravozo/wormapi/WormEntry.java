// Stand-in for the TSE library's SWIG proxy of one log entry of the signature device (see WormAPIJNI).
package com.dravozo.wormapi;

public class WormEntry {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected WormEntry(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
}
