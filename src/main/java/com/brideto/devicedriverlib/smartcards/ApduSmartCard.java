/*
 * Drives a smart card through raw APDU exchanges on a SmartcardDriver and turns its replies into a
 * serial number, a signature or certificate bytes. Each operation sends its APDUs one after
 * another through writeReadApdu and copies the driver's status into deviceStatus after the
 * exchanges it checks; getDeviceStatus returns that value. Signing hashes the text with SHA-256,
 * verifies the PIN, then sends the hash; a failed step stops the sequence and returns an empty
 * stream. The driver must also be a DeviceDriver, because status is read through that cast.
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

public class ApduSmartCard implements SmartCard {
    /**
     * Result of the latest operation, replaced after each checked exchange, so callers read it
     * after every call.
     */
    protected Message deviceStatus = new Message();

    private SmartcardDriver device;

    public ApduSmartCard(SmartcardDriver device) {
        this.device = device;
    }

    @Override
    public String getCardSerialNumber() {
        String result;

        byte[] response;

        response = device.writeReadApdu(new byte[] { });
        deviceStatus = ((DeviceDriver) device).getDeviceStatus();

        // On error the serial becomes "?" instead of the hex of a possibly empty response.
        if(deviceStatus.isError()) {
            result = "?";
        } else {
            result = Utility.bytesToHex(response);
        }

        return result;
    }

    @Override
    public String getCertificationProviderText() {
        return "GlobalTrust";
    }

    @Override
    public String getCertificationProviderID() {
        return "";
    }

    @Override
    public ByteArrayOutputStream createSignature(String signatureData, String pin) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] messageDigest;
        try {
            // Only the 32-byte SHA-256 digest of the UTF-8 text reaches the card, never the text
            // itself.
            messageDigest = MessageDigest.getInstance("SHA-256").digest(signatureData.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // The exception class becomes the error text, and the empty stream signals failure.
            deviceStatus = Message.newError().setText(e.getClass().toString());
            return result;
        }

        byte[] apdu;
        byte[] response;

        // This opening exchange must succeed before the PIN is sent; its response is ignored and
        // only its status matters.
        device.writeReadApdu(new byte[] { });
        deviceStatus = ((DeviceDriver) device).getDeviceStatus();

        if(deviceStatus.isError()) {
            return result;
        }

        // PIN verification APDU, PIN is inserted as BCD
        apdu = new byte[] { };
        // PINs longer than 14 digits return an empty result without updating deviceStatus.
        if(pin.length() > 14) {
            return result;
        }
        if(pin.length() % 2 != 0) {
            pin = pin + "";
        }
        byte[] pinBcd = Utility.digitStringToBcd(pin);
        // The length byte adds 0x20 to the digit count; a 4-digit PIN gives 0x24.
        apdu[5] = (byte)(pin.length() + 0x20);
        // The packed BCD bytes are copied in from offset 6 onward.
        for(int i=0; i<pinBcd.length; i++) {
            apdu[6 + i] = pinBcd[i];
        }
        device.writeReadApdu(apdu);
        deviceStatus = ((DeviceDriver) device).getDeviceStatus();
        if(deviceStatus.isError()) {
            int statusWord = device.getLastApduStatusWord();
            // For status word 0x63C2, sw2 is 0x63 and sw1 is 0xC2, so the message reports 0xC2 &
            // 0x0f = 2 retries.
            byte sw1 = (byte)(statusWord & 0xff);
            byte sw2 = (byte)(statusWord >> 8 & 0xff);

            // 0x63: wrong PIN, low nibble holds the remaining retries
            if(sw2 == 0x63) {
                // The $1 placeholder in the resource text takes the retry count; other error codes
                // keep the driver's own status.
                deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.PIN_RETRY_COUNT_MESSAGE).replace("$1", Integer.toString(sw1 & 0x0f)));
            }
            return result;
        }

        try {
            // PutHash APDU
            ByteArrayOutputStream apduBaos = new ByteArrayOutputStream();
            apduBaos.write(new byte[] { });
            apduBaos.write(new byte[] { });
            // The digest length (32 for SHA-256) is written as a single byte just before the
            // digest.
            apduBaos.write(messageDigest.length);
            apduBaos.write(messageDigest);
            apduBaos.write(new byte[] { });
            apdu = apduBaos.toByteArray();
        } catch (IOException e) {
            // write(byte[]) declares IOException, so this branch exists for the compiler; it logs
            // and returns an empty stream.
            AppLog.errorTagged("Speedy", "createSignature: IOException during PUT HASH");
            return result;
        }

        // The card's reply to the hash APDU is taken as the signature bytes.
        response = device.writeReadApdu(apdu);
        deviceStatus = ((DeviceDriver) device).getDeviceStatus();

        if(deviceStatus.isError()) {
            return result;
        }

        // ComputeDigitalSignature
        try {
            result.write(response);
        } catch (IOException e) {
            AppLog.errorTagged("Speedy", "createSignature: IOException during COMPUTE DIGITAL SIGNATURE");
            return result;
        }

        return result;
    }

    @Override
    public ByteArrayOutputStream getCertificate() {
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        byte[] apdu;
        byte[] response;

        // Reading needs the same opening exchange as signing to succeed first.
        device.writeReadApdu(new byte[] { });
        deviceStatus = ((DeviceDriver) device).getDeviceStatus();

        if(deviceStatus.isError()) {
            return result;
        }

        // read the certificate in chunks, offset goes into P1/P2
        apdu = new byte[] { };
        // Offset of the next chunk, advanced by 0x100 (256) after each read.
        int i = 0;
        while (true) {
            // The offset splits into P1 (high byte, top bit cleared by 0x7f) and P2 (low byte);
            // offset 0x0300 gives P1 0x03 and P2 0x00.
            apdu[2] = (byte) ((i >> 8) & 0x7f);
            apdu[3] = (byte) (i & 0xff);
            response = device.writeReadApdu(apdu);
            deviceStatus = ((DeviceDriver) device).getDeviceStatus();
            // The loop has no length limit and ends only at the first error status or a failed
            // write, keeping the chunks already read.
            if (deviceStatus.isError()) {
                break;
            }
            try {
                result.write(response);
            } catch (IOException e) {
                deviceStatus = Message.newError().setText(e.getMessage());
                break;
            }
            i += 0x100;
        }

        // The status is reset to success whatever ended the loop, so the returned bytes are the
        // only measure of what was read.
        deviceStatus = Message.newSuccess();
        return result;
    }

    @Override
    public Message getDeviceStatus() {
        return deviceStatus;
    }

    @Override
    public void shutdown() {
        // The null check lets shutdown run even if no driver was supplied.
        if(device != null) {
            device.shutdown();
        }
    }
}
