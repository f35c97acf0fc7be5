/*
 * Offers one static method with an empty body; calling it does nothing.
 */
package app.support;

public abstract class NoOpHelper {
    public static void doNothing() {}
}
