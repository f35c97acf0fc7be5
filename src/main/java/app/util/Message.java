/*
 * Builds a status text for the user together with a severity of success, warning or error, through
 * chained setters that return the same instance. Texts from other messages can be merged in, and
 * the severity only rises while merging, so an error is never lowered by a later warning or
 * success. Once makeImmutable has been called, every mutating method logs a warning and returns
 * the message unchanged, which protects the shared instance returned by empty(). Variants that
 * take a resource id look up strings through the application-wide context from AppContext.
 */
package app.util;

import android.content.Context;

import app.core.AppContext;
import app.core.AppLog;

public class Message {
    /**
     * Shared by every caller of empty(). It is locked at creation, so no caller can change the
     * text or severity that the others see.
     */
    private final static Message EMPTY = Message.newSuccess().makeImmutable();
    private Severity type;
    private String text;
    /**
     * Only makeImmutable sets this and nothing clears it. copy() gives a new mutable message with
     * the same type and text.
     */
    private boolean immutable;

    public Message() {
        this.type = Severity.SUCCESS;
        this.text = "";
        this.immutable = false;
    }

    public static Message newError() {
        return new Message().markError();
    }

    public static Message newSuccess() {
        return new Message().markSuccess();
    }

    public static Message empty() {
        return EMPTY;
    }

    public static Message newWarning() {
        return new Message().markWarning();
    }

    /**
     * Resolves resId through the global application context. The two-argument overload takes the
     * context from the caller instead.
     */
    public Message setText(int resId) {
        if (immutable) {
            AppLog.warnTagged("Speedy", "Message: immutable message may not be altered!");
            return this;
        }

        Context context = AppContext.getInstance().getContext();

        return this.setText(context.getString(resId));
    }

    /**
     * The immutability check happens inside setText(String), so a locked message still resolves
     * the resource but keeps its text.
     */
    public Message setText(Context context, int resId) {
        return this.setText(context.getString(resId));
    }

    public Message setText(String text) {
        if (immutable) {
            AppLog.warnTagged("Speedy", "Message: immutable message may not be altered!");
            return this;
        }

        this.text = text;
        return this;
    }

    public Message setType(Severity type) {
        if (immutable) {
            AppLog.warnTagged("Speedy", "Message: immutable message may not be altered!");
            return this;
        }

        this.type = type;
        return this;
    }

    /**
     * Matching is against the exact constant name, so "WARNING" works but "warning" does not. Any
     * unknown name, null included, is logged as an error and the type becomes ERROR.
     */
    public Message setTypeByName(String typeName) {
        if (immutable) {
            AppLog.warnTagged("Speedy", "Message: immutable message may not be altered!");
            return this;
        }

        for (Severity m : Severity.values()) {
            if (m.name().equals(typeName)) {
                this.type = m;
                return this;
            }
        }

        AppLog.errorTagged("Speedy", "Message.setType: wrong type name!");
        this.type = Severity.ERROR;

        return this;
    }

    public Message markWarning() {
        if (immutable) {
            AppLog.warnTagged("Speedy", "Message: immutable message may not be altered!");
            return this;
        }

        type = Severity.WARNING;
        return this;
    }

    public Message append(Message other) {
        if (immutable) {
            AppLog.warnTagged("Speedy", "Message: immutable message may not be altered!");
            return this;
        }

        // With no prefix and both flags false, the other text is always appended, and this
        // severity is then raised to match.
        return this.appendMessage(null, other, false, false);
    }

    public Message appendConditional(Message other, boolean ignoreSuccess, boolean ignoreWarning) {
        if (immutable) {
            AppLog.warnTagged("Speedy", "Message: immutable message may not be altered!");
            return this;
        }

        return this.appendMessage(null, other, ignoreSuccess, ignoreWarning);
    }

    /**
     * <p>Appends the text of the other message, preceded by the given
     * prefix if it is provided.</p>
     * <p>Examples of ignoreSuccess and ignoreProblem:</p>
     * <p>false, false: append everything</p>
     * <p>true, false: append warnings only</p>
     * <p>false, true: append errors only</p>
     * <p>true, true: append warnings and errors</p>
     * <p>Evaluates after appending other message ...</p>
     * <p>1. If other isError -> markError</p>
     * <p>2. If other IS isWarning AND orig IS NOT isError -> markWarning</p>
     * <p>First parameter is the prefix.</p>
     */
    public Message appendMessage(String prefix, Message other, boolean ignoreSuccess, boolean ignoreProblem) {
        if (immutable) {
            AppLog.warnTagged("Speedy", "Message: immutable message may not be altered!");
            return this;
        }

        // Null means no prefix.
        if (prefix == null) {
            prefix = "";
        }

        // The flags and other's severity decide only whether its text is appended. The severity
        // update below runs either way: with flags true, false, an ERROR other adds no text, but
        // this message still becomes ERROR.
        if (!ignoreSuccess && !ignoreProblem) {
            this.appendText(prefix + other.getText());
        }
        else {
            if (ignoreSuccess && other.isWarning()) {
                this.appendText(prefix + other.getText());
            }
            else if (ignoreProblem && other.isError()) {
                this.appendText(prefix + other.getText());
            }
        }

        // An error always wins, while a warning only raises a success. For example WARNING plus
        // ERROR gives ERROR, and ERROR plus WARNING stays ERROR.
        if (other.isError()) {
            markError();
        }
        else if (other.isWarning() && !this.isError()) {
            markWarning();
        }

        return this;
    }

    public Message appendNewline() {
        if (immutable) {
            AppLog.warnTagged("Speedy", "Message: immutable message may not be altered!");
            return this;
        }

        // An empty text stays empty, so no leading blank line appears.
        if (text.length() > 0) {
            text += "\n";
        }

        return this;
    }

    public Message appendResource(int appendText) {
        Context context = AppContext.getInstance().getContext();
        return this.appendText(context.getString(appendText));
    }

    public Message appendText(String text) {
        if (immutable) {
            AppLog.warnTagged("Speedy", "Message: immutable message may not be altered!");
            return this;
        }

        // A null text is ignored, and an empty or null current text is replaced rather than joined
        // with a space.
        if ((text != null) && ((this.text == null) || (this.text.length() == 0))) {
            this.text = text;
        }
        else if (text != null) {
            // The current text is non-empty here. A text that ends in a newline is joined
            // directly, any other with one space: "A" plus "B" gives "A B", and "A\n" plus "B"
            // gives "A\nB".
            if (this.text.charAt(this.text.length() - 1) == '\n') {
                this.text += text;
            } else {
                this.text += " " + text;
            }
        }
        return this;
    }

    /**
     * Restores the constructor state of success with empty text. The immutable flag is not
     * touched.
     */
    public Message reset() {
        if (immutable) {
            AppLog.warnTagged("Speedy", "Message: immutable message may not be altered!");
            return this;
        }

        this.type = Severity.SUCCESS;
        this.text = "";
        return this;
    }

    /**
     * A plain substring check of the resolved resource string within the current text.
     */
    public boolean containsText(int resourceId) {
        Context context = AppContext.getInstance().getContext();
        String searchText = context.getString(resourceId);
        return text.contains(searchText);
    }

    /**
     * Copies only type and text, so the copy is mutable even when this message is locked.
     */
    public Message copy() {
        Message clone = new Message();
        clone.type = this.type;
        clone.text = this.text;
        return clone;
    }

    public String getText() {
        return text;
    }

    public String getMessage() {
        return text;
    }

    public Severity getType() {
        return type;
    }

    /**
     * Looks at the text only, so an error with no text still counts as empty.
     */
    public boolean isEmpty() {
        return text.length() == 0;
    }

    public boolean isError() {
        return type == Severity.ERROR;
    }

    public boolean isSuccess() {
        return type == Severity.SUCCESS;
    }

    public boolean isWarning() {
        return type == Severity.WARNING;
    }

    public boolean isProblem() {
        return (type == Severity.WARNING) || (type == Severity.ERROR);
    }

    @Override
    public String toString() {
        return "Message (" + type + ", immutable: " + immutable + ") '" + text + "'";
    }

    public Message prependResource(int prependText) {
        Context context = AppContext.getInstance().getContext();
        return this.prependText(context.getString(prependText));
    }

    public Message prependText(String text) {
        if (immutable) {
            AppLog.warnTagged("Speedy", "Message: immutable message may not be altered!");
            return this;
        }

        // Unlike appendText, always joins with a space and never checks for a newline: "B"
        // prepended to "A" gives "B A".
        if (text != null) {
            if (this.text.length() == 0) {
                this.text = text;
            }
            else {
                this.text = text + " " + this.text;
            }
        }

        return this;
    }

    public Message prependNewline() {
        if (immutable) {
            AppLog.warnTagged("Speedy", "Message: immutable message may not be altered!");
            return this;
        }

        if (text.length() > 0) {
            text = "\n" + text;
        }

        return this;
    }

    public Message markError() {
        if (immutable) {
            AppLog.warnTagged("Speedy", "Message: immutable message may not be altered!");
            return this;
        }

        type = Severity.ERROR;
        return this;
    }

    public Message makeImmutable() {
        immutable = true;
        return this;
    }

    public Message markSuccess() {
        if (immutable) {
            AppLog.warnTagged("Speedy", "Message: immutable message may not be altered!");
            return this;
        }

        type = Severity.SUCCESS;
        return this;
    }

    public enum Severity {
        SUCCESS,
        WARNING,
        ERROR
    }
}
