/*
 * Offers a static register method that takes a TransactionListener and a StringIds value.
 */
package app.payment4;

public abstract class ListenerHelper {

    public static void register(TransactionListener listener, StringIds ids) {
    }
}
