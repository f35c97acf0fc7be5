package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IKeylock extends IInterface
{
	public static abstract class Stub extends Binder implements IKeylock
	{
		/**
		 * A null binder gives null. A same-process object of this type under the descriptor is
		 * returned directly; otherwise the binder is wrapped in a proxy.
		 */
		public static IKeylock asInterface(IBinder paramIBinder)
		{
			if (paramIBinder == null) {
				return null;
		     }
			IInterface localIInterface = paramIBinder.queryLocalInterface("com.hp.android.possdk.IKeylock"); 
			if ((localIInterface != null) && ((localIInterface instanceof IKeylock))) { 
				return	(IKeylock)localIInterface; 
				}
			return new Proxy(paramIBinder);
		    
		}

		private static class Proxy implements IKeylock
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
