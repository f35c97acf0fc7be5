package app.link;

import app.concurrent.MainThreadRunner;
import app.payment4.PaymentListener;
import integration.LogLevel;
import integration.MessageLogger;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import log.Log;
import payment.terminal.TerminalErrorCode;
import session.TerminalSession;
import status.PaymentStatus;

/**
 * This class starts the connection with the terminal.
 */
public class ConnectionStarter {

    /**
     * Reset to false whenever a connection is closed through closeSafely.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);

    private final AtomicBoolean stopping = new AtomicBoolean(false);


    public MessageLogger createLogger() {

        return new MessageLogger() {

            @Override
            public final void log(LogLevel response, String tag) {
                // The level is ignored, and every message is logged at info.
                Log.info(tag);
            }
        };
    }

    /**
     * Connects to the terminal.
     *
     * @param executor  runs the background thread.
     * @param strategy  started once the connection is open.
     * @param connection connection
     * @param listener  payment listener
     */
    public void connect(ExecutorService executor, TerminalSession strategy, BaseConnection connection, PaymentListener listener) {
        // The caller cannot observe the flag, because a fresh one is passed.
        connectAsync(executor, strategy, connection, listener, new AtomicBoolean());
    }

    /**
     * Connects to the terminal.
     *
     * @param executor  runs the background thread.
     * @param strategy  started once the connection is open.
     * @param connection connection
     * @param listener  payment listener
     * @param connected variable used to track the connection status
     */
    public void connectAsync(ExecutorService executor, TerminalSession strategy, BaseConnection connection, PaymentListener listener, AtomicBoolean connected) {
        executor.execute(new Runnable() {

            private void closeConnection(BaseConnection connection) {
                ConnectionStarter.closeConnection(ConnectionStarter.this, connection);
            }

            private void notifyConnectFailure(PaymentListener listener) {
                listener.onPaymentType(TerminalErrorCode.FAILED_TO_CONNECT_TO_TERMINAL);
                listener.onStatus(new PaymentStatus(TerminalErrorCode.FAILED_TO_CONNECT_TO_TERMINAL));
            }

            @Override
            public final void run() {
                try {
                  // open must come before start, because start reads from the sockets that open
                  // creates.
                  connection.open();
                  connection.start();

                  strategy.start();
                  // When the session finishes, the connection is closed and connecting is reset.
                  strategy.setOnFinished(() -> closeConnection(connection));
                } catch (IOException e) {
                    connected.set(false);
                    Log.error("Failed to connect to the terminal: " + e, e);
                    MainThreadRunner.getInstance().runOnMainThread(() -> notifyConnectFailure(listener));
                    closeConnection(connection);
                }
            }
        });
    }

    private static void closeConnection(ConnectionStarter starter, BaseConnection connection) {
        starter.closeSafely(connection);
    }

    private void closeSafely(BaseConnection channel) {
        try {
            channel.close();
        } finally {
            // Runs in finally, so connecting is reset even when close throws.
            connecting.set(false);
        }
    }
}
