// Stand-in for the JNI bridge of the TSE's native library (the fiscal signature device of the
// Germany signing, reached through the in-tree SWIG proxies of com.dravozo.wormapi). It plays a
// plain TSE: one device state per store path / address, which holds PIN, PUK, registered clients,
// started transactions and the transaction and signature counters, and signs every log message
// it is sent with its own ECDSA key.
package com.dravozo.wormapi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Simulates a TSE in Java instead of calling native code. Each store path, LAN address or
 * transport object maps to one Device that lives as long as the process, and put hands out handles
 * to Devices, Info views, Responses and result arrays until they are freed. Transactions go
 * through logTransaction. It needs an initialized device, a set time and a registered client. It
 * raises the signature counter, and on start the transaction counter, and signs the
 * semicolon-joined message with a per-device P-384 key. Three wrong PINs or PUKs block. A self
 * test clears logins and the set time.
 */
public class WormAPIJNI {

  private static final int MAX_PIN_RETRIES = 3;
  private static final long SELF_TEST_INTERVAL_SECONDS = 25 * 3600;

  /** One simulated TSE. */
  static class Device {
    final String formFactor;
    final KeyPair keyPair;
    final byte[] serialNumber;
    final long certificateExpiration;
    WormInitializationState state = WormInitializationState.WORM_INIT_UNINITIALIZED;
    byte[] puk;
    final Map<Integer, byte[]> pins = new HashMap<>();
    final Map<Integer, Integer> pinRetries = new HashMap<>();
    int pukRetries = 0;
    final Set<Integer> loggedIn = new LinkedHashSet<>();
    final Set<String> clients = new LinkedHashSet<>();
    final Map<String, TreeSet<Long>> started = new HashMap<>();
    final Map<String, Response> lastResponse = new HashMap<>();
    Response lastOfAll;
    final List<String> log = new ArrayList<>();
    long transactionCounter = 0;
    long signatureCounter = 0;
    long timeOffsetSeconds;
    boolean timeSet = false;
    long lastSelfTest = -1;
    boolean changedAdminPin, changedTimeAdminPin, changedPuk;
    boolean exportIfCspTestFails, ctssActive;
    long firmwareUpdates = 0;

    Device(String formFactor) {
      this.formFactor = formFactor;
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp384r1"));
        keyPair = generator.generateKeyPair();
        serialNumber = MessageDigest.getInstance("SHA-256").digest(keyPair.getPublic().getEncoded());
      } catch (Exception e) {
        throw new WormException(WormError.WORM_ERROR_UNKNOWN.swigValue());
      }
      certificateExpiration = now() + 5L * 365 * 24 * 3600;
    }

    long deviceTime() {
      return now() + timeOffsetSeconds;
    }
  }

  static class Response {
    long transactionNumber, signatureCounter, logTime;
    byte[] serialNumber, signature;
  }

  static class Info {
    final Device device;
    Info(Device device) { this.device = device; }
  }

  private static final Map<String, Device> devices = new HashMap<>();
  private static final Map<Long, Object> handles = new HashMap<>();
  private static long nextHandle = 1;

  private static long now() {
    return System.currentTimeMillis() / 1000L;
  }

  private static synchronized long put(Object o) {
    long h = nextHandle++;
    handles.put(h, o);
    return h;
  }

  private static synchronized Object get(long h) {
    Object o = handles.get(h);
    if (o == null) {
      throw new WormException(WormError.WORM_ERROR_INVALID_PARAMETER.swigValue());
    }
    return o;
  }

  private static synchronized void free(long h) {
    handles.remove(h);
  }

  private static void fail(WormError error) {
    throw new WormException(error.swigValue());
  }

  private static synchronized Device device(String key, String formFactor) {
    Device d = devices.get(key);
    if (d == null) {
      d = new Device(formFactor);
      devices.put(key, d);
    }
    return d;
  }

  private static Device store(long h) {
    Object o = get(h);
    return o instanceof Device ? (Device) o : ((Info) o).device;
  }

  private static Device info(long h) {
    return ((Info) get(h)).device;
  }

  private static Response response(long h) {
    return (Response) get(h);
  }

  private static void requireInitialized(Device d) {
    if (d.state == WormInitializationState.WORM_INIT_UNINITIALIZED) fail(WormError.WORM_ERROR_WRONG_STATE_NEEDS_PUK_CHANGE);
    if (d.state == WormInitializationState.WORM_INIT_DECOMMISSIONED) fail(WormError.WORM_ERROR_CMD_NOT_ALLOWED);
  }

  private static void requireAdmin(Device d) {
    if (!d.loggedIn.contains(WormUserId.WORM_USER_ADMIN.swigValue())) fail(WormError.WORM_ERROR_AUTHENTICATION_USER_NOT_LOGGED_IN);
  }

  private static byte[] sign(Device d, String message) {
    try {
      Signature signature = Signature.getInstance("SHA384withECDSA");
      signature.initSign(d.keyPair.getPrivate());
      signature.update(message.getBytes(StandardCharsets.UTF_8));
      return signature.sign();
    } catch (Exception e) {
      fail(WormError.WORM_ERROR_UNKNOWN);
      return null;
    }
  }

  private static synchronized long logTransaction(Device d, String op, String clientId, long transaction, byte[] processData, String processType) {
    requireInitialized(d);
    if (!d.timeSet) fail(WormError.WORM_ERROR_NO_TIME_SET);
    if (!d.clients.contains(clientId)) fail(WormError.WORM_ERROR_CLIENT_NOT_REGISTERED);
    TreeSet<Long> open = d.started.get(clientId);
    if (open == null) {
      open = new TreeSet<>();
      d.started.put(clientId, open);
    }
    if (op.equals("StartTransaction")) {
      transaction = ++d.transactionCounter;
      open.add(transaction);
    } else if (!open.contains(transaction)) {
      fail(WormError.WORM_ERROR_TRANSACTION_NOT_STARTED);
    } else if (op.equals("FinishTransaction")) {
      open.remove(transaction);
    }
    Response r = new Response();
    r.transactionNumber = transaction;
    r.signatureCounter = ++d.signatureCounter;
    r.logTime = d.deviceTime();
    r.serialNumber = d.serialNumber.clone();
    String message = op + ";" + clientId + ";" + transaction + ";" + r.signatureCounter + ";" + r.logTime + ";"
        + processType + ";" + new String(processData == null ? new byte[0] : processData, StandardCharsets.UTF_8);
    r.signature = sign(d, message);
    d.log.add(message);
    d.lastResponse.put(clientId, r);
    d.lastOfAll = r;
    return put(r);
  }

  private static long[] toArray(Set<Long> set) {
    long[] result = new long[set.size()];
    int i = 0;
    for (long l : set) result[i++] = l;
    return result;
  }

  // ---- WormStore, static ----

  public static boolean WormStore_isOnlineSdk() { return false; }
  public static String WormStore_logTimeFormat() { return "unixTime"; }
  public static String WormStore_signatureAlgorithm() { return "ecdsa-plain-SHA384"; }
  /**
   * Returns fixed text in this stub, where the native bridge reports the library's own version
   * string.
   */
  public static String WormStore_version() { return "stand-in"; }

  // ---- stores ----

  public static long new_WormStore(String path) {
    return put(device("path:" + path, "SD"));
  }

  public static void delete_WormStore(long h) { free(h); }

  public static long new_WormStoreInternal(long transportPtr, WormTSEReaderWriter transport) {
    // Keys the simulated device on the transport object's identity hash and never calls its read
    // or write methods, unlike the native library, which talks to the TSE through that transport.
    return put(device("transport:" + System.identityHashCode(transport), "USB"));
  }

  public static long WormStoreInternal_SWIGUpcast(long h) { return h; }
  public static void delete_WormStoreInternal(long h) { free(h); }

  public static long new_WormStoreLan(String ip, String port) {
    return put(device("lan:" + ip + ":" + port, "LAN"));
  }

  public static long WormStoreLan_SWIGUpcast(long h) { return h; }
  public static void delete_WormStoreLan(long h) { free(h); }
  public static void WormStoreLan_lock(long h, WormStoreLan self) { store(h); }
  public static void WormStoreLan_unlock(long h, WormStoreLan self) { store(h); }

  public static byte[][] WormStoreLan_tse_listConnectedTses(long h, WormStoreLan self) {
    return new byte[][] { store(h).serialNumber.clone() };
  }

  public static void WormStoreLan_tse_select(long h, WormStoreLan self, byte[] tseId) {
    if (!Arrays.equals(tseId, store(h).serialNumber)) fail(WormError.WORM_ERROR_TSE_NOT_FOUND);
  }

  // ---- users ----

  public static synchronized void WormStore_user_login(long h, WormStore self, int uid, byte[] pin) {
    Device d = store(h);
    requireInitialized(d);
    int retries = d.pinRetries.containsKey(uid) ? d.pinRetries.get(uid) : 0;
    if (retries >= MAX_PIN_RETRIES) fail(WormError.WORM_ERROR_AUTHENTICATION_PIN_BLOCKED);
    if (!Arrays.equals(d.pins.get(uid), pin)) {
      d.pinRetries.put(uid, retries + 1);
      d.loggedIn.remove(uid);
      fail(retries + 1 >= MAX_PIN_RETRIES ? WormError.WORM_ERROR_AUTHENTICATION_PIN_BLOCKED : WormError.WORM_ERROR_AUTHENTICATION_FAILED);
    }
    d.pinRetries.put(uid, 0);
    d.loggedIn.add(uid);
  }

  public static synchronized void WormStore_user_logout(long h, WormStore self, int uid) {
    store(h).loggedIn.remove(uid);
  }

  public static synchronized void WormStore_user_change_pin(long h, WormStore self, int uid, byte[] oldPin, byte[] newPin) {
    Device d = store(h);
    WormStore_user_login(h, self, uid, oldPin);
    d.pins.put(uid, newPin.clone());
    if (uid == WormUserId.WORM_USER_ADMIN.swigValue()) d.changedAdminPin = true;
    else d.changedTimeAdminPin = true;
  }

  public static synchronized void WormStore_user_change_puk(long h, WormStore self, byte[] oldPuk, byte[] newPuk) {
    Device d = store(h);
    checkPuk(d, oldPuk);
    d.puk = newPuk.clone();
    d.changedPuk = true;
  }

  private static void checkPuk(Device d, byte[] puk) {
    requireInitialized(d);
    if (d.pukRetries >= MAX_PIN_RETRIES) fail(WormError.WORM_ERROR_AUTHENTICATION_PIN_BLOCKED);
    if (!Arrays.equals(d.puk, puk)) {
      d.pukRetries++;
      fail(d.pukRetries >= MAX_PIN_RETRIES ? WormError.WORM_ERROR_AUTHENTICATION_PIN_BLOCKED : WormError.WORM_ERROR_AUTHENTICATION_FAILED);
    }
    d.pukRetries = 0;
  }

  public static synchronized void WormStore_user_unblock(long h, WormStore self, int uid, byte[] puk, byte[] newPin) {
    Device d = store(h);
    checkPuk(d, puk);
    d.pins.put(uid, newPin.clone());
    d.pinRetries.put(uid, 0);
  }

  public static long WormStore_user_deriveInitialCredentials(long h, WormStore self, byte[] adminPuk) {
    store(h);
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(adminPuk);
      byte[][] credentials = new byte[3][];
      for (int c = 0; c < 3; c++) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < (c == 1 ? 6 : 5); i++) digits.append((digest[c * 8 + i] & 0xff) % 10);
        credentials[c] = digits.toString().getBytes(StandardCharsets.US_ASCII);
      }
      return put(credentials);
    } catch (Exception e) {
      fail(WormError.WORM_ERROR_UNKNOWN);
      return 0;
    }
  }

  public static byte[] WormInitialCredentials_adminPin(long h, WormInitialCredentials self) { return ((byte[][]) get(h))[0]; }
  public static byte[] WormInitialCredentials_adminPuk(long h, WormInitialCredentials self) { return ((byte[][]) get(h))[1]; }
  public static byte[] WormInitialCredentials_timeAdminPin(long h, WormInitialCredentials self) { return ((byte[][]) get(h))[2]; }
  public static void delete_WormInitialCredentials(long h) { free(h); }

  // ---- TSE management ----

  /** Arguments as the callers send them: credential seed, PUK, admin PIN, time-admin PIN, client id. */
  public static synchronized void WormStore_tse_setup(long h, WormStore self, byte[] credentialSeed, byte[] puk, byte[] adminPin, byte[] timeAdminPin, String clientId) {
    Device d = store(h);
    if (d.state != WormInitializationState.WORM_INIT_UNINITIALIZED) fail(WormError.WORM_ERROR_CMD_NOT_ALLOWED);
    d.puk = puk.clone();
    d.pins.put(WormUserId.WORM_USER_ADMIN.swigValue(), adminPin.clone());
    d.pins.put(WormUserId.WORM_USER_TIME_ADMIN.swigValue(), timeAdminPin.clone());
    d.state = WormInitializationState.WORM_INIT_INITIALIZED;
    d.clients.add(clientId);
    d.lastSelfTest = now();
  }

  public static synchronized void WormStore_tse_initialize(long h, WormStore self) {
    Device d = store(h);
    requireAdmin(d);
    d.state = WormInitializationState.WORM_INIT_INITIALIZED;
  }

  public static synchronized void WormStore_tse_decommission(long h, WormStore self) {
    Device d = store(h);
    requireAdmin(d);
    d.state = WormInitializationState.WORM_INIT_DECOMMISSIONED;
  }

  public static synchronized void WormStore_tse_factoryReset(long h, WormStore self) {
    Device d = store(h);
    d.state = WormInitializationState.WORM_INIT_UNINITIALIZED;
    d.puk = null;
    d.pins.clear();
    d.pinRetries.clear();
    d.pukRetries = 0;
    d.loggedIn.clear();
    d.clients.clear();
    d.started.clear();
    d.lastResponse.clear();
    d.lastOfAll = null;
    d.timeSet = false;
    d.lastSelfTest = -1;
  }

  public static synchronized void WormStore_tse_runSelfTest(long h, WormStore self, String clientId) {
    Device d = store(h);
    requireInitialized(d);
    if (!d.clients.contains(clientId)) fail(WormError.WORM_ERROR_CLIENT_NOT_REGISTERED);
    d.lastSelfTest = now();
    d.loggedIn.clear();
    d.timeSet = false;
  }

  public static synchronized void WormStore_tse_registerClient(long h, WormStore self, String clientId) {
    Device d = store(h);
    requireInitialized(d);
    requireAdmin(d);
    d.clients.add(clientId);
  }

  public static synchronized void WormStore_tse_deregisterClient(long h, WormStore self, String clientId) {
    Device d = store(h);
    requireAdmin(d);
    TreeSet<Long> open = d.started.get(clientId);
    if (open != null && !open.isEmpty()) fail(WormError.WORM_ERROR_CLIENT_HAS_UNFINISHED_TRANSACTIONS);
    if (!d.clients.remove(clientId)) fail(WormError.WORM_ERROR_CLIENT_NOT_REGISTERED);
  }

  public static synchronized String[] WormStore_tse_listRegisteredClients(long h, WormStore self) {
    return store(h).clients.toArray(new String[0]);
  }

  public static synchronized void WormStore_tse_updateTime(long h, WormStore self, long epochSeconds) {
    Device d = store(h);
    requireInitialized(d);
    if (!d.loggedIn.contains(WormUserId.WORM_USER_ADMIN.swigValue()) && !d.loggedIn.contains(WormUserId.WORM_USER_TIME_ADMIN.swigValue())) {
      fail(WormError.WORM_ERROR_AUTHENTICATION_USER_NOT_LOGGED_IN);
    }
    d.timeOffsetSeconds = epochSeconds - now();
    d.timeSet = true;
  }

  public static void WormStore_tse_ctss_enable(long h, WormStore self) { requireAdmin(store(h)); store(h).ctssActive = true; }
  public static void WormStore_tse_ctss_disable(long h, WormStore self) { requireAdmin(store(h)); store(h).ctssActive = false; }
  public static void WormStore_tse_enableExportIfCspTestFails(long h, WormStore self) { requireAdmin(store(h)); store(h).exportIfCspTestFails = true; }
  public static void WormStore_tse_disableExportIfCspTestFails(long h, WormStore self) { requireAdmin(store(h)); store(h).exportIfCspTestFails = false; }

  /**
   * Only checks that an image was given and counts the call, which raises softwareVersion by one.
   * Nothing is flashed, unlike the native update, which writes the image to the TSE.
   */
  public static synchronized void WormStore_tse_firmwareUpdate(long h, WormStore self, byte[] image) {
    Device d = store(h);
    if (image == null || image.length == 0) fail(WormError.WORM_ERROR_INVALID_PARAMETER);
    d.firmwareUpdates++;
  }

  public static void WormStore_tse_firmwareUpdate_applyBundled(long h, WormStore self) {
    store(h);
    fail(WormError.WORM_ERROR_FWU_NOT_AVAILABLE);
  }

  public static int WormStore_tse_firmwareUpdate_isBundledAvailable(long h, WormStore self) {
    store(h);
    return WormTseFirmwareUpdate.WORM_FW_NONE.swigValue();
  }

  /**
   * Always answers that no update is available, with an empty download URL, instead of asking the
   * device.
   */
  public static long WormStore_tse_firmwareUpdate_check(long h, WormStore self) {
    store(h);
    return put(new Object[] { Boolean.FALSE, "" });
  }

  public static boolean WormFirmwareUpdateCheckResponse_isAvailable(long h, WormFirmwareUpdateCheckResponse self) { return (Boolean) ((Object[]) get(h))[0]; }
  public static String WormFirmwareUpdateCheckResponse_downloadUrl(long h, WormFirmwareUpdateCheckResponse self) { return (String) ((Object[]) get(h))[1]; }
  public static void delete_WormFirmwareUpdateCheckResponse(long h) { free(h); }

  /**
   * Both only check the handle; no keep-alive is configured or stopped, as the native calls would
   * do.
   */
  public static void WormStore_keepAliveConfigure(long h, WormStore self, int seconds) { store(h); }
  public static void WormStore_keepAliveDisable(long h, WormStore self) { store(h); }

  public static byte[] WormStore_getLogMessageCertificate(long h, WormStore self) {
    return store(h).keyPair.getPublic().getEncoded();
  }

  // ---- transactions ----

  public static long WormStore_transaction_start(long h, WormStore self, String clientId, byte[] processData, String processType) {
    return logTransaction(store(h), "StartTransaction", clientId, 0, processData, processType);
  }

  public static long WormStore_transaction_update(long h, WormStore self, String clientId, long transaction, byte[] processData, String processType) {
    return logTransaction(store(h), "UpdateTransaction", clientId, transaction, processData, processType);
  }

  public static long WormStore_transaction_finish(long h, WormStore self, String clientId, long transaction, byte[] processData, String processType) {
    return logTransaction(store(h), "FinishTransaction", clientId, transaction, processData, processType);
  }

  public static synchronized long WormStore_transaction_lastResponse__SWIG_0(long h, WormStore self, String clientId) {
    Response r = store(h).lastResponse.get(clientId);
    if (r == null) fail(WormError.WORM_ERROR_NO_LAST_TRANSACTION);
    return put(r);
  }

  public static synchronized long WormStore_transaction_lastResponse__SWIG_1(long h, WormStore self) {
    Response r = store(h).lastOfAll;
    if (r == null) fail(WormError.WORM_ERROR_NO_LAST_TRANSACTION);
    return put(r);
  }

  public static synchronized long[] WormStore_transaction_listStartedTransactions__SWIG_0(long h, WormStore self, String clientId) {
    TreeSet<Long> open = store(h).started.get(clientId);
    return open == null ? new long[0] : toArray(open);
  }

  public static synchronized long[] WormStore_transaction_listStartedTransactions__SWIG_1(long h, WormStore self) {
    TreeSet<Long> all = new TreeSet<>();
    for (TreeSet<Long> open : store(h).started.values()) all.addAll(open);
    return toArray(all);
  }

  public static long WormTransactionResponse_logTime(long h, WormTransactionResponse self) { return response(h).logTime; }
  public static byte[] WormTransactionResponse_serialNumber(long h, WormTransactionResponse self) { return response(h).serialNumber; }
  public static byte[] WormTransactionResponse_signature(long h, WormTransactionResponse self) { return response(h).signature; }
  public static long WormTransactionResponse_signatureCounter(long h, WormTransactionResponse self) { return response(h).signatureCounter; }
  public static long WormTransactionResponse_transactionNumber(long h, WormTransactionResponse self) { return response(h).transactionNumber; }
  public static void delete_WormTransactionResponse(long h) { free(h); }

  // ---- log entries and export ----

  private static synchronized long entry(Device d, long index) {
    if (index < 0 || index >= d.log.size()) fail(WormError.WORM_ERROR_INVALID_PARAMETER);
    return put(d.log.get((int) index));
  }

  public static long WormStore_entryForId(long h, WormStore self, long id) { return entry(store(h), id); }
  public static long WormStore_firstEntry(long h, WormStore self) { return entry(store(h), 0); }
  public static long WormStore_lastEntry(long h, WormStore self) { return entry(store(h), store(h).log.size() - 1); }

  private static byte[] logBytes(Device d, long from, long to) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    synchronized (WormAPIJNI.class) {
      for (String line : d.log) {
        String[] fields = line.split(";", 6);
        long transaction = Long.parseLong(fields[2]);
        if (transaction >= from && transaction <= to) {
          byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
          out.write(bytes, 0, bytes.length);
        }
      }
    }
    return out.toByteArray();
  }

  private static byte[] logBytesByTime(Device d, long from, long to) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    synchronized (WormAPIJNI.class) {
      for (String line : d.log) {
        long time = Long.parseLong(line.split(";", 6)[4]);
        if (time >= from && time <= to) {
          byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
          out.write(bytes, 0, bytes.length);
        }
      }
    }
    return out.toByteArray();
  }

  private static void deliver(WormExportTarCallback cb, byte[] data) {
    if (cb == null) fail(WormError.WORM_ERROR_INVALID_PARAMETER);
    if (cb.onNewData(data) != 0) fail(WormError.WORM_ERROR_EXPORT_FAILED);
  }

  /**
   * Delivers the matching log lines as newline-separated text in one onNewData call, not as the
   * TAR archive the native export streams. The logTimeFormat argument of the filtered variants is
   * ignored.
   */
  public static void WormStore_export_tar(long h, WormStore self, long cbPtr, WormExportTarCallback cb) {
    deliver(cb, logBytes(store(h), Long.MIN_VALUE, Long.MAX_VALUE));
  }

  public static void WormStore_export_tar_filtered_time(long h, WormStore self, long start, long end, String logTimeFormat, long cbPtr, WormExportTarCallback cb) {
    deliver(cb, logBytesByTime(store(h), start, end));
  }

  public static void WormStore_export_tar_filtered_transaction(long h, WormStore self, long min, long max, String logTimeFormat, long cbPtr, WormExportTarCallback cb) {
    deliver(cb, logBytes(store(h), min, max));
  }

  private static long exportedCounter(byte[] state) {
    long counter = 0;
    if (state != null) for (int i = 0; i < Math.min(8, state.length); i++) counter = (counter << 8) | (state[i] & 0xff);
    return counter;
  }

  private static byte[] incremental(Device d, byte[] state) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    long from = exportedCounter(state);
    synchronized (WormAPIJNI.class) {
      for (String line : d.log) {
        if (Long.parseLong(line.split(";", 6)[3]) > from) {
          byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
          out.write(bytes, 0, bytes.length);
        }
      }
    }
    return out.toByteArray();
  }

  public static long WormStore_export_tar_incremental(long h, WormStore self, byte[] state, long cbPtr, WormExportTarIncrementalCallback cb) {
    return WormStore_export_tar_incremental_ex(h, self, state, Long.MAX_VALUE, cbPtr, cb);
  }

  /**
   * maxSectors is ignored: every line after the signature counter held in state goes out in one
   * call at offset 0. Nothing new fails with INCREMENTAL_EXPORT_NO_DATA. The new state is the
   * current counter as 8 big-endian bytes, so counter 5 gives seven zero bytes and then 5.
   * allDataExported below is therefore fixed to true.
   */
  public static long WormStore_export_tar_incremental_ex(long h, WormStore self, byte[] state, long maxSectors, long cbPtr, WormExportTarIncrementalCallback cb) {
    Device d = store(h);
    byte[] data = incremental(d, state);
    if (data.length == 0) fail(WormError.WORM_ERROR_INCREMENTAL_EXPORT_NO_DATA);
    if (cb.onNewData(data, data.length, 0) != 0) fail(WormError.WORM_ERROR_EXPORT_FAILED);
    long[] counters = { exportedCounter(state) + 1, d.signatureCounter };
    byte[] newState = new byte[8];
    for (int i = 0; i < 8; i++) newState[i] = (byte) (d.signatureCounter >>> (56 - 8 * i));
    return put(new Object[] { counters, newState });
  }

  public static long WormStore_export_tar_incremental_size(long h, WormStore self, byte[] state) {
    return incremental(store(h), state).length;
  }

  public static long WormStore_export_tar_incremental_sizeInSectors(long h, WormStore self, byte[] state) {
    return (WormStore_export_tar_incremental_size(h, self, state) + 511) / 512;
  }

  public static boolean WormExportTarIncrementalResponse_allDataExported(long h, WormExportTarIncrementalResponse self) { get(h); return true; }
  public static long WormExportTarIncrementalResponse_firstSignatureCounter(long h, WormExportTarIncrementalResponse self) { return ((long[]) ((Object[]) get(h))[0])[0]; }
  public static long WormExportTarIncrementalResponse_lastSignatureCounter(long h, WormExportTarIncrementalResponse self) { return ((long[]) ((Object[]) get(h))[0])[1]; }
  public static byte[] WormExportTarIncrementalResponse_newState(long h, WormExportTarIncrementalResponse self) { return (byte[]) ((Object[]) get(h))[1]; }
  public static void delete_WormExportTarIncrementalResponse(long h) { free(h); }

  public static synchronized void WormStore_export_deleteStoredData(long h, WormStore self) {
    Device d = store(h);
    requireAdmin(d);
    d.log.clear();
  }

  /**
   * Always fails with CMD_NOT_SUPPORTED, so no LCM file is produced here.
   */
  public static String WormStore_export_lcm_file(long h, WormStore self, String filename) {
    store(h);
    fail(WormError.WORM_ERROR_CMD_NOT_SUPPORTED);
    return null;
  }

  // ---- export callbacks (directors: the Java subclass answers) ----

  public static long new_WormExportTarCallback() { return put(new Object()); }
  public static void delete_WormExportTarCallback(long h) { free(h); }
  public static void WormExportTarCallback_director_connect(WormExportTarCallback self, long h, boolean memOwn, boolean weakGlobal) { }
  public static void WormExportTarCallback_change_ownership(WormExportTarCallback self, long h, boolean takeOrRelease) { }
  public static int WormExportTarCallback_onNewData(long h, WormExportTarCallback self, byte[] data) { return 0; }

  public static long new_WormExportTarIncrementalCallback() { return put(new Object()); }
  public static void delete_WormExportTarIncrementalCallback(long h) { free(h); }
  public static void WormExportTarIncrementalCallback_director_connect(WormExportTarIncrementalCallback self, long h, boolean memOwn, boolean weakGlobal) { }
  public static void WormExportTarIncrementalCallback_change_ownership(WormExportTarIncrementalCallback self, long h, boolean takeOrRelease) { }
  public static int WormExportTarIncrementalCallback_onNewData(long h, WormExportTarIncrementalCallback self, byte[] data, long count, long offset) { return 0; }

  // ---- transport base class (the USB subclass answers) ----

  public static long new_WormTSEReaderWriter() { return put(new Object()); }
  public static void delete_WormTSEReaderWriter(long h) { free(h); }
  public static void WormTSEReaderWriter_director_connect(WormTSEReaderWriter self, long h, boolean memOwn, boolean weakGlobal) { }
  public static void WormTSEReaderWriter_change_ownership(WormTSEReaderWriter self, long h, boolean takeOrRelease) { }
  /**
   * All transport reads and writes return CMD_NOT_SUPPORTED; nothing is exchanged with hardware.
   */
  public static int WormTSEReaderWriter_readComm(long h, WormTSEReaderWriter self, byte[] data) { return WormError.WORM_ERROR_CMD_NOT_SUPPORTED.swigValue(); }
  public static int WormTSEReaderWriter_readInfo(long h, WormTSEReaderWriter self, byte[] data) { return WormError.WORM_ERROR_CMD_NOT_SUPPORTED.swigValue(); }
  public static int WormTSEReaderWriter_readStore(long h, WormTSEReaderWriter self, long offset, byte[] data) { return WormError.WORM_ERROR_CMD_NOT_SUPPORTED.swigValue(); }
  public static int WormTSEReaderWriter_writeComm(long h, WormTSEReaderWriter self, byte[] data) { return WormError.WORM_ERROR_CMD_NOT_SUPPORTED.swigValue(); }
  public static int WormTSEReaderWriter_writeStore(long h, WormTSEReaderWriter self, long offset, byte[] data) { return WormError.WORM_ERROR_CMD_NOT_SUPPORTED.swigValue(); }

  public static long new_WormUSB() { return put(new Object()); }
  public static void delete_WormUSB(long h) { free(h); }
  /**
   * Ignores the descriptor and reports success without resetting any USB device.
   */
  public static int WormUSB_resetDevice(int fd) { return WormError.WORM_ERROR_NOERROR.swigValue(); }

  // ---- information snapshot ----

  public static long WormStore_info(long h, WormStore self) { return put(new Info(store(h))); }
  public static void WormInformation_read(long h, WormInformation self) { info(h); }
  public static void delete_WormInformation(long h) { free(h); }

  public static int WormInformation_initializationState(long h, WormInformation self) { return info(h).state.swigValue(); }
  public static String WormInformation_formFactor(long h, WormInformation self) { return info(h).formFactor; }
  /**
   * A fixed description built from the form factor, not one read from the device.
   */
  public static String WormInformation_tseDescription(long h, WormInformation self) { return "TSE stand-in " + info(h).formFactor; }
  public static byte[] WormInformation_tseSerialNumber(long h, WormInformation self) { return info(h).serialNumber.clone(); }
  public static byte[] WormInformation_tsePublicKey(long h, WormInformation self) { return info(h).keyPair.getPublic().getEncoded(); }
  public static byte[] WormInformation_customizationIdentifier(long h, WormInformation self) { return new byte[0]; }
  public static long WormInformation_certificateExpirationDate(long h, WormInformation self) { return info(h).certificateExpiration; }
  public static long WormInformation_createdSignatures(long h, WormInformation self) { return info(h).signatureCounter; }
  public static long WormInformation_maxSignatures(long h, WormInformation self) { return 20000000L; }
  public static long WormInformation_remainingSignatures(long h, WormInformation self) { return 20000000L - info(h).signatureCounter; }
  public static long WormInformation_capacity(long h, WormInformation self) { return 8L * 1024 * 1024 * 1024; }
  public static synchronized long WormInformation_size(long h, WormInformation self) {
    long size = 0;
    for (String line : info(h).log) size += line.length() + 1;
    return size;
  }
  public static long WormInformation_tarExportSize(long h, WormInformation self) { return WormInformation_size(h, self); }
  public static long WormInformation_tarExportSizeInSectors(long h, WormInformation self) { return (WormInformation_size(h, self) + 511) / 512; }
  public static long WormInformation_hardwareVersion(long h, WormInformation self) { return 1; }
  public static long WormInformation_softwareVersion(long h, WormInformation self) { return 1 + info(h).firmwareUpdates; }
  public static boolean WormInformation_isDevelopmentFirmware(long h, WormInformation self) { return false; }
  public static boolean WormInformation_hasChangedAdminPin(long h, WormInformation self) { return info(h).changedAdminPin; }
  public static boolean WormInformation_hasChangedTimeAdminPin(long h, WormInformation self) { return info(h).changedTimeAdminPin; }
  public static boolean WormInformation_hasChangedPuk(long h, WormInformation self) { return info(h).changedPuk; }
  public static boolean WormInformation_hasValidTime(long h, WormInformation self) { return info(h).timeSet; }
  public static boolean WormInformation_hasPassedSelfTest(long h, WormInformation self) {
    Device d = info(h);
    return d.lastSelfTest >= 0 && now() - d.lastSelfTest < SELF_TEST_INTERVAL_SECONDS;
  }
  public static long WormInformation_timeUntilNextSelfTest(long h, WormInformation self) {
    Device d = info(h);
    return d.lastSelfTest < 0 ? 0 : Math.max(0, SELF_TEST_INTERVAL_SECONDS - (now() - d.lastSelfTest));
  }
  public static long WormInformation_timeUntilNextTimeSynchronization(long h, WormInformation self) { return info(h).timeSet ? 1800 : 0; }
  public static long WormInformation_maxTimeSynchronizationDelay(long h, WormInformation self) { return 1800; }
  public static long WormInformation_maxUpdateDelay(long h, WormInformation self) { return 45; }
  public static boolean WormInformation_isCtssInterfaceActive(long h, WormInformation self) { return info(h).ctssActive; }
  public static boolean WormInformation_isDataImportInProgress(long h, WormInformation self) { return false; }
  public static boolean WormInformation_isExportEnabledIfCspTestFails(long h, WormInformation self) { return info(h).exportIfCspTestFails; }
  public static long WormInformation_maxRegisteredClients(long h, WormInformation self) { return 100; }
  public static synchronized long WormInformation_registeredClients(long h, WormInformation self) { return info(h).clients.size(); }
  public static long WormInformation_maxStartedTransactions(long h, WormInformation self) { return 512; }
  public static synchronized long WormInformation_startedTransactions(long h, WormInformation self) {
    long count = 0;
    for (TreeSet<Long> open : info(h).started.values()) count += open.size();
    return count;
  }

  // ---- flash health ----

  public static long WormStore_flashHealthSummary(long h, WormStore self) { return put(new Info(store(h))); }
  /**
   * Flash health is fixed to full values with no errors, whatever the device has done.
   */
  public static boolean WormFlashHealthSummary_needsReplacement(long h, WormFlashHealthSummary self) { info(h); return false; }
  public static short WormFlashHealthSummary_percentageRemainingEraseCounts(long h, WormFlashHealthSummary self) { info(h); return 100; }
  public static short WormFlashHealthSummary_percentageRemainingSpareBlocks(long h, WormFlashHealthSummary self) { info(h); return 100; }
  public static short WormFlashHealthSummary_percentageRemainingTenYearsDataRetention(long h, WormFlashHealthSummary self) { info(h); return 100; }
  public static long WormFlashHealthSummary_uncorrectableEccErrors(long h, WormFlashHealthSummary self) { info(h); return 0; }
  public static void delete_WormFlashHealthSummary(long h) { free(h); }
}
