package com.brideto.devicedriverlib.smartcards;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.util.Utility;

/**
 * This driver has no reader behind it. It reports a card as always inserted, returns a fixed ATR
 * and a success status word, and transfers no APDUs.
 */
public class SmartcardReaderDriver_SpeedyServer extends DeviceDriver implements SmartcardDriver {
    // Konstante APDU Statuswort
    private static int APDU_STATUS_SUCCESS = 0x9000;

    // Fiktiver ATR, den getATR() zurückgibt
    private static final byte[] ATR_ONLINE = "SpeedyServer".getBytes();

    // Hex-Darstellung des fiktiven ATR
    public static final String ATR_HEXSTRING = Utility.bytesToHex(ATR_ONLINE);

    public SmartcardReaderDriver_SpeedyServer(String actualArgsCombined) {
        super(actualArgsCombined);
    }

    @Override
    protected void connect(boolean reconnect) {
        // Since this class needs no connection at all, we don't need to connect anything (because
        // there's nothing to connect to)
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
    public void shutdown() {
        // Since this class needs no connection at all, we don't need to disconnect anything
        return;
    }

    @Override
    public byte[] writeReadApdu(byte[] payload) {
        // No APDU transfer here; always returns null.

        return null;
    }

    /**
     * Always 0x9000, even though writeReadApdu never sends anything.
     */
    @Override
    public int getLastApduStatusWord() {
        return APDU_STATUS_SUCCESS;
    }
}
