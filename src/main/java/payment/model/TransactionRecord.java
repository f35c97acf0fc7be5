/*
 * Holds the full data of one card transaction and assembles it with a fluent builder.
 * TransactionRecord adds terminal, merchant, card, receipt, date, time and reference fields to the
 * base transaction. TransactionRecordBuilder collects values through setters that can be called in
 * any order, and build() forwards them to the long constructor. Values that are never set stay
 * null, and build() always passes null for the seven base arguments that the base class discards.
 * On the record itself, only retrievalReference has a getter.
 */
package payment.model;

import java.util.List;

import app.payment.meta.Header;
import app.payment.config.Config;
import app.payment.config.Custom;
import app.payment.method.PaymentInstrument;
import app.payment.method.PaymentMethod;
import app.payment.limits.Limit;
import app.payment.flags.Flag;
import app.payment.flags.Other;
import app.payment.flags.Result;
import app.payment.flags.Tag;
import app.payment4.Money;
import app.payment4.PaymentCard;

/**
 * The fields are package-private and set only in the constructor; apart from retrievalReference,
 * nothing here exposes them outside the package.
 */
public class TransactionRecord extends Transaction {
    String authorizationCode;
    /**
     * This is app.payment4.Money from the imports, not payment.model.Money: a single-type import
     * takes precedence over a class of the same name in the current package.
     */
    Money card;
    String terminalId;
    String merchantId;
    String stan;
    PaymentCard cardData;
    String receiptText;
    String date;
    String time;
    String currencyCode;
    String approvalCode;
    String referenceNumber;
    String cardType;
    String retrievalReference;
    String maskedPan;
    String track2;
    String emvData;

    /**
     * Hands the first eighteen arguments unchanged to the base constructor, which stores eleven of
     * them, then keeps the seventeen record-specific values as given. Many neighbouring parameters
     * share the type String or List, so swapping two of them still compiles; check the positions
     * against the base signature and against build() when adding a field.
     */
    public TransactionRecord(Header header, String label, String description, Limit ignoredLimit, String reference, Tag ignoredTag, List items, List taxes, List discounts, Other ignoredOther, Config ignoredConfig, Custom ignoredCustom, Flag ignoredFlag, PaymentMethod paymentMethod, PaymentInstrument paymentInstrument, List signatures, Result ignoredResult, Boolean approved, String authorizationCode, Money card, String terminalId, String merchantId, String stan, PaymentCard cardData, String receiptText, String date, String time, String currencyCode, String approvalCode, String referenceNumber, String cardType, String retrievalReference, String maskedPan, String track2, String emvData) {
        super(header, label, description, ignoredLimit, reference, ignoredTag, items, taxes, discounts, ignoredOther, ignoredConfig, ignoredCustom, ignoredFlag, paymentMethod, paymentInstrument, signatures, ignoredResult, approved);
        this.authorizationCode = authorizationCode;
        this.card = card;
        this.terminalId = terminalId;
        this.merchantId = merchantId;
        this.stan = stan;
        this.cardData = cardData;
        this.receiptText = receiptText;
        this.date = date;
        this.time = time;
        this.currencyCode = currencyCode;
        this.approvalCode = approvalCode;
        this.referenceNumber = referenceNumber;
        this.cardType = cardType;
        this.retrievalReference = retrievalReference;
        this.maskedPan = maskedPan;
        this.track2 = track2;
        this.emvData = emvData;
    }

    public String getRetrievalReference() {
        return retrievalReference;
    }

    /**
     * Mutable, unsynchronized collector: each setter stores one value and returns this, so calls
     * chain. build() resets nothing, so a second call yields another record with the current
     * values, sharing the same list and object references.
     */
    public static class TransactionRecordBuilder {
        /**
         * Values destined for the base transaction; build() passes them in the base constructor's
         * positions.
         */
        private Header header;
        private String label;
        private String description;
        private String reference;
        private List items;
        private List taxes;
        private List discounts;
        private PaymentMethod paymentMethod;
        private PaymentInstrument paymentInstrument;
        private List signatures;
        private Boolean approved;

        /**
         * Record-specific values. Their order here differs from the constructor's, so build()
         * lists them explicitly in constructor order.
         */
        private String authorizationCode;
        private String track2;
        private Money card;
        private String terminalId;
        private String merchantId;
        private String stan;
        private PaymentCard cardData;
        private String maskedPan;
        private String receiptText;
        private String date;
        private String time;
        private String currencyCode;
        private String approvalCode;
        private String referenceNumber;
        private String cardType;
        private String retrievalReference;
        private String emvData;


        public TransactionRecordBuilder setHeader(Header header) {
            this.header = header;
            return this;
        }

        /**
         * Accepts a tag only so the chained calls mirror the constructor's parameters. The
         * argument is dropped, since build() always passes null for tag.
         */
        public TransactionRecordBuilder setIgnoredTag(Tag ignoredTag) {
            return this;
        }

        public TransactionRecordBuilder setReference(String reference) {
            this.reference = reference;
            return this;
        }

        public TransactionRecordBuilder setTerminalId(String terminalId) {
            this.terminalId = terminalId;
            return this;
        }

        /**
         * Dropped like the tag; the record never receives this flag.
         */
        public TransactionRecordBuilder setIgnoredFlag(Flag ignoredFlag) {
            return this;
        }

        /**
         * Dropped; build() passes null for config.
         */
        public TransactionRecordBuilder setIgnoredConfig(Config ignoredConfig) {
            return this;
        }

        /**
         * Dropped; build() passes null for limit.
         */
        public TransactionRecordBuilder setIgnoredLimit(Limit ignoredLimit) {
            return this;
        }

        /**
         * Track 2 data is stored as given, with no masking, format or length check.
         */
        public TransactionRecordBuilder setTrack2(String track2) {
            this.track2 = track2;
            return this;
        }

        /**
         * Stored exactly as passed; the builder does no masking of its own.
         */
        public TransactionRecordBuilder setMaskedPan(String maskedPan) {
            this.maskedPan = maskedPan;
            return this;
        }

        public TransactionRecordBuilder setEmvData(String emvData) {
            this.emvData = emvData;
            return this;
        }

        /**
         * Passes every collected field in constructor order, with null for limit, tag, other,
         * config, custom, flag and result. Example: a builder given only setStan("000123") and
         * setApproved(true) yields a record whose stan is "000123" and whose approved is true.
         * Every other field, including items, is null rather than an empty list.
         */
        public TransactionRecord build() {
            return new TransactionRecord(header, label, description, null, reference, null, items, taxes, discounts, null, null, null, null, paymentMethod, paymentInstrument, signatures, null, approved, authorizationCode, card, terminalId, merchantId, stan, cardData, receiptText, date, time, currencyCode, approvalCode, referenceNumber, cardType, retrievalReference, maskedPan, track2, emvData);
        }

        public TransactionRecordBuilder setMerchantId(String merchantId) {
            this.merchantId = merchantId;
            return this;
        }

        public TransactionRecordBuilder setReferenceNumber(String referenceNumber) {
            this.referenceNumber = referenceNumber;
            return this;
        }

        /**
         * Takes app.payment4.Money, so a payment.model.Money instance does not compile here.
         */
        public TransactionRecordBuilder setCard(Money card) {
            this.card = card;
            return this;
        }

        public TransactionRecordBuilder setRetrievalReference(String retrievalReference) {
            this.retrievalReference = retrievalReference;
            return this;
        }

        public TransactionRecordBuilder setApprovalCode(String approvalCode) {
            this.approvalCode = approvalCode;
            return this;
        }

        public TransactionRecordBuilder setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
            return this;
        }

        public TransactionRecordBuilder setCardData(PaymentCard cardData) {
            this.cardData = cardData;
            return this;
        }

        public TransactionRecordBuilder setTaxes(List taxes) {
            this.taxes = taxes;
            return this;
        }

        public TransactionRecordBuilder setTime(String time) {
            this.time = time;
            return this;
        }

        /**
         * This is a boxed Boolean: without this call the record's approved is null, not false.
         */
        public TransactionRecordBuilder setApproved(Boolean approved) {
            this.approved = approved;
            return this;
        }

        /**
         * Dropped; build() passes null for result.
         */
        public TransactionRecordBuilder setIgnoredResult(Result ignoredResult) {
            return this;
        }

        public TransactionRecordBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public TransactionRecordBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public TransactionRecordBuilder setDate(String date) {
            this.date = date;
            return this;
        }

        /**
         * Keeps the caller's list itself, so later changes to that list also show in any record
         * already built from this builder.
         */
        public TransactionRecordBuilder setItems(List items) {
            this.items = items;
            return this;
        }

        public TransactionRecordBuilder setSignatures(List signatures) {
            this.signatures = signatures;
            return this;
        }

        public TransactionRecordBuilder setPaymentInstrument(PaymentInstrument paymentInstrument) {
            this.paymentInstrument = paymentInstrument;
            return this;
        }

        public TransactionRecordBuilder setPaymentMethod(PaymentMethod paymentMethod) {
            this.paymentMethod = paymentMethod;
            return this;
        }

        /**
         * Dropped; build() passes null for custom.
         */
        public TransactionRecordBuilder setIgnoredCustom(Custom ignoredCustom) {
            return this;
        }

        public TransactionRecordBuilder setAuthorizationCode(String authorizationCode) {
            this.authorizationCode = authorizationCode;
            return this;
        }

        public TransactionRecordBuilder setReceiptText(String receiptText) {
            this.receiptText = receiptText;
            return this;
        }

        /**
         * Dropped; build() passes null for other.
         */
        public TransactionRecordBuilder setIgnoredOther(Other ignoredOther) {
            return this;
        }

        public TransactionRecordBuilder setStan(String stan) {
            this.stan = stan;
            return this;
        }

        public TransactionRecordBuilder setDiscounts(List discounts) {
            this.discounts = discounts;
            return this;
        }

        public TransactionRecordBuilder setCardType(String cardType) {
            this.cardType = cardType;
            return this;
        }
    }
}
