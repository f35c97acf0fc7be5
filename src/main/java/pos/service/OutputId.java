/*
 * Parcelable wrapper around one int, outputId, sent and read as a single int with no presence
 * marker. The only constructor takes a Parcel, so each instance gets its value from
 * readFromParcel, either directly or through CREATOR.
 */
package pos.service;

import android.os.Parcel;
import android.os.Parcelable;

public class OutputId implements Parcelable {

	// ============================ Member variables
	// ====================================
	protected int outputId;

	// ============================ Parcelable Implementation
	// ============================

	public OutputId(Parcel parcel) {
		this.readFromParcel(parcel);
	}

	public int getOutputId() {
		return outputId;
	}

	/**
	 * Reads exactly one int, matching the single writeInt in writeToParcel. Changing one side
	 * without the other shifts every later field in the parcel.
	 */
	public void readFromParcel(Parcel parcel) {
		outputId = parcel.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public String toString() {
		return "outputID : " + outputId;

	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(outputId);
	}

	public static final Parcelable.Creator<OutputId> CREATOR = new Parcelable.Creator<OutputId>() {
		public OutputId createFromParcel(Parcel parcel) {
			return new OutputId(parcel);
		}

		public OutputId[] newArray(int size) {
			return new OutputId[size];
		}

	};

}
