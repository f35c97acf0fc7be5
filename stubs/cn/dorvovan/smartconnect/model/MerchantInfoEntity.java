// Stand-in for the card payment app's merchant info model; carried inside results, no fields read.
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MerchantInfoEntity implements Parcelable {
    public static final Creator<MerchantInfoEntity> CREATOR = new Creator<MerchantInfoEntity>() {
        @Override
        public MerchantInfoEntity createFromParcel(Parcel in) {
            return new MerchantInfoEntity();
        }

        @Override
        public MerchantInfoEntity[] newArray(int size) {
            return new MerchantInfoEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
