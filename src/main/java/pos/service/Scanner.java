package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface Scanner extends IInterface {
	public abstract static class Stub extends Binder implements Scanner {
		/**
		 * A null binder gives null. A same-process binder with a matching descriptor is returned
		 * as is, and anything else is wrapped in Proxy.
		 */
		public static Scanner asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.hp.android.possdk.IScanner");
			if (iin != null && iin instanceof Scanner)
				return ((Scanner) iin);
			return new Proxy(obj);
		}

		private static class Proxy implements Scanner {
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
