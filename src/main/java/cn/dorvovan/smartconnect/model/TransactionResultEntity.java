/*
 * Carries the outcome of a card transaction, including amounts, card details, receipt numbers and
 * batch totals, as an Android Parcelable so it can be passed through a Parcel. writeToParcel
 * flattens every field into the Parcel in one fixed order, and the protected Parcel constructor,
 * reached through CREATOR, reads them back in that same order. The two lists must change together,
 * field for field, or every value after the first mismatch is read from the wrong slot. Enum and
 * boolean fields become plain ints and bytes on the way out and are rebuilt on the way in. The
 * getters and setters only read and assign fields.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionResultEntity implements Parcelable {
    /**
     * Fields have package access, so other classes in this package can read and assign them
     * directly without the setters. Any new field must also be added to both parcel methods, or it
     * will not survive a round trip.
     */
    int result;
    String responseMessage;
    String trasanctionID;
    int transacitonType;
    String merchantID;
    String terminalID;
    String currencyCode;
    /**
     * Amount fields are kept as strings exactly as set. Nothing in this class parses, formats or
     * totals them, and a null string is written by writeString and read back as null by
     * readString.
     */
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
    String sequenceNumber;
    String batchNumber;
    int totalDebitNum;
    String totalDebitAmount;
    int totalCreditNum;
    String totalCreditAmount;
    boolean printByPaymentApp;
    CardEntryType cardEntryType;
    CardProduct cardProduct;
    Boolean pinOk;
    String receiptNumber;
    String externalTransactionID;
    MerchantInfoEntity merchantInfo;


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format. A Parcel holds only a sequence of values
        // and no field names, so each write must sit at the same position as its read in the
        // Parcel constructor.
        dest.writeInt(this.result);
        dest.writeString(this.responseMessage);
        dest.writeString(this.trasanctionID);
        dest.writeInt(this.transacitonType);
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
        dest.writeString(this.sequenceNumber);
        dest.writeString(this.batchNumber);
        dest.writeInt(this.totalDebitNum);
        dest.writeString(this.totalDebitAmount);
        dest.writeInt(this.totalCreditNum);
        dest.writeString(this.totalCreditAmount);
        // A boolean is stored as one byte, 1 for true and 0 for false. The reader treats any
        // nonzero byte as true.
        dest.writeByte((byte) (this.printByPaymentApp ? 1 : 0));
        // Enums travel as their ordinal, with -1 standing for null. For example, if cardEntryType
        // is the third constant, 2 is written and read back as CardEntryType.values()[2].
        // Reordering, inserting or removing constants before it changes which constant a written 2
        // means.
        dest.writeInt(this.cardEntryType == null ? -1 : this.cardEntryType.ordinal());
        // Uses the same encoding as the line above with the test inverted. Both forms write -1 for
        // null and the ordinal otherwise.
        dest.writeInt(this.cardProduct != null ? this.cardProduct.ordinal() : -1);
        // pinOk is a nullable Boolean, so it goes through the helper pair instead of writeByte.
        // readNullableBoolean must be called at the matching position on the reading side.
        SerializableUtils.writeNullableBoolean(dest, this.pinOk);
        dest.writeString(this.receiptNumber);
        dest.writeString(this.externalTransactionID);
        // Written with flags 0 and read back with MerchantInfoEntity's class loader. A null
        // merchantInfo passes through writeParcelable and readParcelable as null.
        dest.writeParcelable(this.merchantInfo, 0);
    }

    public TransactionResultEntity() {
    }


    public void readFromParcel(Parcel source) {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. It is protected, so code
     * outside the package and its subclasses gets instances from a Parcel through
     * CREATOR.createFromParcel.
     */
    protected TransactionResultEntity(Parcel in) {
        this.result = in.readInt();
        this.responseMessage = in.readString();
        this.trasanctionID = in.readString();
        this.transacitonType = in.readInt();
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
        this.sequenceNumber = in.readString();
        this.batchNumber = in.readString();
        this.totalDebitNum = in.readInt();
        this.totalDebitAmount = in.readString();
        this.totalCreditNum = in.readInt();
        this.totalCreditAmount = in.readString();
        this.printByPaymentApp = in.readByte() != 0;
        int tmpCardEntryType = in.readInt();
        // Any ordinal other than -1 that falls outside CardEntryType.values() throws
        // ArrayIndexOutOfBoundsException here. The writer and the reader must therefore use the
        // same enum definition; the cardProduct read below has the same rule.
        this.cardEntryType = tmpCardEntryType == -1 ? null : CardEntryType.values()[tmpCardEntryType];
        int tmpCardProduct = in.readInt();
        this.cardProduct = tmpCardProduct != -1 ? CardProduct.values()[tmpCardProduct] : null;
        this.pinOk = SerializableUtils.readNullableBoolean(in);
        this.receiptNumber = in.readString();
        this.externalTransactionID = in.readString();
        this.merchantInfo = in.readParcelable(MerchantInfoEntity.class.getClassLoader());
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel, so it must
     * stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<TransactionResultEntity> CREATOR = new Parcelable.Creator<TransactionResultEntity>() {
        @Override
        public TransactionResultEntity createFromParcel(Parcel source) {
            return new TransactionResultEntity(source);
        }

        @Override
        public TransactionResultEntity[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new TransactionResultEntity[size];
        }
    };

    public static Parcelable.Creator<TransactionResultEntity> getCREATOR() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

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

    public CardEntryType getCardEntryType() {
        return cardEntryType;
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

    public String getTotalCreditAmount() {
        return totalCreditAmount;
    }

    public int getTotalCreditNum() {
        return totalCreditNum;
    }

    public String getTotalDebitAmount() {
        return totalDebitAmount;
    }

    public int getTotalDebitNum() {
        return totalDebitNum;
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
     * Returns the Boolean as stored, so it is null when the PIN outcome was never set or was
     * parceled as null. isPrintByPaymentApp, by contrast, is a primitive that defaults to false.
     */
    public Boolean isPinOk() {
        return pinOk;
    }

    public boolean isPrintByPaymentApp() {
        return printByPaymentApp;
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

    /**
     * Only the constant's ordinal reaches the parcel. The value read back is whichever constant
     * sits at that position in the reading side's enum.
     */
    public void setCardEntryType(CardEntryType cardEntryType) {
        this.cardEntryType = cardEntryType;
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

    /**
     * Takes a primitive, unlike the Boolean in the request and V2 result classes. An instance
     * built by the no-arg constructor reports false until this is called.
     */
    public void setPrintByPaymentApp(boolean printByPaymentApp) {
        this.printByPaymentApp = printByPaymentApp;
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

    public void setTotalCreditAmount(String totalCreditAmount) {
        this.totalCreditAmount = totalCreditAmount;
    }

    public void setTotalCreditNum(int totalCreditNum) {
        this.totalCreditNum = totalCreditNum;
    }

    public void setTotalDebitAmount(String totalDebitAmount) {
        this.totalDebitAmount = totalDebitAmount;
    }

    public void setTotalDebitNum(int totalDebitNum) {
        this.totalDebitNum = totalDebitNum;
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
