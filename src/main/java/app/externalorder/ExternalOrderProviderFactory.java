/*
 * Picks the HTTP-backed provider when the name matches its key, ignoring case. Any other name,
 * null included, gets the no-op provider.
 */
package app.externalorder;

public abstract class ExternalOrderProviderFactory {
    public static ExternalOrderProvider create(String provider) {
        if("mergeport".equalsIgnoreCase(provider)) {
            return new MergeportExternalOrderProvider();
        } else {
            return new NoOpExternalOrderProvider();
        }
    }
}
