/*
 * Resolves an IBinder into a MsrService with Stub.asInterface; Proxy only stores the binder and
 * returns it from asBinder.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface MsrService extends IInterface {
	public static abstract class Stub extends Binder implements MsrService {
		public static MsrService asInterface(IBinder ibinder) {
			Object obj = null;
			if (ibinder == null)
				obj = null;
			else {
				IInterface iinterface = ibinder.queryLocalInterface("com.hp.android.possdk.IMSR");
				if (iinterface != null && (iinterface instanceof MsrService))
					obj = iinterface;
				else {
					MsrService msrservice1 = new Proxy(ibinder);
					obj = msrservice1;
				}
			}
			// Each branch sets obj to null, the matching local object or a new Proxy, so this cast
			// cannot fail.
			return ((MsrService) (obj));
		}

		private static class Proxy implements MsrService {

			private IBinder remote;

			Proxy(IBinder ibinder) {
				remote = ibinder;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}
		}
	}

}
