package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface declaring no calls; asInterface adapts a binder to it.
 */
public interface BumpBarService  extends IInterface
{
    public static abstract class Stub extends Binder
        implements BumpBarService
    {

        private static class Proxy
            implements BumpBarService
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


        public static BumpBarService asInterface(IBinder ibinder)
        {
            if (ibinder == null)
                return null;
            // A local object is used directly only if it is registered under this descriptor and
            // is of this type. Otherwise a fresh Proxy wraps the binder.
            IInterface iinterface = ibinder.queryLocalInterface("com.hp.android.possdk.IBumpBar");
            if (iinterface != null && (iinterface instanceof BumpBarService))
                return (BumpBarService)iinterface;
            return new Proxy(ibinder);
        }   
    }
}
