package app.services;

import app.ui2.ActionDialog;
import app.util.Message;

import java.util.function.Consumer;

/**
 * Binds a fragment to its progress dialog, so that an account operation's result can close that
 * dialog through onAccountOperationDone. The argument must be a Message.
 */
public final class DialogDismissConsumer implements Consumer {
    public final ServiceAccountFragment fragment;
    public final ActionDialog dialog;

    @Override
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    public DialogDismissConsumer(ServiceAccountFragment serviceAccountFragment, ActionDialog actionDialog) {
        this.fragment = serviceAccountFragment;
        this.dialog = actionDialog;
    }

    @Override
    public final void accept(Object obj) {
        ServiceAccountFragment.onAccountOperationDone(this.fragment, this.dialog, (Message) obj);
    }
}
