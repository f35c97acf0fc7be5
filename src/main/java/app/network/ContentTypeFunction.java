/*
 * Adapts ContentResolver.getType to a Function, so a stream of content Uris can be mapped to their
 * MIME type strings.
 */
package app.network;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.function.Function;

public final class ContentTypeFunction implements Function<Uri, String>
{

public ContentTypeFunction( ContentResolver resolver )
{
this.resolver = resolver;
}

@Override
public final String apply( Uri t )
{
return resolver.getType( t );
}

public final ContentResolver resolver;

}
