/*
 * Payment driver that performs no external step: execute reports success to the listener at once,
 * and the instant and auto-completing flags both return true.
 */
package app.payment.driver;

import android.content.Context;

import app.model.Receipt;

public class PaymentDriverGeneric extends PaymentDriver {

  PaymentDriverResult result = new PaymentDriverResult();

  public PaymentDriverGeneric() {
    super();
  }

  @Override
  public void execute(Context context, String configuration, Receipt receipt, String paymentMethod) {
    super.execute(context, configuration, receipt, paymentMethod);
    // Every call overwrites the same shared result object with code 1, an empty message and no
    // receipt JSON, then reports it synchronously.
    result.setResultCode(1);
    result.setMessage("");
    result.setReceiptJson(null);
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
