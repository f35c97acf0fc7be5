/*
 * Builds one numeric input field per denomination at creation and keeps the typed counts in a
 * local array. Each text change updates that array and recomputes the shown total. Only the OK
 * button copies the array back into the cash count's denominations. setCashCount must be called
 * before the dialog is shown, and the caller reads getResultCode after it closes.
 */
package app.core.pos.view.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;

import app.currency.CashCount;
import app.currency.CurrencyDenomination;
import app.ui2.ImmersiveDialog;
import app.util.Utility;

import java.util.List;

/**
 * Cash count dialog: one count field per coin and banknote of the cash count and their total.
 * The counts go into the cash count only on OK (result code 0); clear gives result code 1 and
 * cancel leaves the result code at -1.
 */
public class CurrencyPickerDialog extends ImmersiveDialog {
    /**
     * Must be set before onCreate runs, which reads its denominations.
     */
    private CashCount cashCount;
    /**
     * Only the OK and clear buttons change this value. Cancel and back leave it at -1.
     */
    private int resultCode = -1;
    /**
     * Working copy of the counts, indexed in the same order as the denominations list.
     */
    private int[] counts;
    private TextView totalTextView;

    public CurrencyPickerDialog(Context context) {
        super(context);
    }

    public void setCashCount(CashCount cashCount) { this.cashCount = cashCount; }
    public CashCount getCashCount() { return cashCount; }
    public int getResultCode() { return resultCode; }

    /**
     * Sums value times count over all denominations. For example, 3 × 0.50 plus 2 × 10 gives
     * 21.50.
     */
    private void updateTotal() {
        List denominations = cashCount.getDenominations();
        double total = 0;
        for (int i = 0; i < counts.length; i++) {
            total += ((CurrencyDenomination) denominations.get(i)).getValue() * counts[i];
        }
        totalTextView.setText(Utility.formatRounded(total, 2, Utility.TWO_DECIMAL_FORMAT));
    }

    /**
     * The only place where counts reach the denominations. Without this copy, OK would return the
     * old counts.
     */
    private void onOkClick(View v) {
        List denominations = cashCount.getDenominations();
        for (int i = 0; i < counts.length; i++) {
            ((CurrencyDenomination) denominations.get(i)).setCount(counts[i]);
        }
        resultCode = 0;
        dismiss();
    }

    /**
     * Leaves the denominations untouched and reports code 1, leaving the action up to the caller.
     */
    private void onClearClick(View v) {
        resultCode = 1;
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_currency_picker);
        LinearLayout denominationsContainer = findViewById(R.id.denominationsContainer);
        totalTextView = findViewById(R.id.totalTextView);

        List denominations = cashCount.getDenominations();
        // Sized from the denominations list, so every index used by the listeners and updateTotal
        // exists.
        counts = new int[denominations.size()];
        for (int i = 0; i < counts.length; i++) {
            // A final copy of the loop index, captured by the text listener.
            final int index = i;
            CurrencyDenomination denomination = (CurrencyDenomination) denominations.get(i);
            counts[i] = denomination.getCount();
            EditTextWithLabel countField = new EditTextWithLabel(getContext());
            countField.setLabel(Utility.formatRounded(denomination.getValue(), 2, Utility.TWO_DECIMAL_FORMAT));
            countField.setInputType(InputType.TYPE_CLASS_NUMBER);
            // A zero count shows as an empty field rather than "0".
            countField.setText(counts[i] > 0 ? String.valueOf(counts[i]) : "");
            // The listener is added after setText, so filling in the initial text does not trigger
            // it.
            countField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty or non-numeric input counts as 0. Clearing the field therefore drops
                    // that denomination from the total.
                    counts[index] = Utility.parseIntOrDefault(s.toString(), 0);
                    updateTotal();
                }
            });
            denominationsContainer.addView(countField);
        }
        // Needed once here, because no listener fired while the fields were being filled.
        updateTotal();

        ((ButtonWithScaledImage) findViewById(R.id.okBtn)).setOnClickListener(this::onOkClick);
        ((ButtonWithScaledImage) findViewById(R.id.clearBtn)).setOnClickListener(this::onClearClick);
        ((ButtonWithScaledImage) findViewById(R.id.cancelBtn)).setOnClickListener(v -> cancel());
    }
}
