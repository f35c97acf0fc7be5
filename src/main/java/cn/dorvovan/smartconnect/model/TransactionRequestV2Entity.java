/*
 * Holds the fields of a version-2 transaction request as a mutable bean. Callers create it empty,
 * fill it through the setters and read it back through the matching getters, with no checks or
 * derived values in between. Every field is a nullable wrapper or reference that starts as null,
 * except printByPaymentApp, which starts as true. The version number is not stored at all but
 * returned as a constant.
 */
package cn.dorvovan.smartconnect.model;

public class TransactionRequestV2Entity {
    private String clientID;
    private Integer transactionType;
    private ClientInfoEntity clientInfo;
    private ReceiptType preferableReceiptType;
    private TransactionRequestRedirectInfoEntity redirectInfo;
    /**
     * Starts as Boolean.TRUE, so a request on which setPrintByPaymentApp is never called reports
     * true. Passing null to the setter replaces the default with null, so callers that unbox
     * getPrintByPaymentApp must allow for that.
     */
    private Boolean printByPaymentApp = true;
    /**
     * Still readable and writable through its getter and setter. Nothing in this class reads it or
     * ties it to redirectInfo, so both can be set independently.
     */
    @Deprecated
    private String redirectPackageName;
    private Long tipAmount;
    private Long amount;
    private String currencyCode;
    private String transactionID;
    private String originTransactionID;
    private String originReferenceNum;
    private Integer cancelMode;
    private Boolean tipCollect;

    public TransactionRequestV2Entity() {
    }

    /**
     * Returns the constant 2 on every instance. No field or setter backs it, so a fresh request
     * and a fully filled one report the same value.
     */
    public Integer getVersion() {
        return 2;
    }

    public Long getAmount() {
        return this.amount;
    }

    public Integer getCancelMode() {
        return this.cancelMode;
    }

    public String getClientID() {
        return this.clientID;
    }

    public ClientInfoEntity getClientInfo() {
        return this.clientInfo;
    }

    public String getCurrencyCode() {
        return this.currencyCode;
    }

    public String getOriginReferenceNum() {
        return this.originReferenceNum;
    }

    public String getOriginTransactionID() {
        return this.originTransactionID;
    }

    public ReceiptType getPreferableReceiptType() {
        return this.preferableReceiptType;
    }

    public Boolean getPrintByPaymentApp() {
        return this.printByPaymentApp;
    }

    public TransactionRequestRedirectInfoEntity getRedirectInfo() {
        return this.redirectInfo;
    }

    public String getRedirectPackageName() {
        return this.redirectPackageName;
    }

    /**
     * Returned exactly as stored. This class never adds tipAmount to amount, never checks one
     * against the other, and the getter does not consult tipCollect.
     */
    public Long getTipAmount() {
        return this.tipAmount;
    }

    public Boolean getTipCollect() {
        return this.tipCollect;
    }

    public String getTransactionID() {
        return this.transactionID;
    }

    public Integer getTransactionType() {
        return this.transactionType;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public void setCancelMode(Integer cancelMode) {
        this.cancelMode = cancelMode;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public void setClientInfo(ClientInfoEntity clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setOriginReferenceNum(String originReferenceNum) {
        this.originReferenceNum = originReferenceNum;
    }

    public void setOriginTransactionID(String originTransactionID) {
        this.originTransactionID = originTransactionID;
    }

    public void setPreferableReceiptType(ReceiptType preferableReceiptType) {
        this.preferableReceiptType = preferableReceiptType;
    }

    public void setPrintByPaymentApp(Boolean print) {
        this.printByPaymentApp = print;
    }

    public void setRedirectInfo(TransactionRequestRedirectInfoEntity redirectInfo) {
        this.redirectInfo = redirectInfo;
    }

    public void setRedirectPackageName(String redirectPackageName) {
        this.redirectPackageName = redirectPackageName;
    }

    public void setTipAmount(Long tipAmount) {
        this.tipAmount = tipAmount;
    }

    public void setTipCollect(Boolean tipCollect) {
        this.tipCollect = tipCollect;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public void setTransactionType(Integer transactionType) {
        this.transactionType = transactionType;
    }
}
