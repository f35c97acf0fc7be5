/*
 * Defines the IItemDispenser binder interface. Stub.asInterface returns null for a null binder,
 * the local object when queryLocalInterface finds one implementing IItemDispenser, and otherwise a
 * Proxy whose only method, asBinder, hands back the wrapped binder.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IItemDispenser extends IInterface
{
	public static abstract class Stub extends Binder implements IItemDispenser
	{
		public static IItemDispenser asInterface(IBinder binder)
		{
			if (binder == null) {
				return null;
		     }
			IInterface iin = binder.queryLocalInterface("com.hp.android.possdk.IItemDispenser"); 
			if ((iin != null) && ((iin instanceof IItemDispenser))) { 
				return	(IItemDispenser)iin; 
				}
			return new Proxy(binder);
		    
		}

		private static class Proxy implements IItemDispenser
		{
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
