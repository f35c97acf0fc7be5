/*
 * The four outcomes a payment result can carry.
 */
package payment.model;

public enum PaymentOutcome {
    FAILURE,
    SUCCESS,
    UNKNOWN,
    ANOTHER_OPERATION_IN_PROGRESS
}
