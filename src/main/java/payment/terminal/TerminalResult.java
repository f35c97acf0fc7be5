/*
 * Abstract base for what a terminal reports back: state, error code and text, terminal id, serial
 * number and several lists, with fluent setters that return this so calls can be chained. Several
 * accessors are no-op defaults, setters that store nothing and getters that return null, which a
 * subclass may override; other getters are plain aliases of the same field.
 */
package payment.terminal;

import java.util.List;

import payment.terminal.model.AuthorisationDetails;
import payment.terminal.model.ReconciliationResponse;
import payment.terminal.model.TerminalConfiguration;
import payment.terminal.model.TransactionType;
import payment.terminal.password.PasswordCheck;
import payment.terminal.password.PasswordLevel;
import payment.terminal.state.TerminalState;
import payment.terminal.tracking.TrackingToken;

/**
 *
 * Class which defines data from a TerminalResult
 */
public abstract class TerminalResult {

    protected TerminalState state;
    protected String errorCode;
    protected String errorText;
    protected String terminalId;
    /**
     * The lists are raw List types, so element types are not checked at compile time and a caller
     * must cast each element.
     */
    protected List oamServerApplications;
    protected List cardCircuits;
    protected List requestTypes;
    protected PasswordLevel passwordLevel;
    protected PasswordCheck passwordCheck;
    protected List openPreAuthorisations;
    /**
     * A Boolean, so null means the value was never set and is distinct from false; unboxing it to
     * boolean when null throws NullPointerException.
     */
    protected Boolean cashbackPossible;
    /**
     * No setter exists for cashbackPossible or serialNumber here, nor for passwordLevel,
     * passwordCheck or requestTypes, so only subclasses can fill these protected fields.
     */
    protected String serialNumber;

    public TerminalResult setOpenPreAuthorisations(List openPreAuthorisations) {
        this.openPreAuthorisations = openPreAuthorisations;
        return this;
    }

    public PasswordCheck getPasswordCheck() {
        return this.passwordCheck;
    }

    public PasswordLevel getPasswordLevel() {
        return this.passwordLevel;
    }

    /**
     * Base default is null; it and getTransactionOverviewResult read nothing from this class's
     * fields.
     */
    public TransactionOverview getTransactionOverview() {
        return null;
    }

    public TerminalConfiguration getTerminalConfiguration() {
        return null;
    }

    public List getRequestTypes() {
        return this.requestTypes;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public TerminalState getState() {
        return this.state;
    }

    public TerminalResult setState(TerminalState terminalState) {
        this.state = terminalState;
        return this;
    }

    /**
     * Stores nothing and returns this, so on an instance that does not override it,
     * getTransactionType still returns null after the call.
     */
    public TerminalResult setTransactionType(TransactionType transactionType) {
        return this;
    }

    public TransactionType getTransactionType() {
        return null;
    }

    public String getTerminalId() {
        return this.terminalId;
    }

    public TerminalResult setTerminalId(String terminalId) {
        this.terminalId = terminalId;
        return this;
    }

    /**
     * Same no-op pattern as setTransactionType: the argument is dropped and
     * getReconciliationResponse keeps returning null unless overridden.
     */
    public TerminalResult setReconciliationResponse(ReconciliationResponse reconciliationResponse) {
        return this;
    }

    public ReconciliationResponse getReconciliationResponse() {
        return null;
    }

    /**
     * The argument is discarded here; getPaymentAuthenticationDetails and its Value alias both
     * return null by default.
     */
    public TerminalResult setPaymentAuthenticationDetails(PrintData paymentAuthenticationDetails) {
        return this;
    }

    public PrintData getPaymentAuthenticationDetails() {
        return null;
    }

    /**
     * No-op default as well: the token is not kept, and getTrackingToken and getTrackingTokenValue
     * return null.
     */
    public TerminalResult setTrackingToken(TrackingToken trackingToken) {
        return this;
    }

    public TrackingToken getTrackingToken() {
        return null;
    }

    public List getCardCircuits() {
        return this.cardCircuits;
    }

    public TerminalResult setCardCircuits(List cardCircuits) {
        this.cardCircuits = cardCircuits;
        return this;
    }

    public Boolean getCashbackPossible() {
        return this.cashbackPossible;
    }

    public AuthorisationDetails getAuthorisationDetails() {
        return null;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public TerminalResult setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getErrorText() {
        return this.errorText;
    }

    public TerminalResult setErrorText(String errorText) {
        this.errorText = errorText;
        return this;
    }

    /**
     * Returns the same list object as getCardCircuits, so changes made through either are seen by
     * both.
     */
    public List getCardCircuitEntries() {
        return this.cardCircuits;
    }

    /**
     * Alias of getCashbackPossible, so it can return null.
     */
    public Boolean isCashbackPossible() {
        return this.cashbackPossible;
    }

    /**
     * Despite the name, it returns AuthorisationDetails and, like getAuthorisationDetails, is null
     * by default.
     */
    public AuthorisationDetails getAuthorisationType() {
        return null;
    }

    /**
     * This getter and the other aliases down to getTrackingTokenValue return the same field or the
     * same null default as their shorter-named twins.
     */
    public String getErrorCodeText() {
        return this.errorCode;
    }

    public String getErrorTextValue() {
        return this.errorText;
    }

    public List getOamServerApplicationList() {
        return this.oamServerApplications;
    }

    public TransactionOverview getTransactionOverviewResult() {
        return null;
    }

    public TerminalConfiguration getTerminalConfigurationResult() {
        return null;
    }

    public List getRequestTypeList() {
        return this.requestTypes;
    }

    public TerminalState getStateValue() {
        return this.state;
    }

    public TransactionType getTransactionTypeValue() {
        return null;
    }

    public String getTerminalIdValue() {
        return this.terminalId;
    }

    public ReconciliationResponse getReconciliationResponseValue() {
        return null;
    }

    public PrintData getPaymentAuthenticationDetailsValue() {
        return null;
    }

    public TrackingToken getTrackingTokenValue() {
        return null;
    }

    /**
     * Builds the text through the getters rather than the fields, so a subclass's overridden
     * getters appear in the output, and no-op defaults show as "null".
     */
    @Override
    public String toString() {
        return "Result(state=" + this.getState() + ", errorCode=" + this.getErrorCode() + ", errorText=" + this.getErrorText() + ", transactionOverview=" + this.getTransactionOverview() + ", terminalId=" + this.getTerminalId() + ", terminalConfiguration=" + this.getTerminalConfiguration() + ", oamServerApplications=" + this.getOamServerApplications() +
                ", cardCircuits=" + this.getCardCircuits() + ", requestTypes=" + this.getRequestTypes() + ", reconciliationResponse=" + this.getReconciliationResponse() + ", transactionType=" + this.getTransactionType() + ", paymentAuthenticationDetails=" + this.getPaymentAuthenticationDetails() +
                ", trackingToken=" + this.getTrackingToken() + ", passwordLevel=" + this.getPasswordLevel() + ", passwordCheck=" + this.getPasswordCheck() + ", openPreAuthorisations=" + this.getOpenPreAuthorisationList() + ", authorisationDetails=" + this.getAuthorisationDetails() + ", cashbackPossible=" + this.getCashbackPossible()
                + ", serialNumber=" + this.getSerialNumber() + ")";
    }

    public List getOamServerApplications() {
        return this.oamServerApplications;
    }

    /**
     * The list is stored as given, so later changes by the caller to that list show through this
     * result.
     */
    public TerminalResult setOamServerApplications(List oamServerApplication) {
        this.oamServerApplications = oamServerApplication;
        return this;
    }

    public List getOpenPreAuthorisationList() {
        return this.openPreAuthorisations;
    }
}
