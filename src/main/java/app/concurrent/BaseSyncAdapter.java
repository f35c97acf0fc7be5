package app.concurrent;

import app.payment4.Payment;
import app.terminal.api.Endpoint;
import terminal.ExternalTerminal;

/**
 * Runs one payment on an external terminal and reports to the endpoint.
 */
public interface BaseSyncAdapter {

    void execute(ExternalTerminal terminal, Payment payment, Endpoint endpoint);
}
