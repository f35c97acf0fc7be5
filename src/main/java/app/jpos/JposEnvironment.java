package app.jpos;

import android.content.Context;

import pos.service.Callback;
import pos.service.PosServiceConnector;

/**
 * Device manager class represents JavaPOS device environment.
 *
 */
public abstract class JposEnvironment
{
    private static PosServiceConnector deviceManager;
    private static Context      context;

    /**
     * @param context application context. needed for service communication
     * @param callback callback handed to the service connector
     */
    public static void init(Context context, Callback callback)
    {
        // A null context is ignored and the earlier state is kept.
        if ( context == null ) {
            return;
        }
        JposEnvironment.context = context;

        // The connector is created once; later calls replace the context but not the connector or
        // its callback.
        if ( deviceManager == null ) {
            deviceManager = PosServiceConnector.getInstance( context, callback );
        }
    }
}
