/*
 * Raw Predicate that reports whether a Discount is not ACTIVE by calling
 * ReceiptUpdater.isInactive; areEquivalent hands it to removeIf. The and, negate and or overrides
 * only delegate to the interface defaults.
 */
package app.payment;

import app.model.Discount;

import java.util.function.Predicate;

public final class InactiveItemFilter implements Predicate {
    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object obj) {
        // The unchecked cast means an element of any other type throws ClassCastException.
        return ReceiptUpdater.isInactive((Discount) obj);
    }
}
