/*
 * Static entry points pairing an endpoint with a sync adapter as input or a print form as output.
 */
package app.terminal.api;

import app.concurrent.BaseSyncAdapter;
import terminal.PrintForm;

public abstract class ChannelBinder {

    public static void bindInput(final Endpoint endpoint, final BaseSyncAdapter syncAdapterSink) {
    }

    public static void bindOutput(final Endpoint endpoint, final PrintForm printerSink) {
    }
}
