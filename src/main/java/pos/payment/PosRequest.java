/*
 * Models a payment request for a terminal together with its point-of-sale metadata. Concrete
 * requests extend PosRequest and supply a builder subclass whose with-methods write straight into
 * the request instance passed to its constructor. PosData carries the point-of-sale details and
 * stamps itself with the current local time unless its builder is given a timestamp explicitly.
 */
package pos.payment;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;

import app.payment4.Money;
import payment.terminal.TerminalRequestType;

public abstract class PosRequest {

    protected TerminalRequestType transactionType;
    protected CertificateTable service;
    protected BigDecimal amount;
    protected Currency currency;
    protected PosData posData;
    protected String referenceNumber;
    protected String requestId;
    protected String languageCode;

    /**
     * T is the concrete builder type; the unchecked (T) this casts hold only when a subclass names
     * itself as T, which keeps chained calls typed as that subclass.
     */
    public abstract static class PosRequestBuilder<T> {

        protected PosRequest request;

        /**
         * The request is not copied: each with-method mutates this same instance, so whoever holds
         * the request sees every change.
         */
        public PosRequestBuilder(final PosRequest defaultPosRequest) {
            this.request = defaultPosRequest;
        }

        /**
         * A null Money is ignored and leaves any earlier amount and currency in place; otherwise
         * both fields are replaced together.
         */
        public T withMoney(final Money amount) {
            if (amount != null) {
                this.request.amount = amount.getAmount();
                this.request.currency = amount.getCurrency();
            }
            return (T) this;
        }

        public T withReferenceNumber(final String referenceNumber) {
            this.request.referenceNumber = referenceNumber;
            return (T) this;
        }

        public T withPosData(final PosData posData) {
            this.request.posData = posData;
            return (T) this;

        }

        public T withService(CertificateTable service) {
            this.request.service = service;
            return (T) this;
        }

        public T withTransactionId(final String transaction) {
            this.request.requestId = transaction;
            return (T) this;
        }
    }

    public static class PosData {

        private String timestamp;
        private boolean usePreselectedCard;
        private BigDecimal tipAmount;
        private BigDecimal cashBackAmount;
        private String merchantReference;
        private String languageCode;

        public PosData(final String timestamp, final boolean usePreselectedCard, final BigDecimal tipAmount, final BigDecimal cashBackAmount, final String merchantReference,
                       final String languageCode) {
            this.timestamp = timestamp;
            this.usePreselectedCard = usePreselectedCard;
            this.tipAmount = tipAmount;
            this.cashBackAmount = cashBackAmount;
            this.merchantReference = merchantReference;
            this.languageCode = languageCode;
        }

        /**
         * A new SimpleDateFormat per call, since that class is not thread-safe; output is local
         * time in the default zone, second precision, no zone offset, 19 characters for four-digit
         * years.
         */
        private static String formatTimestamp() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        }

        /**
         * Package-level route to the same formatter, used by PosDataBuilder.build when no
         * timestamp was given.
         */
        static String defaultTimestamp() {
            return formatTimestamp();
        }

        public static PosDataBuilder builder() {
            return new PosDataBuilder();
        }

        public String getMerchantReference() {
            return this.merchantReference;
        }

        public String getTimestamp() {
            return this.timestamp;
        }

        /**
         * Prints only timestamp and usePreselectedCard; amounts, merchant reference and language
         * are left out.
         */
        public String toString() {
            return "POSData{timestamp=" + this.timestamp + ", usePreselectedCard=" + this.usePreselectedCard + "}";
        }

        /**
         * Stamps the current time; every other field keeps its Java default, false or null.
         */
        public PosData() {
            this.timestamp = formatTimestamp();
        }

        public static class PosDataBuilder {

            private String timestampValue;

            /**
             * Records whether withTimestamp was called, so withTimestamp(null) yields a null
             * timestamp rather than the current time.
             */
            private boolean timestampSet;
            private boolean usePreSelectedCard;
            private BigDecimal tipAmount;
            private BigDecimal cashBackAmount;
            private String merchantReference;
            private String languageCode;

            PosDataBuilder() {
            }

            public PosData build() {
                String time;
                // Example: builder().build() stamps the current time, while
                // builder().withTimestamp("x").build() keeps "x" unchanged.
                if (!this.timestampSet) {
                    time = PosData.defaultTimestamp();
                } else {
                    time = this.timestampValue;
                }
                return new PosData(time, this.usePreSelectedCard, this.tipAmount, this.cashBackAmount, this.merchantReference, this.languageCode);
            }

            public PosDataBuilder withCashBackAmount(final BigDecimal cashBackAmount) {
                this.cashBackAmount = cashBackAmount;
                return this;
            }

            public PosDataBuilder withLanguageCode(final String languageCode) {
                this.languageCode = languageCode;
                return this;
            }

            public PosDataBuilder withMerchantReference(final String merchantReference) {
                this.merchantReference = merchantReference;
                return this;
            }

            public PosDataBuilder withTimestamp(final String timestamp) {
                this.timestampValue = timestamp;
                this.timestampSet = true;
                return this;
            }

            public PosDataBuilder withTipAmount(final BigDecimal tipAmount) {
                this.tipAmount = tipAmount;
                return this;
            }

            public PosDataBuilder withUsePreSelectedCard(final boolean usePreSelectedCard) {
                this.usePreSelectedCard = usePreSelectedCard;
                return this;
            }

            public String toString() {
                return "Request.POSData.POSDataBuilder(timestamp$value=" + this.timestampValue + ", usePreSelectedCard=" + this.usePreSelectedCard + ", tipAmount=" + this.tipAmount + ", cashBackAmount=" + this.cashBackAmount + ", merchantReference=" + this.merchantReference + ", languageCode=" + this.languageCode + ")";
            }
        }
    }
}
