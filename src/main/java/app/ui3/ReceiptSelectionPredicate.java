/*
 * Filters cashboxes by passing each one, with the receipt-id JSON array captured at construction,
 * to ReceiptsSelectionActivity.matchesCashboxFilter.
 */
package app.ui3;

import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;

import app.model.Cashbox;

import java.util.function.Predicate;

import org.json.JSONArray;

public final class ReceiptSelectionPredicate implements Predicate<Cashbox> {
    public final JSONArray receiptIds;

    public ReceiptSelectionPredicate(JSONArray receiptIds) {
        this.receiptIds = receiptIds;
    }

    @Override
    public final boolean test(final Cashbox cashbox) {
        return ReceiptsSelectionActivity.matchesCashboxFilter(receiptIds, cashbox);
    }
}
