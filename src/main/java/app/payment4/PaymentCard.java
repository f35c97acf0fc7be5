/*
 * Holds card data as plain strings: the circuit, the PAN, its hash and the expiry date. The
 * constructor is private, so PaymentCardBuilder is the only way to make a card. Each setter stores
 * one value and returns the same builder, so calls can be chained. build copies the four values
 * the builder holds at that moment into a new card, and any value left unset stays null. The card
 * has no getters, so toString is its only output.
 */
package app.payment4;

/**
 * The Credit Card entity holds all data of a Credit Card
 */
public class PaymentCard {

    /**
     * The card circuit
     */
    private String cardCircuit;

    /**
     * The personal account number (PAN)
     */
    private String pan;

    /**
     * The hash value of the PAN
     */
    private String panHash;

    /**
     * The expiry date
     */
    private String expiryDate;


    public static PaymentCardBuilder builder() {
        return new PaymentCardBuilder();
    }

    @Override
    public String toString() {
        return "PaymentCard{" +
                "cardCircuit=" + cardCircuit +
                ", pan='" + pan + '\'' +
                ", panHash='" + panHash + '\'' +
                ", expiryDate='" + expiryDate + '\'' +
                '}';
    }

    /**
     * Private, so builder() followed by build() is the only way to create an instance.
     */
    private PaymentCard(String cardCircuit, String pan, String panHash, String expiryDate) {
        this.cardCircuit = cardCircuit;
        this.pan = pan;
        this.panHash = panHash;
        this.expiryDate = expiryDate;
    }

    public static class PaymentCardBuilder {
        private String cardCircuit;
        private String pan;
        private String panHash;
        private String expiryDate;

        /**
         * Package-private, so code outside app.payment4 can get a builder only through
         * PaymentCard.builder().
         */
        PaymentCardBuilder() {
        }

        /**
         * build may be called again after further setter calls, and each call returns a new,
         * separate card.
         */
        public PaymentCard build() {
            return new PaymentCard(this.cardCircuit, this.pan, this.panHash, this.expiryDate);
        }

        public PaymentCardBuilder setCardCircuit(String cardCircuit) {
            this.cardCircuit = cardCircuit;
            return this;
        }

        public PaymentCardBuilder setExpiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
            return this;
        }

        public PaymentCardBuilder setPan(String pan) {
            this.pan = pan;
            return this;
        }

        public PaymentCardBuilder setPanHash(String panHash) {
            this.panHash = panHash;
            return this;
        }

        @Override
        public String toString() {
            return "PaymentCard.Builder(card=" + this.cardCircuit + ", pan=" + this.pan + ", panHash=" + this.panHash + ", expiryDate=" + this.expiryDate + ")";
        }
    }
}
