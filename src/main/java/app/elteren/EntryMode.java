/*
 * Maps each card entry mode to the one-character code that buildMessage writes as the request's
 * EMV extension field.
 */
package app.elteren;

enum EntryMode {
    FACE2FACE("1"),
    MOTO("2"),
    CAPTURE("4"),
    PRE_AUTHORIZATION("5"),
    BALANCE("7"),
    AVT("8");

    private String code;

    EntryMode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
