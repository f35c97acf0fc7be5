/*
 * Adapts a Message callback: each result is handed, with the wrapped delegate, to
 * Cashbox.notifyResult.
 */
package app.model;

import java.util.function.Consumer;

import app.util.Message;

public final class ResultConsumer implements Consumer<Message>{
    public final Consumer delegate;

    public ResultConsumer(Consumer delegate){
        this.delegate = delegate;
    }

    @Override
    public void accept(Message message){
        Cashbox.notifyResult(delegate, message);
    }
}
