package app.ui3;

/**
 * Receives the payment method chosen in the payment method grid.
 */
public interface PaymentSelectionListener {
    void onPaymentSelected(String methodName);
}
