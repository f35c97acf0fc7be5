package evronix.transaction;

/**
 * Exception with a message or an underlying cause.
 */
public class ProtocolException extends Exception {

    public ProtocolException(String msg) {
        super(msg);

    }

    /**
     * The message comes from cause.toString(), or null when the cause is null.
     */
    public ProtocolException(Throwable cause)
    {
        super( cause );
    }


}
