/*
 * Adapts a price-request callback to an IntConsumer: each accepted int is passed unchanged to
 * MainActivity.applyPriceRequest, together with the activity, command and receipt position
 * captured at construction.
 */
package app.ui3;

import com.brideto.cashbox.view.main.MainActivity;

import command.PriceRequestCommand;

import app.model.ReceiptPosition;

import java.util.function.IntConsumer;

public final class ActivityIntConsumer implements IntConsumer {
    public final MainActivity activity;
    public final PriceRequestCommand handler;
    public final ReceiptPosition receipt;

    public ActivityIntConsumer(MainActivity activity, PriceRequestCommand handler, ReceiptPosition receipt) {
        this.activity = activity;
        this.handler = handler;
        this.receipt = receipt;
    }

    @Override
    public final void accept(final int arg0) {
        MainActivity.applyPriceRequest(activity, handler, receipt, arg0);
    }
}
