package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ILights extends IInterface
{
	public static abstract class Stub extends Binder implements ILights
	{
		/**
		 * A null binder gives null. A same-process object of this type under the descriptor is
		 * returned directly; otherwise the binder is wrapped in a proxy.
		 */
		public static ILights asInterface(IBinder paramIBinder)
		{
			if (paramIBinder == null) {
				return null;
		     }
			IInterface localIInterface = paramIBinder.queryLocalInterface("com.hp.android.possdk.ILights"); 
			if ((localIInterface != null) && ((localIInterface instanceof ILights))) { 
				return	(ILights)localIInterface; 
				}
			return new Proxy(paramIBinder);
		    
		}

		private static class Proxy implements ILights
		{
				private IBinder binder = null;

				Proxy(IBinder paramIBinder)
				{
					this.binder = paramIBinder;
				}

				@Override
				public IBinder asBinder()
				{
					return this.binder;
				}
			}
		}

	}
