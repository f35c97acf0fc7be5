package evronix.transaction;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLSocketFactory;

import logging.LogFactory;
import logging.Logger;

/**
 * Abstract base class for all implementation of Terminal Clients.
 */
public abstract class AbstractTerminalClient {
    protected Logger logger = LogFactory.getLogger();
    /**
     * The constructor replaces these defaults for timeout, host, port, SSL, language, currency,
     * user and password; 180000 ms is three minutes.
     */
    protected int timeoutMillis = 180000;
    protected String host = "127.0.0.1";
    protected int port = 9900;
    /**
     * Empty until generateTransactionId() runs; after that it holds the most recently generated
     * id.
     */
    protected String transactionId = "";
    protected String password ="";
    protected boolean useSsl = true;
    protected String clientId = "";
    protected String secret = "";
    protected String currency="EUR";
    protected String language="EN";
    protected String userId;

    Socket socket = null;

    /**
     * Built once per client from the JVM default SSL configuration.
     */
    private SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    

    public AbstractTerminalClient(String userId, String password, String host, int port, int timeoutMillis, boolean useSsl, String language,String currency) {
        this.userId = userId;
        this.password = password;
        this.host = host;
        this.port = port;
        this.useSsl = useSsl;
        this.timeoutMillis = timeoutMillis;
        // A null or empty language falls back to "EN"; otherwise it is upper-cased, so "de"
        // becomes "DE". Currency is stored as given, including null.
        if (language == null || language.isEmpty()) {
            this.language = "EN";
        } else {
            this.language = language.toUpperCase();
        }
        this.currency=currency;
    }

    /**
     *
     * @return The version of the SDK
     */
    protected static String getVersion () { return "1.6.7"; }

    /**
     * @param amount The Amount of the transaction.
     * @param transactionId The unique id of the transaction.
     *
     * @return The Response of the transaction.
     */ 
    public TransactionResponse purchase(double amount, String transactionId) throws TerminalException {
        // Uses the client's currency and requests a receipt (1).
        return purchase(currency, amount, transactionId, 1);
    }

    /**
     * @param currency      The currency code of the transaction.
     * @param amount        The amount of the transaction.
     * @param transactionId The unique id of the transaction.
     * @param printReceipt  1 = print receipt, otherwise not.
     *
     * @return The Response of the transaction.
     */
    public TransactionResponse purchase(String currency, double amount, String transactionId, int printReceipt) throws TerminalException {
        // Generates a new transaction id on each call and passes the caller's transactionId on as
        // the reference.
        return purchaseWithId(currency, amount, generateTransactionId(), transactionId, printReceipt);
    }

    public String getTransactionId() { return transactionId; }

    protected SSLSocketFactory getSslSocketFactory() {
        return this.sslSocketFactory;
    }

    public String generateTransactionId () {
        // Four literal zeros, then year, month, day, hour, minute, second and milliseconds in the
        // JVM default time zone. "SS" prints at least two digits: 5 ms gives "05" and 123 ms gives
        // "123", so the id is 20 or 21 characters. Calls within the same millisecond return equal
        // ids.
        this.transactionId = new SimpleDateFormat("0000yyyyMMddHHmmssSS").format(new Date());
        logger.debug("Generated new transactionId {"+this.transactionId+"}");
        return this.transactionId;

    }

    /**
     * @param amount        The amount of the main transaction to process.
     * @param tipAmount     The tip amount needs to be a value equal to or higher than 0.
     * @param transactionId The unique id of the transaction.
     *
     * @return The Response of the transaction.
     */
    public final TransactionResponse purchaseWithTip(double amount, double tipAmount, String transactionId) throws TerminalException {
        // Ends in send() with receipt printing on (1) and moto false.
        return purchaseWithTip(this.currency, amount, tipAmount, transactionId);
    }

    /**
     * @param amount        The amount of the transaction.
     * @param transactionId The unique id of the transaction.
     *
     * @return The Response of the transaction.
     */
    public final TransactionResponse preauthorize(double amount, String transactionId) throws TerminalException {
        return preauthorize(this.currency, amount, transactionId);
    };

    /**
     * @param currency      The currency code of the transaction.
     * @param amount        The amount of the main transaction to process.
     * @param tipAmount     The tip amount needs to be a value equal to or higher than 0.
     * @param transactionId The unique id of the transaction.
     *
     * @return The Response of the transaction.
     */
    public final TransactionResponse purchaseWithTip(String currency, double amount, double tipAmount, String transactionId) throws TerminalException {
        return purchaseWithTip(currency,  amount, tipAmount,  transactionId, 1);
    }

    /**
     * @param currency      The currency code of the transaction.
     * @param amount        The amount of the main transaction to process.
     * @param tipAmount     The tip amount needs to be a value equal to or higher than zero
     * @param transactionId The unique id (reference) of the transaction.
     * @param printReceipt  1 = print receipt, otherwise not.
     * 
     * @return The Response of the transaction.
     */

    public final TransactionResponse purchaseWithTip(String currency, double amount, double tipAmount, String transactionId, int printReceipt) throws TerminalException {
        // Each call generates a fresh id; the caller's transactionId travels on as the reference.
        return executeWithTip(generateTransactionId(), currency, amount, tipAmount, transactionId, printReceipt);
    }

    /**
     * @param currency      The currency code of the transaction.
     * @param amount        The amount of the transaction.
     * @param transactionId The unique id of the transaction.
     *
     * @return The Response of the transaction.
     */
    public final TransactionResponse preauthorize(String currency, double amount, String transactionId) throws TerminalException {
        return  preauthorize(currency, amount, transactionId, 1);
    };

    /**
     * @param currency      The currency code of the transaction.
     * @param amount        The amount of the transaction.
     * @param transactionId The unique id of the transaction.
     * @param printReceipt  1 = print receipt, otherwise not.
     *
     * @return The Response of the transaction.
     */

    public final TransactionResponse preauthorize(String currency, double amount, String transactionId, int printReceipt) throws TerminalException {
        return execute(generateTransactionId(), currency, amount, transactionId,printReceipt);
    };

    /**
     * @param transactionId The unique id of the transaction.
     * @param currency      The currency code of the transaction.
     * @param amount        The amount of the main transaction to process.
     * @param tipAmount     The tip amount needs to be a value equal to or higher than zero.
     * @param reference     The reference of the main transaction (unique id).
     * @param printReceipt  1 = print receipt, otherwise not.
     *
     * @return The Response of the transaction.
     */

    public final TransactionResponse executeWithTip(String transactionId, String currency, double amount, double tipAmount, String reference, int printReceipt) throws TerminalException {
        return send(transactionId, currency, amount, tipAmount, reference, printReceipt, false);
    }

    /**
     * @param transactionId The unique id of the transaction.
     * @param currency      The currency code of the transaction.
     * @param amount        The amount of the transaction.
     * @param reference     The reference of the transaction (unique id).
     * @param printReceipt  1 = print receipt, otherwise not.
     *
     * @return The Response of the transaction.
     */
    public final TransactionResponse execute(String transactionId, String currency, double amount, String reference, int printReceipt) throws TerminalException {
        // Always passes moto false.
        return executeFlagged(transactionId, currency, amount, reference, printReceipt, false);
    }

    /**
     * @param transactionId The unique id of the transaction.
     * @param currency      The currency code of the transaction.
     * @param amount        The amount of the transaction.
     * @param reference     The reference of the transaction (unique id).
     * @param printReceipt  1 = print receipt, otherwise not.
     * @param moto          The MOTO flag passed on to the transaction.
     *
     * @return The Response of the transaction.
     */
    public TransactionResponse executeFlagged(String transactionId, String currency, double amount, String reference, int printReceipt, boolean moto) throws TerminalException {
        // The non-tip path always sends a tip of 0; this method is not final, so subclasses may
        // override it.
        return send(transactionId, currency, amount, 0, reference, printReceipt, moto);
    }

    /**
     * @param amount        The amount to refund.
     * @param transactionId The unique id of the transaction.
     *
     * @return The Response of the transaction.
     */
    public final TransactionResponse refund(double amount, String transactionId) throws TerminalException {
        return refund(currency, amount, transactionId);
    }

    /**
     * @param currency      The currency code of the transaction.
     * @param amount        The amount to refund.
     * @param transactionId The unique id of the transaction.
     *
     * @return The Response of the transaction.
     */
    public final TransactionResponse refund(String currency, double amount, String transactionId) throws TerminalException {
        return refund(generateTransactionId(), currency, amount, transactionId);
    }

    /**
     * @param transactionId The unique id of the transaction.
     * @param currency      The currency code of the transaction.
     * @param amount        The amount to refund.
     * @param reference     The reference of the transaction.
     *
     * @return The Response of the transaction.
     */
    public final TransactionResponse refund(String transactionId, String currency, double amount, String reference) throws TerminalException {
        // Refunds pass an empty previous payment reference and always request a receipt (1).
        return transact(transactionId, "", currency, amount, reference, 1);
    }

    /**
     * Shared target of the tip, preauthorize and executeFlagged paths; tipAmount is non-zero only
     * when it comes through executeWithTip.
     */
    public abstract TransactionResponse send(String transactionId, String currency, double amount, double tipAmount, String reference, int printReceipt, boolean moto) throws TerminalException;

    /**
     * From purchase() it receives the generated id as externalTransactionId and the caller's id as
     * reference.
     */
    public abstract TransactionResponse purchaseWithId(String currency, double amount, String externalTransactionId, String reference, int printReceipt) throws TerminalException;

    /**
     * @param transactionId  the transaction id
     * @param previousPaymentReference the reference of a previous payment
     * @param currency the currency
     * @param amount the amount
     * @param reference the reference
     * @param printReceipt 1 = print receipt, otherwise not
     * @return the transaction response to check
     */
    public abstract TransactionResponse transact(String transactionId, String previousPaymentReference, String currency, double amount, String reference, int printReceipt) throws TerminalException;
}
