/*
 * Defines the ILights binder interface; Stub.asInterface converts an IBinder into an ILights.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ILights extends IInterface
{
	public static abstract class Stub extends Binder implements ILights
	{
		public static ILights asInterface(IBinder binder)
		{
			// A null binder gives null rather than a Proxy around null.
			if (binder == null) {
				return null;
		     }
			IInterface iin = binder.queryLocalInterface("com.hp.android.possdk.ILights"); 
			if ((iin != null) && ((iin instanceof ILights))) { 
				return	(ILights)iin; 
				}
			// Reached when the binder is remote or its local object is not an ILights; the Proxy
			// only returns the binder from asBinder.
			return new Proxy(binder);
		    
		}

		private static class Proxy implements ILights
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
