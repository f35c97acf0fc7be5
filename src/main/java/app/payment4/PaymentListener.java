/*
 * Receives payment status updates and a TerminalErrorCode passed to onPaymentType.
 */
package app.payment4;

import payment.status.PaymentStatus;
import payment.terminal.TerminalErrorCode;

public interface PaymentListener {

    void onStatus(PaymentStatus status);

    void onPaymentType(TerminalErrorCode paymentType);

}
