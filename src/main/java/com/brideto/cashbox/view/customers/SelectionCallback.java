package com.brideto.cashbox.view.customers;

import app.ui2.DefaultActionDialog;

import app.util.Message;

/**
 * Adapts dismissAndRefresh to a Consumer. The accepted object must be a Message, or the cast
 * throws ClassCastException.
 */
public final class SelectionCallback implements java.util.function.Consumer {
    public final CashboxRefreshListener owner;
    public final DefaultActionDialog selection;

    public SelectionCallback(final CashboxRefreshListener owner,
                      final DefaultActionDialog selection) {
        this.owner = owner;
        this.selection = selection;
    }

    @Override
    public final void accept(final Object obj) {
        owner.onSyncResult(selection, (Message) obj);
    }
}
