/*
 * A receipt type for payment results that passes items, raw bytes, logo, barcode and an auto-print
 * flag unchanged to PaymentReceipt.
 */
package payment.model;

import java.util.List;

import app.payment.receipt.Barcode;
import app.payment.receipt.Logo;
import app.payment4.PaymentReceipt;

public class SignedPayload extends PaymentReceipt {
    public SignedPayload(List items, byte[] raw, Logo logo, Barcode barcode, Boolean autoPrintingRequired) {
        super(items, raw, logo, barcode, autoPrintingRequired);
    }
}
