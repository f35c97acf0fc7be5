package app.services;

import app.util.Message;

import java.util.function.Consumer;

/**
 * Forwards the logoff result to the fragment's onRefreshResult. The argument must be a Message,
 * or accept throws ClassCastException.
 */
public final class RefreshResultConsumer implements Consumer {
    public final ServiceAccountFragment fragment;

    @Override
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    public RefreshResultConsumer(ServiceAccountFragment serviceAccountFragment) {
        this.fragment = serviceAccountFragment;
    }

    @Override
    public final void accept(Object obj) {
        ServiceAccountFragment.onRefreshResult(this.fragment, (Message) obj);
    }
}
