package app.link;

import app.concurrent.MainThreadRunner;
import app.payment4.PaymentListener;
import codec.MessageCodec;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import log.Log;
import payment.terminal.TerminalErrorCode;
import status.PaymentStatus;
import terminal.connection.ByteSink;

/**
 * Handles a connection with the terminal via TCP transport layer. It holds a {@link ServerSocket} instance and starts accepting connections on a
 * background thread. After a client connects, it deserializes the messages arriving from it, and dispatches the appropriate events.
 * This is the "channel 1" port.
 */
public class ServerChannel implements ByteSink {

    /**
     * Queues accepted connections until write uses them, one per message, in accept order.
     * Capacity is 10: an 11th add throws IllegalStateException, which the accept loop treats as
     * connection loss.
     */
    private final Queue<StreamPair> streams = new ArrayBlockingQueue<>(10);

    private final MessageCodec codec;
    private final ExecutorService executor;
    private final PaymentListener listener;
    private final int port;

    private final BaseConnection owner;

    private ServerSocket serverSocket;
    private Thread acceptThread;

    public ServerChannel(PaymentListener listener, int port, ExecutorService executor, MessageCodec codec, BaseConnection owner) {
        this.codec = codec;
        this.executor = executor;
        this.listener = listener;
        this.port = port;
        this.owner = owner;
    }

    /**
     * If a client connects to the tcp socket, accept it and read through the socket input stream.
     *
     * @param startLatch latch used to ensure the thread is started.
     * @return Thread that should be started in order to connect to the terminal on the ServerSocket
     */
    private Thread startAcceptThread(CountDownLatch startLatch) {

        return new Thread(new ConnectionAcceptor(this, startLatch), "Channel 1 message reader");
    }

    /**
     * Notifies the listener that the connection with the terminal is lost.
     */
    private void notifyConnectionLost() {
        listener.onPaymentType(TerminalErrorCode.TERMINAL_CONNECTION_LOST);
        listener.onStatus(new PaymentStatus(TerminalErrorCode.TERMINAL_CONNECTION_LOST));
    }


    @Override
    public void discardBuffer() {
        // Blocks until the accept thread is about to call accept(). flush2 must already have
        // created the ServerSocket, otherwise accept fails and connection loss is reported.
        CountDownLatch startLatch = new CountDownLatch(1);
        acceptThread = startAcceptThread(startLatch);
        acceptThread.start();

        try {
            //we do not return control until the thread is started
            startLatch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        // Interrupting does not unblock a pending accept(). Closing the ServerSocket makes accept
        // throw SocketException, and that ends the loop.
        if (acceptThread != null) {
            acceptThread.interrupt();
        }
        owner.closeAll(serverSocket);
        StreamPair pending;
        while ((pending = streams.poll()) != null) {
            try {
                // Closing the socket output stream closes the accepted socket.
                pending.getOutput().close();
            } catch (IOException e) {
                Log.info("Failed to close channel 1 terminal connection: " + e);
            }
        }
    }

    @Override
    public void flush2() throws IOException {
        serverSocket = new ServerSocket(port);
    }

    @Override
    public void write(byte[] message) throws IOException {
        // remove throws NoSuchElementException when no terminal connection has been accepted yet.
        // Each call consumes one queued connection.
        StreamPair streamPair = streams.remove();
        if (streamPair.getInput() != null) {
            try {
                streamPair.getOutput().write(codec.encode(message));
                streamPair.getOutput().flush();
            } finally {
                // Closing the socket output stream closes the accepted socket.
                streamPair.getOutput().close();
            }
        } else {
            Log.info("Failed to send message to terminal using channel 1: no OutputStream available");
            // Reported on the main thread; write itself returns without an exception in this
            // branch.
            MainThreadRunner.getInstance().runOnMainThread(this::notifyConnectionLost);
        }
    }

    /**
     * This class holds both in- and output streams for a compatible connection.
     */
    final class StreamPair {
        private final InputStream input;

        private final OutputStream output;

        StreamPair(InputStream input, OutputStream output) {
            this.input = input;
            this.output = output;
        }

        InputStream getInput() {
            return input;
        }

        OutputStream getOutput() {
            return output;
        }
    }

    /**
     * Accepts terminal connections on the server socket and starts a reader for each of them.
     */
    final class ConnectionAcceptor implements Runnable {

        final ServerChannel server;
        private CountDownLatch latch;
        ConnectionAcceptor(ServerChannel server, CountDownLatch latch) {
            this.server = server;
            this.latch = latch;
        }

        /**
         * Reads a message from the terminal and dispatches it to the owner of the connection.
         */
        final class MessageReader implements Runnable {
            /**
             * Reads a single message from one accepted connection, and the task ends after
             * dispatching it.
             */
            private ConnectionAcceptor acceptor;
            private InputStream stream;


            MessageReader(ConnectionAcceptor acceptor, InputStream stream) {
                this.acceptor = acceptor;
                this.stream = stream;
            }

            /**
             * Notifies the listener about a socket connection issue.
             */
            private void reportSocketIssue() {
                acceptor.server.listener.onPaymentType(TerminalErrorCode.SOCKET_CONNECTION_ISSUE);
                acceptor.server.listener.onStatus(new PaymentStatus(TerminalErrorCode.SOCKET_CONNECTION_ISSUE));
            }


            @Override
            public final void run() {
                try {
                    byte[] response = acceptor.server.codec.read(stream);
                    acceptor.server.owner.dispatch(response);
                } catch (Exception e) {
                    Log.error("Error when new terminal message arrived: " + e, e);
                    MainThreadRunner.getInstance().runOnMainThread(this::reportSocketIssue);
                }
            }
        }

        /**
         * Notifies the listener that the connection with the terminal is lost.
         */
        private void reportConnectionLost() {
            server.listener.onPaymentType(TerminalErrorCode.TERMINAL_CONNECTION_LOST);
            server.listener.onStatus(new PaymentStatus(TerminalErrorCode.TERMINAL_CONNECTION_LOST));
        }

        @Override
        public final void run() {
            boolean keepReading = true;

            // The loop ends on interrupt or on the first exception. After that, no further
            // terminal connections are accepted.
            while (!Thread.currentThread().isInterrupted() && keepReading) {
                try {
                    Log.info("Waiting for channel 1 terminal connection");
                    //signal that the thread is started right before blocking on accept()
                    latch.countDown();
                    Socket socket = serverSocket.accept();
                    Log.info("Channel 1: terminal connected");
                    OutputStream outputStream = socket.getOutputStream();
                    InputStream inputStream = socket.getInputStream();

                    streams.add(new StreamPair(inputStream, outputStream));
                    executor.execute(new MessageReader(this, inputStream));
                } catch (SocketException e) {
                    Log.info("Channel 1 server socket closed");
                    server.owner.cancelTimers();
                    keepReading = false;
                } catch (Exception e) {
                    Log.error("Failed to handle a message received from the terminal on Channel 1:", e);
                    MainThreadRunner.getInstance().runOnMainThread(this::reportConnectionLost);
                    server.owner.cancelTimers();
                    keepReading = false;
                    server.close();
                }
            }
        }
    }
}
