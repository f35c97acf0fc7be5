/*
 * Converts a PaymentReceipt into a SignedPayload by passing its data, signature, algorithm, key id
 * and timestamp in that order, and returns null for a null receipt.
 */
package app.payment.factory;

import payment.model.SignedPayload;

import app.payment4.PaymentReceipt;

abstract public class ResponseInfoMapper {
    public static SignedPayload toInfo(final PaymentReceipt output) {
        if (output == null) {
            return null;
        }
        return new SignedPayload(
                output.getData(),
                output.getSignature(),
                output.getAlgorithm(),
                output.getKeyId(),
                output.getTimestamp()
        );
    }
}
