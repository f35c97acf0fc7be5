package app.jpos;

/**
 * JavaPOS exception represents error occurred on Device Control
 */
public class DeviceControlException extends Exception
{
    protected int errorCode;       // jpos error code
    protected int extendedCode;    // device specific error code
    /**
     * The cause is kept in this class's own field rather than passed to the superclass.
     */
    private Exception cause;

    /**
     * @param errorCode jpos error code
     * @param description error description
     */
    public DeviceControlException( int errorCode, String description )
    {
        // All constructors funnel into the four-argument one. extendedCode defaults to 0 and cause
        // to null.
        this( errorCode, 0, description, null );
    }

    /**
     * @param errorCode jpos error code
     * @param extendedCode device specific code
     * @param description error description
     */
    public DeviceControlException( int errorCode, int extendedCode, String description )
    {
        this( errorCode, extendedCode, description, null );
    }

    /**
     * @param errorCode jpos error code
     * @param description error description
     * @param cause root cause exception
     */
    public DeviceControlException( int errorCode, String description, Exception cause )
    {
        this( errorCode, 0, description, cause );
    }

    /**
     * @param errorCode jpos error code
     * @param extendedCode device specific code
     * @param description error code description
     * @param cause root cause exception
     */
    public DeviceControlException( int errorCode, int extendedCode, String description, Exception cause )
    {
        // The description becomes the exception message.
        super( description );
        this.errorCode = errorCode;
        this.extendedCode = extendedCode;
        this.cause = cause;
    }

    /**
     * @return jpos error code
     */
    public int getErrorCode( )
    {
        return errorCode;
    }

}
