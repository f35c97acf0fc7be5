/*
 * Sends all terminal messages through one client SocketChannel that uses the codec picked by
 * ConnectionFactory. open connects the socket, start begins reading, and close shuts it down. When
 * the configuration supplies a communication delegate, messages are written to it and the socket
 * is never opened, started or closed; in that mode no response timer is started.
 */
package app.link;

import app.logging.ElkReporter;
import app.payment4.PaymentListener;
import codec.MessageCodec;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import payment.terminal.TerminalErrorCode;
import terminal.ExternalTerminal;
import terminal.connection.ByteSink;
import terminal.connection.XmlMessageParser;

/**
 * Handles a single socket connection with the payment terminal.
 * Opens a client socket.
 */
final class SingleChannelConnection extends BaseConnection {

    private final ByteSink channel;
    private final boolean hasFixedStream;

    /**
     * A separate parser instance, used only to find the request type when an IllegalStateException
     * is reported.
     */
    private XmlMessageParser parser = new XmlMessageParser();

    public SingleChannelConnection(PaymentListener delegate, ExternalTerminal configuration, ExecutorService executor, MessageCodec codec) {
        channel = new SocketChannel(delegate, configuration, executor, codec, this);
        if (configuration.getCommunicationDelegate() != null) {
            hasFixedStream = true;
            sink = configuration.getCommunicationDelegate();
        } else
            hasFixedStream = false;
    }

    @Override
    public final void start() {
        // Runs after open in ConnectionStarter, so the reader starts on a socket that is already
        // connected.
        if (!hasFixedStream)
            channel.discardBuffer();
    }

    @Override
    public final void close() {
        super.close();

        if (!hasFixedStream) {
            closeAll(channel);
        }
    }

    @Override
    public final void open() throws IOException {
        // Connection failures propagate to ConnectionStarter, which reports them and closes this
        // connection.
        if (!hasFixedStream)
            channel.flush2();
    }

    @Override
    protected final void handleMessage(byte[] message, long timeout) {
        try {
            if (hasFixedStream)
                sink.write(message);
            else {
                // With a regular request still awaiting its answer, a second one throws
                // IllegalStateException here, so the write below is skipped.
                startTimer(new String(message), timeout);
                channel.write(message);
            }
        } catch (IOException e) {
            // A failed write notifies listeners of TERMINAL_CONNECTION_LOST before close clears
            // them.
            notifyError(TerminalErrorCode.TERMINAL_CONNECTION_LOST);

            close();
        } catch (IllegalStateException e) {
            ElkReporter.getInstance().logException(e, parser.getRequestType(new String(message)).orElse(null));
        }
    }

    @Override
    protected final void onTimeout() {
        // After the base timeout handling, the socket is closed, so a late response from the
        // terminal cannot be read.
        super.onTimeout();

        close();
    }
}
