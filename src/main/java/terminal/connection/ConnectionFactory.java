package terminal.connection;

import terminal.ExternalTerminal;
import transport.ConnectionCallback;

/**
 * Creates or retrieves connection objects for a given handler callback and a domain terminal object
 */
public interface ConnectionFactory {


    /**
     * Creates a new connection.
     *
     * @param terminal the terminal object holding the ip address and port
     * @param callback the handler instance
     *
     * @return the handler that is able to send messages
     */
    MessageReader create(final ExternalTerminal terminal,
                         final ConnectionCallback callback);

    /**
     * Retrieves a cached handler for the given Terminal instance if already existing.
     * Otherwise, creates a new handler
     *
     * @param terminal the terminal to connect to
     * @param callback the listener for the responses
     *
     * @return the handler
     */
    MessageReader getOrCreate(final ExternalTerminal terminal,
                              final ConnectionCallback callback);
}
