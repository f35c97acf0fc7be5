/*
 * Drives one card payment against an external terminal as a synchronous state machine.
 * startPayment stores the payment, the method, the listener and the socket mode. setState then
 * records each PaymentState in responseData and dispatches it at once through handleState, so
 * states chain on the caller's stack. sendToTerminal sends each request as XML and blocks on a
 * latch until onTerminalResponse, onConnectionLost or the 130-second wait ends it; the callbacks
 * and the sender share resultCode and responseXml. Results reach the Endpoint listener through
 * resultSink, and the error and success states unregister this process from the terminal.
 */
package app.payment2;

import android.support.v4.media.session.b_2;

import client.TerminalClient;

import config.TerminalConfig;

import core.DispenserCallback;
import payment.terminal.TerminalErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.terminal.api.Endpoint;

import logging.Logger;

import pos.payment.AbstractDeviceHandler;
import message.CardServiceRequest;
import message.CardServiceResponse;
import message.DeviceRequest;
import pos.payment.RequestFactory;

import app.payment4.Payment;
import app.payment4.PaymentMethod;
import app.payment4.PaymentReceipt;
import app.payment4.SocketMode;
import model.StringIds;

import terminal.connection.MessageReader;

import app.logging.ElkReporter;
import app.logging.LogType;
import app.logging.LogRequest;
import app.logging.EventPhase;

import status.PaymentStatus;

import terminal.ExternalTerminal;

public class PaymentProcess extends AbstractDeviceHandler implements TerminalClient.Listener {

    /**
     * The card service request that processPaymentRequest built for the payment type; it is kept
     * after sending.
     */
    private CardServiceRequest handler;
    private Payment transaction;
    private PaymentMethod context;
    private boolean pinBypassed;
    /**
     * Inputs for the next device response; sendDeviceResponseToTerminal reads both and clears them
     * before sending.
     */
    private String pendingRequest;
    private String pendingStatus;
    private boolean awaitingResponse;
    private SocketMode callback;
    /**
     * These lists start empty. printReceipts enters a print state only for a non-empty list, and
     * each list goes into the receipt of its own kind.
     */
    private List merchantReceipts = new ArrayList<>();
    private List customerReceipts = new ArrayList<>();
    /**
     * Attached to both the merchant receipt and the customer receipt.
     */
    private byte[] signature;

    public PaymentProcess(TerminalConfig config, MessageReader reader, ExternalTerminal request) {
        super(config, reader, PaymentState.SEND_DEVICE_RESPONSE, request);
        // Registers for the Listener callbacks below, which feed terminal responses and connection
        // events to the sender waiting in sendToTerminal.
        reader.addListener(this);
    }

    /**
     * Runs on the sending thread after the latch is released. A device request is deserialized,
     * passed on, and moves the machine to DEVICE_REQUEST_RECEIVED. XML that is neither a device
     * request nor a card service response raises UnsupportedOperationException carrying the XML.
     */
    private void processTerminalResponse() {
        if (isDeviceRequest(responseXml)) {
            b_2.a(deserialize(responseXml, DeviceRequest.class));

            setState(PaymentState.DEVICE_REQUEST_RECEIVED);
        } else if (isCardServiceResponse(responseXml)) {
            b_2.a(deserialize(responseXml, CardServiceResponse.class));

            if (responseXml != null) {
                throw null;
            }
        } else {
            throw new UnsupportedOperationException("Unable to process response: " + responseXml);
        }
    }

    private void handleInputCommand() {
        throw null;
    }

    /**
     * Reports resultCode to the listener twice: first as an error, then wrapped in a
     * PaymentStatus. The cast needs startPayment to have set an Endpoint.
     */
    private void notifyErrorState() {
        ((Endpoint) listener).onError(resultCode);
        ((Endpoint) listener).onPaymentStatus(new PaymentStatus(resultCode));
    }

    private void sendDisplay() {
        ((Endpoint) listener).onPaymentSuccess(StringIds.create(null));
    }

    /**
     * The listener gets a PaymentStateHolder wrapping this process, through which the signature
     * side can reach it.
     */
    private void requestCardInput() {
        ((Endpoint) listener).onDrawSignature(new PaymentStateHolder(this));
    }

    /**
     * Builds the customer receipt when the posted task runs, so it reads customerReceipts and
     * signature at that moment. printMerchantReceipt instead builds its receipt before posting.
     */
    private void sendReceiptData() {
        ((Endpoint) listener).onCustomerReceipt(PaymentReceipt.builder()
                .receipts(customerReceipts)
                .signature(signature)
                .build());
    }

    private void sendResult(PaymentReceipt paymentOutcome) {
        ((Endpoint) listener).onMerchantReceipt(paymentOutcome);
    }

    /**
     * Decides whether a reader message may release the waiting sender. Device requests return
     * true. XML of neither kind returns false, which leaves the latch closed until the 130-second
     * wait ends.
     */
    private boolean checkResponse(String xml) {
        if (isDeviceRequest(xml)) {
            return true;
        }
        if (isCardServiceResponse(xml)) {
            b_2.a(deserialize(xml, CardServiceResponse.class));
            throw null;
        }
        return false;
    }

    private void printCustomerReceipt() {
        resultSink.post(this::sendReceiptData);
    }

    private void printMerchantReceipt() {
        PaymentReceipt priceReceipt = PaymentReceipt.builder()
                .receipts(merchantReceipts)
                .signature(signature)
                .build();
        resultSink.post(() -> sendResult(priceReceipt));
    }

    private void handlePrinterOut() {
        throw null;
    }

    private void handlePrinterReceiptOut() {
        throw null;
    }

    /**
     * Merchant printing comes before customer printing, and each is skipped for a null or empty
     * list. setState dispatches synchronously, so each print state finishes before the next line
     * runs. ASK_FOR_CUSTOMER_SIGNATURE is entered in every case, even with no receipts at all.
     */
    private void printReceipts() {
        if (merchantReceipts != null && !merchantReceipts.isEmpty()) {
            setState(PaymentState.PRINT_MERCHANT_RECEIPT);
        }
        if (customerReceipts != null && !customerReceipts.isEmpty()) {
            setState(PaymentState.PRINT_CUSTOMER_RECEIPT);
        }
        setState(PaymentState.ASK_FOR_CUSTOMER_SIGNATURE);
    }

    /**
     * Only CARD_CIRCUIT also receives the payment method. Only the default case, plain payments
     * and any type without its own case, receives pinBypassed. The call then blocks in
     * sendToTerminal until the terminal answers or the wait ends.
     */
    private void processPaymentRequest() {
        switch (transaction.getType()) {
            case REFUND -> handler = CardServiceRequest.refund(transaction, logId, callback, request);
            case VOID -> handler = CardServiceRequest.voidPayment(transaction, logId, callback, request);
            case PREAUTHORIZATION -> handler = CardServiceRequest.preauthorization(transaction, logId, callback, request);
            case EXTENDED_PREAUTHORIZATION -> handler = CardServiceRequest.extendedPreauthorization(transaction, logId, callback, request);
            case FINANCIAL_ADVICE -> handler = CardServiceRequest.financialAdvice(transaction, logId, callback, request);
            case EXTENDED_FINANCIAL_ADVICE -> handler = CardServiceRequest.extendedFinancialAdvice(transaction, logId, callback, request);
            case CARD_CIRCUIT -> handler = CardServiceRequest.cardCircuit(transaction, context, logId, callback, request);
            case AUTHORISATION_BY_VOICE -> handler = CardServiceRequest.authorisationByVoice(transaction, logId, callback, request);
            case GIFT_CARD_BALANCE -> handler = CardServiceRequest.giftCardBalance(transaction, logId, callback, request);
            case ACTIVATE_RECHARGE_GIFT_CARD -> handler = CardServiceRequest.activateRechargeGiftCard(transaction, logId, callback, request);
            default -> handler = CardServiceRequest.payment(transaction, logId, pinBypassed, callback, request);
        }
        String message = toXml(handler);
        sendToTerminal(message);
    }

    /**
     * pendingRequest and pendingStatus are cleared before sending so that a later device response
     * cannot repeat them; awaitingResponse is passed as it stands.
     */
    private void sendDeviceResponseToTerminal() {
        String message = toXml(RequestFactory.create(null, pendingRequest, awaitingResponse, pendingStatus, logId));
        pendingRequest = null;
        pendingStatus = null;
        sendToTerminal(message);
    }

    private void askForCustomerSignature() {
        throw null;
    }

    private void handleCardServiceResponse() {
        throw null;
    }

    /**
     * Needs transaction and resultCode to be set; every path into COMMUNICATE_ERROR_STATE in this
     * class sets resultCode first. The terminal is closed before the error notice is posted, and
     * unregistering comes last.
     */
    private void handleCommunicateError() {
        ElkReporter.getInstance()
                .log(LogRequest.builder()
                        .transactionType(transaction.getType().toString())
                        .terminalType(request.getTerminalType().toString())
                        .message(resultCode.getMessage())
                        .phase(EventPhase.COMPLETED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());
        terminal.close();
        resultSink.post(this::notifyErrorState);
        terminal.unregister(this);
    }

    /**
     * Unlike handleCommunicateError, this does not log, does not close the terminal and does not
     * notify the listener.
     */
    private void communicatePaymentError() {
        terminal.unregister(this);
    }

    /**
     * Posts the success notice to the listener, then detaches from the terminal.
     */
    private void communicatePaymentSuccess() {
        resultSink.post(this::sendDisplay);
        terminal.unregister(this);
    }

    private void handleDeviceRequest() {
        throw null;
    }

    /**
     * Calls the listener directly on the current thread rather than through resultSink, and passes
     * an empty anonymous DispenserCallback.
     */
    private void handleDispenser() {
        ((Endpoint) listener).onDispense(new DispenserCallback() {});
    }

    private void drawCustomerSignature() {
        resultSink.post(this::requestCardInput);
    }

    /**
     * DISCONNECT_FROM_TERMINAL is dispatched synchronously, so the terminal is closed before the
     * rest of this method runs.
     */
    private void finalisePayment() {
        setState(PaymentState.DISCONNECT_FROM_TERMINAL);
        ElkReporter.getInstance();
        LogRequest.builder()
                .transactionType(transaction.getType().toString())
                .terminalType(request.getTerminalType().toString());
        throw null;
    }

    /**
     * Dispatch is immediate and recursive. A handler that calls setState runs the next state
     * before returning, so long chains grow the call stack.
     */
    protected void setState(PaymentState nextState) {
        this.responseData = nextState;
        handleState();
    }

    /**
     * responseData must hold a PaymentState for the cast to work. Every PaymentState constant has
     * a case, so the default branch matters only if a constant is added without one.
     */
    protected void handleState() {
        Logger.log("Handling state: " + responseData);
        switch ((PaymentState) responseData) {
            case CONNECT_TO_TERMINAL -> connect();
            case REQUEST_PAYMENT -> processPaymentRequest();
            case DEVICE_REQUEST_RECEIVED -> handleDeviceRequest();
            case DISPLAY_OUT -> sendDeviceResponse();
            case INPUT_COMMAND -> handleInputCommand();
            case DISPENSER -> handleDispenser();
            case SEND_DEVICE_RESPONSE -> sendDeviceResponseToTerminal();
            case PRINTER_OUT -> handlePrinterOut();
            case CARD_SERVICE_RESPONSE_RECEIVED -> handleCardServiceResponse();
            case ASK_FOR_CUSTOMER_SIGNATURE -> askForCustomerSignature();
            case DRAW_CUSTOMER_SIGNATURE -> drawCustomerSignature();
            case PRINT_RECEIPTS -> printReceipts();
            case PRINT_CUSTOMER_RECEIPT -> printCustomerReceipt();
            case PRINT_MERCHANT_RECEIPT -> printMerchantReceipt();
            case PRINTER_RECEIPT_OUT -> handlePrinterReceiptOut();
            case FINALISING_PAYMENT -> finalisePayment();
            case DISCONNECT_FROM_TERMINAL -> terminal.close();
            case COMMUNICATE_PAYMENT_SUCCESS_STATE -> communicatePaymentSuccess();
            case COMMUNICATE_PAYMENT_ERROR_STATE -> communicatePaymentError();
            case COMMUNICATE_ERROR_STATE -> handleCommunicateError();
            default -> throw new UnsupportedOperationException("Unsupported state: " + responseData);
        }
    }

    /**
     * Sends only while resultCode is null; once an error is recorded, the machine goes to
     * FINALISING_PAYMENT instead. Each send makes a fresh latch with a count of 1, which the
     * Listener callbacks open through releaseLatch.
     */
    protected void sendToTerminal(String message) {
        if (resultCode == null) {
            responseLatch = new CountDownLatch(1);
            terminal.send(message);
            // Block until the terminal answers or the T2 timeout elapses
            try {
                // await returns false after 130 seconds without a release. The terminal is then
                // aborted and the resultCode check below still runs, so a code recorded by
                // onResponseTimeout leads to COMMUNICATE_ERROR_STATE.
                if (!responseLatch.await(130, TimeUnit.SECONDS)) {
                    Logger.log("T2 timeout while waiting for terminal response");
                    terminal.abort();
                }
            } catch (InterruptedException e) {
                Logger.log("Unable to await on CountDownLatch " + e);
                // An interrupt is handled as a lost connection and skips response processing.
                resultCode = TerminalErrorCode.TERMINAL_CONNECTION_LOST;
                setState(PaymentState.COMMUNICATE_ERROR_STATE);
                return;
            }
            // A callback that sets resultCode before releasing the latch, as onConnectionLost
            // does, sends the machine to the error state instead of parsing responseXml.
            if (resultCode == null) {
                processTerminalResponse();
            } else {
                setState(PaymentState.COMMUNICATE_ERROR_STATE);
            }
        } else {
            setState(PaymentState.FINALISING_PAYMENT);
        }
    }

    /**
     * The fields are stored before the first state is entered because the state handlers read
     * them; for example, REQUEST_PAYMENT reads transaction. handler must be an Endpoint, since
     * every listener call casts to it.
     */
    public void startPayment(Payment newPayment, PaymentMethod paymentMethod, Endpoint handler, SocketMode socketMode) {
        Logger.log("Payment started: " + newPayment.toString());
        transaction = newPayment;
        context = paymentMethod;
        listener = handler;
        callback = socketMode;
        setState(PaymentState.CONNECT_TO_TERMINAL);
    }

    @Override
    public void onTerminalResponse(String message) {
        // responseXml is set before the latch can be released, so the woken sender parses this
        // message.
        responseXml = message;
        if (checkResponse(message)) {
            releaseLatch();
        }
    }

    @Override
    public void onConnectFailed() {
        // Unlike onConnectionLost, this enters the error state directly and does not release a
        // waiting latch.
        resultCode = TerminalErrorCode.FAILED_TO_CONNECT_TO_TERMINAL;
        setState(PaymentState.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void onResponseTimeout() {
        // Only records the code, with no state change and no latch release. A blocked sender sees
        // it when its wait ends, and later connection-loss events are ignored because of this
        // code.
        resultCode = TerminalErrorCode.RESPONSE_TIMEOUT;
    }

    @Override
    public void onPaymentRequested() {
        setState(PaymentState.REQUEST_PAYMENT);
    }

    @Override
    public void onConnectionLost() {
        // A loss is ignored after a response timeout, which already has its own code, and while
        // the state is SEND_DEVICE_RESPONSE.
        if (!TerminalErrorCode.RESPONSE_TIMEOUT.equals(resultCode) && !PaymentState.SEND_DEVICE_RESPONSE.equals(responseData)) {
            resultCode = TerminalErrorCode.TERMINAL_CONNECTION_LOST;
            // A sender waiting on the latch is released and runs the error state itself.
            if (responseLatch != null && responseLatch.getCount() > 0) {
                releaseLatch();
            } else {
                setState(PaymentState.COMMUNICATE_ERROR_STATE);
            }
        }
    }

    /**
     * The states dispatched by handleState, with exactly one case each.
     */
    public enum PaymentState {
        REQUEST_PAYMENT,
        DEVICE_REQUEST_RECEIVED,
        DISPLAY_OUT,
        INPUT_COMMAND,
        DISPENSER,
        SEND_DEVICE_RESPONSE,
        PRINTER_RECEIPT_OUT,
        PRINTER_OUT,
        CARD_SERVICE_RESPONSE_RECEIVED,
        PRINT_RECEIPTS,
        PRINT_MERCHANT_RECEIPT,
        FINALISING_PAYMENT,
        DISCONNECT_FROM_TERMINAL,
        COMMUNICATE_PAYMENT_SUCCESS_STATE,
        DRAW_CUSTOMER_SIGNATURE,
        PRINT_CUSTOMER_RECEIPT,
        COMMUNICATE_ERROR_STATE,
        CONNECT_TO_TERMINAL,
        COMMUNICATE_PAYMENT_ERROR_STATE,
        ASK_FOR_CUSTOMER_SIGNATURE;
    }
}
