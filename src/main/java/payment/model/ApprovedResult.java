/*
 * Adds a transaction record to the outcome and two signed receipts that the shared payment result
 * holds.
 */
package payment.model;

public class ApprovedResult extends PaymentResult {
    private final TransactionRecord transaction;

    public ApprovedResult(PaymentOutcome outcome, SignedPayload merchantReceipt, SignedPayload customerReceipt, TransactionRecord transaction) {
        super(outcome, merchantReceipt, customerReceipt);
        this.transaction = transaction;
    }
}
