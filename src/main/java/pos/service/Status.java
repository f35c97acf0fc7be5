/*
 * Parcelable holding a single int status code, written and read as one int, so writeToParcel and
 * readFromParcel must stay in step. It is built either directly from a code or from a Parcel
 * through CREATOR, which is how StatusUpdateListener decodes it.
 */
package pos.service;

import android.os.Parcel;
import android.os.Parcelable;

public class Status implements Parcelable {

	// ============================ Member variables
	// ====================================
	protected int statusCode;

	// ============================ Parcelable Implementation
	// ============================

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public Status(Parcel parcel) {
		this.readFromParcel(parcel);
	}

	public int getStatus() {
		return statusCode;
	}

	public void readFromParcel(Parcel parcel) {
		// Reads the one int that writeToParcel writes. Any value, including negative ones, is
		// accepted as is.
		statusCode = parcel.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public String toString() {
		return "status : " + statusCode;

	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(statusCode);
	}

	public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
		public Status createFromParcel(Parcel parcel) {
			return new Status(parcel);
		}

		public Status[] newArray(int size) {
			return new Status[size];
		}

	};

}
