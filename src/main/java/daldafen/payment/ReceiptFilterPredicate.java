package daldafen.payment;

import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;

import app.receipts.ReceiptListLoader;

import java.util.function.Predicate;

/**
 * Predicate, um einen Beleg als offen oder noch nicht vollständig abgeschlossen zu bezeichnen
 */
public final class ReceiptFilterPredicate implements Predicate {
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean test(Object o) {
        // Accepts only ReceiptListLoader.ReceiptRow elements; any other object fails the cast.
        return DaldaFenCreateActivity.OpenReceiptsLoadTask.isOpenReceipt((ReceiptListLoader.ReceiptRow) o);
    }
}
