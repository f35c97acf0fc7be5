package app.payment4;

import app.logging.RequestIds;
import java.math.BigDecimal;
import java.util.List;
import payment.card.CardCircuitCollection;
import payment.card.CardInformation;
import payment.terminal.TerminalRequestType;

/**
 * The Payment entity holds all data needed to perform a payment operation with the POI.
 */
public class Payment {

    /**
     * An identifier for the current request. This value will be filled with a generated
     * {@linkplain RequestIds id}, if omitted.
     */
    private String requestId;

    /**
     * the type of the current payment operation
     */
    private final PaymentType type;

    /**
     * The amount of money that is involved in the transaction.
     */
    private final Money amount;

    /**
     * The tip, which the operator wants to request from the customer, so that the tip amount can be printed on the receipt
     */
    private final Money tipAmount;

    /**
     * defines cash back amount for EC payments
     **/
    private final Money cashBackAmount;

    /**
     * The unique transaction identifier, if already available.
     */
    private final String transactionId;


    /**
     * the last receipt number after the last transaction
     */
    private final String lastReceiptNumber;

    /**
     * A third party reference for this payment, if available and required. (A delivery number for
     * example)
     */
    private final String merchantReference;

    /**
     * A merchant specific reference identifier for this payment, if available and required.
     */
    private final String merchantReferenceIdentifier;

    /**
     * The approval code of the transaction, if already available.
     */
    private final String approvalCode;

    /**
     * The type of the original request, the current operation relates to.
     */
    private final TerminalRequestType originalTransactionRequestType;

    /**
     * Generic vendor specific data, which will transmitted to the payment host.
     * The value of this field is vendor specific and may be null in many cases.
     */
    private final String additionalHostData;

    /**
     * The socket mode to use for this payment operation. Defaults to {@link SocketMode#SINGLE}.
     */
    private SocketMode socketMode;

    /**
     * Define the card circuit to be used in transaction
     */
    private final PaymentMethod cardCircuit;

    /**
     * Optional request to retrieve custom information from the POS
     */
    private final List eReceiptAdditionalTextRequestList;

    /**
     * Optional request to retrieve custom information from the POS which is printed on the customer receipt
     */
    private final List additionalReceiptTextRequestList;

    /**
     * The POS timestamp in format YYYYMMDDhhmmss
     */
    private final String posTimestamp;

    /**
     * Allows the POS to mark the transaction is a voice referral and send an AID.
     */
    private final String voiceReferralAID;

    /**
     * The payment correlation ID is an optional ID used to relate subsequent transactions
     * to an earlier pre-authorization.
     */
    private final String paymentCorrelationId;

    /**
     * The POS receipt number.
     */
    private final Integer referenceNumber;

    /**
     * The only way a Payment is made; the builder passes itself in. Request id and socket mode go
     * by their flags, so an explicitly set value, even null, is kept, and only an unset one gets
     * the default.
     */
    protected Payment(PaymentBuilder builder) {
        requestId = builder.requestIdSet ? builder.requestId : generateRequestId();
        type = builder.type;
        // setType rejects null, but a builder whose setType was never called still holds null, so
        // this check fails the build instead.
        if (type == null) {
            throw new NullPointerException("type is marked non-null but is null");
        }
        amount = builder.amount;
        tipAmount = builder.tipAmount;
        cashBackAmount = builder.cashBackAmount;
        transactionId = builder.transactionId;
        lastReceiptNumber = builder.lastReceiptNumber;
        merchantReference = builder.merchantReference;
        merchantReferenceIdentifier = builder.merchantReferenceIdentifier;
        approvalCode = builder.approvalCode;
        originalTransactionRequestType = builder.originalTransactionRequestType;
        additionalHostData = builder.additionalHostData;
        socketMode = builder.socketModeSet ? builder.socketMode : defaultSocketMode();
        cardCircuit = builder.cardCircuit;
        // Both lists keep the builder's reference with no copy, so later changes to that list show
        // through the Payment.
        eReceiptAdditionalTextRequestList = builder.eReceiptAdditionalTextRequestList;
        additionalReceiptTextRequestList = builder.additionalReceiptTextRequestList;
        posTimestamp = builder.posTimestamp;
        voiceReferralAID = builder.voiceReferralAID;
        paymentCorrelationId = builder.paymentCorrelationId;
        referenceNumber = builder.referenceNumber;
    }


    /**
     * isAmountMissing exempts VOID, GIFT_CARD_BALANCE and ACTIVATE_RECHARGE_GIFT_CARD from needing
     * an amount; every other type requires one.
     */
    public enum PaymentType {
        /**
         * the common payment
         */
        SALE,

        /**
         * the refund operation
         */
        REFUND,

        /**
         * the pre-autorize operation
         */
        PREAUTHORIZATION,

        /**
         * the extended pre-autorize operation
         */
        EXTENDED_PREAUTHORIZATION,

        /**
         * the financial advice operation
         */
        FINANCIAL_ADVICE,

        /**
         * the extended financial advice operation
         */
        EXTENDED_FINANCIAL_ADVICE,
        /**
         * the card circuit payment operation
         */
        CARD_CIRCUIT,

        /**
         * the void operation
         */
        VOID,

        /**
         * the reservation operation
         */
        RESERVATION,
        /**
         * the authorisation by voice operation
         */
        AUTHORISATION_BY_VOICE,
        /**
         * the authorise operation
         */
        AUTHORISE,
        /**
         * the capture operation
         */
        CAPTURE,
        /**
         * to query the balance of a gift card
         */
        GIFT_CARD_BALANCE,
        /**
         * to activate or recharge a gift card
         */
        ACTIVATE_RECHARGE_GIFT_CARD,

    }

    /**
     * Called once per build when no request id was set, so each such Payment gets its own call.
     */
    private static String generateRequestId() {
        return RequestIds.randomId();
    }

    /**
     * Used only when the builder's socket mode flag is unset.
     */
    private static SocketMode defaultSocketMode() {
        return SocketMode.SINGLE;
    }

    /**
     * A static builder method providing access to the builder api.
     *
     * @return the builder instance
     */
    public static PaymentBuilder builder() {
        // A new builder on each call, so builders are not shared between payments.
        return new PaymentBuilderImpl();
    }

    /**
     * The identifier of the current request.
     *
     * @return the request id
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * Returns the vendor specific data, which should be transmitted to the payment host, or null if the payment was created without
     * any additional information.
     *
     * @return the additional data, if available
     */
    public String getAdditionalHostData() {
        return additionalHostData;
    }

    /**
     * Optional request to retrieve custom information from the POS which is printed on the customer receipt.
     *
     * @return the list of requests
     */
    public List getAdditionalReceiptTextRequestList() {
        return additionalReceiptTextRequestList;
    }

    /**
     * The amount of money that is involved in the transaction.
     *
     * @return the amount
     */
    public Money getAmount() {
        return amount;
    }

    /**
     * The approval code of the transaction, if already available.
     *
     * @return the approval code
     */
    public String getApprovalCode() {
        return approvalCode;
    }

    /**
     * The card circuit to be used in the transaction.
     *
     * @return cardCircuit
     **/
    public PaymentMethod getCardCircuit() {
        return cardCircuit;
    }

    /**
     * The card circuit collection request; not available, always {@code null}.
     *
     * @return {@code null}
     **/
    public CardCircuitCollection getCardCircuitCollectionRequest() {
        return null;
    }

    /**
     * The card information; not available, always {@code null}.
     *
     * @return {@code null}
     */
    public CardInformation getCardInformation() {
        return null;
    }

    /**
     * defines cash back amount for EC payments
     *
     * @return cash back amount, may remain null for payments, which don't support cash back
     */
    public Money getCashBackAmount() {
        return cashBackAmount;
    }

    /**
     * Optional request to retrieve custom information from the POS.
     *
     * @return the list of requests
     */
    public List getEReceiptAdditionalTextRequestList() {
        return eReceiptAdditionalTextRequestList;
    }

    /**
     * The German Eichrecht data of the operation; not available, always {@code null}.
     *
     * @return {@code null}
     */
    public GermanEichrecht getGermanEichrecht() {
        return null;
    }

    /**
     * the last receipt number after the last transaction
     *
     * @return the id of the last transaction, otherwise {@code null}
     */
    public String getLastReceiptNumber() {
        return lastReceiptNumber;
    }

    /**
     * A third party reference for this payment, if available.
     *
     * @return the reference
     */
    public String getMerchantReference() {
        return merchantReference;
    }

    /**
     * A merchant specific reference identifier for this payment, if available.
     *
     * @return the reference identifier
     */
    public String getMerchantReferenceIdentifier() {
        return merchantReferenceIdentifier;
    }

    /**
     * The type of the original request, the current operation relates to.
     *
     * @return the original request type
     */
    public TerminalRequestType getOriginalTransactionRequestType() {
        return originalTransactionRequestType;
    }

    /**
     * The payment correlation ID, if available.
     *
     * @return the correlation id or null value
     */
    public String getPaymentCorrelationId() {
        return paymentCorrelationId;
    }

    /**
     * the POS timestamp in format YYYYMMDDhhmmss
     * Format Type AN14
     *
     * @return POS timestamp in format YYYYMMDDhhmmss
     */
    public String getPosTimestamp() {
        return posTimestamp;
    }

    /**
     * Whether the amount is missing or not positive for an operation that needs an amount.
     *
     * @return true if the amount is missing
     */
    public boolean isAmountMissing() {

        // True only for types other than VOID, GIFT_CARD_BALANCE and ACTIVATE_RECHARGE_GIFT_CARD
        // whose Money is null, whose amount is null, or whose amount is zero or less. For example,
        // SALE with 0.00 or REFUND with -5 gives true, SALE with 0.01 gives false, and VOID with
        // no amount gives false. The currency is not looked at.
        return (!(PaymentType.VOID.equals(getType()) || PaymentType.GIFT_CARD_BALANCE.equals(
                getType()) || PaymentType.ACTIVATE_RECHARGE_GIFT_CARD.equals(getType()))
                && (getAmount() == null || getAmount().getAmount() == null || getAmount().getAmount()
                .compareTo(BigDecimal.ZERO) <= 0));

    }

    @Override
    public String toString() {
        // Goes through the getters, so card information, Eichrecht data and the circuit collection
        // request always print as null.
        return "Payment(requestId=" + getRequestId() + ", type=" + getType() + ", amount=" + getAmount()
                + ", tipAmount=" + getTipAmount() + ", cashBackAmount=" + getCashBackAmount()
                + ", transactionId=" + getTransactionId() + ", lastReceiptNumber=" + getLastReceiptNumber()
                + ", merchantReference=" + getMerchantReference()
                + ", merchantReferenceIdentifier=" + getMerchantReferenceIdentifier()
                + ", approvalCode=" + getApprovalCode()
                + ", originalTransactionRequestType=" + getOriginalTransactionRequestType()
                + ", additionalHostData=" + getAdditionalHostData() + ", socketMode=" + getSocketMode()
                + ", cardCircuit=" + getCardCircuit()
                + ", eReceiptAdditionalTextRequestList=" + getEReceiptAdditionalTextRequestList()
                + ", additionalReceiptTextRequestList=" + getAdditionalReceiptTextRequestList()
                + ", germanEichrecht=" + getGermanEichrecht() + ", posTimestamp=" + getPosTimestamp()
                + ", cardInformation=" + getCardInformation() + ", voiceReferralAID=" + getVoiceReferralAID()
                + ", paymentCorrelationId=" + getPaymentCorrelationId()
                + ", cardCircuitCollectionRequest=" + getCardCircuitCollectionRequest()
                + ", referenceNumber=" + getReferenceNumber() + ")";
    }


    /**
     * The POS receipt number (Bon-ID).
     *
     * @return the POS receipt number otherwise {@code null}
     */
    public Integer getReferenceNumber() {
        return referenceNumber;
    }

    /**
     * The socket mode to use for this payment operation.
     *
     * @return the socket mode
     */
    public SocketMode getSocketMode() {
        return socketMode;
    }

    /**
     * The tip, which the operator wants to request from the customer, so that the tip amount can be printed on the receipt
     *
     * @return the tip amount
     */
    public Money getTipAmount() {
        return tipAmount;
    }

    /**
     * The unique transaction identifier, if already available.
     *
     * @return the id of the transaction, otherwise {@code null}
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * the type of the current payment operation
     *
     * @return the type
     */
    public PaymentType getType() {
        return type;
    }

    /**
     * The voice referral AID, if available.
     *
     * @return the AID
     */
    public String getVoiceReferralAID() {
        return voiceReferralAID;
    }

    /**
     * Its private constructor means only Payment code creates instances, through
     * Payment.builder().
     */
    static final class PaymentBuilderImpl extends Payment.PaymentBuilder {
        @Override
        public final Payment build() {
            // Each call makes a new Payment from the current builder state, so one builder can
            // build several payments; an unset request id is generated anew for each.
            return new Payment(this);
        }

        @Override
        protected final Payment.PaymentBuilder self() {
            // Lets the shared setters return the concrete builder for chaining.
            return this;
        }

        private PaymentBuilderImpl() {
            super();
        }
    }

    /**
     * Holds values until build; Payment's constructor reads these private fields directly, which
     * the nesting allows.
     */
    public static abstract class PaymentBuilder {

        /**
         * These flags separate an unset request id from one explicitly set to null; only an unset
         * one gets a generated id.
         */
        private boolean requestIdSet;

        private String requestId;

        private PaymentType type;

        private Money amount;

        private Money tipAmount;

        private Money cashBackAmount;

        private String transactionId;

        private String lastReceiptNumber;

        private String merchantReference;

        private String merchantReferenceIdentifier;

        private String approvalCode;

        private TerminalRequestType originalTransactionRequestType;

        private String additionalHostData;

        private boolean socketModeSet;

        private SocketMode socketMode;

        private PaymentMethod cardCircuit;

        private List eReceiptAdditionalTextRequestList;

        private List additionalReceiptTextRequestList;

        private String posTimestamp;

        private String voiceReferralAID;

        private String paymentCorrelationId;

        private Integer referenceNumber;

        /**
         * Package-private, so subclasses can only be declared in this package.
         */
        PaymentBuilder() {
        }

        /**
         * The amount of money that is involved in the transaction.
         *
         * @param amount {@code mandatory} the amount of the transaction
         */
        public PaymentBuilder setAmount(Money amount) {
            // Not checked here; a missing or non-positive amount is only reported by
            // isAmountMissing on the built Payment.
            this.amount = amount;
            return this.self();
        }

        /**
         * A third party reference for this payment, if available and required. (A delivery number for
         * example)
         *
         * @param merchantReference the reference
         */
        public PaymentBuilder setMerchantReference(String merchantReference) {
            this.merchantReference = merchantReference;
            return this.self();
        }

        /**
         * A merchant specific reference identifier for this payment, if available and required.
         *
         * @param merchantReferenceIdentifier the reference identifier
         */
        public PaymentBuilder setMerchantReferenceIdentifier(String merchantReferenceIdentifier) {
            this.merchantReferenceIdentifier = merchantReferenceIdentifier;
            return this.self();
        }

        /**
         * The unique reference for a payment transaction, if required (for example refund operations)
         *
         * @param transactionId the id of the current transaction
         */
        public PaymentBuilder setTransactionId(String transactionId) {
            this.transactionId = transactionId;
            return this.self();
        }

        /**
         * the type of the current payment operation
         *
         * @param type {@code mandatory} the type of the operation
         */
        public PaymentBuilder setType(PaymentType type) {
            // Rejects null at once; the Payment constructor repeats the check for builders where
            // this was never called.
            if (type == null) {
                throw new NullPointerException("type is marked non-null but is null");
            } else {
                this.type = type;
                return this.self();
            }
        }

        @Override
        public String toString() {
            // Prints null for the three values the builder does not hold, matching
            // Payment.toString.
            return "Payment.PaymentBuilder(requestId$value=" + this.requestId + ", type=" + this.type + ", amount=" + this.amount + ", tipAmount=" + this.tipAmount + ", cashBackAmount=" + this.cashBackAmount + ", transactionId=" + this.transactionId + ", lastReceiptNumber=" + this.lastReceiptNumber + ", merchantReference=" + this.merchantReference + ", merchantReferenceIdentifier=" + this.merchantReferenceIdentifier + ", approvalCode=" + this.approvalCode + ", originalTransactionRequestType=" + this.originalTransactionRequestType + ", additionalHostData=" + this.additionalHostData + ", socketMode$value=" + this.socketMode + ", cardCircuit=" + this.cardCircuit + ", eReceiptAdditionalTextRequestList=" + this.eReceiptAdditionalTextRequestList + ", additionalReceiptTextRequestList=" + this.additionalReceiptTextRequestList + ", germanEichrecht=" + null + ", posTimestamp=" + this.posTimestamp + ", cardInformation=" + null + ", voiceReferralAID=" + this.voiceReferralAID + ", paymentCorrelationId=" + this.paymentCorrelationId + ", cardCircuitCollectionRequest=" + null + ", referenceNumber=" + this.referenceNumber + ")";
        }

        /**
         * Generic vendor specific data, which will transmitted to the payment host.
         * The value of this field is vendor specific and may be null in many cases.
         *
         * @param additionalHostData the additional host data
         */
        public PaymentBuilder setAdditionalHostData(String additionalHostData) {
            this.additionalHostData = additionalHostData;
            return this.self();
        }

        /**
         * build new payment with values form builder
         *
         * @return the new payment instance
         */
        public abstract Payment build();

        /**
         * return the PaymentBuilder instance.
         *
         * @return the implementing PaymentBuilder
         */
        protected abstract PaymentBuilder self();
    }
}
