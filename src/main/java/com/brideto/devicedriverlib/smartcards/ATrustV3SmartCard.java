/*
 * Reads the serial number and certificate of a signature smart card and signs data with it by
 * exchanging raw APDUs over a SmartcardDriver, with the PIN sent as BCD digits. Each step sends
 * one command, copies the driver's status (via a DeviceDriver cast) into deviceStatus and returns
 * early on error, so a partial result always comes with the status of the step that failed.
 * Signing runs in a fixed order: SHA-256 hash, two preparatory exchanges, PIN verification, then
 * one command that carries the hash and returns the signature. The certificate is read in 253-byte
 * steps with the offset placed in P1/P2 until the card signals an error.
 */
package com.brideto.devicedriverlib.smartcards;

import app.core.AppContext;
import app.core.AppLog;
import resources.StringResources;
import app.util.Message;
import app.util.Utility;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ATrustV3SmartCard implements SmartCard {
    /**
     * Holds the status of the last card step only; each method replaces it.
     */
    protected Message deviceStatus = new Message();

    private SmartcardDriver card;

    public ATrustV3SmartCard(SmartcardDriver card) {
        this.card = card;
    }

    @Override
    public String getCardSerialNumber() {
        byte[] response;
        // The reply to this and the next exchange is discarded; only their error status matters,
        // and an error yields "?".
        response = card.writeReadApdu(new byte[]{});
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return "?";
        }

        response = card.writeReadApdu(new byte[]{});
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return "?";
        }

        // Cardnumber anfordern
        response = card.writeReadApdu(new byte[]{});
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return "?";
        }

        // The third reply is returned as a hex string by Utility.bytesToHex.
        return Utility.bytesToHex(response);
    }

    @Override
    public String getCertificationProviderText() {
        return "A-Trust";
    }

    @Override
    public String getCertificationProviderID() {
        return "";
    }

    /**
     * Every failure path returns the same empty stream, so an empty result means no signature;
     * deviceStatus holds the reason when one was set.
     */
    @Override
    public ByteArrayOutputStream createSignature(String data, String pin) {
        byte[] response;
        ByteArrayOutputStream signature = new ByteArrayOutputStream();

        MessageDigest md;
        byte[] hash;
        try {
            md = MessageDigest.getInstance("SHA-256");
            // The digest covers the UTF-8 bytes of the data and is 32 bytes long.
            hash = md.digest(data.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            deviceStatus = Message.newError().setText(e.getClass().toString());
            return signature;
        }

        response = card.writeReadApdu(new byte[]{});
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return signature;
        }

        response = card.writeReadApdu(new byte[]{});
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return signature;
        }

        // VERIFY mit PIN (BCD)
        byte[] apduCommandVerify = new byte[]{
        };
        byte[] pinBytes;
        // A PIN longer than 14 characters returns an empty signature right away, without setting a
        // new error status.
        if (pin.length() > 14) {
            return signature;
        }
        if (pin.length() % 2 != 0) {
            pin = pin + "";
        }
        pinBytes = Utility.digitStringToBcd(pin);
        // Byte 5 is 32 plus the PIN length, so a 4-digit PIN gives 36 (0x24); from index 6 on, the
        // command holds the BCD bytes from Utility.digitStringToBcd.
        apduCommandVerify[5] = (byte) (32 + pin.length());
        for (int i = 0; i < pinBytes.length; i++) {
            apduCommandVerify[6 + i] = pinBytes[i];
        }

        card.writeReadApdu(apduCommandVerify);
        Message deviceStatusLocal = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatusLocal.isError()) {
            // The status word is split into bytes: buf[0] is the high byte and buf[1] the low
            // byte.
            int lastApduStatusWord = card.getLastApduStatusWord();
            byte buf[] = new byte[2];
            buf[1] = (byte) (lastApduStatusWord & 0xff);
            lastApduStatusWord = lastApduStatusWord >> 8;
            buf[0] = (byte) (lastApduStatusWord & 0xff);
            // A high byte of 99 (0x63) shows the low nibble as remaining PIN tries in the
            // localized message, so 0x63C3 gives 3; any other error keeps the driver's own status.
            if (buf[0] == (byte)99) {
                deviceStatus = Message.newError().setText(
                        AppContext.getInstance().getContext().getString(StringResources.PIN_RETRIES_LEFT).replace("$1", Integer.toString(buf[1] & 0x0F)));
            } else {
                deviceStatus = deviceStatusLocal;
            }
            return signature;
        }
        deviceStatus = deviceStatusLocal;

        // PUT HASH and COMPUTE DIGITAL SIGNATURE
        ByteArrayOutputStream apduByteOutputStream = new ByteArrayOutputStream();
        byte[] apduCommandPutData;
        try {
            // The command holds the header bytes, the one-byte hash length, the hash and a
            // trailing 0x40 byte; the card's reply to it is taken as the signature.
            apduByteOutputStream.write(new byte[]{
            });
            apduByteOutputStream.write(hash.length);
            apduByteOutputStream.write(hash);
            apduByteOutputStream.write(0x40);
            apduCommandPutData = apduByteOutputStream.toByteArray();
        } catch (IOException e) {
            AppLog.errorTagged("Speedy", "createSignature: IOException during PUT HASH");
            return signature;
        }
        response = card.writeReadApdu(apduCommandPutData);
        // A null or empty reply is logged at info level; only the driver status below decides
        // whether the call fails.
        if (response == null || response.length == 0) {
            AppLog.infoTagged("Speedy", "Smartcard_ATrust_V2_CardOS: compute signature: empty response!");
        }
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return signature;
        }

        try {
            signature.write(response);
        } catch (IOException e) {
            AppLog.errorTagged("Speedy", "createSignature: IOException during COMPUTE DIGITAL SIGNATURE");
            return signature;
        }

        return signature;
    }

    /**
     * Runs three preparatory exchanges and returns an empty stream if any of them fails before
     * reading starts.
     */
    @Override
    public ByteArrayOutputStream getCertificate() {
        byte[] response;
        ByteArrayOutputStream certificate = new ByteArrayOutputStream();
        response = card.writeReadApdu(new byte[]{});
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return certificate;
        }

        response = card.writeReadApdu(new byte[]{});
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return certificate;
        }

        response = card.writeReadApdu(new byte[]{});
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return certificate;
        }

        byte[] apduCommandReadBinary = new byte[]{
        };
        int offset = 0;
        do {
            // read offset in P1/P2
            apduCommandReadBinary[2] = (byte) ((offset >> 8) & 0x7F);
            apduCommandReadBinary[3] = (byte) ((offset) & 0xFF);
            byte[] chunk = card.writeReadApdu(apduCommandReadBinary);
            deviceStatus = ((DeviceDriver)card).getDeviceStatus();
            try {
                if (deviceStatus.isError()) {
                    // Status word 0x6282 keeps the chunk from the failing read before leaving the
                    // loop; every other error leaves without it.
                    if(card.getLastApduStatusWord() == 0x6282) {
                        certificate.write(chunk); // EOF --> Ende des Zertifikates
                    }
                    break;
                }
                else {
                    certificate.write(chunk);
                }
            } catch (Exception e) {
                deviceStatus = Message.newError().setText(e.getMessage());
                break;
            }
            // Each read advances the offset by 253, so the fourth read starts at 759 (0x02F7),
            // giving P1 0x02 and P2 0xF7.
            offset += 256 - 3;
        }
        while (true);

        // After the loop, success is stored as the status and the collected bytes are returned.
        deviceStatus = Message.newSuccess();
        return certificate;
    }

    @Override
    public Message getDeviceStatus() {
        return deviceStatus;
    }

    @Override
    public void shutdown() {
        // The driver is shut down only when it is not null.
        if(card != null) {
            card.shutdown();
        }
    }
}
