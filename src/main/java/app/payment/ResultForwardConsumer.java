/*
 * Passes the stored callback, with the Message received on each accept, to
 * ServiceAccountManagement.applyLogoffResult.
 */
package app.payment;

import app.util.Message;

import java.util.function.Consumer;

/**
 * Forwards a Message to ServiceAccountManagement.applyLogoff. A non-Message argument throws
 * ClassCastException.
 */
public final class ResultForwardConsumer implements Consumer {
    public final Consumer callback;

    public ResultForwardConsumer(Consumer callback) {
        this.callback = callback;
    }

    @Override
    public final void accept(Object object) {
        ServiceAccountManagement.applyLogoffResult(this.callback, (Message)object);
    }

    /**
     * Keeps the default composition: this consumer runs first, then the given one.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
