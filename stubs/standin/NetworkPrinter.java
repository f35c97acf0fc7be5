// Stand-in for a network ESC/POS receipt printer (raw port 9100 protocol). It listens on this
// machine's loopback interface, keeps every byte it is sent and answers the status requests the
// drivers use: GS r 1 (paper status) with 0x00 = paper ok, DLE EOT n (real-time status) with 0x16 =
// online, drawer closed (bit 2 set), or 0x12 while the drawer is open: a drawer pulse (ESC p) opens it
// and it is closed again a moment later.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class NetworkPrinter implements AutoCloseable {
    private static final long DRAWER_OPEN_MILLIS = 1000;

    private final ServerSocket serverSocket;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile long drawerOpenUntil = 0;

    public NetworkPrinter() throws IOException {
        serverSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(this::acceptLoop, "NetworkPrinter");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** The address to configure as printer address, host:port. */
    public String getAddress() {
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                // connection dropped by the driver; wait for the next one
            }
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        byte[] last = new byte[3];
        int b;
        while ((b = in.read()) >= 0) {
            synchronized (this) {
                received.write(b);
                notifyAll();
            }
            last[0] = last[1];
            last[1] = last[2];
            last[2] = (byte) b;
            if (last[0] == 0x1D && last[1] == 'r' && last[2] == 0x01) {
                out.write(0x00);
                out.flush();
            } else if (last[1] == 0x1B && last[2] == 'p') {
                drawerOpenUntil = System.currentTimeMillis() + DRAWER_OPEN_MILLIS;
            } else if (last[1] == 0x10 && last[2] == 0x04) {
                // DLE EOT: the answer follows the parameter byte
                int n = in.read();
                synchronized (this) {
                    received.write(n);
                }
                out.write(System.currentTimeMillis() < drawerOpenUntil ? 0x12 : 0x16);
                out.flush();
            }
        }
    }

    /** Waits up to the given time until at least one byte arrived and no more came for 300 ms. */
    public synchronized byte[] awaitData(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        int size = -1;
        while (System.currentTimeMillis() < end && (received.size() == 0 || received.size() != size)) {
            size = received.size();
            wait(300);
        }
        return received.toByteArray();
    }

    public synchronized String getText() {
        return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
