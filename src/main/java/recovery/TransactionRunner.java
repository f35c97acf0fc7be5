/*
 * Runs one payment on the current terminal through a PaymentExecutor, converting the request with
 * TerminalProvider and receiving terminal events on a PaymentTerminal callback built for each
 * call. The callback keeps the info from the first and second signature events and attaches both
 * to whichever final result arrives. A transaction event yields a result that is split by outcome
 * into onSuccess or onError, while a status event yields an error result; both paths then call
 * onFinished. Receipt, message, event, channel and electronic-value events are passed to static
 * helpers with the callback as context.
 */
package recovery;

import java.util.List;

import pos.payment.PaymentExecutor;
import pos.payment.PaymentTerminal;

import transport.Connection;

import payment.model.ApprovedResult;
import payment.model.DeclinedResult;
import payment.model.PaymentOutcome;
import payment.model.SignedPayload;
import payment.model.TransactionRecord;
import payment.model.TransactionRequest;

import payment.terminal.TerminalErrorCode;
import payment.terminal.TerminalEvent;
import payment.terminal.TerminalRequest;

import app.payment.factory.PaymentFactory;
import app.payment.factory.PaymentResultMapper;
import app.payment.factory.ResponseInfoMapper;

import app.payment4.BitmapUtil;
import app.payment4.ElectronicValueRwService;
import app.payment4.Payment;
import app.payment4.PaymentNotifier;
import app.payment4.PaymentReceipt;
import app.payment4.ReceiptHelper;
import app.payment4.ReceiptNotifier;
import app.payment4.StringIds;

import app.terminal.api.ChannelBinder;

import app.concurrent.Task;

import provider.TerminalProvider;

import status.PaymentStatus;

public class TransactionRunner {
    private final Connection connection = new PaymentExecutor();

    private Payment buildRequest(TransactionRequest request) {
        return TerminalProvider.toRequest(request);
    }

    private PaymentTerminal createCallback(Callback callback) {
        return new PaymentTerminal() {
            // Held per callback instance and null until the matching signature event arrives; the
            // final result is built from whatever has been received by then, so a result that
            // arrives before either signature is built with null for the missing one.
            SignedPayload firstInfo;
            SignedPayload secondInfo;

            @Override
            public void onFirstSignature(PaymentReceipt message) {
                firstInfo = ResponseInfoMapper.toInfo(message);
            }

            @Override
            public void onTerminalError(TerminalErrorCode requiredTerminalCapability) {
                PaymentNotifier.notifyPaymentType(this, requiredTerminalCapability);
            }

            @Override
            public void onSecondSignature(PaymentReceipt message) {
                secondInfo = ResponseInfoMapper.toInfo(message);

            }

            @Override
            public void onTransaction(StringIds message) {
                TransactionRecord record = PaymentResultMapper.toResult(message);
                DeclinedResult result = PaymentFactory.paymentResult(record, firstInfo, secondInfo);

                // deliverResult runs before onFinished, so the caller sees the result while the
                // operation is still marked busy.
                TransactionRunner.this.deliverResult(callback, result);
                callback.onFinished();
            }

            @Override
            public void onEventStart(TerminalEvent message) {
                BitmapUtil.startEvent(this, message);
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
            public void onEventUpdate(TerminalEvent message) {
                BitmapUtil.updateEvent(this, message);
            }

            @Override
            public void onReceipt(PaymentReceipt message) {
                ReceiptNotifier.notifyReceipt(this, message);
            }

            @Override
            public void onRequest(TerminalRequest message) {
                ChannelBinder.bindOutput(this, message);
            }

            @Override
            public void onTask(Task message) {
                ChannelBinder.bindInput(this, message);
            }

            @Override
            public void onEventEnd(TerminalEvent message) {
                BitmapUtil.endEvent(this, message);
            }

            @Override
            public void onStatus(PaymentStatus result) {
                // A status is always treated as failure: the result goes to onError, and
                // RecoveryManager turns an UNKNOWN outcome into a pending report.
                ApprovedResult errorResult = PaymentFactory.errorResult(result, firstInfo, secondInfo);
                TransactionRunner.this.deliverError(callback, errorResult);
                callback.onFinished();
            }

            @Override
            public void onElectronicValues(List values) {
                ElectronicValueRwService.handleValues(this, values);
            }
        };
    }

    private void deliverError(Callback callback, ApprovedResult errorResult) {
        callback.onError(errorResult);
    }

    private void deliverResult(Callback callback, DeclinedResult result) {
        // Only a SUCCESS outcome reaches onSuccess; any other outcome is copied into an
        // ApprovedResult by PaymentFactory.copyResult and reported through onError.
        if (PaymentOutcome.SUCCESS.equals(result.getOutcome())) {
            callback.onSuccess(result);
        } else {
            ApprovedResult copy = PaymentFactory.copyResult(result);
            callback.onError(copy);
        }
    }

    /**
     * Each call builds a new callback, so signature info from one transaction is not carried into
     * the next.
     */
    public void execute(TransactionRequest request, Callback callback) {
        connection.run(
                TerminalProvider.getTerminal(),
                buildRequest(request),
                createCallback(callback)
        );
    }

    /**
     * For each final event, onFinished is called after exactly one of onSuccess or onError.
     */
    public interface Callback {
        void onSuccess(DeclinedResult result);
        void onError(ApprovedResult result);
        void onFinished();
    }
}
