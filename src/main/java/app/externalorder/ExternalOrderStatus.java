/*
 * Order states, each paired with a four-letter code for storage or exchange. fromCode maps a code
 * back to its constant; getCode gives the code.
 */
package app.externalorder;

public enum ExternalOrderStatus {
    UNCONFIRMED("UNCF"),
    CONFIRMED("CNFD"),
    CANCELED("CANC"),
    PREPARING("PREP"),
    READY("REDY"),
    IN_DELIVERY("INDV"),
    DELIVERED("DLDV"),
    PICKED_UP("PKUP");

    private final String code;

    ExternalOrderStatus(String code) {
        this.code = code;
    }

    /**
     * Exact, case-sensitive match. Null or unknown codes fall back to UNCONFIRMED.
     */
    public static ExternalOrderStatus fromCode(String code) {
        for (ExternalOrderStatus out : ExternalOrderStatus.values()) {
            if (out.code.equals(code)) {
                return out;
            }
        }
        return UNCONFIRMED;
    }

    public String getCode() {
        return code;
    }
}
