package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface FiscalPrinter extends IInterface {

	public abstract static class Stub extends Binder implements FiscalPrinter {
		/**
		 * A null binder gives null. A same-process binder with this descriptor is returned
		 * directly. Others are wrapped in Proxy, which just holds the binder.
		 */
		public static FiscalPrinter asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.hp.android.possdk.IFiscalPrinter");
			if (iin != null && iin instanceof FiscalPrinter)
				return ((FiscalPrinter) iin);
			return new Proxy(obj);
		}

		private static class Proxy implements FiscalPrinter {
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
