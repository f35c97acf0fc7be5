/*
 * Pays the full amount due as a negative value and keeps only an editable payment text as its
 * state. The constructor reads the text from JSON; createView shows it in a view that is inflated
 * once and then reused; saveState reads the field back and serializes it. saveState therefore
 * needs createView to have run first.
 */
package daldafen.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.EditTextWithLabel;

import app.core.AppLog;

import app.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentStrategyAll implements PaymentStrategy {

    private View view = null;
    private EditTextWithLabel input = null;
    private String text = null;

    public PaymentStrategyAll(final String state) {
        final JSONObject descr = JsonHelper.parseJsonObject(state);
        text = JsonHelper.getStringOrDefault(descr, "paymentText", "");
    }

    static public String typeName() {
        return "PaymentStrategyAll";
    }

    @Override
    public String getName() {
        return typeName();
    }

    @Override
    public double computeAmount(final double positiveAmountToPay) {
        // Example: 80 due returns -80; a negative amount due returns 0 through clampAmount.
        return PaymentStrategies.clampAmount(-1 * Math.abs(positiveAmountToPay), positiveAmountToPay);
    }

    @Override
    public View createView(final Context context, final ViewGroup parent) {
        // The view and its field are built once per instance; later calls only refill the text, so
        // every caller receives the same view object.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.fragment_payment_strategy_all, parent, false);
            input = view.findViewById(R.id.daldaFenDefaultPaymentText);
        }

        input.setTextKeepSelection(text, true);
        return view;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String saveState() {
        // The field text replaces the stored text before it is serialized, so getText returns the
        // edited value afterwards.
        text = input.getTextAndResetEdited(true).toString();

        final JSONObject descr = new JSONObject();

        if (input != null) {
            try {
                descr.put("paymentText", text);
            } catch (final JSONException e) {
                AppLog.errorWithThrowable("Speedy", "PaymentStrategyAll.saveSettingsDialogState", e);
            }
        }
        return descr.toString();
    }
}
