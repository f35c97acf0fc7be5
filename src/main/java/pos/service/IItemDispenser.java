package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IItemDispenser extends IInterface
{
	public static abstract class Stub extends Binder implements IItemDispenser
	{
		/**
		 * A null binder gives null. A same-process object of this type under the descriptor is
		 * returned as is; any other binder is wrapped in a proxy.
		 */
		public static IItemDispenser asInterface(IBinder paramIBinder)
		{
			if (paramIBinder == null) {
				return null;
		     }
			IInterface localIInterface = paramIBinder.queryLocalInterface("com.hp.android.possdk.IItemDispenser"); 
			if ((localIInterface != null) && ((localIInterface instanceof IItemDispenser))) { 
				return	(IItemDispenser)localIInterface; 
				}
			return new Proxy(paramIBinder);
		    
		}

		private static class Proxy implements IItemDispenser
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
