/*
 * Server side of a one-method binder callback. A remote caller invokes onError with an optional
 * ErrorInfo, and Stub decodes the call and runs the subclass's onError. The constructor registers
 * the stub under its descriptor, so lookups in the same process find it.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ErrorListener extends IInterface {

	public abstract static class Stub extends Binder implements ErrorListener {
		public Stub() {
			attachInterface(this, "com.hp.android.possdk.IErrorListener");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString("com.hp.android.possdk.IErrorListener");
					return true;
				case IBinder.FIRST_CALL_TRANSACTION: {
					data.enforceInterface("com.hp.android.possdk.IErrorListener");
					ErrorInfo info;
					// A leading int of 0 means no ErrorInfo was sent, and onError receives null.
					if ((0 != data.readInt())) {
						info = ErrorInfo.CREATOR.createFromParcel(data);
					} else {
						info = null;
					}
					this.onError(info);
					reply.writeNoException();
					// After onError returns, the ErrorInfo, possibly changed by the handler, is
					// written back behind a presence int. Flag 1 is
					// Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
					if ((info != null)) {
						reply.writeInt(1);
						info.writeToParcel(reply, 1);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	public void onError(ErrorInfo info);

}
