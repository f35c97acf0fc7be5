/*
 * Keeps receipt text and a device target in a builder. Outside the package, only newBuilder can
 * create the builder, and it shows both fields only through toString.
 */
package app.payment2;

public abstract class AdditionalReceiptText {

    public static AdditionalReceiptTextBuilder newBuilder() {
        return new AdditionalReceiptTextBuilder();
    }

    public static class AdditionalReceiptTextBuilder {

        private String text;
        private String deviceTarget;

        AdditionalReceiptTextBuilder() {
        }

        @Override
        public String toString() {
            return "AdditionalReceiptText.AdditionalReceiptTextBuilder(deviceTarget=" + deviceTarget + ", text=" + text + ")";
        }
    }

}
