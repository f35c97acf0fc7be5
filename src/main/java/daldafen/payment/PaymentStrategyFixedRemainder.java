/*
 * Pays whatever exceeds a configured remainder, so that remainder stays open, and stores the
 * remainder with a payment text as JSON. The constructor reads both values from JSON. createView
 * builds a two-decimal currency picker and a text field once and shows the values in them.
 * saveState reads the values back from the widgets, so it needs createView to have run first.
 */
package daldafen.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.core.AppLog;
import app.model.Setting;
import app.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentStrategyFixedRemainder implements PaymentStrategy {

    private View view = null;
    private NumberPickerWithLabel remainderPicker = null;
    private EditTextWithLabel textInput = null;
    /**
     * Only its absolute value is used when computing the payment, so -30 and 30 behave the same.
     */
    private double remainder = 0;
    private String text = null;

    public PaymentStrategyFixedRemainder(final String state) {
        final JSONObject descr = JsonHelper.parseJsonObject(state);
        remainder = descr.optDouble("remainder", 0f);
        text = JsonHelper.getStringOrDefault(descr, "paymentText", "");
    }

    static public String typeName() {
        return "PaymentStrategyFixedRemainder";
    }

    @Override
    public String getName() {
        return typeName();
    }

    @Override
    public double computeAmount(final double positiveAmountToPay) {
        // Example: 100 due with remainder 30 gives delta 70 and returns -70; with 20 due, delta is
        // -10, value stays 0 and the result is 0.
        final double delta = positiveAmountToPay - Math.abs(remainder);
        double value = 0;
        // a NaN delta is passed on unchanged
        if (!(Math.signum(delta) <= 0)) {
            value = delta;
        }
        return PaymentStrategies.clampAmount(-1 * Math.abs(value), positiveAmountToPay);
    }

    @Override
    public View createView(final Context context, final ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.fragment_payment_strategy_fixed_remainder, parent, false);
            remainderPicker = view.findViewById(R.id.daldaFenDefaultPaymentRemainder);
            textInput = view.findViewById(R.id.daldaFenDefaultPaymentText);

            remainderPicker.setNumberOfAllowedDecimalPlaces(2);
            remainderPicker.setSuffixText(Setting.CURRENCY.getValue());
        }

        // The widgets are refilled on every call, so a reused view reflects the latest saved
        // values.
        remainderPicker.setValue(remainder, false, true);
        textInput.setTextKeepSelection(text, true);
        return view;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String saveState() {
        // The picker and field are read into the fields before serializing, so computeAmount and
        // getText afterwards use the edited remainder and text.
        remainder = remainderPicker.getValue(true);
        text = textInput.getTextAndResetEdited(true).toString();

        final JSONObject descr = new JSONObject();
        if (remainderPicker != null) {
            try {
                descr.put("remainder", remainder);
            } catch (final JSONException e) {
                AppLog.errorWithThrowable("Speedy", "PaymentStrategyFixedRemainder.saveSettingsDialogState", e);
            }
        }
        if (textInput != null) {
            try {
                descr.put("paymentText", text);
            } catch (final JSONException e) {
                AppLog.errorWithThrowable("Speedy", "PaymentStrategyFixedRemainder.saveSettingsDialogState", e);
            }
        }
        return descr.toString();
    }
}
