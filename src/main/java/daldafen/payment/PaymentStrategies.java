/*
 * Holds the rule that turns any desired payment into a negative amount no larger than what is due,
 * and a factory that rebuilds a strategy from its type name and saved JSON state.
 */
package daldafen.payment;

import app.util.Utility;

public abstract class PaymentStrategies {

    /**
     * Example: desired 30 with 20 due becomes -30, which is larger in size than 20, so -20 is
     * returned; desired -5 with 20 due returns -5; any negative amount due returns 0.
     */
    static public double clampAmount(double desiredAmount, double positiveAmountToPay) {
        if (Utility.compareDoubles(desiredAmount, 0.0d) > 0) {
            desiredAmount *= -1;
        }

        if (Utility.compareDoubles(positiveAmountToPay, 0.0d) < 0) {
            return 0;
        }

        if (Utility.compareDoubles(Math.abs(desiredAmount), Math.abs(positiveAmountToPay)) > 0) {
            return -positiveAmountToPay;
        }
        return desiredAmount;
    }

    static public PaymentStrategy createStrategy(final String name, final String state) {
        if (name.equals(PaymentStrategyForceInput.typeName())) {
            return new PaymentStrategyForceInput(state);
        } else if (name.equals(PaymentStrategyFixedRemainder.typeName())) {
            return new PaymentStrategyFixedRemainder(state);
        } else if (name.equals(PaymentStrategyFixedAmount.typeName())) {
            return new PaymentStrategyFixedAmount(state);
        } else if (name.equals(PaymentStrategyPercentage.typeName())) {
            return new PaymentStrategyPercentage(state);
        } else if (name.equals(PaymentStrategyAll.typeName())) {
            return new PaymentStrategyAll(state);
        } else {
            // Any name that matches none of the five type names falls back to a strategy that pays
            // nothing and takes no state.
            return new PaymentStrategyZero();
        }
    }
}
