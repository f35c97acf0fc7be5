/*
 * Defines the operations every smart card backend offers: reading identity and provider details,
 * signing text with a PIN, fetching the certificate, reporting the last status and releasing the
 * driver.
 */
package com.brideto.devicedriverlib.smartcards;

import app.util.Message;

import java.io.ByteArrayOutputStream;

public interface SmartCard {

    public String getCardSerialNumber();
    public String getCertificationProviderText();
    public String getCertificationProviderID();
    public ByteArrayOutputStream createSignature(String signatureData, String pin);
    public ByteArrayOutputStream getCertificate();

    /**
     * Callers read this after an operation to tell a failure apart from an empty result.
     */
    public Message getDeviceStatus();

    public void shutdown();

}
