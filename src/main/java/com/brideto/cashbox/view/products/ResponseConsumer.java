package com.brideto.cashbox.view.products;

import app.util.Message;

import java.util.function.Consumer;

import app.ui2.DefaultActionDialog;

/**
 * Hands the cashbox-refresh result and the waiting dialog on to the listener. A result that is not
 * a Message throws ClassCastException.
 */
public final class ResponseConsumer implements Consumer {
    public final ProductsActivity$i listener;
    public final DefaultActionDialog dialog;

    public ResponseConsumer(ProductsActivity$i listener, DefaultActionDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public final void accept(Object response) {
        ProductsActivity$i.forwardResponse(this.listener, this.dialog, (Message)response);
    }

    /**
     * Chains with the default behaviour: this consumer runs first, then con.
     */
    public Consumer andThen(Consumer con) {
        return Consumer.super.andThen(con);
    }
}
