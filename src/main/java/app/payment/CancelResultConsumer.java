/*
 * Stores the texts, context and callback given at construction and passes them, with the Message
 * it receives, to ServiceAccountManagement.applyLogin on each accept.
 */
package app.payment;

import android.content.Context;

import app.util.Message;

import java.util.function.Consumer;

/**
 * Adapts a Consumer call to ServiceAccountManagement.applyLogin with the stored texts. The
 * argument must be a Message, otherwise the cast throws ClassCastException.
 */
public final class CancelResultConsumer implements Consumer {
    public final String cancelText;

    public final String warningText;

    public final String titleText;

    public final Context context;

    public final Consumer callback;

    public CancelResultConsumer(String cancelText, String warningText, String titleText, Context context, Consumer callback) {
        this.cancelText = cancelText;
        this.warningText = warningText;
        this.titleText = titleText;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void accept(Object object) {
        // Every accept call forwards the same stored values, and only the Message argument differs
        // between calls.
        ServiceAccountManagement.applyLogin(this.cancelText, this.warningText, this.titleText, this.context, this.callback, (Message)object);
    }

    /**
     * Keeps the default composition: this consumer runs first, then the given one.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
