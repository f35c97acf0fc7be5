package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface HardTotals extends IInterface {
	public abstract static class Stub extends Binder implements HardTotals {
		/**
		 * A null binder gives null. A same-process binder under this descriptor is returned
		 * directly. Any other is wrapped in Proxy holding the binder.
		 */
		public static HardTotals asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.hp.android.possdk.IHardTotals");
			if (iin != null && iin instanceof HardTotals)
				return ((HardTotals) iin);
			return new Proxy(obj);
		}

		private static class Proxy implements HardTotals {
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
