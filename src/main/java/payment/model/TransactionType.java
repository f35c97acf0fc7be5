/*
 * The kinds of transaction a request can ask for: payment, reversal or refund.
 */
package payment.model;

public enum TransactionType {
    PAYMENT,
    REVERSAL,
    REFUND
}
