/*
 * Joins transaction, receipt, discount and entity-type contracts with two entry points: one takes
 * a response from a sync adapter, the other a print form request.
 */
package app.terminal.api;

import app.concurrent.BaseSyncAdapter;
import payment.DiscountStatus;
import payment.Discount;
import payment.EntityType;
import app.payment4.ReceiptListener;
import app.payment4.TransactionListener;
import terminal.PrintForm;

public interface Endpoint extends
        TransactionListener,
        ReceiptListener,
        DiscountStatus,
        Discount,
        EntityType {

    void handleResponse(BaseSyncAdapter responseProvider);

    void handleRequest(PrintForm request);
}
