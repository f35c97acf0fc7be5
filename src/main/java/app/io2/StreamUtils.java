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
            // Only a failure whose message contains "Unexpected read size" is absorbed; any other
            // IOException, or one with no message text, is rethrown unchecked.
            if ( StringUtils.isNullOrEmpty( msg ) || !msg.contains( "Unexpected read size" ) )
            {
                throw new RuntimeException( e );
            }
            // a short read is tolerated and answered with a zero-filled 4-byte buffer
            return new byte[ 4 ];
        }
    }    
}
