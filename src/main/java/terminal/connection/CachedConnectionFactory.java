package terminal.connection;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

import terminal.ExternalTerminal;
import transport.ConnectionCallback;
import transport.DefaultTransportFactory;
import transport.TransportFactory;

/**
 * Creates new or retrieves cached connections for a given receiver callback instance
 * and domain-terminal object
 */
public class CachedConnectionFactory implements ConnectionFactory {

    /**
     * Connections cached per terminal.
     */
    private final static Map<ExternalTerminal, MessageReader> connectionCache = new ConcurrentHashMap<>();

    private final TransportFactory innerFactory = new DefaultTransportFactory();


    /**
     * @param terminal the terminal to connect to
     * @param callback the listener for the responses
     *
     * @return the handler
     */
    @Override
    public MessageReader create(final ExternalTerminal terminal,
                                final ConnectionCallback callback) {

        // Always builds a new connection and reader; nothing is cached by this method.
        final transport.Connection connection = this.innerFactory.create(
                terminal.getIpAddress(),
                terminal.getPort(),
                callback);

        return new MessageReader(connection);
    }

    /**
     * Retrieves a cached handler for the given Terminal instance if already existing.
     * Otherwise, creates a new handler
     *
     * @param terminal the terminal to connect to
     * @param callback the listener for the responses
     *
     * @return the handler
     */
    @Override
    public MessageReader getOrCreate(final ExternalTerminal terminal,
                                     final ConnectionCallback callback) {

        MessageReader retVal;

        // The cache is static, so all factory instances share it; it is keyed by ExternalTerminal
        // equals/hashCode, and this class never removes entries.
        if (connectionCache.containsKey(terminal)) {

            // A cached reader keeps the callback it was created with; the callback passed now is
            // not used.
            retVal = connectionCache.get(terminal);

        } else {

            retVal = connectionCache.computeIfAbsent(terminal, t -> create(t, callback));
        }

        return retVal;
    }
}
