/*
 * Sets no amount at all and keeps only an editable payment text. The text is read from JSON, shown
 * in a view that is built once and reused, and written back in saveState, which needs createView
 * to have run first. It inflates the same layout as PaymentStrategyAll, so both show the same text
 * field.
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

public class PaymentStrategyForceInput implements PaymentStrategy {

    private View view = null;
    private EditTextWithLabel input = null;
    private String text = null;

    public PaymentStrategyForceInput(final String state) {
        final JSONObject descr = JsonHelper.parseJsonObject(state);
        text = JsonHelper.getStringOrDefault(descr, "paymentText", "");
    }

    static public String typeName() {
        return "PaymentStrategyForceInput";
    }

    @Override
    public String getName() {
        return typeName();
    }

    @Override
    public double computeAmount(final double positiveAmountToPay) {
        // NaN means no amount is computed, and it bypasses clampAmount; because NaN is unequal to
        // every number, itself included, a check for it needs Double.isNaN rather than ==.
        return Double.NaN;
    }

    @Override
    public View createView(final Context context, final ViewGroup parent) {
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
                AppLog.errorWithThrowable("Speedy", "PaymentStrategyForceInput.saveSettingsDialogState", e);
            }
        }
        return descr.toString();
    }
}
