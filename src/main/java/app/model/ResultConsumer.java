package app.model;

import java.util.function.Consumer;

import app.util.Message2;

public final class ResultConsumer implements Consumer<Message2>{
    public final Consumer delegate;

    public ResultConsumer(Consumer delegate){
        this.delegate = delegate;
    }

    @Override
    public void accept(Message2 message2){
        Cashbox.notifyResult(delegate, message2);
    }
}
