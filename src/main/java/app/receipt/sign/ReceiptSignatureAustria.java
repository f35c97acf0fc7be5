/*
 * Signs a receipt that is being finished by building a chained record and a compact JWS and
 * storing the result on the receipt. signReceipt rejects receipts that are already paid, cancelled
 * or signed, and derives a chaining value from the previous signature, or from the cashbox ID for
 * a start receipt. It sums position totals into five record fields by tax rate and encrypts the
 * running cash turnover with AesCtrCodec, or stores a fixed marker when cancelling. It then reads
 * the smartcard serial, certificate and provider ID and has the card sign header.body. The
 * settings for last signature, next sequence number and cash turnover carry state from one call to
 * the next.
 */
package app.receipt.sign;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.smartcards.SmartCard;
import com.brideto.devicedriverlib.smartcards.SmartcardManager;

import app.model.Certificate;
import app.model.ProtocolEntry;
import app.model.RecordType;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;

import app.codec2.AesCtrCodec;
import app.codec2.ReceiptRecord;

import app.util.Message;
import app.util.Utility;

import app.core.AppLog;

import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Declared abstract and holding only a static method, so it is used without an instance.
 */
public abstract class ReceiptSignatureAustria {

    /**
     * Returns an error without signing for the early checks. It returns a warning when the receipt
     * was signed with placeholder bytes because the card failed, and success otherwise. Only a
     * start receipt turns card failures into hard errors.
     */
    public static Message signReceipt(final Receipt receipt, final ReceiptStatus newStatus) {
        // A missing setting is treated like an empty one, meaning no receipt has been signed yet.
        String lastSignature = Setting.RECEIPT_LAST_SIGNATURE.getValue();
        if (lastSignature == null) {
            lastSignature = "";
        }

        // Only receipts that are still open may be signed; finished ones keep the signature they
        // already have.
        if (receipt.getStatusValue() == ReceiptStatus.PAYED_READONLY || receipt.getStatusValue() == ReceiptStatus.CANCELED) {
            AppLog.error("ReceiptSignatureAustria.signReceipt: internal error, receipt is not open!");
            return Message.newError().setText(R.string.txt_receiptSignatureError).appendText("Receipt is not open!");
        }

        if (receipt.getCertificateSignature().length() > 0) {
            AppLog.error("ReceiptSignatureAustria.signReceipt: internal error, receipt is already signed!");
            return Message.newError().setText(R.string.txt_receiptSignatureError).appendText("Receipt is already signed!");
        }

        final ReceiptRecord record = new ReceiptRecord();
        Message errorMessage;

        // build signature record
        record.userId = Setting.CASHBOX_ID.getValue();
        // This sequence number goes into the record and into the encryption counter below, and it
        // is incremented only at the end of a completed signing.
        record.sequenceNumber = Setting.RECEIPT_NUMBER_NEXT_SIGN.getLong();
        record.timestamp = receipt.getDateTime();

        boolean signGuiError = false;
        boolean isStartReceipt = false;
        // Chaining-Value
        try {
            // A start receipt needs no previous signature, signature status 1, a net sum of 0, and
            // must not be a cancellation. It chains to the cashbox ID instead of a previous
            // signature.
            if (lastSignature.length() == 0
                    && receipt.getSignatureStatus() == 1
                    && receipt.getAmountSumNetValue() == 0
                    && newStatus != ReceiptStatus.CANCELED) { // here we have a start receipt
                isStartReceipt = true;

                lastSignature = Setting.CASHBOX_ID.getValue();
                // The reset is written immediately, before any later check can return an error.
                Setting.TURNOVER_CASH_SUM_SIGN.setDoubleValue(0); // reset cash sum
            } else if (lastSignature.length() == 0) {
                // Without a previous signature, any receipt other than a start receipt is refused.
                return Message.newError().setText(R.string.txt_startReceiptMissing);
            } else {
                isStartReceipt = false;
            }
            // Chaining-Value: start receipt = cashbox ID, all following receipts = signature of the previous receipt

            // sha256(old_JWS_Signature_whole_string)
            final MessageDigest md;
            // The chaining value is SHA-256 over the previous signed string, in the platform
            // default encoding. Only the first 8 of the 32 digest bytes are kept and then
            // base64-encoded.
            md = MessageDigest.getInstance("SHA-256");
            final byte[] signatureByteArray = lastSignature.getBytes();
            md.update(signatureByteArray);
            final byte[] hash = md.digest();
            final byte[] chainingValue = new byte[8];
            System.arraycopy(hash, 0, chainingValue, 0, 8);
            record.status = Utility.base64Encode(chainingValue, false);
        } catch (NoSuchAlgorithmException e) {
            AppLog.error("ReceiptSignatureAustria.signReceipt: MessageDigest NoSuchAlgorithmException SHA-256");
            return Message.newError().setText(R.string.txt_receiptSignatureError).appendText("MessageDigest NoSuchAlgorithmException");
        }

        if (newStatus == ReceiptStatus.CANCELED) {
            // A cancellation stores this fixed encoded marker instead of an encrypted turnover,
            // and at the end its amount is not added to the turnover.
            record.paymentType = Utility.base64Encode("STO".getBytes(), false); // replacement for empty encrypted cash
        } else {

            // Map final price to tax percentages
            try {
                // TAX_PERCENTAGES is a semicolon-separated list. Any of the four slots that is
                // missing becomes -1, which no non-negative rate matches.
                final String[] taxPercentages = Setting.TAX_PERCENTAGES.getValue().split(";");
                final double tax1;
                final double tax2;
                final double tax3;
                final double tax4;
                tax1 = taxPercentages.length > 0 ? Double.parseDouble(taxPercentages[0]) : -1;
                tax2 = taxPercentages.length > 1 ? Double.parseDouble(taxPercentages[1]) : -1;
                tax3 = taxPercentages.length > 2 ? Double.parseDouble(taxPercentages[2]) : -1;
                tax4 = taxPercentages.length > 3 ? Double.parseDouble(taxPercentages[3]) : -1;

                // Only positions that are neither cancelled nor deleted and have posType 0 count.
                // Each one adds getTotalGross() plus getTotalGrossPrice() to one record field.
                for (ReceiptPosition receiptPosition : receipt.getPositions()) {

                    if (receiptPosition.getStatus() != ReceiptStatus.CANCELED &&
                            receiptPosition.getStatus() != ReceiptStatus.DELETED &&
                            receiptPosition.getPosType() == 0) {

                        // Exact double comparison, with 0% checked first. For "20;10", a 20%
                        // position with 8.00 and 2.00 adds 10.00 to netAmount, a 10% one goes to
                        // taxAmount, and a 13% one returns the error below.
                        if (receiptPosition.getTaxPercentage() == 0) {
                            record.discountAmount += receiptPosition.getTotalGross() + receiptPosition.getTotalGrossPrice();

                        } else if (receiptPosition.getTaxPercentage() == tax1) {
                            record.netAmount += receiptPosition.getTotalGross() + receiptPosition.getTotalGrossPrice();

                        } else if (receiptPosition.getTaxPercentage() == tax2) {
                            record.taxAmount += receiptPosition.getTotalGross() + receiptPosition.getTotalGrossPrice();

                        } else if (receiptPosition.getTaxPercentage() == tax3) {
                            record.grossAmount += receiptPosition.getTotalGross() + receiptPosition.getTotalGrossPrice();

                        } else if (receiptPosition.getTaxPercentage() == tax4) {
                            record.tipAmount += receiptPosition.getTotalGross() + receiptPosition.getTotalGrossPrice();

                        } else {
                            // The error names the receipt number, the position text cut to 20
                            // characters plus "...", and the rate rounded to two decimals.
                            return Message.newError().setText(
                                    ContextManager.getString(R.string.txt_taxErrorNoMatchingTaxes).
                                            replace("$1", receipt.getReceiptNumber()).
                                            replace("$2", receiptPosition.getPosTextShort().length() <= 20 ? receiptPosition.getPosTextShort() :
                                                    receiptPosition.getPosTextShort().substring(0, 20) + "...").
                                            replace("$3", Utility.formatRounded(
                                                    receiptPosition.getTaxPercentage(), 2,
                                                    Utility.UP_TO_TWO_DECIMAL_FORMAT) + "%"));
                        }
                    }
                }
            } catch (Exception e) {
                // Catches number parsing failures in the tax list as well as anything else thrown
                // while summing.
                AppLog.error("ReceiptSignatureAustria.signReceipt: exception during parse taxes");
                return Message.newError().setText(R.string.txt_receiptSignatureError).appendText("Cannot read tax values!");
            }

            // 128-bit counter block filled from a hash of the cashbox ID and sequence number.
            final byte[] counter = new byte[128 / 8];

            // initial counter: first 16 bytes of SHA256(user-id + sequence-number)
            try {
                // The ID and number are concatenated without a separator, for example "K1" and 42
                // give "K142". Its UTF-8 SHA-256 digest supplies the first 16 bytes.
                final String source = record.userId + Long.toString(record.sequenceNumber);
                final MessageDigest objsha = MessageDigest.getInstance("SHA-256");
                final byte[] krypto = objsha.digest(source.getBytes(/*encoding*/"UTF-8"));
                System.arraycopy(krypto/*input*/, 0, counter/*output*/, 0, 16);
            } catch (NoSuchAlgorithmException e) {
                AppLog.error("ReceiptSignatureAustria.signReceipt: MessageDigest NoSuchAlgorithmException!");
                return Message.newError().setText(R.string.txt_receiptSignatureError).appendText("MessageDigest NoSuchAlgorithmException SHA-256");
            } catch (UnsupportedEncodingException e) {
                AppLog.error("ReceiptSignatureAustria.signReceipt: UnsupportedEncodingException!");
                return Message.newError().setText(R.string.txt_receiptSignatureError).appendText("UnsupportedEncodingException");
            }

            // 256 bit AES key of this cashbox
            if (Setting.SECRET_AES_KEY_BASE64.getValue().length() == 0) {
                // Generate Key (Init it only once)
                try {
                    final KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                    keyGen.init(256);
                    final SecretKey secretKey = keyGen.generateKey();
                    final byte[] cryptoKey = secretKey.getEncoded();
                    Setting.SECRET_AES_KEY_BASE64.setValue(Utility.base64Encode(cryptoKey, false));
                } catch (Exception e) {
                    AppLog.error("ReceiptSignatureAustria.signReceipt: KeyGenerator NoSuchAlgorithmException!");
                    return Message.newError().setText(R.string.txt_receiptSignatureError).appendText("KeyGenerator NoSuchAlgorithmException!");
                }
            }

            SecretKeySpec key;
            try {
                // The key is decoded from the setting on each call, including the call that has
                // just generated it.
                final byte[] cryptoKey = Utility.base64Decode(Setting.SECRET_AES_KEY_BASE64.getValue(), false);
                key = new SecretKeySpec(cryptoKey, "AES");
            } catch (Exception e) {
                AppLog.error("ReceiptSignatureAustria.signReceipt: error restoring AES key!");
                return Message.newError().setText(R.string.txt_receiptSignatureError).appendText("Cannot restore AES key!");
            }


            // Encryption of the total cash turnover, including
            // the current receipt.
            try {
                final double taxCurrentCashReceipt = Setting.TURNOVER_CASH_SUM_SIGN.getDoubleValue();
                // Turnover is kept in cents after adding this receipt. For example, 12.30 plus
                // 4.50 times 100 gives 1680.0000000000002 in double arithmetic, and rounding
                // yields 1680.
                final long cashStocks = Math.round((taxCurrentCashReceipt + receipt.getAmountSumGross()) * 100);
                record.paymentType = AesCtrCodec.encryptCounter(counter, cashStocks, key);
            } catch (Exception e) {
                AppLog.error("ReceiptSignatureAustria.signReceipt: AESUtil.encryptCTR Exception " + e.getClass().toString());
                return Message.newError().setText(R.string.txt_receiptSignatureError).appendText("AESUtil.encryptCTR Exception" + e.getClass().toString());
            }
        }

        String cardSerialNumber = "";

        AppLog.debug("ReceiptSignatureAustria.signReceipt: getSmartcardDriver...");
        // Driver type and address both come from settings.
        final SmartCard smartcard = SmartcardManager.getSmartcardDriver(Setting.SMARTCARD_DRIVER.getValue(), Setting.SMARTCARD_ADDRESS.getValue());
        // From here on, a card failure aborts only a start receipt. Other receipts continue with
        // signGuiError set and keep a warning to return.
        if (SmartcardManager.getLastStatus().isError() || smartcard == null) {
            if (isStartReceipt) {
                return Message.newError().setText(R.string.txt_smartcardError).append(SmartcardManager.getLastStatus());
            }
            signGuiError = true;
            errorMessage = Message.newWarning().setText(R.string.txt_smartcardError).appendText(SmartcardManager.getLastStatus().getMessage());
        } else {
            errorMessage = null;
        }

        // determine smartcard serial number and certificate
        Certificate certificate = Certificate.EMPTY;
        if (!signGuiError) {
            AppLog.debug("ReceiptSignatureAustria.signReceipt: call smartcard driver getSmartcardSerialNumberHex()...");
            cardSerialNumber = smartcard.getCardSerialNumber();
            if (smartcard.getDeviceStatus().isError()) {
                AppLog.error("ReceiptSignatureAustria.signReceipt: error reading smartcard serial number. " + smartcard.getDeviceStatus().getMessage());
                if (isStartReceipt) {
                    return Message.newError().setText(R.string.txt_smartcardError).append(smartcard.getDeviceStatus());
                }
                signGuiError = true;
                errorMessage = Message.newWarning().setText(R.string.txt_smartcardError).appendText(smartcard.getDeviceStatus().getMessage());
            }
        }

        if (!signGuiError) {
            // try to find the known certificate
            certificate = Certificate.findByCardSerialNumber(cardSerialNumber);

            // If not, read the certificate from the smartcard
            if (certificate == null || certificate.getId() == -1) {
                try {
                    AppLog.debug("ReceiptSignatureAustria.signReceipt: call smartcard driver getCertificate()...");
                    final ByteArrayOutputStream cardData = smartcard.getCertificate();

                    // The card data is used only if it is non-empty and the card reports no error.
                    if (cardData != null && cardData.size() != 0 && !smartcard.getDeviceStatus().isError()) {
                        final InputStream is = new ByteArrayInputStream(cardData.toByteArray());
                        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        // The data is parsed only to get the serial number; the stored certificate
                        // is the raw card bytes, base64-encoded.
                        final X509Certificate cert = (X509Certificate) cf.generateCertificate(is);

                        certificate = Certificate.createNew();
                        certificate.setCardSerialNumber(cardSerialNumber);
                        certificate.setCertificateSerialNumber(cert.getSerialNumber().toString());
                        certificate.setCertificate(Utility.base64Encode(cardData.toByteArray(), false));
                    } else {
                        AppLog.error("ReceiptSignatureAustria.signReceipt: error reading smartcard certificate. " + smartcard.getDeviceStatus().getMessage());
                        if (isStartReceipt) {
                            return Message.newError().setText(R.string.txt_smartcardError).append(smartcard.getDeviceStatus());
                        }
                        signGuiError = true;
                        errorMessage = Message.newWarning().setText(R.string.txt_smartcardError).appendText(smartcard.getDeviceStatus().getMessage());
                    }
                } catch (CertificateException e) {
                    AppLog.error("ReceiptSignatureAustria.signReceipt: error reading smartcard certificate (2). " + smartcard.getDeviceStatus().getMessage());
                    if (isStartReceipt) {
                        return Message.newError().setText(R.string.txt_smartcardError).append(smartcard.getDeviceStatus());
                    }
                    signGuiError = true;
                    errorMessage = Message.newWarning().setText(R.string.txt_smartcardError).appendText(smartcard.getDeviceStatus().getMessage());
                    // A null certificate also sets signGuiError below, and the receipt is then
                    // stored with Certificate.EMPTY's ID.
                    certificate = null;
                }
            }

            if (certificate != null) {
                // The record's currency field holds the certificate serial number in hex.
                record.currency = certificate.getCertificateSerialNumberHex();
            } else {
                signGuiError = true;
            }
        }

        String serialNumber = null;
        // The provider ID is read whenever a driver exists, even after an earlier card failure.
        if (smartcard != null) {
            AppLog.debug("ReceiptSignatureAustria.signReceipt: call smartcard driver getCertificationProviderID()...");
            serialNumber = smartcard.getCertificationProviderID();
        }
        // A missing provider ID falls back to a fixed value and also marks the signing as failed.
        if (serialNumber == null || serialNumber.length() == 0) {
            serialNumber = "AT1";
            signGuiError = true;
        }
        record.terminalId = "R1-" + serialNumber;

        // Standard Header {"alg":"ES256"}
        final String jwsHeader = "{\"alg\":\"ES256\"}";
        // Fixed JWS header naming ES256.
        final String header = Utility.base64Encode(jwsHeader.getBytes(), true);

        // <JWS Body> ::= <b64 Beleg-JSON-String>
        // Punkt als Trenner
        final String jwsBody = Utility.base64Encode(record.serialize().getBytes(), true);
        final String dataToSign = header + "." + jwsBody;
        //<JWS Signature> ::= <b64 signature(<JWS Body>)>
        byte[] signaturRs = null;

        if (!signGuiError) {
            AppLog.debug("ReceiptSignatureAustria.signReceipt: call smartcard driver createSignature()...");
            // The card signs the whole header.body text using the PIN from settings.
            final ByteArrayOutputStream signedInRawData = smartcard.createSignature(dataToSign, Setting.SMARTCARD_PIN.getValue());
            if (!smartcard.getDeviceStatus().isError() && signedInRawData != null && signedInRawData.size() != 0) {
                signaturRs = signedInRawData.toByteArray();
            } else {
                if (isStartReceipt) {
                    AppLog.error("ReceiptSignatureAustria.signReceipt: error when signing start receipt. " + smartcard.getDeviceStatus().getMessage());
                    return Message.newError().setText(R.string.txt_smartcardError).append(smartcard.getDeviceStatus());
                }
                errorMessage = Message.newWarning().setText(R.string.txt_smartcardError).appendText(smartcard.getDeviceStatus().getMessage());
                signGuiError = true;
            }
        }

        // On any failure the fixed text's bytes stand in for the signature and a protocol entry is
        // recorded for the receipt.
        if (signGuiError) {
            final String smartcardErrorText = "Sicherheitseinrichtung ausgefallen";
            signaturRs = smartcardErrorText.getBytes();
            ProtocolEntry.insert3(RecordType.RECEIPT, receipt.getId(), receipt.getReceiptNumber(), ContextManager.getString(R.string.txt_smartcardError));
        }


        // The compact JWS header.body.signature is assembled on every path, including with
        // placeholder bytes.
        final String signedData = header + "." + jwsBody + "." + Utility.base64Encode(signaturRs, true);
        // State 101 marks a failed card signature; otherwise 1 marks a start receipt and 2 any
        // other receipt.
        final int receiptSignatureState = signGuiError ? 101 : (isStartReceipt ? 1 : 2);
        receipt.setCertificate(signedData, receiptSignatureState, (certificate != null ? certificate : Certificate.EMPTY).getId());

        // The next receipt chains to this string, including a placeholder one, and the sequence
        // number advances in either case.
        Setting.RECEIPT_LAST_SIGNATURE.setValue(signedData); // Set signature for the next Receipt
        final Setting setting = Setting.RECEIPT_NUMBER_NEXT_SIGN;
        setting.setLongValue(setting.getLong() + 1); // increase the signed receipts counter by one

        // Cancelled and deleted receipts do not add to the turnover that later receipts encrypt.
        if ((newStatus != ReceiptStatus.CANCELED) && (newStatus != ReceiptStatus.DELETED)) {
            Setting.TURNOVER_CASH_SUM_SIGN.setDoubleValue(Setting.TURNOVER_CASH_SUM_SIGN.getDoubleValue() + receipt.getAmountSumGross());
        }

        // The receipt is already signed at this point; the warning only reports that the card
        // failed.
        if (errorMessage != null) {
            return errorMessage;
        }
        return Message.newSuccess();
    }
}
