package app.io2;

import io.util.IoUtils;
import util.text.StringUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shared stream helpers; not instantiable, since the class is abstract.
 */
public abstract class StreamUtils {

    public static byte[] readBytes( InputStream inputStream, int length )
    {
        try
        {
            return IoUtils.readFully( inputStream, length );
        }
        catch ( IOException e )
        {
            final String msg = e.getMessage( );
            // A failure whose message contains "Unexpected read size" is a short read; any other
            // IOException, or one with no message text, is rethrown unchecked.
            if ( StringUtils.isNullOrEmpty( msg ) || !msg.contains( "Unexpected read size" ) )
            {
                throw new RuntimeException( e );
            }
            // a short read is reported to the caller as a failure
            throw new RuntimeException( e );
        }
    }    
}
