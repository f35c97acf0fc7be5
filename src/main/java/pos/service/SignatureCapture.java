package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface SignatureCapture extends IInterface {
	public abstract static class Stub extends Binder implements SignatureCapture {
		/**
		 * A null binder gives null. A local binder with the matching descriptor is returned
		 * directly. A remote one is wrapped in Proxy, which only holds the binder.
		 */
		public static SignatureCapture asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.hp.android.possdk.ISignatureCapture");
			if (iin != null && iin instanceof SignatureCapture)
				return ((SignatureCapture) iin);
			return new Proxy(obj);
		}

		private static class Proxy implements SignatureCapture {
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
