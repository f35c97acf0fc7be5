/*
 * Pays a configured fixed amount, capped at what is due, and stores that amount with a payment
 * text as JSON. The constructor reads both from the saved state, with defaults of 0 and an empty
 * text. createView shows them in a picker limited to two decimals with the currency suffix and in
 * a text field. saveState reads the picker and the field back into the fields before serializing,
 * so createView must run before saveState.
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

public class PaymentStrategyFixedAmount implements PaymentStrategy {

    private View view = null;
    private NumberPickerWithLabel amountPicker = null;
    private EditTextWithLabel textInput = null;
    /**
     * Kept as entered; computeAmount uses its absolute value, so a negative stored amount acts
     * like a positive one.
     */
    private double amount = 0;
    private String text = null;

    public PaymentStrategyFixedAmount(final String state) {
        final JSONObject descr = JsonHelper.parseJsonObject(state);
        amount = descr.optDouble("amount", 0f);
        text = JsonHelper.getStringOrDefault(descr, "paymentText", "");
    }

    static public String typeName() {
        return "PaymentStrategyFixedAmount";
    }

    @Override
    public String getName() {
        return typeName();
    }

    @Override
    public double computeAmount(final double positiveAmountToPay) {
        // Example: amount 50 with 30 due lowers value to 30 and returns -30; amount 50 with 120
        // due returns -50; with -10 due, value becomes -10 and clampAmount returns 0.
        double value = Math.abs(amount);
        if (positiveAmountToPay < value) {
            value = positiveAmountToPay;
        }
        return PaymentStrategies.clampAmount(-1 * Math.abs(value), positiveAmountToPay);
    }

    @Override
    public View createView(final Context context, final ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.fragment_payment_strategy_fixed_amount, parent, false);
            amountPicker = view.findViewById(R.id.daldaFenDefaultPaymentAmount);
            textInput = view.findViewById(R.id.daldaFenDefaultPaymentText);

            amountPicker.setNumberOfAllowedDecimalPlaces(2);
            amountPicker.setSuffixText(Setting.CURRENCY.getValue());
        }

        // Values are pushed into the widgets on every call, so a reused view shows the most
        // recently saved state.
        amountPicker.setValue(amount, false, true);
        textInput.setTextKeepSelection(text, true);
        return view;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String saveState() {
        // Reading the widgets first keeps the fields matching what is stored, so later calls to
        // computeAmount and getText use the edited values.
        amount = amountPicker.getValue(true);
        text = textInput.getTextAndResetEdited(true).toString();

        final JSONObject descr = new JSONObject();
        if (amountPicker != null) {
            try {
                descr.put("amount", amount);
            } catch (final JSONException e) {
                AppLog.errorWithThrowable("Speedy", "PaymentStrategyFixedAmount.saveSettingsDialogState", e);
            }
        }
        if (textInput != null) {
            try {
                descr.put("paymentText", text);
            } catch (final JSONException e) {
                AppLog.errorWithThrowable("Speedy", "PaymentStrategyFixedAmount.saveSettingsDialogState", e);
            }
        }
        return descr.toString();
    }
}
