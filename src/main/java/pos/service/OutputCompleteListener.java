/*
 * Receiving side of an output-complete callback: a service holding this Stub's binder sends
 * transaction 1, and onTransact unpacks an optional OutputId and passes it to onOutputComplete,
 * which the subclass implements. The constructor registers the stub under its descriptor so a
 * local lookup finds it.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OutputCompleteListener extends IInterface {

	abstract class Stub extends Binder implements OutputCompleteListener {
		public Stub() {
			attachInterface(this, "com.hp.android.possdk.IOutputCompleteListener");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case 1598968902:
				reply.writeString("com.hp.android.possdk.IOutputCompleteListener");
				return true;
			case 1:
				data.enforceInterface("com.hp.android.possdk.IOutputCompleteListener");
				OutputId outputid;
				// A leading int of zero marks an absent OutputId, so onOutputComplete can receive
				// null.
				if (data.readInt() != 0)
					outputid = OutputId.CREATOR.createFromParcel(data);
				else
					outputid = null;
				onOutputComplete(outputid);
				return true;
			}
			return super.onTransact(code, data, reply, flags);			
		}
	}

	void onOutputComplete(OutputId outputid);
}
