/*
 * Builds payment requests and wraps terminal outcomes into result objects. The payment, refund and
 * reversal creators all pass through buildRequest with a transaction type, an optional amount, a
 * payload, an identifier and a folder reference. The result creators pick a PaymentOutcome from a
 * terminal status or a transaction record, and turn terminal results into TransactionRecord
 * objects through toPaymentResult, which delegates to PaymentResultMapper.
 */
package app.payment.factory;

import android.util.Log;

import com.google.gson.GsonBuilder;

import app.payment4.StringIds;
import payment.model.ApprovedResult;
import payment.model.DeclinedResult;
import payment.model.EmptyRequest;
import payment.model.Money;
import payment.model.PaymentOutcome;
import payment.model.SignedPayload;
import payment.model.TransactionRecord;
import payment.model.TransactionRequest;
import payment.model.TransactionType;
import payment.state.TransactionState;
import payment.status.PaymentStatus;
import payment.terminal.TerminalErrorCode;
import payment.terminal.TerminalResult;

abstract public class PaymentFactory {
    /**
     * toString yields "class " followed by the fully qualified class name, and that whole text
     * becomes the log tag.
     */
    private static final String TAG = PaymentFactory.class.toString();

    /**
     * Counts as success only when the reference parses as the integer zero, so "0" and "000" pass,
     * while null, blank or non-numeric text is caught and yields false.
     */
    private static boolean isSuccessCode(String retrievalCode) {
        boolean isSuccess = Boolean.FALSE;
        try {
            isSuccess = Integer.parseInt(retrievalCode) == 0;
        } catch (Exception e) {
            /*
             * do nothing
             */
        }
        return isSuccess;
    }

    /**
     * Carries the status, request, response and transaction over unchanged into the other result
     * type.
     */
    public static ApprovedResult copyResult(DeclinedResult result) {
        return new ApprovedResult(result.getStatus(),result.getRequest(), result.getResponse(), result.getTransaction());
    }

    public static ApprovedResult errorResult(PaymentStatus result, SignedPayload request, SignedPayload response) {
        // A server-side problem means a lost connection, a response timeout, or a PAYMENT_ERROR
        // whose transaction state is TIMED_OUT or COMMUNICATION_ERROR; && binds tighter than ||,
        // so the state is read only for PAYMENT_ERROR.
        boolean isProblemWithServer = result.getErrorCode() != null && (result.getErrorCode() == TerminalErrorCode.TERMINAL_CONNECTION_LOST
                || result.getErrorCode() == TerminalErrorCode.RESPONSE_TIMEOUT
                || result.getErrorCode() == TerminalErrorCode.PAYMENT_ERROR && (TransactionState.TIMED_OUT.equals(result.getResult().getState())
                || TransactionState.COMMUNICATION_ERROR.equals(result.getResult().getState())));

        return isProblemWithServer
                /*
                 * in this situation we have problem with finding real status,
                 * because it may have been registered in backend server, but
                 * we did not get response
                 */
                ? new ApprovedResult(PaymentOutcome.UNKNOWN, request, response,
                toPaymentResult(result.getResult()))
                /*
                 * this is different case when we have strange problems with
                 * terminal transaction
                 */
                : new ApprovedResult(PaymentOutcome.FAILURE, request, response,
                toPaymentResult(result.getResult()));
    }

    /**
     * Has no request, response or transaction, only the outcome that tells the caller another
     * operation is running.
     */
    public static ApprovedResult operationInProgressResult() {
        return new ApprovedResult(PaymentOutcome.ANOTHER_OPERATION_IN_PROGRESS, null, null, null);
    }

    public static ApprovedResult unknownResult(PaymentStatus result) {
        return new ApprovedResult(PaymentOutcome.UNKNOWN, null, null,
                toPaymentResult(result.getResult()));
    }

    public static DeclinedResult paymentResult(TransactionRecord result, SignedPayload request, SignedPayload response) {
        // SUCCESS needs both the SUCCESS state and a zero retrieval reference; for example, state
        // SUCCESS with reference "12" still gives FAILURE.
        return !TransactionState.SUCCESS.equals(result.getState())
                || !isSuccessCode(result.getRetrievalReference())
                ? new DeclinedResult(PaymentOutcome.FAILURE, request, response, result)
                : new DeclinedResult(PaymentOutcome.SUCCESS, request, response, result);
    }

    public static TransactionRecord toPaymentResult(TerminalResult result) {
        try {
            // Only a StringIds supplies the extended card and receipt fields; any other
            // TerminalResult makes the cast throw, and the fallback maps just the common fields. A
            // null result casts without error and maps to null.
            return PaymentResultMapper.toResult((StringIds) result);
        } catch (ClassCastException e) {
            Log.w(TAG, "Could not cast Result to PaymentResult, falling back to base class");
            return PaymentResultMapper.toBaseResult(result);
        }
    }

    private static class RefundAmount {
        /**
         * Gson writes this public field under its own name, so an amount of 250 becomes
         * {"amount":250}.
         */
        public int amount;

    }

    public static TransactionRequest createPayment(Money amount) {
        return createPayment(amount, null);
    }

    public static TransactionRequest createPayment(Money amount, String identifier) {
        return buildRequest(TransactionType.PAYMENT, amount, null, identifier, null);
    }

    private static TransactionRequest buildRequest(TransactionType type, Money amount, String payload, String identifier, String folderReference) {
        return new TransactionRequest(type, amount, payload, identifier, folderReference);
    }

    private static String toRefundJson(String amount) {
        if (amount == null) {
            return null;
        }
        RefundAmount refundAmount = new RefundAmount();
        // A non-numeric text makes parseInt throw NumberFormatException, which propagates out of
        // createRefund.
        refundAmount.amount = Integer.parseInt(amount);
        return new GsonBuilder().create().toJson(refundAmount);
    }

    public static TransactionRequest createRefund(Money amount, String identifier) {
        // The identifier is used twice: it is parsed into the JSON amount payload and it is also
        // passed as the request identifier; a null identifier gives a null payload.
        String payload = toRefundJson(identifier);
        return buildRequest(TransactionType.REFUND, amount, payload, identifier, null);
    }

    public static TransactionRequest createReversal(String pinData) {
        return createReversal(pinData, null);
    }

    public static TransactionRequest createReversal(String pinData, String identifier) {
        // A reversal carries no amount or payload, and the pin data is passed in the
        // folder-reference position of the request.
        return buildRequest(TransactionType.REVERSAL, null, null, identifier, pinData);
    }

    public static EmptyRequest createEmptyRequest() {
        return new EmptyRequest();
    }
}
