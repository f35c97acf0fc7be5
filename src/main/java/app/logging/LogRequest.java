/*
 * An immutable record of one reported event, built through the nested Builder; ElkReporter turns
 * it into a log line through toString.
 */
package app.logging;

/**
 * One terminal event for the ElkReporter, made with builder().
 */
public class LogRequest {
    private final String message;
    private final String transactionId;
    private final String transactionType;
    private final String terminalType;
    private final String error;
    private final EventPhase phase;
    private final LogType type;

    /**
     * Copies the builder's fields, so later changes to the builder do not alter a request already
     * built.
     */
    private LogRequest(Builder builder) {
        message = builder.message;
        transactionId = builder.transactionId;
        transactionType = builder.transactionType;
        terminalType = builder.terminalType;
        error = builder.error;
        phase = builder.phase;
        type = builder.type;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Fields never set print as null: a request with only a message ends in "error=null".
        return "type=" + type + " phase=" + phase + " message=" + message + " transactionId=" + transactionId
                + " transactionType=" + transactionType + " terminalType=" + terminalType + " error=" + error;
    }

    /**
     * Each setter returns the builder, so calls can be chained. build can be called again and
     * gives a new request with the values set by then.
     */
    public static class Builder {
        private String message;
        private String transactionId;
        private String transactionType;
        private String terminalType;
        private String error;
        private EventPhase phase;
        private LogType type;

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder transactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public Builder transactionType(String transactionType) {
            this.transactionType = transactionType;
            return this;
        }

        public Builder terminalType(String terminalType) {
            this.terminalType = terminalType;
            return this;
        }

        public Builder error(String error) {
            this.error = error;
            return this;
        }

        public Builder phase(EventPhase phase) {
            this.phase = phase;
            return this;
        }

        public Builder type(LogType type) {
            this.type = type;
            return this;
        }

        public LogRequest build() {
            return new LogRequest(this);
        }
    }
}
