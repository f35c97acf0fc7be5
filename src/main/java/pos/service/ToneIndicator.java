package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ToneIndicator extends IInterface {

	public abstract static class Stub extends Binder implements ToneIndicator {
		/**
		 * A null binder gives null. A local binder registered with this descriptor is returned as
		 * is. Otherwise Proxy wraps it and only returns it from asBinder.
		 */
		public static ToneIndicator asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.hp.android.possdk.IToneIndicator");
			if (iin != null && iin instanceof ToneIndicator)
				return ((ToneIndicator) iin);
			return new Proxy(obj);
		}

		private static class Proxy implements ToneIndicator {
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
