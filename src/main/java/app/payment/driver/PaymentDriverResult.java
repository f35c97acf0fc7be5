/*
 * Carries a driver's outcome to the execution listener as a result code, a message and an optional
 * receipt JSON, with defaults -1, Default and null until set.
 */
package app.payment.driver;

import org.json.JSONObject;

public class PaymentDriverResult {
  private int resultCode = -1;
  private String message = "Default";
  private JSONObject receiptJson = null;


  public PaymentDriverResult() {

  }

  public int getResultCode() {
    return resultCode;
  }


  /**
   * A message set to null reads back as an empty string rather than null.
   */
  public String getMessage() { return message == null ? "" : message; }

  /**
   * A missing receipt JSON reads back as empty text, so callers never receive null here.
   */
  public String getReceiptJsonText() {
    return (receiptJson == null ? "" : receiptJson.toString());
  }


  public void setResultCode(int resultCode) {
    this.resultCode = resultCode;
  }
  public void setMessage(String message) { this.message = message; }

  public void setReceiptJson(JSONObject receiptJson) { this.receiptJson = receiptJson; }
}
