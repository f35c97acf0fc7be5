/*
 * Callback interface that receives text messages and finished PaymentReceipt objects.
 */
package app.payment4;

public interface ReceiptListener {
    void onMessage(String message);
    void onReceipt(PaymentReceipt receipt);
}
