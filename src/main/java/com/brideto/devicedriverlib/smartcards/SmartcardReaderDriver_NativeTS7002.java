/*
 * Drives a built-in smartcard reader through one of two native card classes, chosen once in the
 * constructor from the device model and recorded in libVersion. Every card operation switches on
 * libVersion: versions 1 and 2 use the Ciccard instance, and version 3 uses the Ciccard7816
 * instance. writeReadApdu, isCardInserted and getATR each call connect(false) first. That call
 * opens, seeks and resets or activates the card unless a connection already exists without a
 * problem. Outcomes are reported through the inherited deviceStatus field, and the status word of
 * the last APDU exchange is kept for getLastApduStatusWord.
 */
package com.brideto.devicedriverlib.smartcards;

import android.os.Build;

import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;

import app.core.AppContext;
import resources.StringResources;
import app.core.AppLog;
import app.util.Message;
import app.util.Utility;

import android.pt.Ciccard;
import android.pt.Ciccard7816;

import java.util.Arrays;

public class SmartcardReaderDriver_NativeTS7002 extends DeviceDriverBluetooth implements SmartcardDriver {
    /**
     * Selects the native library: 1 and 2 use icCardTS7002, and 3 uses icCardTS7003. The
     * constructor always ends with one of these three values, because unknown models fall back to
     * 2.
     */
    int libVersion = 0;

    /**
     * Created only for libVersion 1 or 2 and null otherwise, so it is used only inside the
     * matching switch cases.
     */
    Ciccard icCardTS7002 = null;

    /**
     * Created only for libVersion 3 and null otherwise, so it is used only inside the matching
     * switch case.
     */
    Ciccard7816 icCardTS7003 = null;

    protected byte[] lastAtr = null;

    /**
     * Set to the current time only when all three connect steps have succeeded.
     */
    protected long lastAtrTimestamp = 0;

    private static int APDU_STATUS_SUCCESS = 0x9000;

    /**
     * Never assigned, so it keeps Java's default of 0. readApduReturnCode returns it for responses
     * shorter than two bytes.
     */
    private static int APDU_STATUS_GENERAL_ERROR;

    /**
     * Status word of the latest writeReadApdu, stored even when it is not 0x9000. It is not
     * updated when the transfer throws or returns a negative count, so it can still hold the
     * previous exchange's value.
     */
    private int lastApduStatusWord = 0;

    /**
     * True only after open, seek and reset/activate have all succeeded. disconnect and a failed
     * isCardInserted check clear it, which forces the full sequence on the next connect(false).
     */
    private boolean isConnected = false;

    public SmartcardReaderDriver_NativeTS7002(String actualArgsCombined) {
        super(actualArgsCombined);
        String model = Build.MODEL;
        // Exact, case-sensitive match on the model string. The three recognized names map to 1, 2
        // and 3, and every other model falls through to 2.
        if( model.equals("X701") ) {
            libVersion = 1;
        }
        else {
            if( model.equals("GP7002") ) {
                libVersion = 2;
            }
            else {
                if( model.equals("PT7003") ) {
                    libVersion = 3;
                }
                else {
                    // Fallback setzen, falls die Abfrage falsch sein sollte
                    libVersion = 2;
                }
            }
        }

        // Passende Kartenleser-Bibliothek anlegen
        switch( libVersion ) {
            // Versions 1 and 2 share the same library class and differ only in the logged value.
            case 1:
            case 2:
                this.icCardTS7002 = new Ciccard();
                break;
            case 3:
                this.icCardTS7003 = new Ciccard7816();
                break;
        }
        AppLog.infoTagged("Speedy", "SmartcardReaderDriver_NativeTS7002: libVersion "+libVersion+" detected. Build Model: '"+ model +"'");

    }

    /**
     * Strips the trailing SW1 SW2 from the response. For example, 5 received bytes AA BB CC 90 00
     * yield AA BB CC. With fewer than two bytes received, the raw bytes are returned as they are.
     * The caller must rule out negative lengths, because copyOfRange rejects them.
     */
    private static byte[] readApduPayload(byte[] responseBuffer, int receivedDataLength) {
        if( responseBuffer.length < 2 || receivedDataLength < 2 ) {
            return Arrays.copyOfRange(responseBuffer,0, receivedDataLength);
        }
        else {
            // Payload lesen, ohne SW1 SW2
            return Arrays.copyOfRange(responseBuffer,0, receivedDataLength - 2);
        }
    }

    /**
     * Reads the last two received bytes as a big-endian status word and sets deviceStatus to
     * match: success for 0x9000, and an error carrying the hex code otherwise. The code is
     * returned either way, so the caller can store non-success words.
     */
    private int readApduReturnCode(byte[] responseBuffer, int receivedDataLength) {
        if( receivedDataLength < 2 ) {
            // Illegale Response
            deviceStatus = Message.newError().setText(
                AppContext.getInstance().getContext().getString(StringResources.smartcard_error)+" APDU code 0"
            );
            return APDU_STATUS_GENERAL_ERROR;
        }
        else {
            // Example: a final byte pair of 0x6A 0x82 gives (0x6A << 8) | 0x82 = 0x6A82. The &
            // 0xFF masks stop negative bytes from sign-extending.
            int returnCode = ((int)responseBuffer[receivedDataLength - 2] & 0xFF) << 8 | (int)responseBuffer[receivedDataLength - 1] & 0xFF;
            if (returnCode != APDU_STATUS_SUCCESS ) {
                AppLog.errorTagged("Speedy", "Smartcard: smartcard error. Return code: 0x" + Utility.formatHex(returnCode, 2));
                deviceStatus = Message.newError().setText(
                        AppContext.getInstance().getContext().getString(StringResources.smartcard_error)+" APDU code "+Utility.formatHex(returnCode, 2)
                );
                return returnCode;
            }
            else {
                deviceStatus = Message.newSuccess();
                return APDU_STATUS_SUCCESS;
            }
        }

    }


    /**
     * Runs three steps in order: open, seek, then reset (versions 1 and 2) or activate (version
     * 3). It stops at the first exception or negative result with an error in deviceStatus and
     * isConnected still false, so the next call retries from the start.
     */
    @Override
    protected void connect(boolean reconnect) {
        int tmpReturnValue = -1;

        // Falls bereits eine Verbindung besteht, keinen Reconnect ausführen.
        if (!reconnect && !deviceStatus.isProblem() && this.isConnected) {
            return;
        }

        // The early-return test has to come before this line, because disconnect resets
        // deviceStatus to success and clears isConnected. Any earlier session is always closed
        // before a new open.
        disconnect();

        try {
            switch (libVersion) {
                case 1:
                case 2:
                    tmpReturnValue = icCardTS7002.openIccard();
                    break;
                case 3:
                    tmpReturnValue = icCardTS7003.open();
                    break;
            }
        }
        // Wenn eine Exception vorliegt, wird sie hier gefangen. Die Fehlermeldung geht an den User.
        catch (Throwable e) {
            deviceStatus = Message.newError().setText("Iccard.open: " + e.getClass().toString() + " " + e.getMessage());
            AppLog.errorTagged("Speedy", "Iccard.open: " + e.getClass().toString() + " " + e.getMessage());
            return;
        }
        if (tmpReturnValue < 0) {
            deviceStatus = Message.newError().setText("Error " + tmpReturnValue + " when opening connection to TS7002 ICCard.");
            return;
        }
        Utility.sleepQuietly(100);


        try {
            switch (libVersion) {
                case 1:
                case 2:
                    tmpReturnValue = icCardTS7002.seekIcCard();
                    break;
                case 3:
                    tmpReturnValue = icCardTS7003.seek();
                    break;
            }
        }
        catch (Throwable e) {
            deviceStatus = Message.newError().setText("Iccard.seek: " + e.getClass().toString() + " " + e.getMessage());
            AppLog.errorTagged("Speedy", "Iccard.seek: " + e.getClass().toString() + " " + e.getMessage());
            return;
        }
        if (tmpReturnValue < 0) {
            deviceStatus = Message.newError().setText("Error " + tmpReturnValue + " when seeking TS7002 ICCard.");
            return;
        }
        Utility.sleepQuietly(100);

        try {
            switch (libVersion) {
                case 1:
                case 2:
                    tmpReturnValue = icCardTS7002.rstIcCard();
                    break;
                case 3:
                    tmpReturnValue = icCardTS7003.activate();
                    break;
            }
        }
        catch (Throwable e) {
            deviceStatus = Message.newError().setText("Iccard.reset/activate: " + e.getClass().toString() + " " + e.getMessage());
            AppLog.errorTagged("Speedy", "Iccard.reset/activate: " + e.getClass().toString() + " " + e.getMessage());
            return;
        }
        if (tmpReturnValue < 0) {
            deviceStatus = Message.newError().setText("Error " + tmpReturnValue + " when resetting TS7002 ICCard.");
            return;
        }

        // Reached only when all three steps returned non-negative values.
        this.lastAtrTimestamp = System.currentTimeMillis();
        this.isConnected = true;
        deviceStatus = Message.newSuccess();
    }

    /**
     * Errors while powering down or closing are only logged. The driver is marked disconnected and
     * deviceStatus is reset to success regardless, so a failed close does not block a later
     * connect.
     */
    @Override
    public void disconnect() {
        try {
            switch (libVersion) {
                case 1:
                case 2:
                    icCardTS7002.pwrDnIcCard();
                    icCardTS7002.closeIccard();
                    break;
                case 3:
                    icCardTS7003.close();
                    break;
            }
        } catch (Throwable e) {
            AppLog.errorTagged("Speedy", "Iccard.pwrdone/close: " + e.getClass().toString() + " " + e.getMessage());
        }
        isConnected = false;
        deviceStatus = Message.newSuccess();
    }

    /**
     * The returned ATR comes from a constant hex string, not from the card. connect(false) runs
     * only for its effect on the connection and on deviceStatus.
     */
    @Override
    public byte[] getATR() {
        // Verbindung herstellen und einen festen ATR zurückgeben.

        connect(false);

        return Utility.hexStringToByteArray("3BDF18008131FE588031B05202046405C903AC73B7B1D422");
    }

    /**
     * Seeks the card again after connect(false). Any negative result or exception clears
     * isConnected, so the next connect performs the full open sequence. A connect error returns
     * false before the seek.
     */
    @Override
    public boolean isCardInserted() {
        connect(false);
        if(deviceStatus.isError()) {
            // Verbindung zur Karte nicht möglich
            return false;
        }
        else {
            // Wenn die Karte nicht antwortet, wird der Rückgabewert < 0 sein.
            int tmpReturnValue = -1;
            try {
                switch (libVersion) {
                    case 1:
                    case 2:
                        tmpReturnValue = icCardTS7002.seekIcCard();
                        break;
                    case 3:
                        tmpReturnValue = icCardTS7003.seek();
                        break;
                }
                if( tmpReturnValue >= 0 ) {
                    return true;
                }
            }
            catch( Throwable e ) {
                AppLog.errorTagged("Speedy", "Iccard.seek: " + e.getClass().toString() + " " + e.getMessage());
            }

        }

        // Verbindung als nicht verfügbar markieren
        this.isConnected = false;
        return false;
    }

    @Override
    public void shutdown() {
        disconnect();
    }

    /**
     * Resets deviceStatus before connect(false), so a status left by an earlier call does not by
     * itself force a reconnect. Returns null on connect, transfer or length errors.
     */
    @Override
    public byte[] writeReadApdu(byte[] payload) {
        // Verbindung herstellen - Fehlerbehandlung übernimmt die Verbindung selbst.
        deviceStatus = Message.newSuccess();
        connect(false);
        if( deviceStatus.isError() ) {
            return null;
        }

        // Puffer für die Antwort der Karte
        byte[] returnBuffer = new byte[300];
        int returnedBytes = -1;


        try {
            switch (libVersion) {
                case 1:
                case 2:
                    // The native call fills returnBuffer with the response followed by SW1 SW2 and
                    // returns the number of bytes received. A negative count is treated as failure
                    // below.
                    returnedBytes = icCardTS7002.SentApduToIcCard(payload, payload.length, returnBuffer);
                    break;
                case 3:
                    returnedBytes = icCardTS7003.exeAPDU(payload, payload.length, returnBuffer);
                    break;
            }
        }
        catch( Throwable e ) {
            // Fehlerbehandlung
            deviceStatus = Message.newError().setText("Fehler beim Schreiben auf den Smartcardreader! "+e.getMessage());
            AppLog.errorTagged("Speedy", "SmartcardReaderDriverNativeTS7002: writeReadApdu: error when writing! "+e.getMessage());
            // Bei diesem Fehler wird nichts zurückgegeben
            return null;
        }

        if( returnedBytes < 0 ) {
            deviceStatus = Message.newError().setText("Error "+returnedBytes+" when talking to smartcard");
            // Error bei der Übertragung
            return null;
        }

        // The status word is evaluated before the payload is cut off. A word other than 0x9000
        // still returns the payload, but deviceStatus is set to an error.
        lastApduStatusWord = this.readApduReturnCode( returnBuffer, returnedBytes );

        return this.readApduPayload( returnBuffer, returnedBytes );
    }

    @Override
    public int getLastApduStatusWord() {
        return this.lastApduStatusWord;
    }

    @Override
    public boolean isLocalAccess() {
        return true;
    }

}
