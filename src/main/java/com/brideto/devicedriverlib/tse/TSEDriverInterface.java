/*
 * Declares the operations a TSE driver offers and the two result holders some of them return. Most
 * operations report their outcome as a Message, while getInfo, transactionStart and
 * transactionFinish return a TseInfo or TseTransactionResult whose own status field carries the
 * outcome. The holders are plain public-field objects that a driver fills in. Their numeric fields
 * start at -1 and most strings start empty, so a field that a driver never set keeps that starting
 * value.
 */
package com.brideto.devicedriverlib.tse;

import app.util.Message;
import app.util.Utility;

import org.joda.time.DateTime;

/**
 * In diesem Interface sind die Funktionen des Treibers einer TSE zusammengefasst.
 */
public interface TSEDriverInterface {

  public Message getDeviceStatus();

  /**
   * Holt aktuelle Infos von der TSE
   *
   * @return TSE-Infos, bzw. null im Fehlerfall
   */
  public TseInfo getInfo();


  public Message startup(String adminPin, String adminPuk, String timeAdminPuk, boolean forceUpdateTime);

  public void shutdown();

  public Message changePIN(String puk, String oldPin, String newPin);

  public Message changePUK(String oldPuk, String newPuk);

  public Message factoryReset();

  public Message updateFirmware(byte[] firmware);

  public TSEDriverInterface.TseTransactionResult transactionStart(String clientId);

  public TSEDriverInterface.TseTransactionResult transactionFinish(String clientId, String processType, long transactionNumber, String ClientSerial, String processData);

  public Message purge(String puk);

  public String getCertificateBase64();


  public class TseInfo {
    public Message status = Message.empty();
    public String serialNumber = "";
    public String certificate = null;
    public String serial = "";
    public String firmwareVersion = "";
    public long maxTransactions = -1;
    public long usedTransactions = -1;
    public String tseType = "";
    public long signatureCounter = -1;
    public long signatureCounterMax = -1;
    public boolean initialized = false;
    public DateTime lastUpdate = null;
    public String tseDescription = "";
    public long certificateExpiry = -1;
    public boolean transactionOpen = false;
    public byte[] publicKey = null;
    public boolean setupComplete = false;
    public boolean pinLocked = false;
    public boolean pukLocked = false;
    public boolean adminPinSet = false;

    public long freeMemory = -1;
    public long totalMemory = -1;
    public long usedMemory = -1;
    public long logSize = -1;
    public long logCapacity = -1;
    public long logEntries = -1;

    // the serial (base64) as upper case hex string
    public String getSerialHex() {
      return Utility.bytesToHex(Utility.base64Decode(serial, false)).toUpperCase();
    }

  }


  public class TseTransactionResult {
    /**
     * Starts as Message.empty(). The timestamp, signature and hashAlgorithm fields stay null and
     * the counters stay at -1 unless a driver sets them.
     */
    public Message status = Message.empty();
    public String processData = "";
    public DateTime timestamp = null;
    public long transactionNumber = -1;
    public long signatureCounterValue = -1;
    public String signature = null;
    public String hashAlgorithm = null;
  }

}
