package app.payment;

import app.model.Discount;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

/**
 * Predicate for removeIf that drops discounts whose status is anything other than ACTIVE.
 */
public final class InactiveItemFilter implements Predicate {
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    @Override
    public final boolean test(Object obj) {
        return ReceiptUpdater.isInactive((Discount) obj);
    }
}
