/*
 * Extends PaymentListener with one more callback, which receives transaction StringIds.
 */
package app.payment4;

public interface TransactionListener extends PaymentListener {

    void onTransaction(StringIds ids);

}
