package app.payment.driver;

import android.content.Context;

import app.model.Receipt;

/**
 * This driver does nothing but always sends 'success' for the payment.
 */
public class ImmediatePaymentDriver extends PaymentDriver {
    /**
     * One instance is reused for every execute; all three fields are set again on each call.
     */
    PaymentDriverResult result = new PaymentDriverResult();

    @Override
    public void execute(Context context, String configuration, Receipt receiptData, String paymentName) {
        super.execute(context, configuration, receiptData, paymentName);

        // send a success result to the payment system to continue processing:
        result.setResultCode(1);
        result.setMessage("");
        result.setReceiptJson(null);
        // The listener must be set beforehand, since it is called without a null check.
        executionListener.onExecutionFinished(result);
    }

    @Override
    public boolean isInstant() {
        return true;
    }

    @Override
    public boolean isAutoCompleting() {
        return true;
    }
}
