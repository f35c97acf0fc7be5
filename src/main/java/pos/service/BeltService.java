/*
 * Converts an IBinder received from a bound service into a BeltService. Stub.asInterface prefers
 * an in-process implementation; otherwise it wraps the binder in Proxy, which keeps the binder
 * only so asBinder can return it.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface BeltService extends IInterface
{
    public static abstract class Stub extends Binder
        implements BeltService
    {

        private static class Proxy
            implements BeltService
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


        public static BeltService asInterface(IBinder ibinder)
        {
            // A null binder yields null rather than a Proxy, so callers must check the result.
            if (ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.hp.android.possdk.IBelt");
            if (iinterface != null && (iinterface instanceof BeltService))
                return (BeltService)iinterface;
            return new Proxy(ibinder);
        }
    }
}
