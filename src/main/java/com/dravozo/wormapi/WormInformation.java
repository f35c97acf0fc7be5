/*
 * Wraps a native device-information record held through swigCPtr. read() takes no arguments and
 * returns nothing, so it can only act on the native object that the other accessors query. Every
 * accessor asks the native object afresh on each call, so the values seen from Java are whatever
 * it holds at that moment. Ownership follows the same rule as the other wrappers: delete, close
 * and finalize call the native delete once at most, and only when swigCMemOwn is set.
 */
package com.dravozo.wormapi;

import java.io.Closeable;

public class WormInformation implements Closeable {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  /**
   * cMemoryOwn decides whether delete later calls delete_WormInformation; a wrapper created with
   * false never triggers the native delete, because this class has no way to take ownership.
   */
  protected WormInformation(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null wrapper instead of throwing, so callers can pass a missing object down to
   * WormAPIJNI.
   */
  protected static long getCPtr(WormInformation obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public long capacity() {
    return WormAPIJNI.WormInformation_capacity(swigCPtr, this);
  }

  public long certificateExpirationDate() {
    return WormAPIJNI.WormInformation_certificateExpirationDate(swigCPtr, this);
  }

  public void close() {
    delete();
  }

  public long createdSignatures() {
    return WormAPIJNI.WormInformation_createdSignatures(swigCPtr, this);
  }

  /**
   * The byte arrays returned here and by tsePublicKey and tseSerialNumber come straight from the
   * native call; this class keeps no copy of its own.
   */
  public byte[] customizationIdentifier() {
    return WormAPIJNI.WormInformation_customizationIdentifier(swigCPtr, this);
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Zeroing swigCPtr after the first call makes later close or finalize calls return without
   * touching the native side.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WormAPIJNI.delete_WormInformation(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String formFactor() {
    return WormAPIJNI.WormInformation_formFactor(swigCPtr, this);
  }

  public long hardwareVersion() {
    return WormAPIJNI.WormInformation_hardwareVersion(swigCPtr, this);
  }

  public boolean hasChangedAdminPin() {
    return WormAPIJNI.WormInformation_hasChangedAdminPin(swigCPtr, this);
  }

  public boolean hasChangedPuk() {
    return WormAPIJNI.WormInformation_hasChangedPuk(swigCPtr, this);
  }

  public boolean hasChangedTimeAdminPin() {
    return WormAPIJNI.WormInformation_hasChangedTimeAdminPin(swigCPtr, this);
  }

  public boolean hasPassedSelfTest() {
    return WormAPIJNI.WormInformation_hasPassedSelfTest(swigCPtr, this);
  }

  public boolean hasValidTime() {
    return WormAPIJNI.WormInformation_hasValidTime(swigCPtr, this);
  }

  /**
   * The native int is mapped by WormInitializationState.swigToEnum, so a value outside 0 to 2
   * raises IllegalArgumentException here instead of returning a state.
   */
  public WormInitializationState initializationState() {
    return WormInitializationState.swigToEnum(WormAPIJNI.WormInformation_initializationState(swigCPtr, this));
  }

  public boolean isCtssInterfaceActive() {
    return WormAPIJNI.WormInformation_isCtssInterfaceActive(swigCPtr, this);
  }

  public boolean isDataImportInProgress() {
    return WormAPIJNI.WormInformation_isDataImportInProgress(swigCPtr, this);
  }

  public boolean isDevelopmentFirmware() {
    return WormAPIJNI.WormInformation_isDevelopmentFirmware(swigCPtr, this);
  }

  public boolean isExportEnabledIfCspTestFails() {
    return WormAPIJNI.WormInformation_isExportEnabledIfCspTestFails(swigCPtr, this);
  }

  public long maxRegisteredClients() {
    return WormAPIJNI.WormInformation_maxRegisteredClients(swigCPtr, this);
  }

  public long maxSignatures() {
    return WormAPIJNI.WormInformation_maxSignatures(swigCPtr, this);
  }

  public long maxStartedTransactions() {
    return WormAPIJNI.WormInformation_maxStartedTransactions(swigCPtr, this);
  }

  public long maxTimeSynchronizationDelay() {
    return WormAPIJNI.WormInformation_maxTimeSynchronizationDelay(swigCPtr, this);
  }

  public long maxUpdateDelay() {
    return WormAPIJNI.WormInformation_maxUpdateDelay(swigCPtr, this);
  }

  /**
   * Passes only the pointer and this wrapper and returns nothing, so whatever it reads can reach
   * Java only through the other accessors.
   */
  public void read() {
    WormAPIJNI.WormInformation_read(swigCPtr, this);
  }

  public long registeredClients() {
    return WormAPIJNI.WormInformation_registeredClients(swigCPtr, this);
  }

  public long remainingSignatures() {
    return WormAPIJNI.WormInformation_remainingSignatures(swigCPtr, this);
  }

  public long size() {
    return WormAPIJNI.WormInformation_size(swigCPtr, this);
  }

  public long softwareVersion() {
    return WormAPIJNI.WormInformation_softwareVersion(swigCPtr, this);
  }

  public long startedTransactions() {
    return WormAPIJNI.WormInformation_startedTransactions(swigCPtr, this);
  }

  /**
   * tarExportSize and tarExportSizeInSectors are separate native queries; the Java side does not
   * compute either from the other.
   */
  public long tarExportSize() {
    return WormAPIJNI.WormInformation_tarExportSize(swigCPtr, this);
  }

  public long tarExportSizeInSectors() {
    return WormAPIJNI.WormInformation_tarExportSizeInSectors(swigCPtr, this);
  }

  /**
   * Both time-until values are returned as long, exactly as the native call gives them, with no
   * unit conversion here.
   */
  public long timeUntilNextSelfTest() {
    return WormAPIJNI.WormInformation_timeUntilNextSelfTest(swigCPtr, this);
  }

  public long timeUntilNextTimeSynchronization() {
    return WormAPIJNI.WormInformation_timeUntilNextTimeSynchronization(swigCPtr, this);
  }

  public String tseDescription() {
    return WormAPIJNI.WormInformation_tseDescription(swigCPtr, this);
  }

  public byte[] tsePublicKey() {
    return WormAPIJNI.WormInformation_tsePublicKey(swigCPtr, this);
  }

  public byte[] tseSerialNumber() {
    return WormAPIJNI.WormInformation_tseSerialNumber(swigCPtr, this);
  }

}
