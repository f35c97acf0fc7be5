package terminal.connection;

import exchange.DataExchange;
import transport.ConnectionCallback;
import transport.DefaultConnectionCallback;
import transport.DefaultTransportFactory;
import transport.TransportFactory;

/**
 * Base class holding the settings, the response callback and the connection factory.
 */
public abstract class BaseConnector {

    protected final DataExchange settings;

    protected final ConnectionCallback listener;

    private final TransportFactory factory;




    /**
     * Uses a fresh DefaultConnectionCallback and DefaultTransportFactory; subclasses can pass
     * their own through the protected constructor.
     */
    public BaseConnector(final DataExchange settings) {
        this(
                settings,
                new DefaultConnectionCallback(),
                new DefaultTransportFactory());
    }

    protected BaseConnector(final DataExchange settings,
                            final ConnectionCallback listener,
                            final TransportFactory factory) {
        this.settings = settings;
        this.listener = listener;
        this.factory = factory;
    }

    /**
     * Starts a new thread with the specified name
     * @param runnable the Runnable instance to execute
     * @param threadName the name for the thread
     */
    protected void startNamedThread(final Runnable runnable,
                                    final String threadName) {

        // The new thread inherits daemon status and priority from the calling thread.
        final Thread thread = new Thread(runnable);
        // A name "reader" becomes "[Thread: reader]".
        thread.setName(String.format("[Thread: %s]", threadName));

        thread.start();
    }
}
