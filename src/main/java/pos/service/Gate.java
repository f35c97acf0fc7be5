package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface Gate extends IInterface {

	public abstract static class Stub extends Binder implements Gate {
		/**
		 * A null binder gives null. A matching local binder is returned as is. A remote one is
		 * wrapped in Proxy, which only stores it.
		 */
		public static Gate asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.hp.android.possdk.IGate");
			if (iin != null && iin instanceof Gate)
				return ((Gate) iin);
			return new Proxy(obj);
		}

		private static class Proxy implements Gate {
			private IBinder binder;

			Proxy(IBinder binder) {
				this.binder = binder;
			}

			@Override
			public IBinder asBinder() {
				return binder;
			}
		}
	}
}
