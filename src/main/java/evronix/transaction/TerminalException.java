package evronix.transaction;

/**
 * Exception wrapping an underlying cause.
 */
public class TerminalException extends Exception {

    /**
     * getMessage() returns cause.toString(), or null when the cause is null.
     */
    public TerminalException(final Throwable cause) {
        super(cause);
    }
}
