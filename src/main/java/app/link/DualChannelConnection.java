/*
 * Sends messages to the terminal over a client socket and a server channel. Service messages go
 * out on the client socket, every other message on the server channel, and each send first starts
 * a response timer through startTimer. open creates both sockets and start launches their readers;
 * when the terminal configuration supplies a communication delegate, every message is written to
 * it and open, start and close skip the socket channels.
 */
package app.link;

import app.logging.ElkReporter;
import app.payment4.PaymentListener;
import codec.DefaultCodec;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import payment.terminal.TerminalErrorCode;
import terminal.ExternalTerminal;
import terminal.connection.ByteSink;

/**
 * Handles two TCP connections. This is the compatible communication mode.
 */
final class DualChannelConnection extends BaseConnection {

    private final ByteSink socketChannel;
    private final ByteSink serverChannel;

    private final boolean hasFixedStream;

    public DualChannelConnection(PaymentListener listener, ExternalTerminal configuration, ExecutorService executor) {
        // Both channels get this instance as owner, so data they read reaches dispatch and their
        // failures can close this connection.
        socketChannel = new SocketChannel(listener, configuration, executor, new DefaultCodec(), this);
        // The server channel binds the compatibility port, not the terminal's client port.
        serverChannel = new ServerChannel(listener, configuration.getCompatibilityPort(), executor, new DefaultCodec(), this);

        if (configuration.getCommunicationDelegate() != null) {
            hasFixedStream = true;
            sink = configuration.getCommunicationDelegate();
        } else
            hasFixedStream = false;
    }

    @Override
    public final void start() {
        // ConnectionStarter calls open before start, so the client socket exists and the server
        // socket is bound before the reader and the accept thread start.
        if (!hasFixedStream) {
            socketChannel.discardBuffer();
            serverChannel.discardBuffer();
        }
    }

    @Override
    public final void close() {
        super.close();

        if (!hasFixedStream) {
            closeAll(socketChannel, serverChannel);
        }
    }

    @Override
    public final void open() throws IOException {
        // An IOException here propagates to ConnectionStarter, which reports
        // FAILED_TO_CONNECT_TO_TERMINAL and closes the connection.
        if (!hasFixedStream) {
            socketChannel.flush2();
            serverChannel.flush2();
        }
    }

    @Override
    protected final void handleMessage(byte[] message, long timeout) {
        try {
            // The timer starts even in delegate mode. A second regular request sent before the
            // first is answered throws IllegalStateException, so it is never written and is only
            // reported to ElkReporter below.
            startTimer(new String(message), timeout);
            if (hasFixedStream)
                sink.write(message);
            else if (messageParser.isServiceMessage(new String(message)))
                socketChannel.write(message);
            else
                serverChannel.write(message);
        } catch (IOException e) {
            // A failed write reports TERMINAL_CONNECTION_LOST, then close cancels timers, drops
            // listeners and closes both channels.
            notifyError(TerminalErrorCode.TERMINAL_CONNECTION_LOST);

            close();
        } catch (IllegalStateException e) {
            ElkReporter.getInstance().logException(e, messageParser.getRequestType(new String(message)).orElse(null));
        }
    }

    @Override
    protected final void onTimeout() {
        // The base method reports RESPONSE_TIMEOUT at most once and cancels timers; the sockets
        // are then closed as well.
        super.onTimeout();

        close();
    }
}
