/*
 * Base for payment results: it holds an outcome plus a merchant receipt and a customer receipt,
 * all fixed at construction and read through getters. Subclasses such as ApprovedResult add a
 * transaction record.
 */
package payment.model;

public abstract class PaymentResult {
    private final PaymentOutcome outcome;
    private final SignedPayload merchantReceipt;
    private final SignedPayload customerReceipt;

    public PaymentResult(PaymentOutcome outcome, SignedPayload merchantReceipt, SignedPayload customerReceipt) {
        this.outcome = outcome;
        this.merchantReceipt = merchantReceipt;
        this.customerReceipt = customerReceipt;
    }

    public SignedPayload getCustomerReceipt() {
        return customerReceipt;
    }

    public SignedPayload getMerchantReceipt() {
        return merchantReceipt;
    }

    public PaymentOutcome getOutcome() {
        return outcome;
    }
}
