/*
 * Java handle for a native store object reached through WormAPIJNI. Each instance method passes
 * swigCPtr and this to a native function. A returned native object comes back wrapped in a Java
 * object created with ownership set to true. The public constructor creates the native store for a
 * path; close, delete or finalize free it once. The static queries need no instance.
 * WormStoreInternal and WormStoreLan hand an upcast pointer to the protected constructor and chain
 * their own delete into this one.
 */
package com.dravozo.wormapi;

import java.io.Closeable;

public class WormStore implements Closeable{
  /**
   * Native address of the store, zero once delete has run; any method called after that passes
   * zero to the native side.
   */
  private transient long swigCPtr;
  /**
   * True while this wrapper must free the native object; delete clears it before freeing, so the
   * native destructor runs at most once.
   */
  protected transient boolean swigCMemOwn;

  /**
   * Wraps an existing native pointer without allocating anything; cMemoryOwn decides whether
   * delete frees it.
   */
  protected WormStore(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Gives the raw native address for other native calls; a null wrapper maps to 0.
   */
  protected static long getCPtr(WormStore obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public static boolean isOnlineSdk() {
    return WormAPIJNI.WormStore_isOnlineSdk();
  }

  public static String logTimeFormat() {
    return WormAPIJNI.WormStore_logTimeFormat();
  }

  public static String signatureAlgorithm() {
    return WormAPIJNI.WormStore_signatureAlgorithm();
  }

  public static String version() {
    return WormAPIJNI.WormStore_version();
  }

  @Override
  public void close() {
    delete();
  }

  /**
   * Synchronized and idempotent: the first call frees the native object if owned and zeroes the
   * pointer, and later calls find zero and do nothing. A non-owning wrapper only forgets the
   * pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WormAPIJNI.delete_WormStore(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public WormEntry entryForId(long rid) {
    // The returned WormEntry owns its own native object, independent of this store's lifetime
    // flag, and is freed through its own delete or finalizer.
    return new WormEntry(WormAPIJNI.WormStore_entryForId(swigCPtr, this, rid), true);
  }

  public void export_deleteStoredData() {
    WormAPIJNI.WormStore_export_deleteStoredData(swigCPtr, this);
  }

  public String export_lcm_file(String filename) {
    return WormAPIJNI.WormStore_export_lcm_file(swigCPtr, this, filename);
  }

  public void export_tar(WormExportTarCallback cb) {
    // Both the callback's native address and the Java object go to the native side, so it can call
    // back into the Java implementation during the export.
    WormAPIJNI.WormStore_export_tar(swigCPtr, this, WormExportTarCallback.getCPtr(cb), cb);
  }

  /**
   * Same export limited to a window whose bounds are epoch seconds.
   */
  public void export_tar_filtered_time(long startEpochSeconds, long endEpochSeconds, String logTimeFormat, WormExportTarCallback cb) {
    WormAPIJNI.WormStore_export_tar_filtered_time(swigCPtr, this, startEpochSeconds, endEpochSeconds, logTimeFormat, WormExportTarCallback.getCPtr(cb), cb);
  }

  public void export_tar_filtered_transaction(long minTransactionNumber, long maxTransactionNumber, String logTimeFormat, WormExportTarCallback cb) {
    WormAPIJNI.WormStore_export_tar_filtered_transaction(swigCPtr, this, minTransactionNumber, maxTransactionNumber, logTimeFormat, WormExportTarCallback.getCPtr(cb), cb);
  }

  /**
   * The caller supplies the state bytes, and the returned response is an owned wrapper like the
   * other results.
   */
  public WormExportTarIncrementalResponse export_tar_incremental(byte[] state_struct, WormExportTarIncrementalCallback cb) {
    return new WormExportTarIncrementalResponse(WormAPIJNI.WormStore_export_tar_incremental(swigCPtr, this, state_struct, WormExportTarIncrementalCallback.getCPtr(cb), cb), true);
  }

  public WormExportTarIncrementalResponse export_tar_incremental_ex(byte[] state_struct, long maxSizeInActualSectors, WormExportTarIncrementalCallback cb) {
    return new WormExportTarIncrementalResponse(WormAPIJNI.WormStore_export_tar_incremental_ex(swigCPtr, this, state_struct, maxSizeInActualSectors, WormExportTarIncrementalCallback.getCPtr(cb), cb), true);
  }

  /**
   * Both size queries take the same state bytes as the incremental export; the second reports the
   * size in sectors.
   */
  public long export_tar_incremental_size(byte[] state_struct) {
    return WormAPIJNI.WormStore_export_tar_incremental_size(swigCPtr, this, state_struct);
  }

  public long export_tar_incremental_sizeInSectors(byte[] state_struct) {
    return WormAPIJNI.WormStore_export_tar_incremental_sizeInSectors(swigCPtr, this, state_struct);
  }

  /**
   * Last-resort release if close was never called, which delays freeing native memory until
   * garbage collection.
   */
  protected void finalize() {
    delete();
  }

  public WormEntry firstEntry() {
    return new WormEntry(WormAPIJNI.WormStore_firstEntry(swigCPtr, this), true);
  }

  public WormFlashHealthSummary flashHealthSummary() {
    return new WormFlashHealthSummary(WormAPIJNI.WormStore_flashHealthSummary(swigCPtr, this), true);
  }

  public byte[] getLogMessageCertificate() {
    return WormAPIJNI.WormStore_getLogMessageCertificate(swigCPtr, this);
  }

  public WormInformation info() {
    return new WormInformation(WormAPIJNI.WormStore_info(swigCPtr, this), true);
  }

  public void keepAliveConfigure(int seconds) {
    WormAPIJNI.WormStore_keepAliveConfigure(swigCPtr, this, seconds);
  }

  public void keepAliveDisable() {
    WormAPIJNI.WormStore_keepAliveDisable(swigCPtr, this);
  }

  public WormEntry lastEntry() {
    return new WormEntry(WormAPIJNI.WormStore_lastEntry(swigCPtr, this), true);
  }

  public WormTransactionResponse transaction_finish(String clientid, long transaction, byte[] processData, String processType) {
    return new WormTransactionResponse(WormAPIJNI.WormStore_transaction_finish(swigCPtr, this, clientid, transaction, processData, processType), true);
  }

  public WormTransactionResponse transaction_lastResponse(String clientid) {
    return new WormTransactionResponse(WormAPIJNI.WormStore_transaction_lastResponse__SWIG_0(swigCPtr, this, clientid), true);
  }

  public long[] transaction_listStartedTransactions(String clientid) {
    return WormAPIJNI.WormStore_transaction_listStartedTransactions__SWIG_0(swigCPtr, this, clientid);
  }

  public WormTransactionResponse transaction_start(String clientid, byte[] processData, String processType) {
    return new WormTransactionResponse(WormAPIJNI.WormStore_transaction_start(swigCPtr, this, clientid, processData, processType), true);
  }

  public WormTransactionResponse transaction_update(String clientid, long transaction, byte[] processData, String processType) {
    return new WormTransactionResponse(WormAPIJNI.WormStore_transaction_update(swigCPtr, this, clientid, transaction, processData, processType), true);
  }

  public void tse_ctss_disable() {
    WormAPIJNI.WormStore_tse_ctss_disable(swigCPtr, this);
  }

  public void tse_ctss_enable() {
    WormAPIJNI.WormStore_tse_ctss_enable(swigCPtr, this);
  }

  public void tse_decommission() {
    WormAPIJNI.WormStore_tse_decommission(swigCPtr, this);
  }

  public void tse_deregisterClient(String clientId) {
    WormAPIJNI.WormStore_tse_deregisterClient(swigCPtr, this, clientId);
  }

  public void tse_disableExportIfCspTestFails() {
    WormAPIJNI.WormStore_tse_disableExportIfCspTestFails(swigCPtr, this);
  }

  public void tse_enableExportIfCspTestFails() {
    WormAPIJNI.WormStore_tse_enableExportIfCspTestFails(swigCPtr, this);
  }

  public void tse_factoryReset() {
    WormAPIJNI.WormStore_tse_factoryReset(swigCPtr, this);
  }

  public void tse_firmwareUpdate(byte[] firmwareImage) {
    WormAPIJNI.WormStore_tse_firmwareUpdate(swigCPtr, this, firmwareImage);
  }

  public void tse_firmwareUpdate_applyBundled() {
    WormAPIJNI.WormStore_tse_firmwareUpdate_applyBundled(swigCPtr, this);
  }

  public WormFirmwareUpdateCheckResponse tse_firmwareUpdate_check() {
    return new WormFirmwareUpdateCheckResponse(WormAPIJNI.WormStore_tse_firmwareUpdate_check(swigCPtr, this), true);
  }

  public WormTseFirmwareUpdate tse_firmwareUpdate_isBundledAvailable() {
    // The native call returns an integer that swigToEnum maps onto WormTseFirmwareUpdate.
    return WormTseFirmwareUpdate.swigToEnum(WormAPIJNI.WormStore_tse_firmwareUpdate_isBundledAvailable(swigCPtr, this));
  }

  public void tse_initialize() {
    WormAPIJNI.WormStore_tse_initialize(swigCPtr, this);
  }

  public String[] tse_listRegisteredClients() {
    return WormAPIJNI.WormStore_tse_listRegisteredClients(swigCPtr, this);
  }

  public void tse_registerClient(String clientId) {
    WormAPIJNI.WormStore_tse_registerClient(swigCPtr, this, clientId);
  }

  public void tse_runSelfTest(String testId) {
    WormAPIJNI.WormStore_tse_runSelfTest(swigCPtr, this, testId);
  }

  public void tse_setup(byte[] adminPuk, byte[] adminPin, byte[] userPuk, byte[] userPin, String publicKey) {
    WormAPIJNI.WormStore_tse_setup(swigCPtr, this, adminPuk, adminPin, userPuk, userPin, publicKey);
  }

  public void tse_updateTime(long newTimeEpochSeconds) {
    WormAPIJNI.WormStore_tse_updateTime(swigCPtr, this, newTimeEpochSeconds);
  }

  public void user_change_pin(WormUserId uid, byte[] oldPin, byte[] newPin) {
    // User ids cross to native as their swigValue integer, so a null uid throws
    // NullPointerException before any native call, here and in the other user_ methods.
    WormAPIJNI.WormStore_user_change_pin(swigCPtr, this, uid.swigValue(), oldPin, newPin);
  }

  public void user_change_puk(byte[] oldPuk, byte[] newPuk) {
    WormAPIJNI.WormStore_user_change_puk(swigCPtr, this, oldPuk, newPuk);
  }

  public WormInitialCredentials user_deriveInitialCredentials(byte[] adminPuk) {
    return new WormInitialCredentials(WormAPIJNI.WormStore_user_deriveInitialCredentials(swigCPtr, this, adminPuk), true);
  }

  public void user_login(WormUserId uid, byte[] pin) {
    WormAPIJNI.WormStore_user_login(swigCPtr, this, uid.swigValue(), pin);
  }

  public void user_logout(WormUserId uid) {
    WormAPIJNI.WormStore_user_logout(swigCPtr, this, uid.swigValue());
  }

  public void user_unblock(WormUserId uid, byte[] value, byte[] newPin) {
    WormAPIJNI.WormStore_user_unblock(swigCPtr, this, uid.swigValue(), value, newPin);
  }

  /**
   * Creates and owns a native store for the given folder path; WormStoreAndroidCompat passes the
   * checked mount folder or the fixed card path here.
   */
  public WormStore(String apifs_n_path) {
    this(WormAPIJNI.new_WormStore(apifs_n_path), true);
  }

  /**
   * Overload without a client id, which calls a separate native entry point from the clientid
   * variant; the same holds for the list overload below.
   */
  public WormTransactionResponse transaction_lastResponse() {
    return new WormTransactionResponse(WormAPIJNI.WormStore_transaction_lastResponse__SWIG_1(swigCPtr, this), true);
  }

  public long[] transaction_listStartedTransactions() {
    return WormAPIJNI.WormStore_transaction_listStartedTransactions__SWIG_1(swigCPtr, this);
  }

}
