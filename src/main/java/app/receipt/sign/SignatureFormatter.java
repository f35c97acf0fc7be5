/*
 * Hooks receipt signing into the receipt lifecycle and turns stored signatures into printable
 * text. Once refresh registers it as Receipt's event listener, createResult signs a receipt
 * through ReceiptSignatureAustria when it becomes paid or cancelled, and refuses to reopen a
 * finished receipt. buildText turns a stored compact JWS into payload text plus re-encoded
 * signature for QR codes, and getItems offers a single DepExport. A shared instance, created on
 * first use, is available through getInstance.
 */
package app.receipt.sign;

import com.brideto.cashbox.samposone.R;

import app.model.Receipt;
import app.model.ReceiptHandler;

import app.settings2.SettingsProvider;

import app.core.AppLog;

import app.util.Message;
import app.util.Utility;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.devices.printing.ReceiptStatus;

public class SignatureFormatter extends SettingsProvider implements ReceiptHandler {

    /**
     * The instance is created when this holder class is first loaded, which happens on the first
     * getInstance call.
     */
    private static abstract class InstanceHolder {
        private static final SignatureFormatter INSTANCE = new SignatureFormatter();

        static SignatureFormatter getInstance() {
            return INSTANCE;
        }
    }

    /**
     * LITERAL makes the dot match only a period, not any character as it would in a regex.
     */
    private static final Pattern DOT_PATTERN = Pattern.compile(".", Pattern.LITERAL);

    public static SignatureFormatter getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Input must have exactly three dot-separated parts. Any other input, including null or empty,
     * yields an empty string.
     */
    private static String formatJws(String signature) {
        if (signature != null && signature.length() != 0) {
            final String[] signatureParts = DOT_PATTERN.split(signature);
            if (signatureParts.length != 3) {
                AppLog.warnTagged("Speedy", "prepareSignatureForOutput: Signature " + signature + " is not a JWS compact representation!! Stop output processing!");
                return "";
            }
            // The signature part is decoded with one base64 flag setting and re-encoded with the
            // other.
            signatureParts[2] = Utility.base64Encode(Utility.base64Decode(signatureParts[2], true), false);
            // The body is decoded to ASCII text and joined to the signature with an underscore,
            // the separator DepExport splits on.
            signatureParts[1] = new String(Utility.base64Decode(signatureParts[1], true), StandardCharsets.US_ASCII);
            return signatureParts[1] + "_" + signatureParts[2];
        }
        return "";
    }

    @Override
    public void handleCreated(final Receipt receipt) {
    }

    @Override
    public String buildText(final String cashboxId, final long certificateId, final String certificate, final Receipt.ReceiptCodeType receiptCodeType) {
        switch (receiptCodeType) {

            case QRCODE:
                // Only QR codes get the reformatted text; protocol output keeps the stored string
                // as is.
                return formatJws(certificate);
            case PROTOCOL:
                return certificate;
            case LINK:
            case OCR:
            case TEXT:
                return "";
            default:
                AppLog.errorTagged("Speedy", "prepareSignatureForOutput: unsupported output type " + receiptCodeType.name());
        }
        return "";
    }

    @Override
    public Message createResult(final Receipt receipt, final ReceiptStatus newStatus) {
        // Sollte der Archiv-Kassenbon bereits verarbeitet oder storniert sein, soll der Beleg nicht mehr geöffnet werden können.
        final ReceiptStatus status = receipt.getStatusValue();
        // Reopening a paid or cancelled receipt is refused before anything is signed.
        if (status == ReceiptStatus.PAYED_READONLY || receipt.getStatusValue() == ReceiptStatus.CANCELED) {
            if(newStatus == ReceiptStatus.OPEN) {
                return Message.newError().setText(R.string.txt_receiptReopenNotAllowed);
            }
        }

        // Signing happens only on the transition to paid or cancelled; every other status change
        // succeeds unchanged.
        if (newStatus == ReceiptStatus.PAYED_READONLY || newStatus == ReceiptStatus.CANCELED) {
            return ReceiptSignatureAustria.signReceipt(receipt, newStatus);
        } else {
            return Message.newSuccess();
        }
    }

    @Override
    public void onFinished(final Receipt receipt) {
    }

    @Override
    public void onCancelled(final Receipt receipt) {
    }

    @Override
    public Message createPage(final boolean demo) {
        return Message.empty();
    }

    @Override
    public void refresh() {
        // Registers this object to receive receipt events; unregister clears the listener again.
        Receipt.setEventListener(this);
    }

    @Override
    public List getItems() {
        final List items = new ArrayList<>();

        items.add(new DepExport());

        return items;
    }

    @Override
    public List getActions() {
        return null;
    }

    @Override
    public Message getOverview() {
        return Message.empty();
    }

    public void unregister() {
        Receipt.setEventListener(null);
    }

}
