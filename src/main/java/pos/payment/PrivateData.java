/*
 * Holds a message's private data block: receipt, host, contact, password, approval, tax and
 * configuration details, plus an optional merchandise tag and data pair. Instances come from the
 * long constructor, usually through PrivateDataBuilder, and two fields can be changed afterwards
 * by chainable with-methods. XmlMessageCodec registers this class with a ClassBinding for its XML
 * mapping.
 */
package pos.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nfc.NfcData;

public class PrivateData implements CertificateTable {
    /**
     * These initial empty lists are replaced by whatever the constructor receives, null included.
     */
    private List oamServerApplications = new ArrayList<>();
    private List processingUnits = new ArrayList<>();
    private MerchandiseDataContainer merchandiseDataContainer;
    private String lastReceiptNumber;
    private String additionalHostData;
    private String callTMS;
    private String factorySettings;
    private String type;
    private String terminalID;
    private String availableLanguages;
    /**
     * The one public field, so outside code can read or replace it directly.
     */
    public CardCircuitCollection cardCircuitCollection;
    private String merchantEmailAddress;
    private String customerEmailAddress;
    private String voiceReferralAID;
    private List additionalText;
    private String paymentCorrelationId;
    protected BigDecimal reducedTaxAmount;
    private String prepaidCard;
    private String serialNumber;
    private String passwordLevel;
    private String passwordCheck;
    /**
     * Boolean wrappers, so null (not given) stays distinct from false.
     */
    private Boolean partialApprovalAllowed;
    private Boolean cashbackPossible;
    protected String externalTransactionAid;
    protected String originalTransactionType;
    private Map terminalConfigurationData;

    /**
     * Stores each kept argument by reference, lists and map included, so later changes the caller
     * makes to those collections show up in this object.
     */
    public PrivateData(CardCircuits cardRead, MerchandiseDataContainer merchandiseDataContainer,
                       String lastReceiptNumber, String additionalHostData, String callTMS, String factorySettings,
                       List oamServerApplications, String type, String terminalID, String availableLanguages,
                       List processingUnits, CardCircuitCollection cardCircuitCollection, RequestTypes requestTypes,
                       String merchantEmailAddress, String customerEmailAddress, String voiceReferralAID,
                       List additionalText, String paymentCorrelationId, NfcData nfcData, BigDecimal reducedTaxAmount,
                       String prepaidCard, String serialNumber, String passwordLevel, String passwordCheck,
                       Boolean partialApprovalAllowed, Boolean cashbackPossible,
                       String externalTransactionAid, String originalTransactionType, Map terminalConfigurationData) {
        new HashMap<>();
        this.merchandiseDataContainer = merchandiseDataContainer;
        this.lastReceiptNumber = lastReceiptNumber;
        this.additionalHostData = additionalHostData;
        this.callTMS = callTMS;
        this.factorySettings = factorySettings;
        this.oamServerApplications = oamServerApplications;
        this.type = type;
        this.terminalID = terminalID;
        this.availableLanguages = availableLanguages;
        this.processingUnits = processingUnits;
        this.cardCircuitCollection = cardCircuitCollection;
        this.merchantEmailAddress = merchantEmailAddress;
        this.customerEmailAddress = customerEmailAddress;
        this.voiceReferralAID = voiceReferralAID;
        this.additionalText = additionalText;
        this.paymentCorrelationId = paymentCorrelationId;
        this.reducedTaxAmount = reducedTaxAmount;
        this.prepaidCard = prepaidCard;
        this.serialNumber = serialNumber;
        this.passwordLevel = passwordLevel;
        this.passwordCheck = passwordCheck;
        this.partialApprovalAllowed = partialApprovalAllowed;
        this.cashbackPossible = cashbackPossible;
        this.externalTransactionAid = externalTransactionAid;
        this.originalTransactionType = originalTransactionType;
        this.terminalConfigurationData = terminalConfigurationData;
    }

    public static PrivateDataBuilder builder() {
        return new PrivateDataBuilder();
    }

    /**
     * Mutates this instance and returns it, so it can be chained after build(); a null argument
     * clears the value.
     */
    public PrivateData withExternalTransactionAid(String externalTransactionAid) {
        this.externalTransactionAid = externalTransactionAid;
        return this;
    }

    /**
     * Same in-place chaining as withExternalTransactionAid, for the original transaction type.
     */
    public PrivateData withOriginalTransactionType(String originalTransactionType) {
        this.originalTransactionType = originalTransactionType;
        return this;
    }

    /**
     * Collects values and hands all of them to the PrivateData constructor in build(). Fields
     * without a with-method here, such as callTMS, type, terminalID or serialNumber, are set by
     * nothing in this builder and so reach the constructor as null.
     */
    public static class PrivateDataBuilder {
        private MerchandiseDataContainer merchandiseDataContainer;
        private String lastReceiptNumber;
        private String additionalHostData;
        private String callTMS;
        private String factorySettings;
        private List oamServerApplications;
        private String type;
        private String terminalID;
        private String availableLanguages;
        private List processingUnits;
        private CardCircuitCollection cardCircuitCollection;
        private String merchantEmailAddress;
        private String customerEmailAddress;
        private String voiceReferralAID;
        private List additionalText;
        private String paymentCorrelationId;
        private BigDecimal reducedTaxAmount;
        private String prepaidCard;
        private String serialNumber;
        private String passwordLevel;
        private String passwordCheck;
        private Boolean partialApprovalAllowed;
        private Boolean cashbackPossible;
        private String externalTransactionAid;
        private String originalTransactionType;
        private Map terminalConfigurationData;

        /**
         * Package-private, so outside code starts a builder through PrivateData.builder().
         */
        PrivateDataBuilder() {
        }

        public PrivateDataBuilder withAdditionalHostData(String additionalHostData) {
            this.additionalHostData = additionalHostData;
            return this;
        }

        public PrivateDataBuilder withAdditionalText(List additionalText) {
            this.additionalText = additionalText;
            return this;
        }

        public PrivateData build() {
            // Passes null for cardRead, requestTypes and nfcData, which the builder has no fields
            // for; each call makes a new PrivateData holding the builder's own list and map
            // references, so two builds share those collections.
            return new PrivateData(null, merchandiseDataContainer, lastReceiptNumber, additionalHostData, callTMS,
                    factorySettings, oamServerApplications, type, terminalID, availableLanguages, processingUnits,
                    cardCircuitCollection, null, merchantEmailAddress, customerEmailAddress, voiceReferralAID,
                    additionalText, paymentCorrelationId, null, reducedTaxAmount, prepaidCard, serialNumber,
                    passwordLevel, passwordCheck, partialApprovalAllowed, cashbackPossible, externalTransactionAid,
                    originalTransactionType, terminalConfigurationData);
        }

        public PrivateDataBuilder withCustomerEmailAddress(String customerEmailAddress) {
            this.customerEmailAddress = customerEmailAddress;
            return this;
        }

        public PrivateDataBuilder withLastReceiptNumber(String lastReceiptNumber) {
            this.lastReceiptNumber = lastReceiptNumber;
            return this;
        }

        public PrivateDataBuilder withMerchandiseDataContainer(MerchandiseDataContainer merchandiseDataContainer) {
            this.merchandiseDataContainer = merchandiseDataContainer;
            return this;
        }

        public PrivateDataBuilder withMerchantEmailAddress(String merchantEmailAddress) {
            this.merchantEmailAddress = merchantEmailAddress;
            return this;
        }

        public PrivateDataBuilder withPartialApprovalAllowed(Boolean partialApprovalAllowed) {
            this.partialApprovalAllowed = partialApprovalAllowed;
            return this;
        }

        public PrivateDataBuilder withPasswordLevel(String passwordLevel) {
            this.passwordLevel = passwordLevel;
            return this;
        }

        public PrivateDataBuilder withPaymentCorrelationId(String paymentCorrelationId) {
            this.paymentCorrelationId = paymentCorrelationId;
            return this;
        }

        public PrivateDataBuilder withVoiceReferralAID(String voiceReferralAID) {
            this.voiceReferralAID = voiceReferralAID;
            return this;
        }

        @Override
        public String toString() {
            // Prints null for cardRead, requestTypes and nfcData to match what build() passes.
            return "DefaultPrivateData.DefaultPrivateDataBuilder(cardRead=" + null + ", merchandiseDataContainer=" + merchandiseDataContainer
                    + ", lastReceiptNumber=" + lastReceiptNumber + ", additionalHostData=" + additionalHostData + ", callTMS=" + callTMS
                    + ", factorySettings=" + factorySettings + ", oamServerApplications=" + oamServerApplications + ", type=" + type + ", terminalID=" + terminalID
                    + ", availableLanguages=" + availableLanguages + ", processingUnits=" + processingUnits + ", cardCircuitCollection=" + cardCircuitCollection
                    + ", requestTypes=" + null + ", merchantEmailAddress=" + merchantEmailAddress + ", customerEmailAddress=" + customerEmailAddress
                    + ", voiceReferralAID=" + voiceReferralAID + ", additionalText=" + additionalText + ", paymentCorrelationId=" + paymentCorrelationId + ", nfcData="
                    + null + ", reducedTaxAmount=" + reducedTaxAmount + ", prepaidCard=" + prepaidCard + ", serialNumber=" + serialNumber
                    + ", passwordLevel=" + passwordLevel + ", passwordCheck=" + passwordCheck + ", partialApprovalAllowed=" + partialApprovalAllowed
                    + ", cashbackPossible=" + cashbackPossible + ", externalTransactionAid=" + externalTransactionAid + ", originalTransactionType=" + originalTransactionType
                    + ", terminalConfigurationData=" + terminalConfigurationData + ")";
        }
    }

    /**
     * Public mutable pair of a merchandise tag and its data; the constructor is package-private,
     * so code elsewhere creates it through builder().
     */
    public static class MerchandiseDataContainer {
        public String merchandiseTag;
        public String merchandiseData;

        MerchandiseDataContainer(String merchandiseTag, String merchandiseData) {
            this.merchandiseTag = merchandiseTag;
            this.merchandiseData = merchandiseData;
        }

        public static MerchandiseDataContainerBuilder builder() {
            return new MerchandiseDataContainerBuilder();
        }

        public static class MerchandiseDataContainerBuilder {
            private String merchandiseTag;
            private String merchandiseData;

            MerchandiseDataContainerBuilder() {
            }

            public MerchandiseDataContainer build() {
                // A tag or data never set is passed on as null.
                return new MerchandiseDataContainer(merchandiseTag, merchandiseData);
            }

            public String toString() {
                return "DefaultPrivateData.MerchandiseDataContainer.MerchandiseDataContainerBuilder(merchandiseTag=" + merchandiseTag + ", merchandiseData=" + merchandiseData + ")";
            }

            public MerchandiseDataContainerBuilder withMerchandiseData(String merchandiseData) {
                this.merchandiseData = merchandiseData;
                return this;
            }

            public MerchandiseDataContainerBuilder withMerchandiseTag(String merchandiseTag) {
                this.merchandiseTag = merchandiseTag;
                return this;
            }
        }

    }

    /**
     * Empty abstract type naming the constructor's first parameter; build() passes null for it.
     */
    public static abstract class CardCircuits {
    }
}
