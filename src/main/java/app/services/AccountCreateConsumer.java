/*
 * Adapts a ServiceAccountCreateOrLoginActivity to a Consumer. Each accepted object is cast to
 * Message and passed, together with the held activity, to that activity's static onLoginResult.
 */
package app.services;

import com.brideto.cashbox.view.services.ServiceAccountCreateOrLoginActivity;

import app.util.Message;

import java.util.function.Consumer;

public final /* synthetic */ class AccountCreateConsumer implements Consumer {
    public final /* synthetic */ ServiceAccountCreateOrLoginActivity activity;

    public /* synthetic */ AccountCreateConsumer(ServiceAccountCreateOrLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
        // The cast throws ClassCastException for any non-null argument that is not a Message.
        ServiceAccountCreateOrLoginActivity.onLoginResult(this.activity, (Message) obj);
    }

    @Override
    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
