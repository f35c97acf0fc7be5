/*
 * Maps an IBinder to a MicrService. Stub.asInterface returns null for a null binder and the
 * in-process object when the binder holds one of this type under its descriptor. Otherwise it
 * returns a new Proxy that only stores the binder for asBinder.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface MicrService extends IInterface
{
    public static abstract class Stub extends Binder
        implements MicrService
    {

        /**
         * Proxy declares no methods beyond asBinder.
         */
        private static class Proxy
            implements MicrService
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


        public static MicrService asInterface(IBinder ibinder)
        {
            if (ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.hp.android.possdk.IMICR");
            if (iinterface != null && (iinterface instanceof MicrService))
                return (MicrService)iinterface;
            return new Proxy(ibinder);
        }
    }

}
