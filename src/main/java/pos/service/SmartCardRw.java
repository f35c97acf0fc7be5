package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface SmartCardRw extends IInterface {

    public abstract static class Stub extends Binder implements SmartCardRw {
        /**
         * Returns the local implementation when the binder was registered in this process under
         * the same descriptor. Otherwise it wraps the binder in Proxy. A null binder gives null.
         */
        public static SmartCardRw asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.hp.android.possdk.ISmartCardRW");
            if (iin != null && iin instanceof SmartCardRw)
                return ((SmartCardRw) iin);
            return new Proxy(obj);
        }

        private static class Proxy implements SmartCardRw {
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
