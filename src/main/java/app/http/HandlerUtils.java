/*
 * Both methods accept their arguments and do nothing, so calling them has no effect.
 */
package app.http;

import android.content.Context;

public abstract class HandlerUtils {

    public static void startHandler(RequestHandler handler, Context context) {
        // nothing
    }

    public static void stopHandler(RequestHandler handler) {
        // nothing
    }

}
