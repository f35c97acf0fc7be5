/*
 * Adds a transaction record, readable through its getter, to the outcome and two signed receipts
 * that the shared payment result holds.
 */
package payment.model;

public class DeclinedResult extends PaymentResult {
    private final TransactionRecord transaction;

    public DeclinedResult(PaymentOutcome outcome, SignedPayload merchantReceipt, SignedPayload customerReceipt, TransactionRecord transaction) {
        super(outcome, merchantReceipt, customerReceipt);
        this.transaction = transaction;
    }

    public TransactionRecord getTransaction() {
        return transaction;
    }
}
