/*
 * Talks to a USB smartcard reader by framing commands with a 10-byte header: 0x62 for power-on in
 * getATR, and 0x6F (decimal 111) around an APDU in writeReadApdu. Each header carries a
 * little-endian data length, slot 0 and a sequence number. Replies come back through the inherited
 * writeReadData. readApduReturnCode checks that the reply has byte 0 equal to 0x80, slot 0 and a
 * clear status byte, and optionally checks the trailing SW1 SW2. Failures set deviceStatus and
 * make the public methods return null. The sequence counter is static, so all instances share it.
 */
package com.brideto.devicedriverlib.smartcards;

import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;

import app.core.AppLog;
import app.core.AppContext;
import resources.StringResources;
import app.util.Message;
import app.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SmartcardReaderDriver_USB extends DeviceDriverUSB implements SmartcardDriver {
    // Parameter für USB-Geräte
    public static final int SLOT_NUMBER = 0;

    // Konstante APDU Statuswort
    private static int APDU_STATUS_SUCCESS = 0x9000;

    /**
     * Never assigned, so it keeps Java's default of 0, which is stored as the status word for
     * header-level errors.
     */
    private static int APDU_STATUS_GENERAL_ERROR;

    private int lastApduStatusWord = 0;

    /**
     * Shared by all instances and starts at 0. The first command therefore carries 1, and the
     * number wraps from 127 back to 0.
     */
    private static byte sequNr;

    public SmartcardReaderDriver_USB(String actualArgsCombined) {
        super(actualArgsCombined);
    }

    /**
     * Konvertiert ein Byte-Array mit 4 Bytes (Little Endian) zu einem Java-internen int (32bit)
     * @param bytes Das Byte-Array mit 4 Bytes
     * @return der int-Wert
      */
    private static int byteArrayToIntegerLittleEndian(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }

    /**
     * Rückgabe eines byte arrays für 4 byte als Little Endian
     * @param value der zu konvertierende Wert
     * @return 4 Bytes in Little-Endian-Reihenfolge
     */
    private static byte[] integerToByteArrayLittleEndian(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(4);

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Example: 5 becomes the bytes 05 00 00 00.
        buffer.putInt(value);

        return buffer.array();
    }

    /**
     * Builds a 10-byte header followed by the APDU. For example, a 4-byte APDU gives 6F 04 00 00
     * 00 00 seq 00 00 00 plus the 4 bytes, 14 bytes in total. Each call uses up one sequence
     * number.
     */
    private byte[] packApduCommand( byte[] input ) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // XfrBlock-Kommando
            byteArrayOutputStream.write(111); // Byte 0
            byteArrayOutputStream.write(integerToByteArrayLittleEndian(input.length)); // Bytes 1-4; Little endian byteorder
            byteArrayOutputStream.write(SLOT_NUMBER); // Byte 5: Nummer des Slots
            byteArrayOutputStream.write(getNextSequenceNumber()); // Byte 6  Sequencenumber
            byteArrayOutputStream.write(0); // Byte 7
            byteArrayOutputStream.write(0); // Byte 8
            byteArrayOutputStream.write(0); // Byte 9
            byteArrayOutputStream.write(input);  // APDU Daten
        }
        catch( IOException ignore ) {
            AppLog.errorTagged("Speedy", "IOException during buildXfrBlockCommand: "+ignore.getMessage());
        }
        return byteArrayOutputStream.toByteArray();
    }


    /**
     * Returns the bytes between the 10-byte header and the final two status bytes. A 14-byte reply
     * yields bytes 10 and 11, and a 12-byte reply yields an empty array.
     */
    private static byte[] readApduPayload(byte[] responseBuffer) {
            // Bytes 0-9 von der Antwort ignorieren, SW1 SW2 nicht mit übertragen.
            return Arrays.copyOfRange(responseBuffer, 10, responseBuffer.length - 2);
    }

    /**
     * A reply is rejected if it is shorter than 8 bytes, if byte 0 is not 0x80, or if byte 5 is
     * not slot 0. The trailing status word is checked only when readSw1Sw2 is true and the reply
     * has at least 12 bytes. Otherwise a valid header with a zero status byte counts as success.
     */
    private int readApduReturnCode(byte[] responseBuffer, boolean readSw1Sw2) {

        if ( responseBuffer.length < 8 || responseBuffer[0] != (byte) 0x80 || responseBuffer[5] != 0 ) {
            AppLog.errorTagged("Speedy", "Smartcard: wrong response");
            deviceStatus = Message.newError().setText(StringResources.smartcard_error);
            return APDU_STATUS_GENERAL_ERROR;
        }
        else {
            // The low two bits of byte 7 classify a failure: 1 means the card is inactive, 2 means
            // no card, and any other non-zero value is an unknown error. For example, 0x42 & 3 =
            // 2, which reports no card.
            byte abarStatus = responseBuffer[7];
            if ( abarStatus != 0 ) {
                // Karte meldet einen Fehlerstatus
                if( (abarStatus & (byte)3) == 1 ) {
                    AppLog.errorTagged("Speedy", "Smartcard: chip card inactive");
                    deviceStatus = Message.newError().setText(StringResources.smartcard_error);
                    return APDU_STATUS_GENERAL_ERROR;
                }
                else if( (abarStatus & (byte)3) == 2 ) {
                    AppLog.errorTagged("Speedy", "Smartcard: no chip card inserted");
                    deviceStatus = Message.newError().setText(StringResources.smartcard_no_card);
                    return APDU_STATUS_GENERAL_ERROR;
                }
                else {
                    AppLog.errorTagged("Speedy", "Smartcard: unknown error with ATR");
                    deviceStatus = Message.newError().setText(StringResources.smartcard_error);
                    return APDU_STATUS_GENERAL_ERROR;
                }

            }
            else if (readSw1Sw2 && responseBuffer.length >= 12){
                // SW1 SW2 lesen.

                int statusWordApdu =  ((int)responseBuffer[responseBuffer.length - 2]&0xFF) << 8 | (int)responseBuffer[responseBuffer.length - 1] & 0xFF;
                // Returns the card's own word, for example 0x6A82, so lastApduStatusWord keeps the
                // exact code while deviceStatus carries the error.
                if (statusWordApdu != APDU_STATUS_SUCCESS) {
                    AppLog.errorTagged("Speedy", "Smartcard: smartcard error. Return code: 0x" + Utility.formatHex(statusWordApdu, 2));
                    deviceStatus = Message.newError().setText(
                            AppContext.getInstance().getContext().getString(StringResources.smartcard_error)+" APDU code "+Utility.formatHex(statusWordApdu, 2)
                    );
                    return statusWordApdu;
                }
            }
            deviceStatus = Message.newSuccess();
            return APDU_STATUS_SUCCESS;
        }
    }


    /**
     * Sends a power-on command with no data for slot 0. The reply carries an ATR rather than a
     * status word, so readApduReturnCode is called with readSw1Sw2 false. The ATR is everything
     * after the 10-byte header.
     */
    @Override
    public byte[] getATR() {

        deviceStatus = Message.newSuccess();
        connect(false);

        // IccPowerOn-Kommando
        byte[] commandArrayIccPowerOn = new byte[]{
                0x62, // Command: "IccPowerOn"
                0x00, // Bytes 1-4: Länge der Daten (0)
                0x00,
                0x00,
                0x00,
                (byte) SLOT_NUMBER, // Byte 5: Nummer des Slots
                getNextSequenceNumber(), // Sequencenumber
                0x00,
                0x00,
                0x00,
        };

        byte[] returnBuffer = writeReadData(commandArrayIccPowerOn, 10, false).toByteArray();
        // returnBuffer enthält ATR - Slot-Fehler wird nicht global überprüft.
        // Muss separat gemacht werden.

        lastApduStatusWord = readApduReturnCode(returnBuffer, false);

        // Errors are detected through deviceStatus, which readApduReturnCode has just set.
        // lastApduStatusWord is then 0 for a header error or 0x9000 otherwise.
        if( deviceStatus.isError() ) {
            // Fehler ist eigentlich gemeldet.
            return null;
        }

        deviceStatus = Message.newSuccess().setText(StringResources.smartcard_ready);
        // Bytes 0-9 von der Antwort ignorieren
        return Arrays.copyOfRange(returnBuffer, 10, returnBuffer.length);

    }

    /**
     * Powers the card on through getATR on every call. This uses up a sequence number and
     * overwrites deviceStatus and lastApduStatusWord. A null or empty ATR counts as no card.
     */
    @Override
    public boolean isCardInserted() {
        byte[] atr = getATR();
        return atr != null && atr.length > 0;
    }

    @Override
    public void shutdown() {
        disconnect();
    }

    @Override
    public byte[] writeReadApdu(byte[] payload) {
        deviceStatus = Message.newSuccess();
        connect(false);

        // Eingabe "payload" in ein XfrBlock-Kommando verpacken.
         byte[] normalPayload = packApduCommand(payload);

        // 256 is passed to writeReadData together with the framed command. Both the header and SW1
        // SW2 are then checked before the payload is extracted.
        byte[] returnBuffer = writeReadData(normalPayload, 256, false).toByteArray();

        // returnBuffer enthält APDU-Daten, keine Fehlervalidierungen vorgenommen!

        lastApduStatusWord = readApduReturnCode(returnBuffer, true);

        // A status word other than 0x9000 leads here too, so the payload is dropped.
        // lastApduStatusWord still holds the card's word.
        if( deviceStatus.isError() ) {
            return null;
        }

        return readApduPayload(returnBuffer);
    }

    /**
     * Advances the shared counter before returning it: 0 → 1, …, 126 → 127, 127 → 0. The value
     * therefore stays within 0 to 127 and fits a signed byte.
     */
    private static byte getNextSequenceNumber() {
        if( sequNr >= 127 ) {
            sequNr = 0;
        }
        else {
            sequNr = (byte) (sequNr + (byte)1);
        }
        return sequNr;
    }

    @Override
    public int getLastApduStatusWord() {
        return lastApduStatusWord;
    }


}
