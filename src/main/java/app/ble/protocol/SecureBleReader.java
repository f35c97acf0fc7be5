/*
 * Implements a client for a Bluetooth LE card reader that talks through one vendor write
 * characteristic and one vendor notify characteristic. Outgoing commands are built as 7-byte
 * escape headers with a sequence number and checksum by buildEscape, wrapped by packFrame into a
 * length-prefixed transport frame, and queued by sendFrame. Incoming notifications pass through
 * reassembleFrame, then handleResponse, which decrypts, validates, matches the reply to the
 * sentQueue entry with the same sequence, and dispatches by command. setMasterKey starts a
 * two-step handshake in handleAuthReply that derives the session key in tmpBlock4 and turns on
 * encryption. Long APDUs are sent in 256-byte blocks, driven by the mode field.
 */
package app.ble.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureBleReader extends BaseGattClient {
    /**
     * Standard Device Information characteristics; discoverServices binds them to base-class
     * fields and uuidToErrorCode maps them to codes.
     */
    static final UUID DEVICE_INFO_SERVICE             = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    static final UUID SYSTEM_ID_CHARACTERISTIC        = UUID.fromString("00002A23-0000-1000-8000-00805F9B34FB");
    static final UUID MODEL_NUMBER_CHARACTERISTIC     = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    static final UUID SERIAL_NUMBER_CHARACTERISTIC    = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    static final UUID FIRMWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    static final UUID HARDWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    static final UUID MANUFACTURER_NAME_CHARACTERISTIC = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");

    static final UUID BATTERY_SERVICE                 = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    static final UUID BATTERY_LEVEL_CHARACTERISTIC    = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

    /**
     * Vendor service: discoverServices binds FFF1 as ctrlChar and FFF2 as dataChar, the
     * characteristic that is subscribed for replies.
     */
    private static UUID VENDOR_SERVICE                = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static UUID VENDOR_WRITE_CHARACTERISTIC   = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static UUID VENDOR_NOTIFY_CHARACTERISTIC  = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");

    /**
     * Each row lists a service UUID followed by the characteristic UUIDs expected under it; the
     * constructors assign this table to serviceUuids.
     */
    private static final UUID[][] SERVICE_UUIDS = {
            {DEVICE_INFO_SERVICE,         SYSTEM_ID_CHARACTERISTIC,      MODEL_NUMBER_CHARACTERISTIC,
             SERIAL_NUMBER_CHARACTERISTIC, FIRMWARE_REVISION_CHARACTERISTIC, HARDWARE_REVISION_CHARACTERISTIC,
             MANUFACTURER_NAME_CHARACTERISTIC},
            {BATTERY_SERVICE,             BATTERY_LEVEL_CHARACTERISTIC},
            {VENDOR_SERVICE,              VENDOR_NOTIFY_CHARACTERISTIC,  VENDOR_WRITE_CHARACTERISTIC}
    };

    /**
     * Byte 3 of the init and key commands is what handleAuthReply compares with reply byte 3 to
     * tell which handshake step a reply answers.
     */
    private static final byte[] ESCAPE_INIT_COMMAND = new byte[]{-32, 0, 0, 0x45, 0};
    private static final byte[] ESCAPE_INIT_REPLY = new byte[]{-31, 0, 0, 0x45, 0};
    private static final byte[] ESCAPE_KEY_COMMAND = new byte[]{-32, 0, 0, 0x46, 0};
    private static final byte[] ESCAPE_KEY_REPLY = new byte[]{-31, 0, 0, 0x46};

    /**
     * Private copy of the APDU being sent, so the caller may reuse its array while later blocks
     * are still going out.
     */
    private byte[] apduBuffer;
    /**
     * One of the Mode constants: MODE_SINGLE while APDU blocks remain to be sent, MODE_CHAINED
     * while response data is being collected, MODE_IDLE otherwise.
     */
    private int mode;
    private int apduOffset;
    private int apduRemaining;

    /**
     * Expected size of the final 20-byte-or-smaller chunk of the frame being reassembled, from 1
     * to 20.
     */
    private int lastFrameLength;
    /**
     * Chunks still expected for the current frame; zero means the next notification starts a new
     * frame.
     */
    private int pendingFrames;

    /**
     * Last sequence number used; reset sets it to -1 so the first command carries 0, and as a byte
     * it wraps from 127 to -128.
     */
    private byte sequence;
    /**
     * Raw bytes of the transport frame under reassembly, cleared whenever a new first chunk
     * arrives.
     */
    private ByteArrayOutputStream receiveBuffer;
    /**
     * Accumulates APDU response data across chained replies; sendApdu clears it before each new
     * APDU.
     */
    private ByteArrayOutputStream responseBuffer;

    /**
     * Outcome of one nextCommand step: data is set only when the whole response has arrived,
     * statusWord is nonzero only on error, and both stay unset while more blocks are in flight.
     */
    class CommandResult {
        public byte[] data;
        public int statusWord;
    }

    /**
     * Sets up the buffers, idle mode and UUID bindings without a GATT connection; reset clears any
     * queued commands and restarts the sequence.
     */
    public SecureBleReader() {
        receiveBuffer  = new ByteArrayOutputStream();
        mode = Mode.MODE_IDLE;
        responseBuffer = new ByteArrayOutputStream();
        this.serviceUuids = SERVICE_UUIDS;
        this.batteryLevelUuid = BATTERY_LEVEL_CHARACTERISTIC;
        this.dataUuid = VENDOR_NOTIFY_CHARACTERISTIC;
        reset();
    }

    // Continues a chained APDU exchange: sends the next block or collects the response.
    private CommandResult nextCommand(byte[] value, byte status) {
        // Called from handleResponse only for a 0x6F reply whose derived status is 0; status here
        // is the raw reply byte 5, not the mapped status.
        CommandResult result = new CommandResult();
        switch (mode) {
            case Mode.MODE_SINGLE:
                // Status 0x10 asks for the next block: up to 256 more bytes go out as type 3 when
                // more remain after them, or as type 2 with a switch to MODE_CHAINED for the last
                // block; e.g. 600 bytes go out as 256 (type 1), 256 (type 3), then 88 (type 2).
                if (status == 0x10) {
                    sequence++;
                    sentQueue.add(new PendingCommand((byte) 0x6F, (byte) 0x80, sequence));
                    int len = apduRemaining;
                    int type = 2;
                    if (len > 256) {
                        len = 256;
                        type = 3;
                    }
                    else mode = Mode.MODE_CHAINED;
                    sendFrame(buildEscape((byte) 0x6F, (byte) 0, sequence, (byte) type, apduBuffer, apduOffset, len));
                    // Advances the window only after the frame is built, so buildEscape copies
                    // from the old apduOffset.
                    apduRemaining -= len;
                    apduOffset += len;
                }
                else {
                    result.statusWord = 1007;
                    mode = Mode.MODE_IDLE;
                }
                break;
            case Mode.MODE_CHAINED:
                // Each reply's data is appended before its status is read, so the final reply's
                // data is included in the result.
                if (value != null && value.length > 0) {
                    try {
                        responseBuffer.write(value);
                    } catch (IOException ignored) {  }
                }
                switch (status) {
                    // Statuses 0 and 2 end the exchange and hand back everything collected; 1, 3
                    // and 16 request another chunk with an empty type-16 frame under a new
                    // sequence.
                    case 0:
                    case 2:
                        result.data = responseBuffer.toByteArray();
                        mode = Mode.MODE_IDLE;
                        break;
                    case 1:
                    case 3:
                    case 16:
                        sequence++;
                        sentQueue.add(new PendingCommand((byte) 0x6F, (byte) 0x80, sequence));
                        sendFrame(buildEscape((byte) 0x6F, (byte) 0, sequence, (byte) 16, null, 0,0));
                        break;
                    default:
                        result.statusWord = 1007;
                        mode = Mode.MODE_IDLE;
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * Convenience overload: writes zero into both the reserved and command positions and covers
     * the whole data array, or none when data is null.
     */
    private byte[] buildEscape(byte escapeCommand, byte reserved1, byte sequence, byte command, byte[] data) {
        return buildEscape(escapeCommand, (byte) 0, sequence, (byte) 0, data, 0, data == null ? 0 : data.length);
    }

    /**
     * Escape header layout: byte 0 command, bytes 1-2 big-endian data length, byte 3 reserved,
     * byte 4 sequence, byte 5 sub-command, byte 6 checksum, then the data; e.g. 10 data bytes give
     * a 17-byte frame.
     */
    private byte[] buildEscape(byte escapeCommand, byte reserved1, byte sequence, byte command, byte[] data, int offset, int len) {
        byte[] frame = new byte[data == null || len <= 0 ? 7 : len + 7];
        frame[0] = escapeCommand;
        frame[1] = (byte)(len >> 8);
        frame[2] = (byte)len;
        frame[3] = reserved1;
        frame[4] = sequence;
        frame[5] = command;
        // The header checksum covers bytes 0-5 and is XORed with the checksum of the data slice,
        // so one byte protects header and payload together; handleResponse checks replies the same
        // way.
        frame[6] = checksum(frame, 0, 6);
        if (data != null && len > 0) {
            frame[6] = (byte)(frame[6] ^ checksum(data, offset, len));
            System.arraycopy(data, offset, frame, 7, len);
        }
        return frame;
    }

    // Wraps a command into a transport frame, encrypting it with the session key when enabled.
    private byte[] packFrame(byte[] bArr, boolean encrypt) {
        // Null or empty input yields null, which sendFrame treats as a failure to send.
        if (bArr != null && bArr.length > 0) {
            int len = bArr.length;
            if (encrypt) {
                try {
                    // Encryption pads to a whole 16-byte block with 0xFF bytes because the cipher
                    // runs without padding; e.g. 21 bytes become 32, and len takes the padded size
                    // so the length field matches the ciphertext.
                    int rem = bArr.length % 16;
                    if (rem != 0) {
                        len += 16 - rem;
                        byte[] buff = new byte[len];
                        Arrays.fill(buff, (byte)-1);
                        System.arraycopy(bArr, 0, buff, 0, bArr.length);
                        bArr = buff;
                    }
                    // AES-CBC encryption (mode 1) with the session key in tmpBlock4 and an
                    // all-zero IV; any cipher error drops the frame by returning null.
                    SecretKeySpec ks = new SecretKeySpec(tmpBlock4, "AES");
                    Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
                    IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);
                    c.init(1, ks, ivSpec);
                    bArr = c.doFinal(bArr);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            // Transport frame: byte 0 is 5, bytes 1-2 the big-endian payload length, then the
            // payload, a checksum byte and a closing 10, so 5 bytes of overhead.
            byte[] frame = new byte[len + 5];
            frame[0] = 5;
            frame[1] = (byte)(len >> 8);
            frame[2] = (byte)len;
            System.arraycopy(bArr, 0, frame, 3, bArr.length);
            // The checksum covers the two length bytes and the payload, frame indexes 1 through
            // len+2.
            frame[len + 3] = (byte) xorChecksum(frame, 1, bArr.length + 2);
            frame[len + 4] = 10;
            return frame;
        }
        return null;
    }

    /**
     * XORs the bytes at indexes 1 through len inclusive and returns the result; the offset
     * argument is not read.
     */
    private static byte xorChecksum(byte[] data, int offset, int len) {
        byte checksum = 0;
        for (int i = 1; i < len + 1; ++i) {
            checksum ^= data[i];
        }
        return checksum;
    }

    /**
     * AES-CBC decryption (mode 2) with an all-zero IV and no padding, so data must be a whole
     * number of 16-byte blocks or doFinal throws.
     */
    private static byte[] aesDecrypt(byte[] key, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec ks = new SecretKeySpec(key, "AES");
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);
        c.init(2, ks, ivSpec);
        return c.doFinal(data);
    }

    /**
     * Returns false only while a frame is still incomplete; once a full frame is present the
     * pending command is finished and true is returned whether the frame is then used or dropped.
     */
    private boolean handleResponse(byte[] response) {
        if (!reassembleFrame(response)) {
            return false;
        }
        finishCommand();
        byte[] frame = receiveBuffer.toByteArray();
        // Frames of 5 bytes or fewer (no payload) or with a checksum over indexes 1 to length-3
        // that differs from the byte before the trailer are dropped silently.
        if (frame == null || frame.length <= 5 || checksum(frame, 1, frame.length - 3) != frame[frame.length - 2]) {
            return true;
        }
        byte[] body;
        int len = frame.length - 5;
        // Once the handshake has succeeded, replies are encrypted with the session key as well; a
        // payload that is not a whole block count throws and is dropped.
        if (notifying) {
            byte [] cipherText = new byte[len];
            System.arraycopy(frame, 3, cipherText, 0, len);
            try {
                body = aesDecrypt(tmpBlock4, cipherText);
                if (body == null || body.length < 7) {
                    return true;
                }
            }
            catch (GeneralSecurityException e) {
                e.printStackTrace();
                return true;
            }
        }
        else {
            body = new byte[len];
            System.arraycopy(frame, 3, body, 0, len);
            if (body == null || body.length < 7) {
                return true;
            }
        }
        // Body layout mirrors buildEscape: byte 0 type, bytes 1-2 data length, byte 4 sequence,
        // byte 5 status, byte 6 checksum, data from byte 7.
        int dataLen = ((body[1] & 0xFF) << 8) + (body[2] & 0xFF);
        int state;
        // State is used only for types 80 and 82; e.g. type -127 with byte 5 equal to 1 gives 2,
        // type 80 with byte 5 equal to 3 gives 2, type 82 always gives 255.
        byte c = body[0];
        if (c == -127) {
            if (body[5] == 0) {
                state = 3;
            } else if (body[5] == 1) {
                state = 2;
            } else if (body[5] != 2) {
                state = 0;
            } else {
                state = 1;
            }
        } else if (c != 80) {
            if (c == 82) {
                state = 255;
            } else {
                state = 0;
            }
        } else if (body[5] != 2) {
                if (body[5] == 3) {
                    state = 2;
                } else {
                    state = 0;
                }
            } else {
                state = 1;
            }
        // Packets 80 and 82 report reader state; all others answer a pending command.
        if (c != 80 && c != 82) {
            // The declared data length is capped at what the body holds, so a short body with a
            // large length still checks only the bytes present.
            int checkedLen = (body[1] & 0xFF) << 8;
            int len2 = body[2] & 255;
            checkedLen = Math.min(checkedLen + len2, body.length - 7);
            byte checksum = checksum(body, 0, 6);
            byte expected = checkedLen > 0 ? (byte) (checksum(body, 7, checkedLen) ^ checksum) : checksum;
            if (expected != body[6]) {
                return true;
            }
            // Also discards sentQueue entries ahead of the matching sequence, so replies to
            // abandoned commands stop blocking the queue.
            if ( !matchesPending(body) ) {
                return true;
            }
            // Data is copied only when the declared length is positive and fully present;
            // otherwise listeners receive null.
            byte[] data = (dataLen <= 0 || body.length < dataLen + 7) ? null : new byte[dataLen];
            if (data != null) {
                System.arraycopy(body, 7, data, 0, dataLen);
            }
            int status = 0;
            // Type 0x51 carries an error in byte 5, e.g. 2 maps to 1002 and any unlisted value
            // including 0 to 1007; for other types, a byte 5 whose top two bits are 01 maps to
            // 1007.
            if ((body[0] & 0xFF) == 0x51) {
                switch (body[5]) {
                    case 1:
                        status = 1;
                        break;
                    case 2:
                        status = 1002;
                        break;
                    case 3:
                        status = 3;
                        break;
                    case 4:
                        status = 6;
                        break;
                    case 5:
                        status = 1005;
                        break;
                    case 6:
                        status = 1006;
                        break;
                    default:
                        status = 1007;
                        break;
                }
            }
            else if (((body[5] >> 6) & 3) == 1) {
                status = 1007;
            }
            // The head is the matched command left in place by matchesPending; its command byte
            // selects the handler, 98 for requestInfo, 107 for sendEscape and 111 for sendApdu.
            PendingCommand head = (PendingCommand) sentQueue.peek();
            if (head != null) {
                switch (head.getCommand()) {
                    case 98:
                        if (dataListener != null) {
                            dataListener.onData(this, data, status);
                        }
                        break;
                    case 99:
                    case 101:
                        break;
                    case 107:
                        handleAuthReply(data, status);
                        break;
                    case 111:
                        if (status != 0) {
                            mode = Mode.MODE_IDLE;
                            notifyEscape(data, status);
                        } else {
                            // The caller is notified only when the exchange ends, with data or an
                            // error; intermediate block requests produce no callback.
                            SecureBleReader.CommandResult commandResult = nextCommand(data, body[5]);
                            if (commandResult.data == null) {
                                if (commandResult.statusWord != 0) {
                                    notifyEscape(commandResult.data, commandResult.statusWord);
                                }
                            } else {
                                notifyEscape(commandResult.data, commandResult.statusWord);
                            }
                        }
                        break;
                }
            }
        } else if(stateListener != null) {
            stateListener.onStateChanged(self, state);
        }
        return true;
    }

    /**
     * Only moves from state 0 to 1 and sends the init command; if a handshake is already in
     * progress nothing is sent and true is returned.
     */
    private boolean startHandshake() {
        synchronized (this) {
            if (lastStatus == 0) {
                lastStatus = 1;
                return sendEscape(ESCAPE_INIT_COMMAND);
            }
        }
        return true;
    }

    private boolean sendFrame(byte[] frame) {
        // The packFrame call inside this condition replaces frame, and the notifying flag chooses
        // whether it is encrypted.
        if (frame == null || frame.length <= 0 || (frame = packFrame(frame, notifying)) == null || frame.length == 0) {
            return false;
        }
        // Frames go into commandQueue and processQueue sends them in order; the matching sentQueue
        // entry must already be added so the reply can be matched.
        PendingCommand cmd = new PendingCommand((byte) 2, frame);
        commandQueue.add(cmd);
        processQueue();
        return true;
    }

    // Sends the random host challenge together with the reader's random, keyed with the master key.
    private boolean sendSessionKey() {
        // tmpBlock2 receives a fresh host random that handleAuthReply later compares against the
        // reader's reply.
        SecureRandom rng = new SecureRandom();
        byte[] frame = new byte[37];
        byte[] input = new byte[32];
        rng.nextBytes(tmpBlock2);
        System.arraycopy(ESCAPE_KEY_COMMAND, 0, frame, 0, 5);
        System.arraycopy(tmpBlock2, 0, input, 0, tmpBlock2.length);
        // Input is the host random followed by the reader random from tmpBlock1, filling the
        // 32-byte input.
        System.arraycopy(tmpBlock1, 0, input, tmpBlock2.length, tmpBlock1.length);

        byte[] output;
        try {
            // The transform is AES decryption under the master key in tmpBlock3; on failure the
            // handshake resets to state 0 and the status listener gets 8.
            output = SecureBleReader.aesDecrypt(tmpBlock3, input);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            notifying = false;
            synchronized (this) {
                lastStatus = 0;
            }
            ResultListener listener = statusListener;
            if (listener != null) {
                listener.onResult(this, 8);
            }
            return false;
        }

        // The 37-byte frame is the 5-byte key command header followed by the 32 transformed bytes.
        System.arraycopy(output, 0, frame, 5, output.length);

        // State 2 is set before sending so a fast reply is accepted by handleAuthReply, which
        // requires state 2.
        synchronized (this) {
            this.lastStatus = 2;
            return sendEscape(frame);
        }
    }

    /**
     * Scans from the head of sentQueue for the sequence in byte 4, removing non-matching entries;
     * returns false if none matches, leaving the queue emptied of the entries it checked.
     */
    private boolean matchesPending(byte[] data) {
        int size = sentQueue.size();
        if (data == null || data.length < 4) {
            return false;
        }
        byte sequence = data[4];
        for (int i = 0; i < size; i++) {
            PendingCommand pending = (PendingCommand) sentQueue.peek();
            if (pending == null) {
                return false;
            }
            if (pending.getSequence() == sequence) {
                return true;
            }
            sentQueue.poll();
        }
        return false;
    }

    // Collects 20-byte notification chunks until a whole frame has arrived.
    private boolean reassembleFrame(byte[] response) {
        // The first chunk's bytes 1-2 give the payload length; adding the 5 framing bytes gives
        // the total, e.g. 32 bytes of payload make 37, so two chunks with a last chunk of 17
        // bytes.
        if (pendingFrames == 0) {
            if (response.length > 2) {
                int len = response[1] & 0xFF;
                len = (len << 8) + (response[2] & 0xFF);
                len += 5;
                lastFrameLength = len % 20;

                // A total that is a multiple of 20 ends with a full chunk, e.g. 15 bytes of
                // payload make 20 and complete in one chunk.
                if (lastFrameLength == 0) {
                    lastFrameLength = 20;
                }

                pendingFrames = len / 20;
                if (lastFrameLength != 20) {
                    pendingFrames += 1;
                }

                receiveBuffer.reset();
                try {
                    receiveBuffer.write(response);
                } catch (IOException ignored) { }

                // The first chunk counts as received, so one expected chunk means the frame is
                // complete immediately.
                if (pendingFrames == 1) {
                    pendingFrames = 0;
                    return true;
                }
                if (pendingFrames > 1) {
                    pendingFrames -= 1;
                }
            }
        }
        else if (pendingFrames == 1) {
            pendingFrames = 0;
            // The last chunk must be exactly lastFrameLength long; otherwise the frame is
            // abandoned and the counter is already reset for a new one.
            if (response.length == lastFrameLength) {
                try {
                    receiveBuffer.write(response);
                    return true;
                } catch (IOException ignored) {
                    return true;
                }
            }
        }
        else if (pendingFrames > 1) {
            // A middle chunk shorter than 20 bytes breaks the sequence, so reassembly restarts
            // with the next notification.
            if (response.length == 20) {
                pendingFrames -= 1;
                try {
                    receiveBuffer.write(response);
                } catch (IOException ignored) {  }
            }
            else {
                pendingFrames = 0;
            }
        }
        return false;
    }

    /**
     * Maps each Device Information characteristic to its own code and returns 0 for any other
     * UUID.
     */
    final int uuidToErrorCode(UUID uuid) {
        if (uuid.compareTo(SYSTEM_ID_CHARACTERISTIC) == 0) {
            return 10787;
        }
        else if (uuid.compareTo(MODEL_NUMBER_CHARACTERISTIC) == 0) {
            return 10788;
        }
        else if (uuid.compareTo(SERIAL_NUMBER_CHARACTERISTIC) == 0) {
            return 10789;
        }
        else if (uuid.compareTo(FIRMWARE_REVISION_CHARACTERISTIC) == 0) {
            return 10790;
        }
        else if (uuid.compareTo(HARDWARE_REVISION_CHARACTERISTIC) == 0) {
            return 10791;
        }
        else if (uuid.compareTo(MANUFACTURER_NAME_CHARACTERISTIC) == 0) {
            return 10793;
        }
        return 0;
    }

    /**
     * Returns false when no value listener is registered, so the result is dropped.
     */
    final boolean notifyEscape(byte[] data, int status) {
        if (valueListener != null) {
            valueListener.onValue(this, data, status);
            return true;
        }
        return false;
    }

    /**
     * Clears the busy flag, both command queues and the sequence counter; used by both
     * constructors and by enableNotifications before subscribing.
     */
    final void reset() {
        synchronized (this) {
            this.busy = false;
        }
        if (sentQueue != null) {
            sentQueue.clear();
        }
        if (commandQueue != null) {
            commandQueue.clear();
        }
        sequence = -1;
    }

    // Handles the two-step mutual authentication that derives the session key.
    final boolean handleAuthReply(byte [] data, int status) {
        // Once encryption is on, further escape replies are ignored by the handshake.
        if (notifying) {
            return false;
        }
        // A reply too short to hold the header aborts the handshake to state 0 and reports 8.
        if (data == null || data.length < 4) {
            synchronized (this) {
                lastStatus = 0;
            }
            ResultListener listener = statusListener;
            if (listener != null) {
                listener.onResult(this, 8);
            }
            return false;
        }
        // Byte 0 must equal the reply marker shared by both ESCAPE_*_REPLY constants; other escape
        // replies are ignored.
        if (data[0] != -31) {
            return false;
        }
        byte reply = data[3];
        // Init step: accepted only in state 1, it decrypts reply bytes 5-20 with the master key
        // into tmpBlock1, the reader random.
        if (reply == ESCAPE_INIT_COMMAND[3]) {
            byte[] dst = new byte[16];
            synchronized (this) {
                if (lastStatus != 1) {
                    return false;
                }
            }
            // 21 bytes are needed: a 5-byte reply header plus one 16-byte block.
            if (data.length < 21) {
                notifying = false;
                synchronized (this) {
                    lastStatus = 0;
                }
                ResultListener listener = statusListener;
                if (listener != null) {
                    listener.onResult(this, 8);
                }
            } else {
                System.arraycopy(data, 5, dst, 0, 16);
                try {
                    tmpBlock1 = SecureBleReader.aesDecrypt(tmpBlock3, dst);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    notifying = false;
                    synchronized (this) {
                        lastStatus = 0;
                    }
                    ResultListener listener = statusListener;
                    if (listener != null) {
                        listener.onResult(this, 8);
                    }
                    return false;
                }
                // Continues straight into the key step, which moves to state 2.
                sendSessionKey();
            }
        }
        else if (reply == ESCAPE_KEY_COMMAND[3]) {
            byte[] dst = new byte[16];
            synchronized (this) {
                if (this.lastStatus != 2) {
                    return false;
                }
            }
            if (data.length < 21) {
                notifying = false;
                synchronized (this) {
                    this.lastStatus = 0;
                }
                ResultListener listener = this.statusListener;
                if (listener != null) {
                    listener.onResult(this, 8);
                }
            } else {
                System.arraycopy(data, 5, dst, 0, 16);
                byte[] plain;
                try {
                    plain = SecureBleReader.aesDecrypt(tmpBlock3, dst);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    notifying = false;
                    synchronized (this) {
                        lastStatus = 0;
                    }
                    ResultListener listener = statusListener;
                    if (listener != null) {
                        listener.onResult(this, 8);
                    }
                    return false;
                }
                // Success requires the reader to return the host random intact; the flag that
                // turns on frame encryption is set by this comparison.
                if (!(notifying = Arrays.equals(tmpBlock2, plain))) {
                    synchronized (this) {
                        lastStatus = 0;
                    }
                } else {
                    // Session key is the first 8 bytes of the reader random followed by the first
                    // 8 bytes of the host random.
                    System.arraycopy(tmpBlock1, 0, tmpBlock4, 0, 8);
                    System.arraycopy(tmpBlock2, 0, tmpBlock4, 8, 8);
                }
                // The status listener receives 0 on success and 8 on a failed comparison.
                ResultListener listener = statusListener;
                if (listener != null) {
                    listener.onResult(this, notifying ? 0 : 8);
                }
            }
        }
        return false;
    }

    /**
     * Null or empty input throws; when not ready, false is returned and no sequence number is
     * used.
     */
    public boolean sendEscape(byte[] escapeBuffer) {
        if (escapeBuffer == null) {
            throw new IllegalArgumentException("The escape command is null.");
        }
        if (escapeBuffer.length == 0) {
            throw new IllegalArgumentException("The escape command length is equal to zero.");
        }
        if (!ready) {
            return false;
        }
        // The sentQueue entry is added before the frame is queued so the reply can be matched by
        // sequence.
        sequence++;
        PendingCommand cmd = new PendingCommand((byte)0x6B, (byte)0x83, sequence);
        sentQueue.add(cmd);
        return sendFrame(buildEscape((byte)0x6B, (byte)0, sequence, (byte)0, escapeBuffer));
    }
    /**
     * Reports code 0 to the error listener when the client is ready or has no queued commands.
     */
    @Override
    final void notifyReady() {
        ErrorListener listener;
        if (ready || commandQueue.size() == 0) {
            listener = errorListener;
            if (listener != null) {
                listener.onError(self, 0);
            }
        }
    }

    /**
     * MTU changes are ignored because frames are always reassembled from 20-byte chunks.
     */
    @Override
    final void onMtuChanged(int mtu) { }

    /**
     * Returns early on a null UUID or an empty value; values from the battery level and system ID
     * characteristics are skipped.
     */
    @Override
    final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, int status) {
        UUID uuid = characteristic.getUuid();
        byte [] value = characteristic.getValue();

        if (uuid == null || value == null || value.length <= 0) {
            return;
        }
        if (uuid.compareTo(BATTERY_LEVEL_CHARACTERISTIC) != 0) {
            if (uuid.compareTo(SYSTEM_ID_CHARACTERISTIC) != 0) {
                try {
                    new String(value, "UTF-8");
                } catch (UnsupportedEncodingException ignored) { }
                uuidToErrorCode(uuid);
            }
        }
    }

    /**
     * Binds characteristics only for services that are present, so absent services leave the
     * related fields untouched.
     */
    @Override
    void discoverServices(List services) {
        if (services == null || gatt == null) {
            return;
        }
        BluetoothGattService vendorService = gatt.getService(VENDOR_SERVICE);
        if (vendorService != null) {
            ctrlChar = vendorService.getCharacteristic(VENDOR_WRITE_CHARACTERISTIC);
            dataChar = vendorService.getCharacteristic(VENDOR_NOTIFY_CHARACTERISTIC);
            dataUuid = VENDOR_NOTIFY_CHARACTERISTIC;
        }

        BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE);
        if (batteryService != null) {
            batteryLevelChar = batteryService.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC);
            batteryLevelUuid = BATTERY_LEVEL_CHARACTERISTIC;
        }

        BluetoothGattService deviceInfoService = gatt.getService(DEVICE_INFO_SERVICE);
        if (deviceInfoService != null) {
            cmdChar = deviceInfoService.getCharacteristic(SYSTEM_ID_CHARACTERISTIC);
            writeChar = deviceInfoService.getCharacteristic(MODEL_NUMBER_CHARACTERISTIC);
            notifyChar = deviceInfoService.getCharacteristic(SERIAL_NUMBER_CHARACTERISTIC);
            indicateChar = deviceInfoService.getCharacteristic(FIRMWARE_REVISION_CHARACTERISTIC);
            extraChar = deviceInfoService.getCharacteristic(HARDWARE_REVISION_CHARACTERISTIC);
            statusChar = deviceInfoService.getCharacteristic(MANUFACTURER_NAME_CHARACTERISTIC);
        }
        // The subscription list is filled only when empty, so repeated discovery does not add
        // duplicates.
        if (subscribeList != null && subscribeList.size() == 0) {
            if (batteryLevelChar != null) subscribeList.add(batteryLevelChar);
            if (dataChar != null) subscribeList.add(dataChar);
        }
    }

    /**
     * Empty or null notifications are rejected before reassembly, which reads header bytes from
     * the first chunk.
     */
    @Override
    final boolean processResponse(byte[] value) {
        if (value == null || value.length == 0) {
            return false;
        }
        return handleResponse(value);
    }

    /**
     * Status bytes need no handling here; reader state arrives as type 80 and 82 packets in
     * handleResponse.
     */
    @Override
    final void handleStatusBytes(byte[] data) { }

    /**
     * The key must be exactly 16 bytes, and it is refused while a handshake is running or has
     * finished, because lastStatus is then nonzero.
     */
    @Override
    public boolean setMasterKey(byte[] mkey) {
        if (mkey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }
        if (mkey.length != 16) {
            throw new IllegalArgumentException("The master key length is not equal to 16.");
        }
        synchronized (this) {
            if (lastStatus != 0) {
                return false;
            }
        }
        // The master key is copied into tmpBlock3, where both handshake steps read it.
        System.arraycopy(mkey, 0, tmpBlock3, 0, 16);
        return startHandshake();
    }

    /**
     * Queues one descriptor write per subscribed characteristic and returns whether every entry
     * was queued.
     */
    @Override
    public boolean enableNotifications(boolean enable) {
        // Once a request has been made, later calls return true without doing anything.
        if (connectRequested) {
            return true;
        } else {
            connectRequested = true;
            // Asking for the state the client is already in returns false.
            if (ready == enable) {
                return false;
            } else {
                reset();
                descriptorIndex = 0;
                if (gatt == null) {
                    return false;
                } else {
                    int count = 0;
                    Iterator modeIndex = subscribeList.iterator();

                    while(modeIndex.hasNext()) {
                        BluetoothGattCharacteristic entry = (BluetoothGattCharacteristic)modeIndex.next();
                        PendingCommand cmd = new PendingCommand((byte) 1, entry, enable);
                        commandQueue.add(cmd);
                        ++count;
                    }

                    processQueue();
                    return count == subscribeList.size();
                }
            }
        }
    }

    /**
     * Queues an escape 0x63 with no data; its reply is matched but has no handler.
     */
    @Override
    public boolean requestStatus() {
        if (!ready) {
            return false;
        }
        sequence++;
        sentQueue.add(new PendingCommand((byte)0x63, (byte)0x81, sequence));
        return sendFrame(buildEscape((byte)0x63, (byte)0, sequence, (byte)0, null));
    }

    /**
     * Queues an escape 0x62 with no data; its reply data and status go to the data listener.
     */
    @Override
    public boolean requestInfo() {
        if (!ready) {
            return false;
        }
        sequence++;
        sentQueue.add(new PendingCommand((byte)0x62, (byte)0x80, sequence));
        return sendFrame(buildEscape((byte)0x62, (byte)0, sequence, (byte)0, null));
    }

    /**
     * Null or empty input throws; when not ready, false is returned and no state changes.
     */
    @Override
    public boolean sendApdu(byte[] apdu) {
        if (apdu == null) {
            throw new IllegalArgumentException("The APDU is null.");
        }
        if (apdu.length == 0) {
            throw new IllegalArgumentException("The APDU length is equal to zero.");
        }
        if (!ready) {
            return false;
        }
        sequence++;
        sentQueue.add(new PendingCommand((byte)0x6F, (byte)0x80, sequence));
        apduBuffer = apdu.clone();
        apduRemaining = apdu.length;
        apduOffset = 0;
        responseBuffer.reset();

        int len = apduRemaining;
        int type;

        // Only APDUs over 256 bytes are split: the first 256 bytes go out as type 1 and the rest
        // follow in nextCommand; 256 bytes or fewer go out whole as type 0.
        if (len > 256) {
            mode = Mode.MODE_SINGLE;
            len = 256;
            type = 1;
        }
        else {
            mode = Mode.MODE_CHAINED;
            type = 0;
        }
        boolean result = sendFrame(buildEscape((byte)0x6F, (byte)0, sequence, (byte)type, apdu, 0, len));
        apduRemaining -= len;
        apduOffset += len;
        return result;
    }
    /**
     * Same setup as the public constructor, for an existing GATT connection and service list.
     */
    SecureBleReader(BluetoothGatt gatt, List services) {
        super(gatt, services);
        receiveBuffer  = new ByteArrayOutputStream();
        mode = Mode.MODE_IDLE;
        responseBuffer = new ByteArrayOutputStream();
        this.serviceUuids = SERVICE_UUIDS;
        this.batteryLevelUuid = BATTERY_LEVEL_CHARACTERISTIC;
        this.dataUuid = VENDOR_NOTIFY_CHARACTERISTIC;
        reset();
    }

    /**
     * Int constants for the APDU exchange state held in the mode field.
     */
    abstract static class Mode {
        public static final int MODE_IDLE    = 0x01;
        public static final int MODE_SINGLE  = 0x02;
        public static final int MODE_CHAINED = 0x03;
    }
}
