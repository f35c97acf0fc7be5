package terminal.connection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import transport.Connection;

/**
 * Class which is able to send a message and starts a reader thread to receive messages.
 * Compared to the underlying {@link Connection} class, it adds the notion of
 * listeners registered.
 */
public class MessageReader implements Connection.Listener {

    private final Connection connection;

    /**
     * Copy-on-write lets listeners add or remove themselves while being notified; each loop runs
     * over a snapshot.
     */
    private final List<Connection.Listener> listeners = new CopyOnWriteArrayList<>();

    private Thread readerThread;


    /**
     * Constructor.
     *
     * @param connection the connection to read from and write to
     */
    public MessageReader(final Connection connection) {

        this.connection = connection;
        // Registering here forwards the connection's events to every listener through the
        // callbacks below.
        this.connection.addListener(this);
    }

    /**
     * Called by the reader thread when a new message has arrived
     *
     * @param msg the message contents.
     */
    private void notifyMessage(final String msg) {
        for (Connection.Listener listener : this.listeners) {
            listener.onMessage(msg);
        }
    }

    private void startReader() {

        // A new thread is created only when none exists, the old one has ended, or its interrupt
        // flag is set.
        if (readerThread == null
                ||
                !readerThread.isAlive()
                ||
                readerThread.isInterrupted()) {

            readerThread = new Thread(() -> {
                // An interrupt ends the loop only after the current read() returns; null reads are
                // skipped.
                while (!Thread.currentThread().isInterrupted()) {
                    final String data = connection.read();
                    if (data != null) {
                        notifyMessage(data);
                    }
                }
            });

            // The name comes from the thread that triggers the start, e.g. "Reader (main)".
            readerThread.setName("Reader (" + Thread.currentThread().getName() + ")");
            readerThread.start();
        }
    }

    @Override
    public void onMessage(final String message) {
        for (Connection.Listener listener : this.listeners) {
            listener.onMessage(message);
        }
    }

    @Override
    public void onConnected() {
        for (Connection.Listener listener : this.listeners) {
            listener.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        for (Connection.Listener listener : this.listeners) {
            listener.onDisconnected();
        }
    }

    @Override
    public void onConnectionError() {
        for (Connection.Listener listener : this.listeners) {
            listener.onConnectionError();
        }
    }

    @Override
    public void onTimeout() {
        for (Connection.Listener listener : this.listeners) {
            listener.onTimeout();
        }
    }

    /**
     * Adds a listener instance.
     *
     * @param listener the listener to register
     */
    public void addListener(final Connection.Listener listener) {
        this.listeners.add(listener);
    }

    /**
     * Disconnects the connection, then interrupts the reading thread.
     */
    public void stop() {
        // Disconnects before interrupting, while close() interrupts first and then closes.
        connection.disconnect();
        if (readerThread != null && readerThread.isAlive()) {
            readerThread.interrupt();
        }
    }

    /**
     * Stops the reading thread and closes the connection.
     */
    public void close() {
        if (readerThread != null && readerThread.isAlive()) {
            readerThread.interrupt();
        }
        connection.close();
    }

    /**
     * Removes a listener from the list.
     *
     * @param listener listener to remove
     */
    public void removeListener(final Connection.Listener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Starts the reader thread if it is not running and sends the message.
     * Received messages are reported to the listeners registered with {@link #addListener}.
     *
     * @param message the message to send
     */
    public void send(final String message) {
        // The reader is started before the message goes out, so reading is already active when a
        // reply can arrive.
        startReader();
        connection.send(message);
    }
}
