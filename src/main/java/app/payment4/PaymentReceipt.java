package app.payment4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import payment.receipt.Barcode;
import payment.receipt.Logo;

/**
 * The payment receipt is a data class that represents the receipt for a given payment.
 */
public class PaymentReceipt {

    /**
     * The formatted text lines of the receipt.
     */
    private List<ReceiptLine> lines;

    /**
     * The customers signature. This may be null, if no signature is available.
     */
    private byte[] signature;

    /**
     * A logo, if available.
     */
    private Logo logo;

    /**
     * A bar code, if available.
     */
    private Barcode barcode;

    /**
     * whether printing is required
     */
    private Boolean printingRequired;

    /**
     * The builder starts with every field null, including the lines.
     */
    public static PaymentReceiptBuilder builder() {
        return new PaymentReceiptBuilder();
    }

    /**
     * Create an Payment receipt instance using the given parameters.
     *
     * @param lines           the formatted text lines of the receipt.
     * @param customerOldSign the customers signature, or {@code null}
     * @param logo            the logo
     * @param qrCode          the qr code as instance of {@link Barcode}.
     * @param printingRequired flag indication whether a printout of the receipt is required
     */
    public PaymentReceipt(
            List<ReceiptLine> lines,
            byte[] customerOldSign,
            Logo logo,
            Barcode qrCode,
            Boolean printingRequired) {
        // Lines and signature are kept by reference; getSignature copies, getLines does not.
        this.lines = lines;
        this.signature = customerOldSign;
        this.logo = logo;
        this.barcode = qrCode;
        this.printingRequired = printingRequired;
    }

    /**
     * @return the bar code, if available
     */
    public Barcode getBarcode() {
        return barcode;
    }

    /**
     * @return the formatted text lines
     */
    public List<ReceiptLine> getLines() {
        return lines;
    }

    /**
     * @return the logo, if available
     */
    public Logo getLogo() {
        return logo;
    }

    /**
     * @return whether printing is required
     */
    public Boolean getPrintingRequired() {
        // May be null, which is distinct from false, when never set.
        return printingRequired;
    }

    /**
     * Return the list of line texts.
     *
     * @return list of strings
     */
    public List<String> getLineTexts() {
        // Builds a new list on each call, so changing it leaves the receipt alone. Lines must not
        // be null, or this throws NullPointerException; toString depends on it too.
        final var ret = new ArrayList<String>();
        for (final var line : lines) {
            ret.add(line.getText());
        }
        return ret;
    }

    /**
     * @return a copy of the customer signature
     *
     * @see #signature
     */
    public byte[] getSignature() {
        // Null stays null; otherwise a copy, so callers cannot alter the stored bytes through it.
        if (this.signature == null) {
            return this.signature;
        }
        return Arrays.copyOf(this.signature, this.signature.length);
    }

    @Override
    public String toString() {
        final List<String> lineTexts = getLineTexts();
        // Arrays.toString prints null for a missing signature. Logo, barcode and the printing flag
        // are left out of the output.
        final String sig = Arrays.toString(signature);
        return "PaymentReceipt{" +
                "lines=" + lineTexts +
                ", customerSignature=" + sig +
                '}';
    }

    public static class PaymentReceiptBuilder {
        private List<ReceiptLine> formattedTextLines;
        private byte[] signature;
        private Logo logo;
        private Barcode barcode;
        private Boolean printingRequired;

        PaymentReceiptBuilder() {
        }

        public PaymentReceipt build() {
            return new PaymentReceipt(this.formattedTextLines, this.signature, this.logo, this.barcode, this.printingRequired);
        }

        public PaymentReceiptBuilder setFormattedTextLines(List<ReceiptLine> formattedTextLines) {
            this.formattedTextLines = formattedTextLines;
            return this;
        }

        /**
         * Wraps each string with SINGLE size in both dimensions and replaces any lines set before;
         * the list must not be null. Whichever of this and setFormattedTextLines runs last wins.
         */
        public PaymentReceiptBuilder setTextLines(List<String> textLines) {
            List<ReceiptLine> lines = new ArrayList<>();
            for (String line : textLines) {
                lines.add(new ReceiptLine(line, LineSize.SINGLE, LineSize.SINGLE));
            }

            formattedTextLines = lines;
            return this;
        }

        public PaymentReceiptBuilder setPrintingRequired(Boolean printingRequired) {
            this.printingRequired = printingRequired;
            return this;
        }

        public PaymentReceiptBuilder setSignature(byte[] signature) {
            this.signature = signature;
            return this;
        }

        @Override
        public String toString() {
            return "PaymentReceipt.PaymentReceiptBuilder(formattedTextLines=" + this.formattedTextLines + ", signature=" + Arrays.toString(this.signature) + ", logo=" + this.logo + ", barcode=" + this.barcode + ", printingRequired=" + this.printingRequired + ")";
        }
    }
}
