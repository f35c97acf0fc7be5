package app.payment;

import app.model.ReceiptPositionDiscount;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

/**
 * Predicate for removeIf that drops receipt position discounts whose status is DELETED; and, or
 * and negate use the default implementations.
 */
public final class DeletedItemFilter implements Predicate {
    public Predicate and(Predicate predicate2) {
        return Predicate$_CC.$default$and(this, predicate2);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate2) {
        return Predicate$_CC.$default$or(this, predicate2);
    }

    @Override
    public final boolean test(Object obj) {
        return ReceiptUpdater.isDeleted((ReceiptPositionDiscount) obj);
    }
}
