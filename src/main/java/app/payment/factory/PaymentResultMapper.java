/*
 * Copies terminal result fields into a TransactionRecord through its builder. toBuilder maps the
 * fields that every TerminalResult exposes. toResult adds the card, merchant and receipt fields
 * that only a StringIds has, while toBaseResult builds from the common fields alone. Both return
 * null for null input.
 */
package app.payment.factory;

import payment.model.TransactionRecord;

import payment.terminal.TerminalResult;

import app.payment4.StringIds;

abstract public class PaymentResultMapper {
    /**
     * The getters land in setters with different names, for example the state value becomes the
     * header and the error code text becomes the label, so record fields and terminal fields do
     * not match by name.
     */
    private static TransactionRecord.TransactionRecordBuilder toBuilder(TerminalResult input) {
        return new TransactionRecord.TransactionRecordBuilder()
                .setHeader(input.getStateValue())
                .setLabel(input.getErrorCodeText())
                .setDescription(input.getErrorTextValue())
                .setIgnoredLimit(input.getTrackingTokenValue())
                .setReference(input.getTerminalIdValue())
                .setIgnoredTag(input.getTransactionTypeValue())
                .setItems(input.getOamServerApplicationList())
                .setTaxes(input.getCardCircuitEntries())
                .setDiscounts(input.getRequestTypeList())
                .setIgnoredOther(input.getTerminalConfigurationResult())
                .setIgnoredConfig(input.getPaymentAuthenticationDetailsValue())
                .setIgnoredCustom(input.getTransactionOverviewResult())
                .setIgnoredFlag(input.getReconciliationResponseValue())
                .setPaymentMethod(input.getPasswordLevel())
                .setPaymentInstrument(input.getPasswordCheck())
                .setSignatures(input.getOpenPreAuthorisationList())
                .setIgnoredResult(input.getAuthorisationType())
                .setApproved(input.isCashbackPossible());
    }

    public static TransactionRecord toResult(StringIds input) {
        if (input == null) {
            return null;
        }
        // Passing a StringIds to toBuilder compiles only because it is a TerminalResult; the extra
        // setters extend the same builder before build. The retrieval reference set here is what
        // PaymentFactory.paymentResult parses to decide success, and the base mapping never sets
        // it.
        return toBuilder(input)
                .setAuthorizationCode(input.getAuthorizationCode())
                .setCard(input.getCard())
                .setTerminalId(input.getTerminalId())
                .setMerchantId(input.getMerchantId())
                .setStan(input.getStan())
                .setCardData(input.getCardData())
                .setReceiptText(input.getReceiptText())
                .setDate(input.getDate())
                .setTime(input.getTime())
                .setCurrencyCode(input.getCurrencyCode())
                .setApprovalCode(input.getApprovalCode())
                .setReferenceNumber(input.getReferenceNumber())
                .setCardType(input.getCardType())
                .setRetrievalReference(input.getRetrievalReference())
                .setMaskedPan(input.getMaskedPan())
                .setTrack2(input.getTrack2())
                .setEmvData(input.getEmvData())
                .build();
    }

    public static TransactionRecord toBaseResult(TerminalResult input) {
        if (input == null) {
            return null;
        }
        return toBuilder(input).build();
    }
}
