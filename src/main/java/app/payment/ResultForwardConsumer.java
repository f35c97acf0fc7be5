package app.payment;

import app.util.Message2;

import java.util.function.Consumer;

/**
 * Forwards a Message2 to ServiceAccountManagement.applyLogoff. A non-Message2 argument throws
 * ClassCastException.
 */
public final class ResultForwardConsumer implements Consumer {
    public final Consumer callback;

    public ResultForwardConsumer(Consumer callback) {
        this.callback = callback;
    }

    @Override
    public final void accept(Object object) {
        ServiceAccountManagement.applyLogoffResult(this.callback, (Message2)object);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
