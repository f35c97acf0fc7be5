/*
 * Converts an IBinder to a PinPadService through Stub.asInterface. Null stays null, a matching
 * in-process implementation is returned as is, and anything else is wrapped in a new Proxy that
 * keeps the binder only to return it from asBinder.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface PinPadService extends IInterface
{
  public static abstract class Stub extends Binder
    implements PinPadService
  {
    public static PinPadService asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface iin = binder.queryLocalInterface("com.hp.android.possdk.IPINPad");
      if ((iin != null) && ((iin instanceof PinPadService)))
        return (PinPadService)iin;
      return new Proxy(binder);
    }

    private static class Proxy
      implements PinPadService
    {
      private IBinder remote;

      Proxy(IBinder binder)
      {
        this.remote = binder;
      }

      @Override
      public IBinder asBinder()
      {
        return this.remote;
      }
    }
  }
}
