/*
 * Holds a version-2 transaction result as a plain mutable bean that is not Parcelable. Amounts are
 * Long, the currency code is an Integer, and batch totals are split into sale, void and overall
 * counts and amounts. Code outside the class must build it through the constructor that takes a
 * result code, then fill the other fields with setters. Nothing is computed or checked between
 * setter and getter, and every field other than result starts null.
 */
package cn.dorvovan.smartconnect.model;

public class TransactionResultV2Entity {
    /**
     * Stored boxed, so it can be null, while getResult and setResult use a primitive int. It is
     * null only after the private constructor, or when the public constructor receives null.
     */
    private Integer result;
    private Integer transactionType;
    private String responseMessage;
    private Long amount;
    private String cardNumber;
    private Long cashbackAmount;
    private String merchantID;
    private String terminalID;
    private String transactionID;
    private ErrorResultEntity error;
    private MerchantInfoEntity merchantInfo;
    private String sequenceNumber;
    private String referenceNumber;
    private String clientID;
    private String invoiceNumber;
    private CardProduct cardProduct;
    private Integer currencyCode;
    private String approvedCode;
    private String receiptNumber;
    private Boolean printByPaymentApp;
    private Boolean pinOk;
    private String cardIssuer;
    private Long tipAmount;
    /**
     * The batch fields are independent values. batchTotalAmount is not computed from the sale and
     * void amounts, and batchTotalNum is not computed from their counts, so callers must keep them
     * consistent themselves.
     */
    private Long batchVoidAmount;
    private Long batchTotalAmount;
    private Integer batchVoidNum;
    private Integer batchTotalNum;
    private Long batchSaleAmount;
    private String batchNumber;
    private Integer batchSaleNum;
    private String emvAid;
    private String emvAppLabel;
    private String cardDataEntry;
    private String date;
    private String time;
    private String externalTransactionID;

    /**
     * Private, so only code inside this class, or reflection, can build an instance without a
     * result. All other callers go through TransactionResultV2Entity(Integer).
     */
    private TransactionResultV2Entity() {
    }

    /**
     * Unboxes the Integer field, so it throws NullPointerException while result is null. An
     * instance made by the private constructor needs setResult called before this is used.
     */
    public int getResult() {
        return this.result;
    }

    /**
     * Returns the constant 2 for every instance, with no backing field or setter.
     */
    public Integer getVersion() { return 2;}

    /**
     * The int argument is boxed into the field, so after this call result is never null.
     */
    public void setResult(int result) {
        this.result = result;
    }

    /**
     * Stores the boxed argument as is, including null, which later makes getResult throw.
     */
    public TransactionResultV2Entity(Integer result) {
        this.result = result;
    }

    public Long getAmount() {
        return this.amount;
    }

    public String getApprovedCode() {
        return this.approvedCode;
    }

    public String getBatchNumber() {
        return this.batchNumber;
    }

    public Long getBatchSaleAmount() {
        return this.batchSaleAmount;
    }

    public Integer getBatchSaleNum() {
        return this.batchSaleNum;
    }

    public Long getBatchTotalAmount() {
        return this.batchTotalAmount;
    }

    public Integer getBatchTotalNum() {
        return this.batchTotalNum;
    }

    public Long getBatchVoidAmount() {
        return this.batchVoidAmount;
    }

    public Integer getBatchVoidNum() {
        return this.batchVoidNum;
    }

    public String getCardDataEntry() {
        return this.cardDataEntry;
    }

    public String getCardIssuer() {
        return this.cardIssuer;
    }

    public String getCardNumber() {
        return this.cardNumber;
    }

    public CardProduct getCardProduct() {
        return this.cardProduct;
    }

    public Long getCashbackAmount() {
        return this.cashbackAmount;
    }

    public String getClientID() {
        return this.clientID;
    }

    /**
     * The currency code is an Integer here but a String in TransactionResultEntity. Moving a value
     * between the two classes needs an explicit parse or format.
     */
    public Integer getCurrencyCode() {
        return this.currencyCode;
    }

    public String getDate() {
        return this.date;
    }

    public String getEmvAid() {
        return this.emvAid;
    }

    public String getEmvAppLabel() {
        return this.emvAppLabel;
    }

    /**
     * Returned as stored. Nothing here ties error to result, so a non-null error can coexist with
     * any result code.
     */
    public ErrorResultEntity getError() {
        return this.error;
    }

    public String getExternalTransactionID() {
        return this.externalTransactionID;
    }

    public String getInvoiceNumber() {
        return this.invoiceNumber;
    }

    public String getMerchantID() {
        return this.merchantID;
    }

    public MerchantInfoEntity getMerchantInfo() {
        return this.merchantInfo;
    }

    public Boolean getPrintByPaymentApp() {
        return this.printByPaymentApp;
    }

    public String getReceiptNumber() {
        return this.receiptNumber;
    }

    public String getReferenceNumber() {
        return this.referenceNumber;
    }

    public String getResponseMessage() {
        return this.responseMessage;
    }

    public String getSequenceNumber() {
        return this.sequenceNumber;
    }

    public String getTerminalID() {
        return this.terminalID;
    }

    public String getTime() {
        return this.time;
    }

    public Long getTipAmount() {
        return this.tipAmount;
    }

    public String getTransactionID() {
        return this.transactionID;
    }

    public Integer getTransactionType() {
        return this.transactionType;
    }

    /**
     * Returns the Boolean as stored, which is null when the PIN outcome was never set. The method
     * uses the is- prefix even though the type is boxed.
     */
    public Boolean isPinOk() {
        return this.pinOk;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public void setApprovedCode(String approvedCode) {
        this.approvedCode = approvedCode;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public void setBatchSaleAmount(Long batchSaleAmount) {
        this.batchSaleAmount = batchSaleAmount;
    }

    public void setBatchSaleNum(Integer batchSaleNum) {
        this.batchSaleNum = batchSaleNum;
    }

    public void setBatchTotalAmount(Long batchTotalAmount) {
        this.batchTotalAmount = batchTotalAmount;
    }

    public void setBatchTotalNum(Integer batchTotalNum) {
        this.batchTotalNum = batchTotalNum;
    }

    public void setBatchVoidAmount(Long batchVoidAmount) {
        this.batchVoidAmount = batchVoidAmount;
    }

    public void setBatchVoidNum(Integer batchVoidNum) {
        this.batchVoidNum = batchVoidNum;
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

    public void setCashbackAmount(Long cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public void setCurrencyCode(Integer currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEmvAid(String emvAid) {
        this.emvAid = emvAid;
    }

    public void setEmvAppLabel(String emvAppLabel) {
        this.emvAppLabel = emvAppLabel;
    }

    public void setError(ErrorResultEntity error) {
        this.error = error;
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
     * Accepts null, unlike the primitive field in TransactionResultEntity, so an unset value stays
     * distinct from false.
     */
    public void setPrintByPaymentApp(Boolean printByPaymentApp) {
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

    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTipAmount(Long tipAmount) {
        this.tipAmount = tipAmount;
    }

    /**
     * Only stores the value. clientID, transactionID and externalTransactionID are separate
     * fields, and no link between them is enforced here.
     */
    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public void setTransactionType(Integer transactionType) {
        this.transactionType = transactionType;
    }
}
