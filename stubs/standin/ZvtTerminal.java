// Stand-in for a card payment terminal speaking the ZVT protocol over TCP (the device behind
// PaymentDriverZvt). It listens on this machine's loopback interface and answers each command per
// protocol: acknowledgement, status information with the result, then completion or abort. An
// authorisation up to the card limit is approved, one above it is refused; a reversal is approved
// only for a receipt number this terminal issued.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class ZvtTerminal implements AutoCloseable {
    private static final byte[] ACK = {(byte) 0x80, 0x00, 0x00};
    private final ServerSocket serverSocket;
    private final long limitCents;
    /** receipt number -> amount of the authorisations that can still be reversed */
    private final Map<Integer, Long> reversibleAmounts = new HashMap<>();
    private int nextReceiptNumber = 1;

    /**
     * @param limitCents the highest amount (in cents) the card in this terminal can pay
     */
    public ZvtTerminal(long limitCents) throws IOException {
        this.limitCents = limitCents;
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "ZvtTerminal");
        thread.setDaemon(true);
        thread.start();
    }

    /** "host:port" to put into the payment method's note */
    public String getAddress() {
        return serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                answer(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // connection ended; wait for the next one
            }
        }
    }

    private void answer(InputStream in, OutputStream out) throws IOException {
        byte[] header = read(in, 3);
        byte[] data = read(in, header[2] & 0xFF);
        out.write(ACK);
        int instr = header[1] & 0xFF;
        long amount = 0;
        int resultCode;
        if (header[0] == 0x06 && instr == 0x01) {
            amount = bcdValue(data, 1, 6);
            resultCode = amount <= limitCents ? 0x00 : 0x05;
        } else if (header[0] == 0x06 && instr == 0x31) {
            amount = bcdValue(data, 4, 6);
            resultCode = 0x00;
        } else if (header[0] == 0x06 && instr == 0x30) {
            Long reversed = reversibleAmounts.remove((int) bcdValue(data, 4, 2));
            amount = reversed == null ? 0 : reversed;
            resultCode = reversed != null ? 0x00 : 0x64;
        } else {
            // command not supported by this terminal
            out.write(new byte[]{(byte) 0x84, (byte) 0x83, 0x00});
            return;
        }

        if (resultCode != 0) {
            send(in, out, 0x06, 0x1E, new byte[]{(byte) resultCode});
            return;
        }
        int receiptNumber = nextReceiptNumber++;
        if (instr == 0x01) {
            reversibleAmounts.put(receiptNumber, amount);
        }
        ByteArrayOutputStream status = new ByteArrayOutputStream();
        status.write(0x27);
        status.write(resultCode);
        status.write(0x04);
        status.write(bcd(amount, 6));
        status.write(0x0B);
        status.write(bcd(receiptNumber, 3));
        status.write(0x0C);
        status.write(new byte[]{0x12, 0x00, 0x00});
        status.write(0x0D);
        status.write(new byte[]{0x01, 0x15});
        status.write(0x29);
        status.write(bcd(52500001, 4));
        status.write(0x87);
        status.write(bcd(receiptNumber, 2));
        status.write(0x22);
        status.write(new byte[]{(byte) 0xF0, (byte) 0xF4, 0x67, 0x10, (byte) 0xEE, 0x12});
        send(in, out, 0x04, 0x0F, status.toByteArray());
        send(in, out, 0x06, 0x0F, new byte[0]);
    }

    /** sends one message and waits for the cash register's acknowledgement */
    private static void send(InputStream in, OutputStream out, int cls, int instr, byte[] data) throws IOException {
        out.write(cls);
        out.write(instr);
        out.write(data.length);
        out.write(data);
        out.flush();
        read(in, 3);
    }

    private static byte[] read(InputStream in, int length) throws IOException {
        byte[] buffer = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(buffer, read, length - read);
            if (n < 0) {
                throw new IOException("closed");
            }
            read += n;
        }
        return buffer;
    }

    private static long bcdValue(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length && i < data.length; i++) {
            value = value * 100 + ((data[i] >> 4) & 0x0F) * 10 + (data[i] & 0x0F);
        }
        return value;
    }

    private static byte[] bcd(long value, int length) {
        byte[] result = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            result[i] = (byte) ((value % 10) | ((value / 10 % 10) << 4));
            value /= 100;
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
