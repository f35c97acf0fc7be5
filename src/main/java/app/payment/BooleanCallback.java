/*
 * Declares a two-method callback, one for acceptance and one for rejection, each carrying a
 * boolean flag.
 */
package app.payment;

public interface BooleanCallback {
    void onAccepted(boolean z);

    void onRejected(boolean z);
}
