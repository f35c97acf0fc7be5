/*
 * Static entry points that pair a PaymentListener with a status or with a TerminalErrorCode for
 * its payment-type callback.
 */
package app.payment4;

import payment.status.PaymentStatus;
import payment.terminal.TerminalErrorCode;

public abstract class PaymentNotifier {

    public static void notifyStatus(PaymentListener listener, PaymentStatus status) {
    }

    public static void notifyPaymentType(PaymentListener listener, TerminalErrorCode paymentType) {
    }
}
