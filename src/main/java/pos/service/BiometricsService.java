/*
 * Stub.asInterface maps an IBinder to a BiometricsService. It returns an in-process implementation
 * when one is registered under this descriptor and has this type, and otherwise a Proxy that just
 * holds the binder for asBinder.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface BiometricsService  extends IInterface
{
    public static abstract class Stub extends Binder
        implements BiometricsService
    {

        private static class Proxy
            implements BiometricsService
        {

            private IBinder remote;

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

              Proxy(IBinder ibinder)
            {
                remote = ibinder;
            }
        }


        public static BiometricsService asInterface(IBinder ibinder)
        {
            if (ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.hp.android.possdk.IBiometrics");
            if (iinterface != null && (iinterface instanceof BiometricsService))
                return (BiometricsService)iinterface;
            // Proxy stores the binder as given and makes no call on it when built.
            return new Proxy(ibinder);
        }
    }
}
