package terminal.connection;

/**
 * OPI protocol variants.
 */
public enum OpiVariant {

    /**
     * Reordering these constants changes their ordinal() values and compareTo results.
     */
    OPI_NL,

    OPI_DE

}
