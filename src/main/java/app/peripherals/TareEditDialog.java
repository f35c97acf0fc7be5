/*
 * Modal dialog for creating or editing one preconfigured tare: onCreate prefills the description
 * and weight from any tare passed with setTare, and OK builds a new entry and dismisses. Callers
 * read the result through getTare from their dismiss listener, which also fires on cancel, when
 * the field still holds whatever was preset (null for a new tare).
 */
package app.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.ui2.ImmersiveDialog;
import app.util.PreConfiguredTareEntry;
import weighing.WeightSource;

public class TareEditDialog extends ImmersiveDialog {
    private PreConfiguredTareEntry tare = null;

    public TareEditDialog(Context context) {
        super(context);
    }

    private void saveTare(EditText descriptionEditText, NumberPickerWithLabel tareWeightNumberPicker, View view) {
        String description = descriptionEditText.getText().toString();
        // The picker value is floored to whole grams, e.g. 12.7 becomes 12, because the entry
        // stores an int weight.
        int weight = (int) Math.floor(tareWeightNumberPicker.getValue(true));
        tare = new PreConfiguredTareEntry(weight, description, WeightSource.NONE);
        // Dismissing triggers the caller's dismiss listener, which reads the entry just stored.
        dismiss();
    }

    private void onCancelClick(View v) {
        cancel();
    }

    public PreConfiguredTareEntry getTare() { return tare; }
    /**
     * Must be called before show, because onCreate reads this field to prefill the inputs.
     */
    public void setTare(PreConfiguredTareEntry t) { tare = t; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_preconfiguredtare_edit_dialog);
        EditText descriptionEditText = (EditText)findViewById(R.id.descriptionEditText);
        NumberPickerWithLabel tareWeightNumberPicker = (NumberPickerWithLabel)findViewById(R.id.tareWeightNumberPicker);
        descriptionEditText.setText(tare == null ? "" : tare.label);
        // With no preset tare the inputs start empty and at 0 grams.
        tareWeightNumberPicker.setValue(tare == null ? 0.0 : tare.grams, false, true);
        ButtonWithScaledImage okBtn = (ButtonWithScaledImage)findViewById(R.id.okBtn);
        ButtonWithScaledImage cancelBtn = (ButtonWithScaledImage)findViewById(R.id.cancelBtn);

        okBtn.setOnClickListener((v) -> saveTare(descriptionEditText, tareWeightNumberPicker, v));
        cancelBtn.setOnClickListener((v) -> onCancelClick(v));
    }
}
