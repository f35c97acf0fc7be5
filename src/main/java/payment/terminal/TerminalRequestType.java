/*
 * Names each kind of request a terminal can be sent, each constant carrying the string value that
 * getValue and toString both return.
 */
package payment.terminal;

/**
 *
 * Terminal Request Types
 *
 */

public enum TerminalRequestType {

    /**
     * The string values are not unique: CARD_PREAUTHORIZATION and CARD_PRE_AUTHORISATION share
     * "CardPreAuthorisation", and FINANCIAL_ADVICE and CARD_FINANCIAL_ADVICE share
     * "CardFinancialAdvice", so a lookup from value back to constant cannot tell those pairs
     * apart.
     */
    CARD_PAYMENT("CardPayment"),
    PAYMENT_REFUND("PaymentRefund"),
    PAYMENT_REVERSAL("PaymentReversal"),
    CARD_PREAUTHORIZATION("CardPreAuthorisation"),
    CARD_EXTENDED_PREAUTHORIZATION("ExtendedCardPreAuthorisation"),
    FINANCIAL_ADVICE("CardFinancialAdvice"),
    EXTENDED_FINANCIAL_ADVICE("ExtendedCardFinancialAdvice"),
    TICKET_REPRINT("TicketReprint"),
    REPEAT_LAST_MESSAGE("RepeatLastMessage"),
    /**
     * The value here is "Login", not "Status", so code that matches on the value must use the
     * string, not the constant name.
     */
    STATUS("Login"),
    ABORT_REQUEST("AbortRequest"),
    RECONCILIATION_WITH_CLOSURE("ReconciliationWithClosure"),
    PARTIAL_RECONCILIATION_WITH_CLOSURE("PartialReconciliationWithClosure"),
    TICKET_REPRINT_RECONCILIATION_WITH_CLOSURE("TicketReprintReconciliationWithClosure"),
    RECONCILIATION("Reconciliation"),
    INITIALISATION("Initialisation"),
    CARD_READ("CardRead"),
    STATUS_QUERY("StatusQuery"),
    OUTPUT("Output"),
    ADMINISTRATION("Administration"),
    INPUT("Input"),
    SERVICE_MENU("ServiceMenu"),
    DISPENSER("Dispenser"),
    DIAGNOSIS("Diagnosis"),
    EMV_DIAGNOSIS("EmvDiagnosis"),
    CONFIGURATION_DIAGNOSIS("ConfigurationDiagnosis"),
    GET_STATUS("GetStatus"),

    START_MENU("StartMenu"),
    CARD_DETECTION("CardDetection"),
    CARD_VALIDATION("CardValidation"),
    CARD_PRE_AUTHORISATION("CardPreAuthorisation"),
    CARD_FINANCIAL_ADVICE("CardFinancialAdvice"),
    CARD_RESERVATION("CardReservation"),
    GET_CARD_CIRCUITS("GetCardCircuits"),
    AUTHORISATION_BY_VOICE("AuthorisationByVoice"),
    ONLINE_AGENT("OnlineAgent"),
    FACTORY_RESET("FactoryReset"),
    CHECK_PASSWORD("CheckPassword"),
    ELME_VERSION_INFO("ElmeVersionInfo"),
    GIFT_CARD_BALANCE("CardBalanceQuery"),
    GIFT_CARD_ACTIVATION("ActivateCard"),
    MENU("Menu"),
    ACCOUNT_STATUS_QUERY("AccountStatusQuery"),
    ACTIVATE_CARD_READER("ActivateCardReader"),
    BATCH_TOTAL("BatchTotal"),
    EXTENDED_PRE_AUTHORISATION("ExtendedPreAuthorisation"),
    LINE_DIAGNOSIS("LineDiagnosis"),
    SEND_OFFLINE_TRANSACTIONS("SendOfflineTransactions"),
    STORE_VALUE_IN_CARD("StoreValueInCard"),
    TIP("Tip"),
    /**
     * The value is spelled "Closeday", with a lowercase d, and string comparisons against it are
     * case-sensitive.
     */
    CLOSE_DAY("Closeday"),
    ACTIVATE_TERMINAL("ActivateTerminal");

    private final String value;

    TerminalRequestType(String s) {
        this.value = s;
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * toString returns the value rather than the constant name, so concatenation and logging
     * print, for example, "CardPayment", while valueOf still expects the name "CARD_PAYMENT".
     */
    @Override
    public final String toString() {
        return this.value;
    }
}
