/*
 * Operations a digital-receipt backend offers: pushing a receipt, optionally printed, getting its
 * URL, marking it canceled or printed, and a self-test. Results come back through ResultCallback
 * as a status message and a receipt id.
 */
package com.brideto.cashbox.model.devices.digitalreceipt;

import app.model.Receipt;

import app.util.Message;

public interface DigitalReceiptProvider {
    void pushReceipt(Receipt receipt, boolean printReceipt, ResultCallback resultCallback);
    String getReceiptUrl(Receipt receipt);
    void markReceiptAsCanceled(Receipt receipt);
    void markPushedReceiptAsPrinted(Receipt receipt);

    void performSelfTest(ResultCallback resultCallback);

    interface ResultCallback {
        void onResult(Message status, String receiptId);
    }
}
