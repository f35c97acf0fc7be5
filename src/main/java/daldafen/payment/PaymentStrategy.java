package daldafen.payment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A rule for the proposed payment amount at closing. The saveState output, together with getName,
 * is what PaymentStrategies.createStrategy takes to rebuild it.
 */
public interface PaymentStrategy {
    String getName();

    double computeAmount(final double positiveAmountToPay);

    /**
     * Create View for strategy
     *
     * @param context execution context
     * @param parent parent container
     * @return the view
     */
    View createView(final Context context, final ViewGroup parent);

    /**
     * @return the payment text
     */
    String getText();

    /**
     * @return the serialized state of the strategy as json object
     */
    String saveState();
}
