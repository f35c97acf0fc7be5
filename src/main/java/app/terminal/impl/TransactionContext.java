/*
 * Holds the mutable per-transaction state that PaymentStateMachine shares across its states:
 * correlation ids, the latest terminal message in raw and text form, the parsed response and the
 * data for receipts and the e-journal. Setters return the context so calls can be chained.
 */
package app.terminal.impl;

import java.util.List;

import app.terminal.api.Terminal;
import common.DataExchange;
import terminal.ExternalTerminal;
import message.ServiceResponse;
import message.TerminalConfig;
import message.TerminalInfo;
import message.TerminalResponse;

/**
 * Aggregate the global transaction context containing:
 * the parties ids, the request and response data, the currently performed transaction
 */
public class TransactionContext {

    /**
     * The DataExchange callback that receives printouts, e-journal text and identification and
     * signature requests.
     */
    private DataExchange handler;
    /**
     * Id of the request this machine sent; an incoming response must carry the same id to be
     * processed.
     */
    private String serviceRequestId;
    /**
     * Filled from the machine's workstation id before the request is sent.
     */
    private String deviceId;
    /**
     * Replaced by each delivery from the stream receiver, then decoded into lastMessage.
     */
    private byte[] responseData;
    /**
     * Decoded text of the latest terminal message, parsed again by later states.
     */
    private String lastMessage;
    /**
     * Parsed service response that the identification and signature checks read.
     */
    private ServiceResponse transaction;
    private ExternalTerminal config;
    /**
     * A null list makes the machine skip the matching receipt; the same holds for the three lists
     * below.
     */
    private List customerItems;
    private List merchantItems;
    private List journalItems;
    private List dccItems;
    /**
     * Set from an e-journal output message; when non-null it is passed to the callback after a
     * service response.
     */
    private String eJournalText;
    private boolean duplicate;

    public TerminalInfo getTerminalInfo() {
        return null;
    }

    public List getCustomerItems() {
        return customerItems;
    }

    public List getDccItems() {
        return dccItems;
    }

    public DataExchange getCallback() {
        return handler;
    }

    public TransactionContext setCallback(final DataExchange handler) {
        this.handler = handler;
        return this;
    }

    public TransactionContext setStatus(final TerminalResponse status) {
        return this;
    }

    public TerminalResponse getStatus() {
        return null;
    }

    public String getEJournalText() {
        return eJournalText;
    }

    public TransactionContext setEJournalText(final String eJournalText) {
        this.eJournalText = eJournalText;
        return this;
    }

    public List getJournalItems() {
        return journalItems;
    }

    public TerminalConfig getTerminalConfig() {
        return null;
    }

    public List getMerchantItems() {
        return merchantItems;
    }

    public TransactionContext setResponseData(final byte[] data) {
        this.responseData = data;
        return this;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public TransactionContext setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
        return this;
    }

    /**
     * Copied into printingRequired of the customer receipt.
     */
    public boolean isDuplicate() {
        return duplicate;
    }

    public String getServiceRequestId() {
        return serviceRequestId;
    }

    public TransactionContext setServiceRequestId(final String serviceRequestId) {
        this.serviceRequestId = serviceRequestId;
        return this;
    }

    public TransactionContext setTransaction(final ServiceResponse transaction) {
        this.transaction = transaction;
        return this;
    }

    public ServiceResponse getTransaction() {
        return transaction;
    }

    public TransactionContext setConfig(final ExternalTerminal config) {
        this.config = config;
        return this;
    }

    public Terminal getEndpoint() {
        return null;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public TransactionContext setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
        return this;
    }
}
