/*
 * Adapts an IBinder to BillAcceptorService through Stub.asInterface, which hands back either an
 * in-process implementation or the binder wrapped in Proxy. Proxy adds no calls of its own and
 * only exposes the wrapped binder through asBinder.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface BillAcceptorService extends IInterface
{
    public static abstract class Stub extends Binder
        implements BillAcceptorService
    {

        private static class Proxy
            implements BillAcceptorService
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


        public static BillAcceptorService asInterface(IBinder ibinder)
        {
            // A null binder gives null; no Proxy is built around a missing binder.
            if (ibinder == null)
                return null;
            // A local object is reused only if it registered this exact descriptor and implements
            // the interface. Otherwise calls go through Proxy.
            IInterface iinterface = ibinder.queryLocalInterface("com.hp.android.possdk.IBillAcceptor");
            if (iinterface != null && (iinterface instanceof BillAcceptorService))
                return (BillAcceptorService)iinterface;
            // Each call on a remote binder returns a new, distinct Proxy.
            return new Proxy(ibinder);
        }
    }
}
