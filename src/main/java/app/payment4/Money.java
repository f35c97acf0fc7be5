package app.payment4;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * A data class that encapsulates a monetary value and the currency the money is denoted in.
 * Note that currencies are represented in terms of {@link Currency} which denotes a
 * "Standard monetary precision". So if a currency decimal precision is 2, the money sould be
 * represented accordingly. In most cases, the least valuable monetary value should be set to
 * zero, e.g. 42.00€, or 42€
 */
public class Money {

    private final BigDecimal amount;
    private final Currency currency;


    /**
     * Neither value is checked; a null amount or currency is allowed and is handled by equals and
     * hashCode.
     */
    public Money(BigDecimal amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
    }

    /**
     * <p>
     * Returns the money's currency.
     *
     * @return The {@linkplain Currency currency}
     */
    public Currency getCurrency() {
        return currency;
    }

    /**
     * <p>
     * Returns the value of this money.
     *
     * @return The {@link BigDecimal} of this money
     */
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Equal if all member equals method also returns true
     *
     * @param o another object
     *
     * @return {@code true} if two objects are equal, otherwise, {@code false}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Money money = (Money) o;

        // Ignores scale: 42.00 and 42 are equal here, though BigDecimal.equals alone would call
        // them different. A null amount equals only another null amount.
        if (amount != null ? (money.amount == null || !amount.stripTrailingZeros().equals(money.amount.stripTrailingZeros())) : money.amount != null)
            return false;
        return currency != null ? currency.equals(money.currency) : money.currency == null;
    }

    /**
     * Compute the hash of the object.
     *
     * @return the hash code of the object.
     */
    @Override
    public int hashCode() {
        // trailing zeros are stripped to stay consistent with equals
        int result = amount != null ? amount.stripTrailingZeros().hashCode() : 0;
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        return result;
    }

    /**
     * @return the string representation of the object
     */
    @Override
    public String toString() {
        // Prints the amount as stored, so equal values such as 42.00 and 42 can print differently.
        return "Money{" +
                "value=" + amount +
                ", currency=" + currency +
                '}';
    }
}
