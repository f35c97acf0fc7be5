/*
 * Contract for receipt-specific behaviour: lifecycle callbacks, text built for a template and
 * order key, and a result message for a status.
 */
package app.model;

import app.devices.printing.ReceiptStatus;
import app.util.Message;

public interface ReceiptHandler {
    void handleCreated(Receipt receipt);

    String buildText(String lineBreak, long receiptTplId, String orderKeyValue, Receipt.ReceiptCodeType codeType);

    Message createResult(Receipt receipt, ReceiptStatus status);

    void onFinished(Receipt receipt);

    void onCancelled(Receipt receipt);
}
