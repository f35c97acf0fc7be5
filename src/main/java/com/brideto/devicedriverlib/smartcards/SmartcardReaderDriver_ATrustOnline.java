/*
 * Smartcard driver with no device behind it. Connecting and shutting down do nothing, and the card
 * is always reported inserted. The ATR is the bytes of a fixed text, writeReadApdu returns null,
 * and the status word always reports 0x9000.
 */
package com.brideto.devicedriverlib.smartcards;

import app.util.Utility;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

public class SmartcardReaderDriver_ATrustOnline extends DeviceDriver implements SmartcardDriver {
    /**
     * The ATR is the text encoded with the platform default charset.
     */
    private static final byte[] ATR_ONLINE = "ATrustOnline".getBytes();
    private static int APDU_STATUS_SUCCESS = 0x9000;

    /**
     * Hex form of the same ATR bytes, so callers can recognise this driver by its ATR.
     */
    public static final String ATR_HEXSTRING = Utility.bytesToHex(ATR_ONLINE);

    public SmartcardReaderDriver_ATrustOnline(String address) {
        super(address);
    }

    @Override
    protected void connect(boolean forceAutodiscover) {
        return;
    }

    @Override
    public void shutdown() {
        return;
    }

    @Override
    public byte[] getATR() {
        return ATR_ONLINE;
    }

    @Override
    public boolean isCardInserted() {
        return true;
    }

    @Override
    public byte[] writeReadApdu(byte[] apduBytes) {
        return null;
    }

    @Override
    public int getLastApduStatusWord() {
        return APDU_STATUS_SUCCESS;
    }
}
