/*
 * Extends the message-handler base with the state a device exchange builds up: entity type, result
 * code, raw response XML, parsed response data and a latch that a waiting thread can block on.
 * Subclasses fill these fields, releaseLatch wakes the waiter, and sendDeviceResponse acts on the
 * optional device response given at construction.
 */
package pos.payment;

import java.util.concurrent.CountDownLatch;

import app.concurrent.MainThreadRunner;
import app.payment4.EntityType;
import log.Logger;
import payment.terminal.TerminalErrorCode;
import serialization.Serializer;
import terminal.ExternalTerminal;
import terminal.connection.MessageReader;

public abstract class AbstractDeviceHandler  extends BaseMessageHandler {
    /**
     * Shared MainThreadRunner singleton, fetched once per handler.
     */
    protected final MainThreadRunner resultSink = MainThreadRunner.getInstance();
    protected EntityType entityType;
    protected TerminalErrorCode resultCode;
    protected String responseXml;
    protected Object responseData;
    protected CountDownLatch responseLatch;
    protected Object deviceResponse;

    public AbstractDeviceHandler(Serializer serializer, MessageReader terminal, Object deviceResponse, ExternalTerminal listener) {
        super(serializer, terminal, listener);
        this.deviceResponse = deviceResponse;
    }

    /**
     * Leaves deviceResponse null, so sendDeviceResponse only logs that it is not set.
     */
    public AbstractDeviceHandler(Serializer serializer, MessageReader terminal, ExternalTerminal listener) {
        super(serializer, terminal, listener);
    }

    protected void sendDeviceResponse() {
        if (this.deviceResponse != null){
            // fails with a NullPointerException when a response is set
            throw null;
        }
        else {
            Logger.log("sendDeviceResponse not set!");
        }
    }

    protected void releaseLatch() {
        // Reads the field once into a local so the null check and countDown act on the same latch
        // even if the field is reassigned meanwhile; with no latch set nothing happens.
        CountDownLatch responseLatch = this.responseLatch;
        if (responseLatch != null) {
            responseLatch.countDown();
        }
    }
}
