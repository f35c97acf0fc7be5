/*
 * Runs a repeat-last-payment exchange with a terminal as a state machine: setState stores a State
 * and handleState runs its step at once. start registers for socket callbacks and connects, and
 * onConnected sends the request and blocks on a latch until released. errorCode, shared by the
 * callbacks and the blocked sender, decides the next step. Error and failure paths notify the
 * device through callbackExecutor, then FINALISING disconnects and unregisters.
 */
package app.payment.repeat;

import app.logging.ElkReporter;
import app.logging.EventPhase;
import app.logging.LogRequest;
import app.logging.LogType;
import app.payment4.SocketMode;
import app.terminal.api.Device;
import config.PaymentConfig;
import log.AppLogger;
import payment.repeat.BasePaymentTask;
import payment.terminal.TerminalErrorCode;
import pos.payment.MessageFactory;
import pos.payment.Setting;
import result.PaymentResult;
import status.PaymentStatus;
import terminal.ExternalTerminal;
import terminal.connection.MessageReader;

import java.util.concurrent.CountDownLatch;

import socket.TerminalSocket;

public class RepeatLastPaymentHandler
    extends BasePaymentTask
    implements TerminalSocket.Listener
{

    public RepeatLastPaymentHandler(PaymentConfig config, MessageReader reader, ExternalTerminal terminal) {
        super(config, reader, terminal);
    }

    public enum State
    {
        CONNECT_TO_TERMINAL,
        REQUEST_REPEAT_LAST_PAYMENT,
        COMMUNICATE_SUCCESS_STATE,
        COMMUNICATE_FAILURE_STATE,
        FINALISING,
        COMMUNICATE_ERROR_STATE;
    }

    private void handleErrorState() {
        // Every path into COMMUNICATE_ERROR_STATE sets errorCode first, so getCode has a value
        // here.
        ElkReporter.getInstance().log(LogRequest.builder().message("repeat last message").transactionId(transaction.getId().toString()).error(errorCode.getCode()).phase(EventPhase.COMPLETED).type(LogType.TERMINAL_ACTION).build());
        // The device is told on callbackExecutor while this thread moves straight on to
        // FINALISING.
        callbackExecutor.execute(() -> notifyTerminal());
        setState(State.FINALISING);
    }

    private void handleSuccessState() {
        PaymentResult result = PaymentResult.SUCCESS;
        // Always ends in a NullPointerException.
        throw null;
    }

    private void finish() {
        this.connection.disconnect();
        this.connection.unregister(this);
    }
    private void handleFailureCallback() {
        // Always ends in a NullPointerException.
        throw null;
    }

    private void requestRepeatPayment() {
        sendAndAwait(serialize(MessageFactory.create(paymentContext, SocketMode.SINGLE, transaction)));
    }

    private void sendAndAwait(String message) {
        // A fresh latch exists before sending, so a release that comes before await is not lost; a
        // latch already at zero lets await return at once.
        this.responseLatch = new CountDownLatch(1);
        this.connection.send(message);
        try {
            this.responseLatch.await();
        }
        catch (InterruptedException e) {
            AppLogger.log("Unable to await on CountDownLatch " + e);
            this.errorCode = TerminalErrorCode.TERMINAL_CONNECTION_LOST;
            setState(State.COMMUNICATE_ERROR_STATE);
            return;
        }

        // A null errorCode after release means no callback recorded a failure.
        if (this.errorCode == null) {
            sendRepeatMessage();
            return;
        }

        setState(State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void onMessageReceived(String message) {
        this.lastMessage = message;
        if (isKnownMessage(message)) {
            android.support.v4.media.session.b_2.a(parseMessage(message, Setting.class));
        } else {
            // An unrecognised message is not parsed; only the error code records it.
            this.errorCode = TerminalErrorCode.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
        }

        onResponseHandled();

    }

    @Override
    public void onConnectFailed() {
        this.errorCode = TerminalErrorCode.FAILED_TO_CONNECT_TO_TERMINAL;
        setState(State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void onResponseTimeout() {
        this.errorCode = TerminalErrorCode.RESPONSE_TIMEOUT;
        // A blocked sender, once released, sees RESPONSE_TIMEOUT and enters the error state
        // itself; it is entered here only when nobody waits, so never twice.
        if (!releaseWaitingSender()) {
            setState(State.COMMUNICATE_ERROR_STATE);
        }
    }

    @Override
    public void onConnected() {
        setState(State.REQUEST_REPEAT_LAST_PAYMENT);
    }

    @Override
    public void onConnectionLost() {
        // A drop after a timeout keeps RESPONSE_TIMEOUT and does nothing, since the timeout
        // already led to the error state.
        if (!TerminalErrorCode.RESPONSE_TIMEOUT.equals(this.errorCode)) {
            this.errorCode = TerminalErrorCode.TERMINAL_CONNECTION_LOST;
            if (!releaseWaitingSender()) {
                setState(State.COMMUNICATE_ERROR_STATE);
            }
        }
    }

    /**
     * Runs the new state's step synchronously, so transitions nest on the stack, e.g. error state,
     * then FINALISING, then finish, all inside one call.
     */
    protected void setState(State state) {
        this.state = state;
        handleState();
    }

    public void start(Device newDevice) {
        AppLogger.log("Repeat last payment started");
        this.device = newDevice;
        // Registering before connecting lets the connect callbacks reach this handler.
        this.connection.register(this);
        setState(State.CONNECT_TO_TERMINAL);
    }

    protected void handleState() {
        AppLogger.log("Handling state: " + this.state);
        switch ((State) state) {
            case CONNECT_TO_TERMINAL:
                connect();
                return;
            case REQUEST_REPEAT_LAST_PAYMENT:
                requestRepeatPayment();
                return;
            case COMMUNICATE_SUCCESS_STATE:
                handleSuccessState();
                return;
            case COMMUNICATE_ERROR_STATE:
                handleErrorState();
                return;
            case COMMUNICATE_FAILURE_STATE:
                handleFailureState();
                return;
            case FINALISING:
                finish();
            default:
        }
    }
    private void handleFailureState() {
        callbackExecutor.execute(() -> handleFailureCallback());
        setState(State.FINALISING);
    }
    private void sendRepeatMessage() {
        ElkReporter.getInstance();
        LogRequest.builder().message("repeat last message").transactionId(transaction.getId().toString());
        // Always ends in a NullPointerException.
        throw null;
    }
    private boolean releaseWaitingSender() {
        CountDownLatch latch = this.responseLatch;
        // The latch starts at 1: the first call lowers it to 0 and returns true, and a later call
        // finds 0 and returns false.
        if (latch != null && latch.getCount() > 0) {
            latch.countDown();
            return true;
        }
        return false;
    }
    private void notifyTerminal() {
        ((Device) device).onError(errorCode);
        ((Device) device).onPaymentStatus(new PaymentStatus(errorCode));
    }

}
