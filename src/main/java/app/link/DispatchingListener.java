/*
 * Adapts terminal callbacks to a Device and to shared helper classes. The five dispatch callbacks
 * do not call the device directly: each captures its argument in a lambda given to
 * MainThreadRunner.runOnMainThread, and that lambda calls a private forward method, which calls
 * the same-named method on the target. Every other callback passes this listener and its argument
 * to a static helper (PaymentNotifier, ListenerHelper, ExchangeListenerDefaults,
 * ReceiptListenerDefaults or ChannelBinder).
 */
package app.link;

import app.concurrent.BaseSyncAdapter;
import app.concurrent.MainThreadRunner;
import app.payment4.ExchangeListenerDefaults;
import app.payment4.ListenerHelper;
import app.payment4.PaymentNotifier;
import app.payment4.PaymentReceipt;
import app.payment4.ReceiptListenerDefaults;
import app.payment4.StringIds;
import app.terminal.api.ChannelBinder;
import app.terminal.api.Device;
import integration.TerminalListener;
import java.util.List;
import java.util.concurrent.ExecutorService;
import payment.terminal.DataExchange;
import payment.terminal.PrintForm;
import payment.terminal.TerminalErrorCode;
import status.PaymentStatus;

/**
 * This class forwards the events to the appropriate UI, specific for the library integration.
 */
public class DispatchingListener implements TerminalListener {
    /**
     * The target is called only from the forward methods, so every device call goes through
     * runOnMainThread.
     */
    private final Device target;

    /**
     * Looked up once, when the listener is constructed.
     */
    private final MainThreadRunner uiThread = MainThreadRunner.getInstance();
    private final ExecutorService executor;

    public DispatchingListener(Device target, ExecutorService executor) {
        this.target = target;
        this.executor = executor;
    }

    /**
     * The receipt is held by the lambda and reaches the device only when the runner executes
     * forwardA.
     */
    @Override
    public void dispatchA(PaymentReceipt response) {
        uiThread.runOnMainThread(() -> forwardA(response));
    }

    /**
     * Error and status callbacks go straight to PaymentNotifier, with no hop through the runner in
     * this class.
     */
    @Override
    public void onPaymentType(TerminalErrorCode error) {
        PaymentNotifier.notifyPaymentType(this, error);
    }

    @Override
    public void dispatchC(PaymentReceipt response) {
        uiThread.runOnMainThread(() -> forwardC(response));
    }

    /**
     * The listener registers itself with the received ids through ListenerHelper.
     */
    @Override
    public void onP(StringIds response) {
        ListenerHelper.register(this, response);
    }

    /**
     * The three DataExchange callbacks (onAnnounceA, onH, onL) use the same-named defaults in
     * ExchangeListenerDefaults.
     */
    @Override
    public void onAnnounceA(DataExchange listener) {
        ExchangeListenerDefaults.onAnnounceA(this, listener);
    }

    @Override
    public void onF(PaymentReceipt response) {
        ReceiptListenerDefaults.onF(this, response);
    }

    @Override
    public void dispatchString(String response) {
        uiThread.runOnMainThread(() -> forwardString(response));
    }

    @Override
    public void onH(DataExchange listener) {
        ExchangeListenerDefaults.onH(this, listener);
    }

    @Override
    public void dispatchI(PaymentReceipt response) {
        uiThread.runOnMainThread(() -> forwardI(response));
    }

    /**
     * Print forms go to ChannelBinder.bindOutput and sync adapters to bindInput, each with this
     * listener.
     */
    @Override
    public void onJ(PrintForm response) {
        ChannelBinder.bindOutput(this, response);
    }

    @Override
    public void onK(BaseSyncAdapter response) {
        ChannelBinder.bindInput(this, response);
    }

    @Override
    public void onL(DataExchange listener) {
        ExchangeListenerDefaults.onL(this, listener);
    }

    @Override
    public void onStatus(PaymentStatus listener) {
        PaymentNotifier.notifyStatus(this, listener);
    }

    /**
     * The raw list is passed unchanged, element types unchecked, to the device's dispatchList.
     */
    @Override
    public void dispatchList(List listener) {
        uiThread.runOnMainThread(() -> forwardList(listener));
    }

    private void forwardC(PaymentReceipt receipt) {
        target.dispatchC(receipt);
    }

    private void forwardI(PaymentReceipt receipt) {
        target.dispatchI(receipt);
    }

    private void forwardA(PaymentReceipt receipt) {
        target.dispatchA(receipt);
    }

    private void forwardList(List listener) {
        target.dispatchList(listener);
    }

    private void forwardString(String response) {
        target.dispatchString(response);
    }
}
