/*
 * Defines the ILineDisplay binder interface with a Stub whose asInterface returns null for a null
 * binder, the local ILineDisplay when the binder is in the same process, or else a Proxy wrapping
 * the binder.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract interface ILineDisplay extends IInterface
{
  public static abstract class Stub extends Binder
    implements ILineDisplay
  {
    public static ILineDisplay asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }IInterface iin = binder.queryLocalInterface("com.hp.android.possdk.ILineDisplay");
      if ((iin != null) && ((iin instanceof ILineDisplay))) {
        return (ILineDisplay)iin; }
      return new Proxy(binder);
    }

    private static class Proxy
      implements ILineDisplay
    {
      /**
       * The Proxy's only state, returned unchanged by asBinder.
       */
      private IBinder binder = null;

      Proxy(IBinder binder)
      {
        this.binder = binder;
      }

      @Override
      public IBinder asBinder()
      {
        return this.binder;
      }
    }
  }
}
