/*
 * Describes a transaction request and passes it as a Parcelable. It holds an amount, a type, tip
 * and cashback, details of an original transaction, a cancel mode, a print flag and other values.
 * writeToParcel writes the fifteen fields in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that order, so both must change together. Two getter and
 * setter pairs share one field, as noted at those methods.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionRequestEntity implements Parcelable {

    private String Amount;
    private String trasanctionID;
    private int transacitonType;
    private String tipAmount;
    private String cashbackAmount;
    private String originTransactionID;
    private String originReferenceNum;
    private String originDate;
    /**
     * Primitive, so an unset cancel mode is sent as 0.
     */
    private int cancelMode;
    private String rfu;
    private String originSeqNumber;
    private String last4CardNumber;
    private String originalTerminalId;
    private String referenceNumber;
    /**
     * Defaults to true, so a request built with the empty constructor carries true unless
     * setPrintByPaymentApp(false) is called.
     */
    boolean printByPaymentApp = true;

    public TransactionRequestEntity() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Amount);
        dest.writeString(this.trasanctionID);
        dest.writeInt(this.transacitonType);
        dest.writeString(this.tipAmount);
        dest.writeString(this.cashbackAmount);
        dest.writeString(this.originTransactionID);
        dest.writeString(this.originReferenceNum);
        dest.writeString(this.originDate);
        dest.writeInt(this.cancelMode);
        dest.writeString(this.rfu);
        dest.writeString(this.originSeqNumber);
        dest.writeString(this.last4CardNumber);
        dest.writeString(this.originalTerminalId);
        dest.writeString(this.referenceNumber);
        // The boolean travels as one byte: true as 1 and false as 0.
        dest.writeByte(this.printByPaymentApp ? (byte) 1 : (byte) 0);
    }


    protected TransactionRequestEntity(Parcel in) {
        this.Amount = in.readString();
        this.trasanctionID = in.readString();
        this.transacitonType = in.readInt();
        this.tipAmount = in.readString();
        this.cashbackAmount = in.readString();
        this.originTransactionID = in.readString();
        this.originReferenceNum = in.readString();
        this.originDate = in.readString();
        this.cancelMode = in.readInt();
        this.rfu = in.readString();
        this.originSeqNumber = in.readString();
        this.last4CardNumber = in.readString();
        this.originalTerminalId = in.readString();
        this.referenceNumber = in.readString();
        // Any nonzero byte reads as true, so 1 restores true and 0 restores false.
        this.printByPaymentApp = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static CREATOR field to unmarshal the class. createFromParcel
     * delegates to the Parcel constructor, and newArray returns an array of nulls.
     */
    public static final Creator<TransactionRequestEntity> CREATOR = new Creator<TransactionRequestEntity>() {
        @Override
        public TransactionRequestEntity createFromParcel(Parcel source) {
            return new TransactionRequestEntity(source);
        }

        @Override
        public TransactionRequestEntity[] newArray(int size) {
            return new TransactionRequestEntity[size];
        }
    };

    public String getAmount() {
        return Amount;
    }

    public int getCancelMode() {
        return cancelMode;
    }

    public String getCashbackAmount() {
        return cashbackAmount;
    }

    public String getLast4CardNumber() {
        return last4CardNumber;
    }

    public String getOriginDate() {
        return originDate;
    }

    public String getOriginReferenceNum() {
        return originReferenceNum;
    }

    public String getOriginSeqNumber() {
        return originSeqNumber;
    }

    /**
     * Reads the same field as getOriginTransactionID, so both getters always return the same
     * value.
     */
    public String getOriginTraceNum() {
        return originTransactionID;
    }

    public String getOriginTransactionID() {
        return originTransactionID;
    }

    public String getOriginalTerminalId() {
        return originalTerminalId;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getRfu() {
        return rfu;
    }

    public String getTipAmount() {
        return tipAmount;
    }

    public int getTransacitonType() {
        return transacitonType;
    }

    public String getTrasanctionID() {
        return trasanctionID;
    }

    public boolean isPrintByPaymentApp() {
        return printByPaymentApp;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public void setCancelMode(int cancelMode) {
        this.cancelMode = cancelMode;
    }

    public void setCashbackAmount(String cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public void setLast4CardNumber(String last4CardNumber) {
        this.last4CardNumber = last4CardNumber;
    }

    public void setOriginDate(String originDate) {
        this.originDate = originDate;
    }

    public void setOriginReferenceNum(String originReferenceNum) {
        this.originReferenceNum = originReferenceNum;
    }

    public void setOriginSeqNumber(String originSeqNumber) {
        this.originSeqNumber = originSeqNumber;
    }

    /**
     * Writes originTransactionID, so whichever of this and setOriginTransactionID is called last
     * wins. For example, setOriginTransactionID("A") followed by setOriginTraceNum("B") leaves
     * both getters returning "B".
     */
    public void setOriginTraceNum(String originTraceNum) {
        this.originTransactionID = originTraceNum;
    }

    public void setOriginTransactionID(String originTransactionID) {
        this.originTransactionID = originTransactionID;
    }

    public void setOriginalTerminalId(String originalTerminalId) {
        this.originalTerminalId = originalTerminalId;
    }

    public void setPrintByPaymentApp(boolean printByPaymentApp) {
        this.printByPaymentApp = printByPaymentApp;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setRfu(String rfu) {
        this.rfu = rfu;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    public void setTransacitonType(int transacitonType) {
        this.transacitonType = transacitonType;
    }

    public void setTrasanctionID(String trasanctionID) {
        this.trasanctionID = trasanctionID;
    }
}
