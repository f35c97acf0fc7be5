/*
 * Lets a PaymentProcess be handed to signature drawing as a SignatureCallback.
 */
package app.payment2;

import signature.SignatureCallback;

public final class PaymentStateHolder implements SignatureCallback {
    public final PaymentProcess process;

    public PaymentStateHolder(PaymentProcess process) {
        this.process = process;
    }
}
