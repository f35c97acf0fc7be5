/*
 * Builds one PaymentRequest per purchase, credit note or cancellation and trades it with the
 * payment host over a socket opened for that single exchange. The public operations differ only in
 * transaction type and in the ids they set: createRequest fills the common fields and exchange
 * does the network part. exchange sends the built message, reads the four-character length prefix,
 * then reads the rest of the reply and hands prefix plus body back to the same request object to
 * parse. I/O failures and an unreadable length are both rethrown as TerminalException.
 */
package app.elteren;

import evronix.transaction.AbstractTerminalClient;
import evronix.transaction.TerminalException;
import evronix.transaction.TransactionResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;

/**
 * Client of the TECS card payment host: each request is one fixed-width message with a four-digit
 * length prefix on its own connection, answered by one response of the same form.
 */
public class TecsClient extends AbstractTerminalClient {
    /**
     * Used in place of getSslSocketFactory() only when not null, and only when the superclass's
     * useSsl flag is set.
     */
    private final SSLSocketFactory socketFactory;

    /**
     * @param sslSocketFactory factory for TLS connections, or null for the default one
     */
    public TecsClient(String terminalId, String password, String host, int port, int timeoutMillis, boolean useTls, String language, String currency, SSLSocketFactory sslSocketFactory) {
        super(terminalId, password, host, port, timeoutMillis, useTls, language, currency);
        // The superclass constructor runs first, but a failing check still stops construction. The
        // id must be one or more ASCII digits over its whole length: "0012" passes, "12a" and ""
        // fail.
        if (terminalId == null || !terminalId.matches("[0-9]+")) {
            throw new IllegalArgumentException("TID must be a number!");
        }
        // Only the length is checked: exactly eight characters of any kind.
        if (password == null || password.length() != 8) {
            throw new IllegalArgumentException("Password must not be 'null' and exactly 8 characters long!");
        }
        this.socketFactory = sslSocketFactory;
    }

    @Override
    public TransactionResponse send(String transactionId, String currency, double amount, double tipAmount, String reference, int printReceipt, boolean moto) throws TerminalException {
        // The tip is set after the common fields. The entry mode is changed only for mail or
        // telephone orders (moto); otherwise the request keeps its own default.
        PaymentRequest request = createRequest(TransactionType.PURCHASE, transactionId, currency, amount, reference);
        request.setTip(tipAmount);
        if (moto) {
            request.setEntryMode(EntryMode.MOTO);
        }
        return exchange(request);
    }

    @Override
    public TransactionResponse purchaseWithId(String currency, double amount, String externalTransactionId, String reference, int printReceipt) throws TerminalException {
        // The same purchase as send, but without tip or entry mode; the caller's external id
        // becomes the transaction number.
        return exchange(createRequest(TransactionType.PURCHASE, externalTransactionId, currency, amount, reference));
    }

    @Override
    public TransactionResponse transact(String transactionId, String previousPaymentReference, String currency, double amount, String reference, int printReceipt) throws TerminalException {
        // A credit note refers back to the earlier payment: that reference is set as the
        // transaction id, while transactionId only serves as the transaction number given to
        // createRequest.
        PaymentRequest request = createRequest(TransactionType.CREDIT_NOTE, transactionId, currency, amount, reference);
        request.setTransactionId(previousPaymentReference);
        return exchange(request);
    }

    /**
     * Cancels the transaction with the given client transaction number.
     */
    public TransactionResponse cancelTransaction(double amount, String transactionId) throws TerminalException {
        // The cancellation gets a fresh number from generateTransactionId, the currency configured
        // for this client and an empty customer reference; the transaction to undo is named
        // through setTransactionId.
        PaymentRequest request = createRequest(TransactionType.CANCELLATION, generateTransactionId(), currency, amount, "");
        request.setTransactionId(transactionId);
        return exchange(request);
    }

    private PaymentRequest createRequest(TransactionType type, String transactionNumber, String currency, double amount, String reference) {
        PaymentRequest request = new PaymentRequest();
        request.setTransactionType(type);
        // The transaction number is stored through setTimestamp. The language comes from the
        // client settings, not from the caller.
        request.setTimestamp(transactionNumber);
        request.setCurrencyCode(currency);
        request.setAmount(amount);
        request.setCustomerRef(reference);
        request.setLanguage(language);
        return request;
    }

    private TransactionResponse exchange(PaymentRequest request) throws TerminalException {
        String message = request.buildMessage();
        logger.debug("TecsClient.exchange: sending request to " + host + ":" + port);
        // A plain socket unless useSsl is set. try-with-resources closes the socket after the one
        // exchange, also when it fails.
        try (Socket socket = useSsl ? (socketFactory != null ? socketFactory : getSslSocketFactory()).createSocket(host, port) : new Socket(host, port)) {
            // The timeout bounds every blocking read below, so a silent host ends in a
            // SocketTimeoutException, which is wrapped as TerminalException.
            socket.setSoTimeout(timeoutMillis);
            OutputStream out = socket.getOutputStream();
            // ISO-8859-1 maps each char to exactly one byte, so the character widths of the
            // fixed-width message equal the bytes sent.
            out.write(message.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            InputStream in = socket.getInputStream();
            // The prefix counts the whole message, itself included: "0120" parses to 120, so 116
            // more bytes are read. trim() allows a prefix padded with spaces; any other non-digit
            // throws NumberFormatException. A value below 4 reads nothing more.
            String prefix = read(in, 4);
            int length = Integer.parseInt(prefix.trim());
            // The prefix is put back in front, so parseResponse sees the full message as the host
            // sent it.
            return request.parseResponse(prefix + read(in, length - 4));
        } catch (IOException | NumberFormatException e) {
            throw new TerminalException(e);
        }
    }

    /**
     * Reads byte by byte until exactly length bytes have arrived, because one read may deliver
     * less than a whole message. End of stream before that is an IOException; a length of zero or
     * less returns an empty string.
     */
    private static String read(InputStream in, int length) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while (buffer.size() < length) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("Connection closed by host");
            }
            buffer.write(b);
        }
        return new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
