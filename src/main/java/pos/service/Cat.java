/*
 * Lets a caller treat an IBinder as a Cat: CatStub.asInterface returns null for null, a
 * same-process Cat found under TAG as is, and otherwise a CatProxy whose only behavior is
 * returning the wrapped binder.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface Cat extends IInterface {

	abstract class CatStub extends Binder implements Cat {
		private static final String TAG = "com.hp.android.possdk.ICAT";

		public static Cat asInterface(IBinder obj) {
			if (obj == null)
				return null;

			IInterface iface = obj.queryLocalInterface(TAG);
			if ((iface != null) && (iface instanceof Cat))
				return (Cat) iface;

			return new CatProxy(obj);
		}

		private static class CatProxy implements Cat {

			private IBinder binder;

			CatProxy(IBinder binder) {
				this.binder = binder;
			}

			@Override
			public IBinder asBinder() {
				return this.binder;
			}
		}
	}
}
