package app.payment.driver;

import android.content.Context;

import app.model.PaymentMethod;
import app.model.Receipt;
import app.util.Message;

import org.json.JSONObject;
import org.joda.time.DateTime;

/**
 * Base for payment drivers. execute starts a run and reports its outcome through
 * executionListener, so listeners must be set before executeDriver.
 */
public abstract class PaymentDriver {

    public interface ExecutionListener {
        /**
         * Gets called as soon as the driver's communication is finished or skipped.
         *
         * @param executionResult the execution/communication result
         */
        void onExecutionFinished(PaymentDriverResult executionResult);
    }

    public interface ReceiptListener {
        /**
         * Gets called from the payment driver when it can provide details on the result of the transaction.
         *
         * @param receipt         the receipt where details on the execution result may be added
         * @param transactionData the details on the transaction
         */
        void onEndOfDayResult(Message receipt, JSONObject transactionData);
    }

    /**
     * Assigns an execution listener to the driver
     *
     * @param executionListener listener to be informed about the result of the transaction
     */
    public void setExecutionListener(ExecutionListener executionListener) {
        // ImmediatePaymentDriver calls the listener without a null check, so it must be set before
        // that driver executes.
        this.executionListener = executionListener;
    }

    public void setReceiptListener(ReceiptListener receiptListener) {
        this.receiptListener = receiptListener;
    }

    /**
     * Method called from the system, if the driver is selected to be activated. The result is
     * signalled via the assigned ExecutionListener. Empty by default.
     *
     * @param context         the context from which to run this driver
     * @param configuration   the note of the selected payment method (the driver's configuration)
     * @param receiptData     the content of the receipt to be payed
     * @param paymentName     the name of the selected payment method
     */
    public void execute(Context context, String configuration, Receipt receiptData, String paymentName) {
    }

    /**
     * Runs the setup of this driver. Empty by default.
     *
     * @param context the context from which to run this driver
     */
    public void executeSetup(Context context) {
    }

    /**
     * Settles the payment method. Empty by default.
     *
     * @param context Context of the call
     * @param paymentMethod Current payment method
     */
    public void prepare(Context context, PaymentMethod paymentMethod) {
    }

    /**
     * Formats an end-of-day report of the driver for printing; "" prints nothing.
     */
    public String formatEndOfDay(JSONObject endOfDayJson) {
        return "";
    }

    /**
     * Runs a test transaction with the given dummy receipt; by default a normal run.
     */
    public void executeFunctionTest(Context context, String configuration, Receipt receiptData, String paymentName) {
        execute(context, configuration, receiptData, paymentName);
    }

    /**
     * Runs the driver by delegating to {@link #execute(Context, String, Receipt, String)}.
     */
    public void executeDriver(Context context, String configuration, Receipt receiptData, String paymentName) {
        // Public entry point for running a driver; overriding execute is enough to take part.
        execute(context, configuration, receiptData, paymentName);
    }

    /**
     * Returns the data necessary for reconciliation of the current transaction; empty by default.
     *
     * @param receiptTransactionData the receipt default JSON transaction data
     */
    public String getTransactionRecoveryData(JSONObject receiptTransactionData) {
        // Returns "" rather than null when a driver has nothing to reconcile.
        return "";
    }

    /**
     * Returns the printable block for stored transaction JSON; "" prints nothing.
     */
    public String getPrintableText(String transactionDataJSON) {
        return "";
    }

    /**
     * Parses the stored payment transaction data of a transaction handled by the driver.
     *
     * @return the transaction data, {@code null} by default
     */
    public TransactionData getTransactionData(String paymentTransactionDataJSON) {
        return null;
    }

    /**
     * Details of a single transaction handled by the driver.
     */
    public static class TransactionData {
        /**
         * Immutable: all fields are final and set only in the constructor.
         */
        private final String terminalId;
        private final DateTime timestamp;
        private final long index;
        private final String pan;
        private final String extra;

        public TransactionData(String terminalId, DateTime timestamp,
                               long index, String pan, String extra) {
            this.terminalId = terminalId;
            this.timestamp = timestamp;
            this.index = index;
            this.pan = pan;
            this.extra = extra;
        }

        public String getPan() {
            return pan;
        }

        public String getExtra() {
            return extra;
        }

        public DateTime getTimestamp() {
            return timestamp;
        }

        public String getTerminalId() {
            return terminalId;
        }

        public long getIndex() {
            return index;
        }
    }

    /**
     * True when the driver may be used now; otherwise the payment is refused (for example when
     * the licensed payment feature is missing).
     */
    public abstract boolean isInstant();

    /**
     * True when execute reports its result before returning, as ImmediatePaymentDriver does.
     * PhonePosPaymentDriver returns false because its result comes from later callbacks.
     */
    public abstract boolean isAutoCompleting();

    protected ExecutionListener executionListener;
    protected ReceiptListener receiptListener;
}
