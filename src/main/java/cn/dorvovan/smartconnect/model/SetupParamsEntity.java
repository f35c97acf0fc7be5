/*
 * Holds terminal setup values and passes them as a Parcelable. These are terminal and merchant
 * IDs, a merchant name and two address lines, an SSL flag, TPDU and NII strings, and two host
 * address and port pairs. writeToParcel writes the twelve fields in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in the same order. Ports are kept as
 * strings, and nothing here checks that they are numeric.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SetupParamsEntity implements Parcelable {


    String terminalId;
    String MerchantId;
    String MerchantName;
    /**
     * Starts as false rather than null, but setSSL accepts null, and writeValue and readValue
     * carry null through unchanged.
     */
    Boolean isSSL = false;
    String TPDU;
    String NII;
    String hostAddress1;
    String Port1;
    String MerchantAddr1;
    String MerchantAddr2;
    String hostAddress2;
    String Port2;

    public SetupParamsEntity() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.terminalId);
        dest.writeString(this.MerchantId);
        dest.writeString(this.MerchantName);
        // writeValue adds a type tag before the value, so the reader gets back a Boolean or null
        // instead of a raw int.
        dest.writeValue(this.isSSL);
        dest.writeString(this.TPDU);
        dest.writeString(this.NII);
        dest.writeString(this.hostAddress1);
        dest.writeString(this.Port1);
        dest.writeString(this.MerchantAddr1);
        dest.writeString(this.MerchantAddr2);
        dest.writeString(this.hostAddress2);
        dest.writeString(this.Port2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected SetupParamsEntity(Parcel in) {
        this.terminalId = in.readString();
        this.MerchantId = in.readString();
        this.MerchantName = in.readString();
        // readValue uses the tag written by writeValue; the cast holds because only a Boolean or
        // null is written at this position.
        this.isSSL = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.TPDU = in.readString();
        this.NII = in.readString();
        this.hostAddress1 = in.readString();
        this.Port1 = in.readString();
        this.MerchantAddr1 = in.readString();
        this.MerchantAddr2 = in.readString();
        this.hostAddress2 = in.readString();
        this.Port2 = in.readString();
    }

    public static final Creator<SetupParamsEntity> CREATOR = new Creator<SetupParamsEntity>() {
        @Override
        public SetupParamsEntity createFromParcel(Parcel source) {
            return new SetupParamsEntity(source);
        }

        @Override
        public SetupParamsEntity[] newArray(int size) {
            return new SetupParamsEntity[size];
        }
    };

    public String getHostAddress1() {
        return hostAddress1;
    }

    public String getHostAddress2() {
        return hostAddress2;
    }

    public String getMerchantAddr1() {
        return MerchantAddr1;
    }

    public String getMerchantAddr2() {
        return MerchantAddr2;
    }

    public String getMerchantId() {
        return MerchantId;
    }

    public String getMerchantName() {
        return MerchantName;
    }

    public String getNII() {
        return NII;
    }

    public String getPort1() {
        return Port1;
    }

    public String getPort2() {
        return Port2;
    }

    /**
     * May return null if setSSL was given null, so unboxing needs a check.
     */
    public Boolean getSSL() {
        return isSSL;
    }

    public String getTPDU() {
        return TPDU;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setHostAddress1(String hostAddress1) {
        this.hostAddress1 = hostAddress1;
    }

    public void setHostAddress2(String hostAddress2) {
        this.hostAddress2 = hostAddress2;
    }

    /**
     * The field name differs from the parameter only in the case of its first letter, so the
     * assignment needs no this prefix.
     */
    public void setMerchantAddr1(String merchantAddr1) {
        MerchantAddr1 = merchantAddr1;
    }

    public void setMerchantAddr2(String merchantAddr2) {
        MerchantAddr2 = merchantAddr2;
    }

    public void setMerchantId(String merchantId) {
        MerchantId = merchantId;
    }

    public void setMerchantName(String merchantName) {
        MerchantName = merchantName;
    }

    public void setNII(String NII) {
        this.NII = NII;
    }

    public void setPort1(String port1) {
        Port1 = port1;
    }

    public void setPort2(String port2) {
        Port2 = port2;
    }

    public void setSSL(Boolean SSL) {
        isSSL = SSL;
    }

    public void setTPDU(String TPDU) {
        this.TPDU = TPDU;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }
}
