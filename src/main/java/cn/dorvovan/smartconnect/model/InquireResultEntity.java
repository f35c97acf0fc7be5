/*
 * Carries a transaction result record and moves it as an Android Parcelable. The record holds a
 * result code, merchant and terminal IDs, string amounts, card and EMV details, several reference
 * numbers, a card product, a PIN flag and nested merchant info. writeToParcel flattens every field
 * in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order, so the two lists must always change together. The nullable PIN flag goes through
 * SerializableUtils so that null survives the round trip.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

public class InquireResultEntity implements Parcelable {

    /**
     * Primitive int, so it stays 0 when never set and is written as a plain int.
     */
    int result;
    String responseMessage;
    String merchantID;
    String terminalID;
    String currencyCode;
    String amount;
    String tipAmount;
    String cashbackAmount;
    String cardNumber;
    String cardIssuer;
    String cardDataEntry;
    String approvedCode;
    String referenceNumber;
    String traceNumber;
    String invoiceNumber;
    String date;
    String time;
    String emvAid;
    String emvAppLable;
    String trasanctionID;
    /**
     * Primitive int like result, so it defaults to 0 and can never be null, unlike the String
     * fields around it.
     */
    int transacitonType;
    String sequenceNumber;
    String batchNumber;
    String receiptNumber;
    String externalTransactionID;
    /**
     * Sent with writeSerializable, which only accepts a Serializable, so CardProduct must stay
     * Serializable for this class to compile.
     */
    CardProduct cardProduct;
    /**
     * Boxed so it can hold three states: true, false or null. SerializableUtils encodes these as
     * 1, 0 and -1.
     */
    Boolean pinOk;
    /**
     * Nested Parcelable, written with writeParcelable and read back with MerchantInfoEntity's
     * class loader.
     */
    MerchantInfoEntity merchantInfo;
    /**
     * Leaves every String and object field null and both ints at 0; callers fill them in through
     * the setters.
     */
    public InquireResultEntity() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.result);
        dest.writeString(this.responseMessage);
        dest.writeString(this.merchantID);
        dest.writeString(this.terminalID);
        dest.writeString(this.currencyCode);
        dest.writeString(this.amount);
        dest.writeString(this.tipAmount);
        dest.writeString(this.cashbackAmount);
        dest.writeString(this.cardNumber);
        dest.writeString(this.cardIssuer);
        dest.writeString(this.cardDataEntry);
        dest.writeString(this.approvedCode);
        dest.writeString(this.referenceNumber);
        dest.writeString(this.traceNumber);
        dest.writeString(this.invoiceNumber);
        dest.writeString(this.date);
        dest.writeString(this.time);
        dest.writeString(this.emvAid);
        dest.writeString(this.emvAppLable);
        dest.writeString(this.trasanctionID);
        dest.writeInt(this.transacitonType);
        dest.writeString(this.sequenceNumber);
        dest.writeString(this.batchNumber);
        dest.writeString(this.receiptNumber);
        dest.writeString(this.externalTransactionID);
        // Java serialization is used for this one field, unlike the Parcelable merchantInfo that
        // follows.
        dest.writeSerializable(this.cardProduct);
        // Written as one int: null becomes -1, true becomes 1 and false becomes 0, so an unset PIN
        // flag reads back as null rather than false.
        SerializableUtils.writeNullableBoolean(dest, this.pinOk);
        // writeParcelable records the object's class name before its contents; the reader resolves
        // that name with the class loader passed on the read side.
        dest.writeParcelable(this.merchantInfo, 0);
    }



    /**
     * Rebuilds an instance from a Parcel. Only CREATOR and subclasses can call it, and it must
     * consume values in the same order and with the same types that writeToParcel produced.
     */
    protected InquireResultEntity(Parcel in) {
        this.result = in.readInt();
        this.responseMessage = in.readString();
        this.merchantID = in.readString();
        this.terminalID = in.readString();
        this.currencyCode = in.readString();
        this.amount = in.readString();
        this.tipAmount = in.readString();
        this.cashbackAmount = in.readString();
        this.cardNumber = in.readString();
        this.cardIssuer = in.readString();
        this.cardDataEntry = in.readString();
        this.approvedCode = in.readString();
        this.referenceNumber = in.readString();
        this.traceNumber = in.readString();
        this.invoiceNumber = in.readString();
        this.date = in.readString();
        this.time = in.readString();
        this.emvAid = in.readString();
        this.emvAppLable = in.readString();
        this.trasanctionID = in.readString();
        this.transacitonType = in.readInt();
        this.sequenceNumber = in.readString();
        this.batchNumber = in.readString();
        this.receiptNumber = in.readString();
        this.externalTransactionID = in.readString();
        this.cardProduct = (CardProduct) in.readSerializable();
        // Pairs with writeNullableBoolean: -1 restores null, 1 restores true, and any other int
        // gives false.
        this.pinOk = SerializableUtils.readNullableBoolean(in);
        this.merchantInfo = in.readParcelable(MerchantInfoEntity.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel source) {

    }

    /**
     * Android finds this public static field by the name CREATOR when unmarshalling, so it must
     * keep that name. createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<InquireResultEntity> CREATOR = new Creator<InquireResultEntity>() {
        @Override
        public InquireResultEntity createFromParcel(Parcel source) {
            return new InquireResultEntity(source);
        }

        @Override
        public InquireResultEntity[] newArray(int size) {
            return new InquireResultEntity[size];
        }
    };

    public String getAmount() {
        return amount;
    }

    public String getApprovedCode() {
        return approvedCode;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public String getCardDataEntry() {
        return cardDataEntry;
    }

    public String getCardIssuer() {
        return cardIssuer;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public CardProduct getCardProduct() {
        return cardProduct;
    }

    public String getCashbackAmount() {
        return cashbackAmount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDate() {
        return date;
    }

    public String getEmvAid() {
        return emvAid;
    }

    public String getEmvAppLable() {
        return emvAppLable;
    }

    public String getExternalTransactionID() {
        return externalTransactionID;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public MerchantInfoEntity getMerchantInfo() {
        return merchantInfo;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public int getResult() {
        return result;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public String getTime() {
        return time;
    }

    public String getTipAmount() {
        return tipAmount;
    }

    public String getTraceNumber() {
        return traceNumber;
    }

    public int getTransacitonType() {
        return transacitonType;
    }

    public String getTrasanctionID() {
        return trasanctionID;
    }

    /**
     * Returns the boxed flag unchanged, so callers must check for null before unboxing or they get
     * a NullPointerException.
     */
    public Boolean isPinOk() {
        return pinOk;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setApprovedCode(String approvedCode) {
        this.approvedCode = approvedCode;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public void setCardDataEntry(String cardDataEntry) {
        this.cardDataEntry = cardDataEntry;
    }

    public void setCardIssuer(String cardIssuer) {
        this.cardIssuer = cardIssuer;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardProduct(CardProduct cardProduct) {
        this.cardProduct = cardProduct;
    }

    public void setCashbackAmount(String cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEmvAid(String emvAid) {
        this.emvAid = emvAid;
    }

    public void setEmvAppLable(String emvAppLable) {
        this.emvAppLable = emvAppLable;
    }

    public void setExternalTransactionID(String externalTransactionID) {
        this.externalTransactionID = externalTransactionID;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    public void setMerchantInfo(MerchantInfoEntity merchantInfo) {
        this.merchantInfo = merchantInfo;
    }

    public void setPinOk(Boolean pinOk) {
        this.pinOk = pinOk;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    public void setTraceNumber(String traceNumber) {
        this.traceNumber = traceNumber;
    }

    public void setTransacitonType(int transacitonType) {
        this.transacitonType = transacitonType;
    }

    public void setTrasanctionID(String trasanctionID) {
        this.trasanctionID = trasanctionID;
    }
}
