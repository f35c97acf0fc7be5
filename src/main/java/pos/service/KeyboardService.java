/*
 * Turns an IBinder, such as the one PosControl.getKeyboard reads from a reply, into a
 * KeyboardService. A null binder gives null, and a same-process implementation found under TAG is
 * returned as is. Any other binder is wrapped in KeyboardProxy, which only hands it back from
 * asBinder.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface KeyboardService extends IInterface {

	public static abstract class KeyboardStub extends Binder implements KeyboardService {

		private final static String TAG = "com.hp.android.possdk.IPOSKeyboard";

		public static KeyboardService asInterface(IBinder obj) {
			if (obj == null)
				return null;

			IInterface iface = obj.queryLocalInterface(TAG);
			if (iface != null && (iface instanceof KeyboardService))
				return (KeyboardService) iface;

			return new KeyboardProxy(obj);
		}

		private static class KeyboardProxy implements KeyboardService {

			private IBinder binder;

			KeyboardProxy(IBinder binder) {
				this.binder = binder;
			}

			@Override
			public IBinder asBinder() {
				return this.binder;
			}
		}
	}
}
