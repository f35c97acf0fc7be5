package app.link;

import app.payment4.PaymentListener;
import communication.CommunicationDelegate;
import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import log.Log;
import payment.terminal.TerminalErrorCode;
import status.PaymentStatus;
import terminal.connection.XmlMessageParser;

/**
 * This class provides services to open, start and close a connection with the terminal. It supports two channels of communication.
 * With both channels, service messages are sent using the outgoing client socket.
 * Not service messages are sent using an incoming connection. In this case, this app runs a ServerSocket instance to which the terminal
 * needs to connect.
 * With a single channel, one client socket services all the messages in one connection.
 *
 * The dispatch method delivers incoming messages to the listeners registered on sinks created with {@link BaseConnection#createSink(PaymentListener, long)}
 * Additionally, this implementation cancels timeout timers when any type of messages arrive from the terminal.
 */
public abstract class BaseConnection implements Closeable {

    protected final XmlMessageParser messageParser = new XmlMessageParser();

    /**
     * Copy-on-write lists mean that iterating in dispatch or notifyError never throws
     * ConcurrentModificationException while sinks are added or close() clears the lists.
     */
    private final List<PaymentListener> delegates = new CopyOnWriteArrayList<>();

    private final List<CommunicationDelegate.Listener> dataListeners = new CopyOnWriteArrayList<>();

    /**
     * Set only when the terminal provides a direct communication delegate; messages are then written to it instead of the sockets.
     */
    protected CommunicationDelegate sink;
    /**
     * Never reset. After the first timeout this instance drops every incoming message and reports
     * RESPONSE_TIMEOUT only once.
     */
    private final AtomicBoolean timedOut = new AtomicBoolean(false);

    private volatile TimerTask regularTimerTask = null;
    private volatile TimerTask abortTimerTask = null;
    private volatile Timer timer = null;
    private volatile Timer abortTimer = null;

    protected final ConnectionStarter lifecycle = new ConnectionStarter();


    public abstract void start();

    protected void notifyError(TerminalErrorCode errorCode) {

        // Listeners are isolated from each other. An exception from one is logged and the
        // remaining listeners are still notified.
        for (PaymentListener listener : delegates) {
            try {
                listener.onPaymentType(errorCode);
                listener.onStatus(new PaymentStatus(errorCode));
            } catch (Exception e) {
                Log.error("Delegate failed to properly handle error message", e);
            }
        }
    }

    /**
     * Does nothing when no task is pending. Clearing the fields lets startTimer set a timer of
     * either kind again.
     */
    public void cancelTimers() {
        if (regularTimerTask != null) {
            regularTimerTask.cancel();
            regularTimerTask = null;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            Log.info("Cancelled REGULAR T2 timer");
        }

        if (abortTimerTask != null) {
            abortTimerTask.cancel();
            abortTimerTask = null;
            if (abortTimer != null) {
                abortTimer.cancel();
                abortTimer = null;
            }
            Log.info("Cancelled ABORT T2 timer");
        }
    }

    @Override
    public void close() {
        // Timers are cancelled before the listener lists are cleared. Subclasses close their
        // sockets after this call.
        cancelTimers();
        dataListeners.clear();
        delegates.clear();
    }

    protected void cancelTimersForMessage(String message) {
        // An incoming message that is both a service message and an abort request cancels only the
        // abort timer. Any other message, including an empty one, cancels only the regular timer.
        if (messageParser.isServiceMessage(message) && messageParser.isAbortRequest(message)) {
            if (abortTimerTask != null) {
                abortTimerTask.cancel();
                abortTimerTask = null;

                if (abortTimer != null) {
                    abortTimer.cancel();
                    abortTimer = null;
                }

                Log.info("Cancelled ABORT T2 timer");
            }
        } else {
            if (regularTimerTask != null) {
                regularTimerTask.cancel();
                regularTimerTask = null;

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                Log.info("Cancelled REGULAR T2 timer");
            }
        }
    }

    public abstract void open() throws IOException;

    /**
     * Register the delegate to receive the request
     *
     * @param listener delegate.
     * @param timeout  time to wait for response from the terminal.
     * @return sink for the messages sent to the terminal
     */
    public CommunicationDelegate createSink(PaymentListener listener, long timeout) {
        // Listeners stay registered until close(). Adding the same listener twice means it is
        // notified twice.
        delegates.add(listener);

        return new CommunicationDelegate() {
            @Override
            public final void addListener(Listener delegate) {
                dataListeners.add(delegate);
            }

            @Override
            public final void write(byte[] message) {
                // Every write through this sink uses the timeout given when the sink was created.
                handleMessage(message, timeout);
            }
        };
    }

    /**
     * Closes all the resources owned by this instance. Does only close resources which are NON-NULL.
     *
     * @param closeables the resources to be closed
     */
    public void closeAll(Closeable... closeables) {
        // Null entries are skipped. A failure closing one resource is logged, and the remaining
        // resources are still closed.
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    Log.error("Failed to close resource " + e, e);
                }
            }
        }
    }

    /**
     * Returns the live list, so later additions and close() are visible to callers.
     */
    public List<PaymentListener> getDelegates() {
        return delegates;
    }

    public void dispatch(byte[] message) {
        if (!timedOut.get()) {
            cancelTimersForMessage(new String(message));

            // Empty messages still cancel timers but are not passed to the data listeners.
            if (message.length != 0) {
                for (CommunicationDelegate.Listener delegate : dataListeners) {
                    delegate.onMessage(message);
                }
            }
        }
    }

    /**
     * Writes the message to the terminal.
     */
    protected abstract void handleMessage(byte[] message, long timeout);

    protected void startTimer(String messageString, long timeout) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public final void run() {
                onTimeout();
            }
        };

        // At most one abort timer and one regular timer can be pending. A second one of the same
        // kind throws before anything is scheduled.
        if (messageParser.isServiceMessage(messageString) && messageParser.isAbortRequest(messageString)) {
            if (abortTimerTask != null)
                throw new IllegalStateException("Can not set abort T2 timer twice");

            abortTimer = new Timer("Abort timer");
            abortTimerTask = timerTask;
            Log.info("Started ABORT T2 timer");
        } else {
            if (regularTimerTask != null)
                throw new IllegalStateException("Can not set regular T2 timer twice");

            timer = new Timer("Regular action timer");
            regularTimerTask = timerTask;
            Log.info("Started REGULAR T2 timer");
        }

        // The timeout is in milliseconds, so 30000 fires onTimeout after 30 s. A negative value
        // makes schedule throw IllegalArgumentException.
        (timerTask == abortTimerTask ? abortTimer : timer).schedule(timerTask, timeout);
    }

    protected void onTimeout() {
        // compareAndSet ensures that only the first timer to fire notifies the listeners, even if
        // both the abort and the regular timer fire.
        if (timedOut.compareAndSet(false, true))
            notifyError(TerminalErrorCode.RESPONSE_TIMEOUT);
        cancelTimers();
    }
}
