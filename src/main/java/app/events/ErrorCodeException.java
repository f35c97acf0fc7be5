package app.events;

/**
 * Checked exception that carries an integer code alongside its message text.
 */
public class ErrorCodeException extends Exception {
    private int code;

    public ErrorCodeException(int code, String text) {
        super(text);
        this.code=code;
    }

    public int getCode() {
        return code;
    }
}
