// Stand-in for the PhonePOS SDK transaction amount.
package w4;

import java.math.BigDecimal;
import java.util.Currency;

public class c_2 {
    public final BigDecimal amount;
    public final Currency currency;

    public c_2(BigDecimal amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
    }
}
