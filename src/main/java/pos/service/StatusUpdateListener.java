/*
 * Receives status updates over binder. Stub registers itself under its descriptor and decodes the
 * first transaction code into an optional Status. It then passes that Status to onStatusUpdate.
 * Other codes go to Binder's default handling.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface StatusUpdateListener extends IInterface {

	public abstract static class Stub extends Binder implements StatusUpdateListener {
		public Stub() {
			attachInterface(this, "com.hp.android.possdk.IStatusUpdateListener");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString("com.hp.android.possdk.IStatusUpdateListener");
					return true;

				case IBinder.FIRST_CALL_TRANSACTION:
					data.enforceInterface("com.hp.android.possdk.IStatusUpdateListener");
					Status status;
					// A presence int of 0 delivers null to onStatusUpdate; otherwise the Status
					// int follows.
					if ((0 != data.readInt())) {
						status = Status.CREATOR.createFromParcel(data);
					} else {
						status = null;
					}
					this.onStatusUpdate(status);
					// No reply data is written for this call.
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	public void onStatusUpdate(Status status);

}
