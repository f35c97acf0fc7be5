/*
 * Acts as a TSE driver when no TSE is present. It reports local access and presence, and connect,
 * disconnect, startup and shutdown do nothing. The remaining TSE operations answer either with a
 * "Not supported!" error Message or with null, so callers must handle both.
 */
package com.brideto.devicedriverlib.tse;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.util.Message;

import resources.StringResources;

/**
 * Dummy TSE driver without any TSE. Most functions are not supported.
 */
public class TSEDriver_Dummy extends DeviceDriver implements TSEDriverInterface {

  public TSEDriver_Dummy(String name) {
    super(name);
    // The inherited deviceStatus starts as an error carrying the TSE initialisation text, and no
    // method in this class replaces it.
    deviceStatus = Message.newError().setText(StringResources.initialisiereTSEGeraet);
  }

  @Override
  protected void connect(boolean reset) {
    // nothing to do
  }

  @Override
  public void disconnect() {
    // nothing to do
  }

  @Override
  public boolean isLocalAccess() {
    return true;
  }

  public boolean isPresent() {
    return true;
  }


  @Override
  public Message startup(String adminPin, String adminPuk, String timeAdminPuk, boolean forceInit) {
    // Returns an empty Message rather than an error, unlike the unsupported operations below.
    return Message.empty();
  }

  @Override
  public void shutdown() {
    // nothing to do
  }

  @Override
  public TSEDriverInterface.TseInfo getInfo() {
    // Null is the interface's documented error result for getInfo. transactionStart,
    // transactionFinish and getCertificateBase64 below also return null.
    return null;
  }

  @Override
  public Message changePIN(String currentPIN, String newPin, String puk) {
    return Message.newError().setText("Not supported!");
  }

  @Override
  public Message changePUK(String currentPuk, String newPuk) {
    return Message.newError().setText("Not supported!");
  }

  @Override
  public Message factoryReset() {
    return Message.newError().setText("Not supported!");
  }

  @Override
  public TSEDriverInterface.TseTransactionResult transactionStart(String clientId) {
    return null;
  }

  @Override
  public TseTransactionResult transactionFinish(String clientId, String transactionId, long revision, String processType, String processData) {
    return null;
  }

  @Override
  public Message purge(String adminPin) {
    return Message.newError().setText("Not supported!");
  }

  @Override
  public String getCertificateBase64() {
    return null;
  }

  @Override
  public Message updateFirmware(byte[] firmware) {
    return Message.newError().setText("Not supported!");
  }
}
