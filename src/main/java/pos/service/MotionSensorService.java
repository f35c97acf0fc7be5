package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Descriptor-only Binder interface whose proxy carries no transactions.
 */
public interface MotionSensorService extends IInterface
{
    public static abstract class Stub extends Binder
        implements MotionSensorService
    {

        private static class Proxy
            implements MotionSensorService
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


        /**
         * Null in, null out. An in-process implementation is returned directly, and any other
         * binder is wrapped in a new Proxy on each call.
         */
        public static MotionSensorService asInterface(IBinder ibinder)
        {
            if (ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.hp.android.possdk.IMotionSensor");
            if (iinterface != null && (iinterface instanceof MotionSensorService))
                return (MotionSensorService)iinterface;
            return new Proxy(ibinder);
        }
    }
}
