/*
 * Encodes a nullable Boolean as one Parcel int: -1 means null, 1 means true and 0 means false.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;

public class SerializableUtils {

    public static Boolean readNullableBoolean(Parcel in){
        int value = in.readInt();
        if(value == -1){
            return null;
        }else if(value == 1){
            return true;
        }else{
            // Any int other than -1 or 1 decodes as false, not as an error.
            return false;
        }
    }

    public static void writeNullableBoolean(Parcel out, Boolean value){
        int parcelValue = -1;
        if(value != null){
            parcelValue = value ? 1 : 0;
        }
        out.writeInt(parcelValue);
    }
}
