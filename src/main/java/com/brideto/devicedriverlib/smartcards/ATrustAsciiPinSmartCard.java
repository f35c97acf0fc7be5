/*
 * Talks to a signature smart card through raw APDU exchanges over a SmartcardDriver to read its
 * serial number, read its certificate and sign data, sending the PIN as ASCII bytes. Each card
 * step uses the same pattern: send a command with writeReadApdu, copy the driver's status (the
 * driver is cast to DeviceDriver) into deviceStatus, and stop at the first error. createSignature
 * hashes the data, selects and lists files, verifies the PIN, sends the hash and then asks for the
 * signature, so these exchanges depend on running in that order on one card session.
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

public class ATrustAsciiPinSmartCard implements SmartCard {
    /**
     * Status of the most recent card step; every public method overwrites it, so it only describes
     * the last call and callers read it through getDeviceStatus.
     */
    protected Message deviceStatus = new Message();

    private SmartcardDriver card;

    public ATrustAsciiPinSmartCard(SmartcardDriver card) {
        this.card = card;
    }

    @Override
    public String getCardSerialNumber() {
        byte[] response;
        byte[] apduCommandListAllFiles = new byte[]{
        };
        // The replies to the first two exchanges are not used; they are sent for their effect on
        // the card, and any error ends the call with "?".
        response = card.writeReadApdu(apduCommandListAllFiles);
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return "?";
        }

        byte[] apduCommandSelectFile_mf = new byte[]{
        };
        response = card.writeReadApdu(apduCommandSelectFile_mf);
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return "?";
        }

        // Cardnumber anfordern
        byte[] apduCommandGetCardNumber = new byte[]{
        };
        response = card.writeReadApdu(apduCommandGetCardNumber);
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return "?";
        }

        // The serial number is the raw reply of the third exchange rendered as a hex string by
        // Utility.bytesToHex.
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
     * Returns a stream that stays empty on every failure path, so an empty result means no
     * signature and deviceStatus says why. The card signs the SHA-256 digest of the data, not the
     * data itself.
     */
    @Override
    public ByteArrayOutputStream createSignature(String data, String pin) {
        byte[] response;
        ByteArrayOutputStream signature = new ByteArrayOutputStream();

        MessageDigest md;
        byte[] hash;
        try {
            md = MessageDigest.getInstance("SHA-256");
            // The data is encoded as UTF-8 before hashing, so the 32-byte digest depends on that
            // encoding.
            hash = md.digest(data.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            deviceStatus = Message.newError().setText(e.getClass().toString());
            return signature;
        }

        byte[] apduCommandSelectFile_mf = new byte[]{
        };
        response = card.writeReadApdu(apduCommandSelectFile_mf);
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return signature;
        }

        byte[] apduCommandListAllFiles = new byte[]{
        };
        response = card.writeReadApdu(apduCommandListAllFiles);
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return signature;
        }

        // VERIFY mit PIN (ASCII)
        byte[] apduCommandVerify = new byte[]{
        };
        byte[] pinBytes;
        try {
            // PINs longer than 8 characters end the call with an empty signature while
            // deviceStatus still holds the file listing step's status.
            if (pin.length() > 8) {
                return signature;
            }
            pinBytes = pin.getBytes("US-ASCII");
            for (int i = 0; i < pinBytes.length; i++) {
                // Each ASCII PIN byte is copied into the command from index 5 on; for PIN "1234"
                // indices 5 to 8 are filled and the rest of the command bytes keep their template
                // values.
                apduCommandVerify[5 + i] = pinBytes[i];
            }
        }
        catch (UnsupportedEncodingException e) {
            AppLog.errorTagged("Speedy", "CreateSignature: UnsupportedEncodingException during VERIFY");
            return signature;
        }

        response = card.writeReadApdu(apduCommandVerify);

        // The status is held locally first so the PIN-retry branch can replace it with a localized
        // message before it becomes visible in deviceStatus.
        Message deviceStatusLocal = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatusLocal.isError()) {
            // When the high byte of the status word is 99 (0x63), its low nibble is reported as
            // the PIN tries left; status word 0x63C2 gives 2, which replaces "$1" in the localized
            // text.
            if ((card.getLastApduStatusWord() >> 8) == 99) {
                int tries = card.getLastApduStatusWord() & 0x0f;
                deviceStatus = Message.newError().setText(
                        AppContext.getInstance().getContext().getString(StringResources.PIN_RETRIES_LEFT).replace("$1", Integer.toString(tries)));
            } else {
                deviceStatus = deviceStatusLocal;
            }
            return signature;
        }
        deviceStatus = deviceStatusLocal;

        // PUT HASH
        byte[] apduCommandPutData;
        ByteArrayOutputStream apduByteOutputStream = new ByteArrayOutputStream();
        try {
            apduByteOutputStream.write(new byte[]{
            });
            // The command is the fixed header bytes, then one length byte (32 for a SHA-256
            // digest), then the digest itself.
            apduByteOutputStream.write(hash.length);
            apduByteOutputStream.write(hash);
            apduCommandPutData = apduByteOutputStream.toByteArray();
        } catch (IOException e) {
            AppLog.errorTagged("Speedy", "createSignature: IOException during PUT HASH");
            return signature;
        }
        response = card.writeReadApdu(apduCommandPutData);
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return signature;
        }

        // COMPUTE DIGITAL SIGNATURE
        byte[] apduCommandHashSignatude = new byte[]{
        };
        response = card.writeReadApdu(apduCommandHashSignatude);
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return signature;
        }
        // The reply of the signature exchange is copied unchanged into the returned stream.
        try {
            signature.write(response);
        } catch (IOException e) {
            AppLog.errorTagged("Speedy", "createSignature: IOException during COMPUTE DIGITAL SIGNATURE");
            return signature;
        }

        return signature;
    }

    /**
     * Selects and lists files as createSignature does, then reads the certificate with repeated
     * READ BINARY commands whose offset is written into P1 and P2.
     */
    @Override
    public ByteArrayOutputStream getCertificate() {
        ByteArrayOutputStream certificate = new ByteArrayOutputStream();
        byte[] apduCommandSelectFile_mf = new byte[]{
        };
        card.writeReadApdu(apduCommandSelectFile_mf);
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return certificate;
        }

        byte[] apduCommandListAllFiles = new byte[]{
        };
        card.writeReadApdu(apduCommandListAllFiles);
        deviceStatus = ((DeviceDriver)card).getDeviceStatus();
        if (deviceStatus.isError()) {
            return certificate;
        }

        byte[] apduCommandReadBinary = new byte[]{
        };
        byte[] chunk;
        int offset = 0;
        do {
            // read offset in P1/P2
            apduCommandReadBinary[2] = (byte) ((offset >> 8) & 0x7F);
            apduCommandReadBinary[3] = (byte) ((offset) & 0xFF);
            chunk = card.writeReadApdu(apduCommandReadBinary);
            deviceStatus = ((DeviceDriver)card).getDeviceStatus();
            if (deviceStatus.isError()) {
                // Only a card error or a failed write leaves the loop; each chunk is appended in
                // the order it was read.
                break;
            }
            try {
                certificate.write(chunk);
            } catch (IOException e) {
                deviceStatus = Message.newError().setText(e.getMessage());
                break;
            }
            // The offset grows by 0x100 per chunk, so the third read starts at 0x0200.
            offset += 0x100;
        }
        while (true);

        // Whatever ended the loop, deviceStatus is set to success here and the bytes gathered so
        // far are returned.
        deviceStatus = Message.newSuccess();
        return certificate;
    }

    @Override
    public Message getDeviceStatus() {
        return deviceStatus;
    }

    @Override
    public void shutdown() {
        // Shutdown is passed on to the driver only when one was supplied.
        if(card != null) {
            card.shutdown();
        }
    }
}
