/*
 * Starts a recovery session by connecting to the current terminal through a TransactionRouter,
 * with a Device callback built for each call. Receipt, message and electronic-value events from
 * the terminal are forwarded to static helpers, with the callback itself as context. A status
 * event ends the session: it is logged as JSON, turned into a result by
 * PaymentFactory.unknownResult, and handed to the listener's onSuccess and then onFinished.
 */
package recovery;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import payment.terminal.TerminalErrorCode;

import transport.Router;

import app.dispatch.TransactionRouter;

import payment.model.ApprovedResult;
import payment.model.RecoveryRequest;

import app.payment.factory.PaymentFactory;

import app.payment4.ElectronicValueRwService;
import app.payment4.PaymentNotifier;
import app.payment4.PaymentReceipt;
import app.payment4.ReceiptHelper;
import app.payment4.ReceiptNotifier;

import app.terminal.api.Device;

import provider.TerminalProvider;

import status.PaymentStatus;

public class RecoveryFlow {
    private static final TerminalErrorCode[] RETRYABLE_ERRORS = {
            TerminalErrorCode.CONNECTION_ERROR,
            TerminalErrorCode.TERMINAL_CONNECTION_LOST,
            TerminalErrorCode.FAILED_TO_CONNECT_TO_TERMINAL,
            TerminalErrorCode.RESPONSE_TIMEOUT
    };

    private final Router connection = new TransactionRouter();

    /**
     * Builds a fresh anonymous Device on each start so that each callback closes over its own
     * listener; the helpers receive this device, not the flow, as their context.
     */
    private Device createCallback(Listener listener) {
        return new Device() {

            @Override
            public void onPrintReceipt(PaymentReceipt receipt) {
                ReceiptHelper.printReceipt(this, receipt);
            }

            @Override
            public void onPaymentType(TerminalErrorCode requiredTerminalCapability) {
                PaymentNotifier.notifyPaymentType(this, requiredTerminalCapability);
            }

            @Override
            public void onEReceipt(PaymentReceipt message) {
                ReceiptHelper.eReceipt(this, message);
            }

            @Override
            public void onBarcodeReceipt(PaymentReceipt message) {
                ReceiptHelper.barcodeReceipt(this, message);
            }

            @Override
            public void onMessage(String message) {
                ReceiptNotifier.notifyMessage(this, message);
            }

            @Override
            public void onReceipt(PaymentReceipt message) {
                ReceiptNotifier.notifyReceipt(this, message);
            }

            @Override
            public void onStatus(PaymentStatus result) {
                // Status is the only event that reaches the listener, so from the caller's view
                // this is where the recovery ends.
                logDebug("last message error");
                logJson(result);

                failWith(listener, result);
            }

            @Override
            public void onElectronicValues(List values) {
                ElectronicValueRwService.handleValues(this, values);
            }
        };
    }

    /**
     * onSuccess comes before onFinished; RecoveryManager's onFinished clears its busy flag, so
     * reversing the calls would mark the operation finished before its result is delivered.
     */
    private void failWith(Listener listener, PaymentStatus result) {
        listener.onSuccess(PaymentFactory.unknownResult(result));
        listener.onFinished();
    }

    private void logDebug(String message) {
        Log.d("RECOVERY_TAG", "data = " + message);
    }

    /**
     * A new Gson instance is built on each call, and the JSON goes only to the debug log.
     */
    private void logJson(Object object) {
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(object);

        logDebug(json);
    }

    public void onStart(RecoveryRequest request, Listener listener) {
        startRecovery(listener);
    }

    public void startRecovery(Listener listener) {
        logDebug("start");

        // The terminal is looked up at each start rather than cached, so whichever one
        // TerminalProvider returns now is used.
        connection.connect(
                TerminalProvider.getTerminal(),
                createCallback(listener)
        );
    }

    /**
     * RecoveryManager implements this to forward onSuccess and to clear its busy state in
     * onFinished.
     */
    interface Listener {
        void onSuccess(ApprovedResult result);
        void onFinished();
    }
}
