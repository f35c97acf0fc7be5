/*
 * Kinds of external order, matched against the exact "orderType" string from the order JSON.
 */
package app.externalorder;

public enum ExternalOrderType {
    UNDEFINED(""),
    DELIVERY("delivery"),
    PICKUP("pickup"),
    IN_HOUSE("inHouse");

    private final String value;

    ExternalOrderType(String value) {
        this.value = value;
    }

    /**
     * Case-sensitive. Null, unknown values and "" all yield UNDEFINED.
     */
    public static ExternalOrderType fromValue(String value) {
        for(ExternalOrderType out : ExternalOrderType.values()) {
            if(out.value.equals(value)) {
                return out;
            }
        }
        return UNDEFINED;
    }
}
