/*
 * Builds the connection implementation for a terminal from its socket mode, compatibility mode,
 * the requested channel mode and the OPI variant. A non-null socket mode first overrides the
 * terminal's compatibility mode, then the switch on getMode picks the class and codec. Only
 * COMPATIBLE with ALL_CHANNELS yields a DualChannelConnection; every other path yields a
 * SingleChannelConnection.
 */
package app.link;

import app.payment4.PaymentListener;
import codec.DefaultCodec;
import codec.SingleSocketCodec;
import java.util.concurrent.ExecutorService;
import terminal.ExternalTerminal;
import terminal.connection.OpiVariant;

/**
 * Factory for connection implementations, the behaviour is switched using ExternalTerminal.CompatibilityMode.
 */
public class ConnectionFactory {

    /**
     * Callers that do not choose a channel mode get ALL_CHANNELS, so a COMPATIBLE terminal ends up
     * with two channels.
     */
    public BaseConnection create(PaymentListener listener, ExternalTerminal terminal, ExecutorService executor, OpiVariant variant) {
        return createWithMode(listener, terminal, executor, variant, ChannelMode.ALL_CHANNELS);
    }

    public BaseConnection createWithMode(PaymentListener listener, ExternalTerminal terminal, ExecutorService executor
            , OpiVariant variant, ChannelMode channelMode) {
        // The socket mode wins over any compatibility mode already set: SINGLE_SOCKET becomes
        // INCOMPATIBLE and any other non-null value becomes COMPATIBLE, and the switch below reads
        // getMode after this.
        if (terminal.getSocketMode() != null)
            terminal.withMode(terminal.getSocketMode().equals(ExternalTerminal.SocketMode.SINGLE_SOCKET) ? ExternalTerminal.CompatibilityMode.INCOMPATIBLE : ExternalTerminal.CompatibilityMode.COMPATIBLE);

        switch (terminal.getMode()) {
            case INCOMPATIBLE:
                // Only OPI_DE keeps DefaultCodec here; any other variant, including null, gets
                // SingleSocketCodec because OPI_DE.equals(null) is false.
                return new SingleChannelConnection(
                        listener,
                        terminal,
                        executor,
                        OpiVariant.OPI_DE.equals(variant) ? new DefaultCodec() : new SingleSocketCodec()
                );
            case COMPATIBLE:
                if (ChannelMode.ALL_CHANNELS.equals(channelMode))
                    return new DualChannelConnection(
                            listener,
                            terminal,
                            executor
                    );

                // CHANNEL_0_ONLY, or a null channel mode, falls through to one client socket using
                // DefaultCodec.
                return new SingleChannelConnection(
                        listener,
                        terminal,
                        executor,
                        new DefaultCodec()
                );
            // Reached only by a mode constant not handled above; a null getMode throws
            // NullPointerException at the switch instead.
            default:
                throw new IllegalStateException("Missing switch: " + terminal.getMode());
        }
    }

    /**
     * Channel mode enum shows which channel to use when creating a connection.
     * CHANNEL_0_ONLY - use a single connection on channel 0.
     * ALL_CHANNELS - open connections on all the channels.
     */
    public enum ChannelMode {
        CHANNEL_0_ONLY,
        ALL_CHANNELS
    }
}
