/*
 * Maps each request kind to the four-character message type that buildMessage writes right after
 * the 20-digit transaction number.
 */
package app.elteren;

enum TransactionType {
    PURCHASE("0001"),
    PURCHASE_WITH_AUTHORIZATION("0005"),
    PURCHASE_WITH_TIP("0907"),
    GRATUITY("0009"),
    CREDIT_NOTE("0011"),
    CANCELLATION("0013"),
    /**
     * Shares its code with CANCELLATION; in buildMessage only the card entry mode, 1 here and 2
     * there, tells the two apart.
     */
    CAPTURE("0013"),
    PRE_PAID("0015"),
    VOUCHER("0027"),
    CARD_TO_CARD("0029"),
    TERMINAL_STATUS("9043"),
    ABORT("0017"),
    STATUS_MESSAGE("5747"),
    TRANSACTION_RESPONSE("0002"),
    SYSTEM_MENU("7976"),
    CLOSE_BATCH("0034"),
    CONNECTION_STATUS("2667"),
    DIAGNOSIS("2668"),
    KILL_APPLICATION("4544"),
    RECONCILIATION("0033");

    private String code;

    TransactionType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
