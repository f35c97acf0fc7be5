/*
 * Sends an APDU over a ReaderLink and collects the reply, splitting commands over 261 bytes into
 * chained blocks and acknowledging chained reply frames. It returns 0 with the reply length set, a
 * nonzero result from the link, or the codes 0xF001 or 0xF005.
 */
package app.transfer;

import smartcard.protocol.ReaderLink;

public class CardDataTransfer implements DataTransfer {
    ReaderLink channel;

    public CardDataTransfer(ReaderLink channel) {
        this.channel = channel;
    }

    @Override
    public int transfer(byte[] apdu, int apduLength, byte[] apduResponse, int[] apduResponseLength) {
        byte[] data = new byte[4096];
        byte[] buffer = new byte[4096];
        int[] bufferLength = new int[1];

        // At most 4096 bytes, the data buffer's size, are counted for sending.
        int trxLen = 4096;

        if (apduLength <= trxLen)
            trxLen = apduLength;

        int blockLength = 0;
        int bufferedLength = 0;
        int sendType = 0;
        int result;

        // Send types are 0 for a single block, 1 first, 3 middle and 2 last; 600 bytes go out as
        // 261 (type 1), 261 (type 3) and 78 (type 2).
        if (apduLength > 261) {
            blockLength = 261;
            sendType = 1;
        } else {
            blockLength = apduLength;
        }

        while (true) {
            System.arraycopy(apdu, bufferedLength, data, 0, blockLength);
            channel.sendCommandFrame(data, blockLength, sendType, 0);

            result = channel.send();
            if (result != 0) return result;

            bufferedLength += blockLength;
            trxLen -= blockLength;

            if (sendType == 2 || sendType == 0) break;

            // Each chained block except the last is followed by a reply read before the next block
            // is sent.
            result = channel.receive(buffer, bufferLength);
            if (result != 0) return result;

            if (trxLen > 261) {
                blockLength = 261;
                sendType = 3;
            } else {
                blockLength = trxLen;
                sendType = 2;
            }
        }

        int p;
        byte CTL;

        p = 0; // position in apduResponse

        do {
            result = channel.receive(buffer, bufferLength);
            if (result != 0) {
                // An error other than 0x264 with byte 8 equal to 0xFE is reported as 0xF005.
                if (result != 0x264 && ((buffer[8] & 0xFF) == 0xFE)) {
                    return 0xF005;
                }
                return result;
            }

            // Frames carry a 10-byte header with the control byte at index 9 and payload from
            // index 10.
            if (bufferLength[0] < 10) {
                return 0xF001;
            }

            if (bufferLength[0] > 10) {

                bufferedLength = bufferLength[0] - 10;
                // Payload that would overrun either buffer is rejected as 0xF001.
                if (bufferLength[0] > buffer.length || bufferedLength > apduResponse.length - p) {
                    return 0xF001;
                }
                System.arraycopy(buffer, 10, apduResponse, p, bufferedLength);
                p = p + bufferLength[0] - 10;
            }

            CTL = buffer[9];

            // Control values 0x01, 0x03 and 0x10 keep the loop going, with an acknowledgement sent
            // and the next frame read; any other value ends the reply.
            if (CTL != 0x01 && CTL != 0x03 && CTL != 0x10) {
                break;
            }

            channel.sendCommandFrame(null, 0, 0x10, 0); // R-Block-ACK
            result = channel.send();
            if (result != 0) return result;
        } while (result == 0);

        apduResponseLength[0] = p;
        return 0;

    }
}
