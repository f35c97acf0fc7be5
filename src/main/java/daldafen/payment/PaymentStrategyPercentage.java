/*
 * Pays a share of the amount due, rounded to two decimals. The share is saved as a fraction
 * together with a payment text. The picker shows whole percent from 0 to 100, so createView
 * multiplies the fraction by 100, and saveState clamps the picked value to that range and divides
 * it by 100 before serializing. As in the other strategies, saveState reads widgets that
 * createView creates, so it needs that call first.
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
import app.util.JsonHelper;
import app.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentStrategyPercentage implements PaymentStrategy {

    private View view = null;
    private NumberPickerWithLabel percentPicker = null;
    private EditTextWithLabel textInput = null;
    /**
     * A fraction such as 0.25 for 25 percent; saveState keeps it between 0 and 1, but a value
     * loaded from JSON is taken as it is.
     */
    private double percentage = 0;
    private String text = null;

    public PaymentStrategyPercentage(final String state) {
        final JSONObject descr = JsonHelper.parseJsonObject(state);
        percentage = descr.optDouble("percentage", 0.0f);
        text = JsonHelper.getStringOrDefault(descr, "paymentText", "");
    }

    static public String typeName() {
        return "PaymentStrategyPercentage";
    }

    @Override
    public String getName() {
        return typeName();
    }

    @Override
    public double computeAmount(final double positiveAmountToPay) {
        // Example: 0.25 with 40 due gives 10 after rounding, so -10 is returned; a loaded fraction
        // above 1, such as 1.5 with 40 due, gives -60, which clampAmount cuts back to -40.
        return PaymentStrategies.clampAmount(-1 * Math.abs(Utility.roundDouble(Math.abs(percentage) * positiveAmountToPay, 2)), positiveAmountToPay);
    }

    @Override
    public View createView(final Context context, final ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.fragment_payment_strategy_percentage, parent, false);
            percentPicker = view.findViewById(R.id.daldaFenDefaultPaymentPercentage);
            textInput = view.findViewById(R.id.daldaFenDefaultPaymentText);

            percentPicker.setNumberOfAllowedDecimalPlaces(0);
            percentPicker.setSuffixText("%");
            percentPicker.setMinValue(0);
            percentPicker.setMaxValue(100);
        }

        // Converts the stored fraction to whole percent for the picker, so 0.25 becomes 25.
        final double value = percentage * 100.0f;
        percentPicker.setValue(value, false, true);
        textInput.setTextKeepSelection(text, true);
        return view;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String saveState() {
        double value = percentPicker.getValue(true);
        // Clamping here keeps the stored fraction within 0 to 1 even if the picker returns a value
        // outside its range.
        if (value > 100) {
            value = 100;
        }
        if (value < 0) {
            value = 0;
        }

        percentage = value * 0.01;
        text = textInput.getTextAndResetEdited(true).toString();

        final JSONObject descr = new JSONObject();
        if (percentPicker != null) {
            try {
                descr.put("percentage", percentage);
            } catch (final JSONException e) {
                AppLog.errorWithThrowable("Speedy", "PaymentStrategyPercentage.saveSettingsDialogState", e);
            }
        }
        if (textInput != null) {
            try {
                descr.put("paymentText", text);
            } catch (final JSONException e) {
                AppLog.errorWithThrowable("Speedy", "PaymentStrategyPercentage.saveSettingsDialogState", e);
            }
        }
        return descr.toString();
    }
}
