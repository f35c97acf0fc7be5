/*
 * A Consumer that carries the context of a confirm request. When that request's Message arrives,
 * it passes it to acceptResult. acceptResult then sends the receipt's confirmation status on
 * success, or forwards the error to the original callback.
 */
package app.externalorder;

import app.model.Receipt;
import app.model.ReceiptConfirmation;

import app.util.Message;

import java.util.function.Consumer;

public final class ExternalOrderStatusCallback implements Consumer {
    public final Receipt posOrder;
    public final ExternalOrderData externalOrderData;
    public final ReceiptConfirmation orderInfo;
    public final String timeChange;
    /**
     * The caller's callback, which finally receives the second request's result or the first
     * request's error.
     */
    public final Consumer callback;

    public ExternalOrderStatusCallback(Receipt receipt, ExternalOrderData externalOrderData, ReceiptConfirmation receiptConfirmation, String timeChange, Consumer consumer) {
        this.posOrder = receipt;
        this.externalOrderData = externalOrderData;
        this.orderInfo = receiptConfirmation;
        this.timeChange = timeChange;
        this.callback = consumer;
    }

    /**
     * Uses the interface's default composition unchanged.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    @Override
    public final void accept(Object obj) {
        // The argument must be a Message, or the cast throws.
        MergeportExternalOrderProvider.acceptResult(this.posOrder, this.externalOrderData, this.orderInfo, this.timeChange, this.callback, (Message) obj);
    }
}
