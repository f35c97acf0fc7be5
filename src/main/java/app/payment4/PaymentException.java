/*
 * Checked exception that carries a TerminalErrorCode alongside its message.
 */
package app.payment4;

import payment.terminal.TerminalErrorCode;

public class PaymentException extends Exception {

    private final TerminalErrorCode code;


    public PaymentException(String message, TerminalErrorCode code) {
        super(message);
        this.code = code;
    }

    /**
     * Takes the message from the code itself, so a null code throws NullPointerException here.
     */
    public PaymentException(TerminalErrorCode errorCode) {
        this(errorCode.getMessage(), errorCode);
    }

    public TerminalErrorCode getCode() {
        return code;
    }
}
