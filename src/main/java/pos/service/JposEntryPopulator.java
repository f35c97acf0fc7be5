/*
 * Defines the JposEntryPopulator binder interface. Stub.asInterface looks up a local
 * implementation with queryLocalInterface and falls back to a Proxy around the IBinder, returning
 * null for a null binder.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface JposEntryPopulator extends IInterface
{
	public static abstract class Stub extends Binder implements JposEntryPopulator
	{
		public static JposEntryPopulator asInterface(IBinder binder)
		{
			if (binder == null) {
				return null;
		     }
			IInterface iin = binder.queryLocalInterface("com.hp.android.possdk.IJposEntryPopulator"); 
			if ((iin != null) && ((iin instanceof JposEntryPopulator))) { 
				return	(JposEntryPopulator)iin; 
				}
			return new Proxy(binder);
		    
		}

		private static class Proxy implements JposEntryPopulator
		{
				/**
				 * Kept only so asBinder can return it.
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
