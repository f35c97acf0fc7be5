package app.services;

import app.util.Message;

import java.util.function.Consumer;

/**
 * Forwards a login result to the fragment's onLoginResult. The argument must be a Message, or
 * accept throws ClassCastException.
 */
public final class LoginResultConsumer implements Consumer {
    public final ServiceAccountFragment fragment;

    @Override
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }

    public LoginResultConsumer(ServiceAccountFragment serviceAccountFragment) {
        this.fragment = serviceAccountFragment;
    }

    @Override
    public final void accept(Object obj) {
        ServiceAccountFragment.onLoginResult(this.fragment, (Message) obj);
    }
}
