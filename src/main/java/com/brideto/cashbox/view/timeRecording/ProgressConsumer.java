/*
 * Adapts a refresh result to a Consumer: each accepted object is cast to Message and passed, with
 * the stored listener and dialog, to RefreshClickListener.finishRefresh; any other type throws
 * ClassCastException.
 */
package com.brideto.cashbox.view.timeRecording;

import app.ui2.DefaultActionDialog;
import app.util.Message;

import java.util.function.Consumer;

public final class ProgressConsumer implements Consumer {
    public final RefreshClickListener handler;
    public final DefaultActionDialog progressDialog;

    public ProgressConsumer(RefreshClickListener handler, DefaultActionDialog progressDialog) {
        this.handler = handler;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void accept(Object obj) {
        RefreshClickListener.finishRefresh(this.handler, this.progressDialog, (Message) obj);
    }
}
