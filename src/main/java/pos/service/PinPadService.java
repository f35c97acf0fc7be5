package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface PinPadService extends IInterface
{
  public static abstract class Stub extends Binder
    implements PinPadService
  {
    /**
     * A null binder yields null and a matching local object is returned as-is. Any other binder
     * gets a new proxy on every call.
     */
    public static PinPadService asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null)
        return null;
      IInterface localInterface = paramIBinder.queryLocalInterface("com.hp.android.possdk.IPINPad");
      if ((localInterface != null) && ((localInterface instanceof PinPadService)))
        return (PinPadService)localInterface;
      return new Proxy(paramIBinder);
    }

    private static class Proxy
      implements PinPadService
    {
      /**
       * The only state; no transactions are sent.
       */
      private IBinder remote;

      Proxy(IBinder paramIBinder)
      {
        this.remote = paramIBinder;
      }

      @Override
      public IBinder asBinder()
      {
        return this.remote;
      }
    }
  }
}
