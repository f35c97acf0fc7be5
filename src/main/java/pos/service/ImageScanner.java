package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ImageScanner extends IInterface {
	public abstract static class Stub extends Binder implements ImageScanner {
		/**
		 * A null binder gives null. A same-process binder with this descriptor comes back
		 * unchanged. Others are wrapped in Proxy, which holds the binder.
		 */
		public static ImageScanner asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.hp.android.possdk.IImageScanner");
			if (iin != null && iin instanceof ImageScanner)
				return ((ImageScanner) iin);
			return new Proxy(obj);
		}

		private static class Proxy implements ImageScanner {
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
