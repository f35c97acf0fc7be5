package com.brideto.devicedriverlib.smartcards;

import app.util.Message2;

import java.io.ByteArrayOutputStream;

public interface SmartCard {

    public String getCardSerialNumber();
    public String getCertificationProviderText();
    public String getCertificationProviderID();
    public ByteArrayOutputStream createSignature(String signatureData, String pin);
    public ByteArrayOutputStream getCertificate();

    public Message2 getDeviceStatus();

    public void shutdown();

}
