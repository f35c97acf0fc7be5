/*
 * Turns a binder from the service connection into a BillDispenserService. Stub.asInterface reuses
 * an in-process object registered under this descriptor; otherwise it returns a Proxy whose only
 * state is the binder it reports from asBinder.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface BillDispenserService extends IInterface
{

    public static abstract class Stub extends Binder
        implements BillDispenserService
    {

        private static class Proxy
            implements BillDispenserService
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


        public static BillDispenserService asInterface(IBinder ibinder)
        {
            // A null binder short-circuits to null.
            if (ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.hp.android.possdk.IBillDispenser");
            // Both checks are needed: a matching descriptor with the wrong type still falls
            // through to Proxy.
            if (iinterface != null && (iinterface instanceof BillDispenserService))
                return (BillDispenserService)iinterface;
            return new Proxy(ibinder);
        }
    }
}
