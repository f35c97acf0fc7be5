package app.link;

import app.payment4.PaymentListener;
import codec.MessageCodec;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import payment.terminal.TerminalErrorCode;
import status.PaymentStatus;
import stub.TerminalStub;
import terminal.ExternalTerminal;
import terminal.connection.ByteSink;

/**
 * Handles a connection with the terminal via TCP transport layer. It holds a {@link Socket} instance and has a thread pool used to invoke handling
 * of the request messages arrived via the socket.
 * The socket only writes the requests that have been registered via {@link BaseConnection#createSink(PaymentListener, long)}
 *
 * Additionally, it notifies the listener and closes the owner of the connection when the connection with the terminal is lost.
 */
public class SocketChannel implements ByteSink {

    private final PaymentListener listener;

    private final ExternalTerminal settings;

    private final ExecutorService executor;

    private final MessageCodec codec;

    private final BaseConnection owner;

    private Socket socket;

    private OutputStream output;

    private InputStream input;

    private ExecutorService readExecutor;

    public SocketChannel(PaymentListener listener, ExternalTerminal settings, ExecutorService executor, MessageCodec codec, BaseConnection owner) {
        this.listener = listener;
        this.settings = settings;
        this.executor = executor;
        this.codec = codec;
        this.owner = owner;
    }

    private void deliver(byte[] response) {
        owner.dispatch(response);
    }

    private void readLoop() {
        try {
            // Keeps reading until close() shuts down readExecutor.
            while (!readExecutor.isShutdown()) {
                byte[] response = codec.read(input);

                // An empty response while the first delegate is declared inside a direct subclass
                // of TerminalStub ends reading through the catch below.
                if (response != null && response.length == 0 && owner.getDelegates() != null && owner.getDelegates().size() != 0) {
                    PaymentListener listener = owner.getDelegates().get(0);
                    Class outer = listener.getClass().getEnclosingClass();
                    if (outer != null && outer.getGenericSuperclass() != null && TerminalStub.class.equals(outer.getGenericSuperclass()))
                        throw new RuntimeException("Abort connection to non existing terminal");
                }

                // Delivery runs on the shared executor, so the next read starts without waiting
                // for the current message to be dispatched.
                executor.execute(() -> deliver(response));
            }
        } catch (RuntimeException e) {
            // After close() the reader is shut down, and an exception from a closed stream is not
            // reported.
            if (!readExecutor.isShutdown()) {
                listener.onPaymentType(TerminalErrorCode.TERMINAL_CONNECTION_LOST);
                listener.onStatus(new PaymentStatus(TerminalErrorCode.TERMINAL_CONNECTION_LOST));

                owner.cancelTimers();
                // Closes the whole owning connection, which in turn closes this channel.
                owner.close();
            }
        }
    }

    private void startReading() {
        // Each call creates a new single-thread reader.
        readExecutor = Executors.newSingleThreadExecutor();
        readExecutor.execute(this::readLoop);
    }

    @Override
    public void discardBuffer() {
        startReading();
    }

    @Override
    public void close() {
        // Works even if reading never started. closeAll skips the socket and streams when they are
        // null.
        if (readExecutor != null)
            readExecutor.shutdownNow();
        owner.closeAll(socket, input, output);
    }

    @Override
    public void flush2() throws IOException {
        // Must run before discardBuffer and write, because both use the streams opened here.
        socket = new Socket(settings.getIpAddress(), settings.getPort());
        output = socket.getOutputStream();
        input = socket.getInputStream();
    }

    @Override
    public void write(byte[] message) throws IOException {
            output.write(codec.encode(message));
            output.flush();
    }
}
