/*
 * Static helpers that pair a ReceiptListener with a receipt or with a text message.
 */
package app.payment4;

public abstract class ReceiptNotifier {

    public static void notifyReceipt(ReceiptListener listener, PaymentReceipt receipt) {
    }

    public static void notifyMessage(ReceiptListener listener, String message) {
    }
}
