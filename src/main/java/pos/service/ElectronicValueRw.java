package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface whose only shown member is its Stub. The descriptor string used in asInterface
 * must match the one the serving side attaches.
 */
public interface ElectronicValueRw extends IInterface {

    public static abstract class Stub extends Binder implements ElectronicValueRw {
        /**
         * A null binder gives null. A binder in this process registered under the same descriptor
         * is returned as is. Any other binder is wrapped in Proxy.
         */
        public static ElectronicValueRw asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(
                    "com.hp.android.possdk.IElectronicValueRW");
            if (iin != null && iin instanceof ElectronicValueRw) {
                return (ElectronicValueRw) iin;
            }
            return new ElectronicValueRw.Stub.Proxy(obj);
        }

        /**
         * Keeps only the remote binder, so asBinder can hand it back.
         */
        private static class Proxy implements ElectronicValueRw {
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }
        }
    }
}
