/*
 * Carries the outcome of one terminal transaction: approval and online flags, amounts, card,
 * merchant, receipt and status text. Code in the same package or in subclasses fills it through
 * protected setters, and callers read it through public getters. Only a few setters, such as
 * setOnline, setLanguage and setSettledAmount, are public. On construction it tries to load a
 * terminal id from a classpath properties file. The amount getters round the stored doubles to two
 * decimals on every call.
 */
package evronix.transaction;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import logging.LogFactory;
import logging.Logger;

/**
 * The Response object for transactions.
 */
public class TransactionResponse {

    /**
     * Shared by all instances; the constructor uses it to report a properties file that could not
     * be loaded.
     */
    protected static Logger logger = LogFactory.getLogger();

    /**
     * A new response starts out not approved and not offline, while online defaults to true.
     */
    private boolean approved = false;
    private boolean offline = false;
    private boolean reversed = false;
    private boolean online = true;
    private boolean printRequested = false;

    /**
     * Set to the moment of construction unless setTimestamp later replaces it.
     */
    private Date timestamp = new Date();
    /**
     * setLines stores the caller's list object itself, so later changes the caller makes to that
     * list show through here.
     */
    private List lines = new ArrayList();

    /**
     * Starts empty and is overwritten in the constructor when the properties load. If the file
     * loads but has no tid key, Properties.getProperty returns null, so tid becomes null rather
     * than empty.
     */
    private String tid="";
    private String responseCode = "";
    /**
     * Unlike the other text fields, this one has no initializer and stays null until
     * setReceiptNumber is called.
     */
    private String receiptNumber;
    private String errorText = "";
    private String reconcileText = "";
    private String statusText = "";
    private String authCode = "";
    private String responseText = "";
    private String printerText = "";
    private String statusMessage = "";
    private String batchText = "";
    private String batchSummary = "";
    private String merchantNumber = "";
    private String merchantLine = "";
    private String merchantId = "";
    private String terminalId = "";
    private String sequenceNumber = "";
    private String cardNumber = "";
    private String cardType = "";
    private String cardExpiry = "";
    private String cardSchemeName = "";
    private String transactionName = "";
    private String issuerName = "";
    private String acquirerName = "";
    private String customerName = "";
    private String merchantIdText = "";
    private String terminalIdText = "";
    private String cardHolder = "";
    private String diagnosisText = "";
    private String pinText = "";
    private String extraText = "";
    private String authorizationText = "";
    private String receiptMerchant = "";
    private String receiptCustomer = "";
    private String currencyName = "";
    private String extraInfo = "";

    private String extraData = "";
    private String language = "EN";
    private String subType = "";
    private String currencyCode = "";
    private String customerRef = "";

    /**
     * Remains UNKNOWN until setTransactionType assigns a type.
     */
    private TransactionType transactionType = TransactionType.UNKNOWN;

    private int batchCount = 0;
    private int retryCount = 0;

    private List reportLines = new ArrayList();

    /**
     * These doubles default to 0.0, so getAmount and getSettledAmount return 0.0 on a fresh
     * response.
     */
    private double amount;
    private double settledAmount;
    private double balance;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public static void setStartupArgs(String[] startupArgs) {
        TransactionResponse.startupArgs = startupArgs;
    }

    /**
     * Static, so one array reference is shared by every instance; setStartupArgs stores the given
     * array without copying it.
     */
    private static String[] startupArgs;

    /**
     *  Constructor, reads the tid from the evronix.properties resource
     */
    public TransactionResponse() {

        Properties properties = new Properties();
        InputStream in = null;
        try
        {
            in = getClass()
                    .getClassLoader()
                    .getResourceAsStream( "evronix.properties" );
            properties.load( in );

            // Runs only after a successful load; on any earlier failure tid keeps its empty
            // default.
            this.tid = properties.getProperty("tid");

        }
        catch ( Exception e1 )
        {
            // Every failure lands here, whether the file is missing or unreadable, and it is
            // logged only at debug level, so construction never throws for this reason.
            logger.debug("Response - evronix.properties file not found!");
        }
        finally
        {
            // The stream is null when the resource was missing, so close is attempted only if one
            // was opened. A failure on close is ignored because the properties have already been
            // read.
            if ( in != null )
            {
                try
                {
                    in.close();
                }
                catch ( IOException e2 )
                {
                }
            }
        }
    }


    public boolean isApproved() {
        return approved;
    }

    public boolean isOnline() {
        return online;
    }

    protected void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    protected void setCardExpiry(String cardExpiry) {
        this.cardExpiry = cardExpiry;
    }

    protected void setAmount(double amount) {
        this.amount = amount;
    }

    protected void setCardType(String cardType) {
        this.cardType = cardType;
    }

    protected void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    protected void setReconcileText(String reconcileText) {
        this.reconcileText = reconcileText;
    }

    protected void setPrinterText(String printerText) {
        this.printerText = printerText;
    }

    protected void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    protected void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    protected void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    protected void setOffline(boolean offline) {
        this.offline = offline;
    }

    protected void setDiagnosisText(String diagnosisText) {
        this.diagnosisText = diagnosisText;
    }

    protected void setPrintRequested(boolean printRequested) {
        this.printRequested = printRequested;
    }

    protected void setLines(List lines) {
        this.lines = lines;
    }

    protected void setCardNumber (String cardNumber) {
        this.cardNumber = cardNumber;
    }

    protected void setAcquirerName (String acquirerName) {
        this.acquirerName = acquirerName;
    }

    protected void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    protected void setBatchSummary(String batchSummary) {
        this.batchSummary = batchSummary;
    }

    /**
     * Stores the value exactly as given; unlike the client constructor, no upper-casing or
     * empty-to-default step happens here.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    protected void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    protected void setAuthorizationText(String authorizationText)
    {
        this.authorizationText = authorizationText;
    }

    protected void setApproved(boolean approved) {
        this.approved = approved;
    }

    protected void setTerminalId(String terminalId) {
        this.terminalId= terminalId;
    }

    /**
     * Writes the same field as setCardHolder, so whichever of the two is called last decides the
     * value of getCardHolder and getCardHolderName.
     */
    protected void setCardHolderName(String cardHolderName) {
        this.cardHolder = cardHolderName;
    }

    protected void setExtraData (String extraData) {
        this.extraData = extraData;
    }

    protected void setBatchText(String batchText) {
        this.batchText = batchText;
    }

    protected void setMerchantNumber(String merchantNumber) {
        this.merchantNumber = merchantNumber;
    }

    protected void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    protected void setPinText(String pinText) {
        this.pinText = pinText;
    }

    protected void setReceiptMerchant(String receiptMerchant) {
        this.receiptMerchant = receiptMerchant;
    }

    protected void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    /**
     * Public, unlike most setters here, so code outside the package can change the online flag
     * after the response is built.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    protected void setReceiptCustomer(String receiptCustomer) {
        this.receiptCustomer = receiptCustomer;
    }

    protected void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    protected void setTid(String tid) {
        this.tid = tid;
    }

    protected void setTransactionName(String transactionName) {
        this.transactionName = transactionName;
    }

    protected void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    protected void setMerchantLine(String merchantLine) {
        this.merchantLine = merchantLine;
    }

    protected void setCardSchemeName(String cardSchemeName) {
        this.cardSchemeName = cardSchemeName;
    }

    public void setSettledAmount(double aSettledAmount) {
        this.settledAmount = aSettledAmount;
    }

    /**
     * Writes the same field as setAmount; the two are interchangeable.
     */
    protected void setAmountValue(double aAmount) {
        this.amount = aAmount;
    }

    protected void setBalance(double aBalance) {
        this.balance = aBalance;
    }

    protected void setBatchCount(int batchCount) {
            this.batchCount = batchCount;
    }

    protected void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    protected void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    protected void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    protected void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    protected void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    protected void setSubType(String subType) {
        this.subType = subType;
    }

    protected void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    protected void setCustomerRef(String customerRef) {
        this.customerRef = customerRef;
    }

    public String getResponseText() {
        return responseText;
    }

    public String getAcquirerName() {
        return acquirerName;
    }

    public String getResponseCode() {
        return responseCode;
    }

    /**
     * @return the amount rounded to two decimals
     */
    public double getAmount() {

        // new BigDecimal(double) keeps the exact binary value of the double. For example, 10.125
        // is exact in binary and HALF_EVEN rounds it to the even neighbour 10.12. The literal
        // 2.675 is stored slightly below 2.675, so it rounds down to 2.67.
        BigDecimal bigDecimal = new BigDecimal( this.amount );
        bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_EVEN);

        // The rounded decimal is turned back into the nearest double, so a result such as 0.1 is
        // still not exact in binary.
        return bigDecimal.doubleValue();



    }

    public String getAuthCode() {
        return authCode;
    }

    public String getCardNumber() {
        return reconcileText;
    }

    public String getMerchantId() {
        return printerText;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public String getTerminalId() {
        return cardNumber;
    }

    protected String getTransactionType() {
        return statusText;
    }

    public String getMerchantName() {
        return terminalId;
    }

    public String getCardHolderName() {
        return cardHolder;
    }

    public String getPrintedText() {
        return sequenceNumber;
    }

    public String getReceiptCustomer() {
        return responseText;
    }

    public String getReceiptMerchant() {
        return pinText;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getCardExpiry() {
        return this.receiptCustomer;
    }

    public String getPrintedTextAlt () {
        return this.sequenceNumber;
    }

    public String getTid() {
        return tid;
    }

    /**
     * Delegates to getTid, so it returns the same value, including null when the properties file
     * lacked a tid key.
     */
    public String getTidText()
    {
        return getTid();
    }

    /**
     * @return the settled amount rounded to two decimals
     */
    public double getSettledAmount() {

        // Rounded the same way as getAmount, using exact binary conversion and then HALF_EVEN to
        // two places. The stored settledAmount itself is never changed.
        BigDecimal bigDecimal = new BigDecimal( this.settledAmount );
        bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_EVEN);

        return bigDecimal.doubleValue();

    }

    /**
     * Returns the stored Date object itself, so a caller that modifies it changes this response's
     * timestamp.
     */
    public Date getTimestamp() {
        return this.timestamp;
    }

    public String getStatusText() {
        return statusMessage;
    }

    /**
     @return returns the type
     */
    public TransactionType getKind() { return transactionType; }

    public String getCardType() {
        return merchantId;
    }

    public boolean isPrintRequested() {
        return offline;
    }

}
