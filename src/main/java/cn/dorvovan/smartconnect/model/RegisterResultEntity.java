/*
 * Carries an int result code and a transaction ID string as a Parcelable. writeToParcel writes the
 * two values, and the Parcel constructor, used by CREATOR, reads them back in the same order.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RegisterResultEntity implements Parcelable {


    int resultCode;
    String transactionId;

    public RegisterResultEntity() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.resultCode);
        dest.writeString(this.transactionId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected RegisterResultEntity(Parcel in) {
        this.resultCode = in.readInt();
        this.transactionId = in.readString();
    }

    /**
     * Public, static and named CREATOR so Android can find it when unmarshalling. It delegates to
     * the protected Parcel constructor.
     */
    public static final Parcelable.Creator<RegisterResultEntity> CREATOR = new Parcelable.Creator<RegisterResultEntity>() {
        @Override
        public RegisterResultEntity createFromParcel(Parcel source) {
            return new RegisterResultEntity(source);
        }

        @Override
        public RegisterResultEntity[] newArray(int size) {
            return new RegisterResultEntity[size];
        }
    };

    public int getResultCode() {
        return resultCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void readFromParcel(Parcel source) {

    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
