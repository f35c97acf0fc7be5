/*
 * Pays nothing, shows an empty Space as its view, and has no text or state, so createStrategy can
 * build it without any saved JSON.
 */
package daldafen.payment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

public class PaymentStrategyZero implements PaymentStrategy {

    static public String typeName() {
        return "PaymentStrategyZero";
    }

    @Override
    public String getName() {
        return typeName();
    }

    @Override
    public double computeAmount(final double positiveAmountToPay) {
        // Returned directly without clampAmount; the float literal widens to the double 0.0.
        return 0.0f;
    }

    @Override
    public View createView(final Context context, final ViewGroup parent) {
        return new Space(context);
    }

    @Override
    public String getText() {
        return "";
    }

    @Override
    public String saveState() {
        return "";
    }
}
