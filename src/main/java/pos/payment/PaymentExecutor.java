/*
 * Starts card payments on a background thread after logging each request as an initiated
 * transaction event. A request is turned away through the endpoint's callbacks when a locally
 * accessed terminal finds the busy flag set or the amount is missing. Otherwise a new
 * PaymentProcess, built from the inherited settings and a connection from the cached connection
 * factory, runs on a named worker thread. A static volatile flag shared by all executors marks a
 * payment as running and is cleared when that worker ends.
 */
package pos.payment;

import app.logging.ElkReporter;
import app.logging.EventPhase;
import app.logging.LogRequest;
import app.logging.LogType;
import app.payment2.PaymentProcess;
import app.payment4.Payment;
import app.payment4.PaymentMethod;
import app.payment4.SocketMode;
import app.terminal.api.Endpoint;
import payment.terminal.TerminalErrorCode;
import status.PaymentStatus;
import app.concurrent.BaseSyncAdapter;
import terminal.ExternalTerminal;
import terminal.TerminalAccess;
import terminal.connection.BaseConnector;
import terminal.connection.CachedConnectionFactory;
import terminal.connection.ConnectionFactory;
import util.StringUtil;

public class PaymentExecutor extends BaseConnector implements BaseSyncAdapter {
    private final ConnectionFactory transactionProcessor;
    /**
     * Static, so the flag spans every PaymentExecutor instance; volatile, so the worker thread's
     * reset is seen by the thread that checks it.
     */
    private static volatile boolean paymentInProgress;

    public PaymentExecutor() {
        super(XmlMessageCodec.getInstance());
        this.transactionProcessor = new CachedConnectionFactory();
    }

    @Override
    public void execute(final ExternalTerminal terminal, final Payment payment, final Endpoint endpoint) {
        // Uses the payment's own card circuit as the payment method and its own socket mode.
        this.startPayment(terminal, payment, payment.getCardCircuit(), endpoint, payment.getSocketMode());
    }

    private void rejectConcurrentFlow(final Endpoint endpoint) {
        // The same error code goes to both handleError and handleStatus.
        final TerminalErrorCode errorCode = TerminalErrorCode.FLOW_ALREADY_HAPPENING;
        endpoint.handleError(errorCode);
        endpoint.handleStatus(new PaymentStatus(errorCode));
    }

    public void startPayment(final ExternalTerminal terminal, final Payment payment, final PaymentMethod paymentMethod, final Endpoint endpoint, final SocketMode socketMode) {

        // Logged before any check, so rejected and amount-missing requests are also reported as
        // initiated; the transaction type is the payment type's string passed through
        // StringUtil.toWords with '_' and joined with ' '.
        ElkReporter.getInstance().log(LogRequest.builder().transactionType(StringUtil.join(StringUtil.toWords(payment.getType()
                .toString(), '_'), ' ')).terminalType(terminal.getTerminalType().toString()).
                phase(EventPhase.INITIATED).type(LogType.TRANSACTION).build());
        // The busy check applies only to LOCAL access; other access modes go ahead even while the
        // flag is set, and still set it below.
        if (TerminalAccess.LOCAL.equals(terminal.getTerminalAccessedBy()) && paymentInProgress) {
            this.rejectConcurrentFlow(endpoint);
        } else if (payment.isAmountMissing()) {
            // Reports only a status here, whereas the concurrent case also calls handleError.
            endpoint.handleStatus(new PaymentStatus(TerminalErrorCode.AMOUNT_REQUIRED));
        } else {
            PaymentExecutor.paymentInProgress = true;
            final Thread paymentThread = new Thread(new Runnable() {
                public final void run() {
                    try {
                        new PaymentProcess(PaymentExecutor.this.settings, PaymentExecutor.this.transactionProcessor.getOrCreate(terminal, PaymentExecutor.this.listener), terminal).startPayment(payment, paymentMethod, endpoint, socketMode);
                    } finally {
                        // Cleared whether startPayment returns normally or throws.
                        setPaymentInProgress(false);
                    }
                }
            });
            paymentThread.setName("[Thread: Payment]");
            paymentThread.start();
        }
    }

    static void setPaymentInProgress(boolean inProgress) {
        paymentInProgress = inProgress;
    }

    static ConnectionFactory getProcessor(final PaymentExecutor processor) {
        return processor.transactionProcessor;
    }
}
