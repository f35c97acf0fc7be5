package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface JposEntryPopulator extends IInterface
{
	public static abstract class Stub extends Binder implements JposEntryPopulator
	{
		/**
		 * A null binder gives null. A same-process object of this type under the descriptor is
		 * returned as is; any other binder gets wrapped in a proxy.
		 */
		public static JposEntryPopulator asInterface(IBinder paramIBinder)
		{
			if (paramIBinder == null) {
				return null;
		     }
			IInterface localIInterface = paramIBinder.queryLocalInterface("com.hp.android.possdk.IJposEntryPopulator"); 
			if ((localIInterface != null) && ((localIInterface instanceof JposEntryPopulator))) { 
				return	(JposEntryPopulator)localIInterface; 
				}
			return new Proxy(paramIBinder);
		    
		}

		private static class Proxy implements JposEntryPopulator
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
