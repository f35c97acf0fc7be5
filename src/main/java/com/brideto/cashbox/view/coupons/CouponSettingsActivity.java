/*
 * Provides the screen for editing coupon settings: the validity period in months, whether coupons
 * are numbered, the next coupon number and its formatting pattern. onCreate binds the views,
 * attaches listeners, then copies the stored Setting values into the widgets and refreshes
 * visibility and labels. While editing, listeners keep the validity labels, the visible number
 * fields and the format preview and warning in step with the inputs. On back or the close button,
 * saveSettings writes back only the values whose widget reports a change, then the activity
 * finishes.
 */
package com.brideto.cashbox.view.coupons;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;

import app.model.Setting;

import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.BaseThemedActivity;

public class CouponSettingsActivity extends BaseThemedActivity {
    
    private NumberPickerWithLabel   validityPeriodPicker;
    private SwitchWithLabel         numberingSwitch;
    private NumberPickerWithLabel   numberNextPicker;
    private EditTextWithLabel       numberFormattingEdit;
    private TextView                numberFormattingHint;
    private EditTextWithLabel       numberPreviewEdit;
    private TextView                numberFormatWarning;
    
    
    /**
     * Shows or hides the next-number picker, formatting field, hint and preview together, driven
     * by the switch state. The format warning is not touched here and keeps whatever state the
     * text watcher last gave it.
     */
    private void updateNumberFieldsVisibility(){
        if(numberingSwitch.isCheckedAndResetSilent(false)){
            numberNextPicker.setVisibility(View.VISIBLE);
            numberFormattingEdit.setVisibility(View.VISIBLE);
            numberFormattingHint.setVisibility(View.VISIBLE);
            numberPreviewEdit.setVisibility(View.VISIBLE);
        }else{
            numberNextPicker.setVisibility(View.GONE);
            numberFormattingEdit.setVisibility(View.GONE);
            numberFormattingHint.setVisibility(View.GONE);
            numberPreviewEdit.setVisibility(View.GONE);            
        }
    }
    
    /**
     * Each Setting is written only when its widget reports a change through isDirty,
     * getSilentChange or isUserEdited, so values the user left alone are not rewritten.
     */
    private void saveSettings(){
        if(validityPeriodPicker.isDirty()){
            // The picker value is cast to int, so any fractional part is dropped.
            Setting.COUPON_VALIDITY_MONTHS.setIntValue((int) validityPeriodPicker.getValue(true));
        }
        if(numberingSwitch.getSilentChange()) {
            Setting.COUPON_ENABLE_NUMBERING.setBoolean(numberingSwitch.isCheckedAndResetSilent(true));
        }
        if(numberNextPicker.isDirty()){
            Setting.COUPON_NUMBER_NEXT.setIntValue((int) numberNextPicker.getValue(true));
        }
        if(numberFormattingEdit.isUserEdited()){
            Setting.COUPON_NUMBER_FORMATTING.setValue(numberFormattingEdit.getTextAndResetEdited(true).toString());
        }
    }
    /**
     * Called once from onCreate, after the listeners are attached.
     */
    private void loadSettings(){
        this.validityPeriodPicker.setValue(Setting.COUPON_VALIDITY_MONTHS.getIntValue(), false, true);
        this.numberingSwitch.setCheckedQuietly(Setting.COUPON_ENABLE_NUMBERING.getBoolean(), true);
        this.numberNextPicker.setValue(Setting.COUPON_NUMBER_NEXT.getIntValue(), false, true);
        this.numberFormattingEdit.setTextKeepSelection(Setting.COUPON_NUMBER_FORMATTING.getValue(), true);
    }
    
    private void updateValidityLabels(){
        // A value of 0 means unlimited validity: the unlimited label goes in front and the months
        // suffix is cleared. Any other value, such as 6, gets an empty prefix and the months
        // suffix.
        if(this.validityPeriodPicker.getValue(false) == 0) {
            validityPeriodPicker.setPrefixText(getString(R.string.lbl_validUnlimited));
            validityPeriodPicker.setSuffixText("");
        }else{
            validityPeriodPicker.setPrefixText("");
            validityPeriodPicker.setSuffixText(getString(R.string.lbl_months));
        }
    }    
    

    
    @Override
    public void onBackPressed() {
        // Unlike the close button, back saves and finishes without checking the keyboard first.
        saveSettings();
        finish();
    }    
    
    public void onCloseBtnClick(View view){
        // Saves and closes only when hideKeyboard(true) returns false; otherwise the
        // activity stays open.
        if(!hideKeyboard(true)) {
            saveSettings();
            finish();
        }
    }
    
    @Override public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever it configures is in place
        // before the layout is inflated.
        super.applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_settings);
        
        this.validityPeriodPicker       = findViewById(R.id.validityPeriodNumberPicker);
        this.numberingSwitch            = findViewById(R.id.enableCouponNumbering);
        this.numberNextPicker           = findViewById(R.id.numberNextNumberPicker);
        this.numberFormattingEdit       = findViewById(R.id.numberFormattingEditText);
        this.numberFormattingHint       = findViewById(R.id.numberFormattingHintText);
        this.numberPreviewEdit          = findViewById(R.id.numberPreviewTextView);
        this.numberFormatWarning        = findViewById(R.id.numberFormatWarningText);
        
        this.validityPeriodPicker.setOnValueChangedListener(new NumberPickerWithLabel.ValueChangedListener() {
            @Override
            public void onValueChanged(View view, double value) {
                updateValidityLabels();
            }
        });
        
        // The hint starts hidden and becomes visible only if updateNumberFieldsVisibility finds
        // numbering enabled. The warning stays hidden until the watcher finds a problem.
        this.numberFormattingHint.setVisibility(View.GONE);
        this.numberFormatWarning.setVisibility(View.GONE);
        this.numberFormattingEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) {
                // On every text change, the preview formats the picker's current next number with
                // the new pattern.
                numberPreviewEdit.setText(Utility.formatNumber((long) numberNextPicker.getValue(false), numberFormattingEdit.getText().toString()));
                // The warning is cleared first, so an empty pattern or one that passes both checks
                // leaves it hidden.
                numberFormatWarning.setVisibility(View.GONE);
                if(numberFormattingEdit.getText().length() > 0) {
                    if(Utility.hasInvalidChars(numberFormattingEdit.getText().toString())){
                        numberFormatWarning.setVisibility(View.VISIBLE);
                        numberFormatWarning.setText(R.string.txt_numberFormattingWarning);                            
                    }else{
                        // warn if the formatting maps consecutive numbers to the same text
                        final List<String> list = new ArrayList<>();
                        // Formats the numbers 0 to 19 and compares each result with the previous
                        // one. For example, a pattern that ignores the number gives the same text
                        // for 0 and 1 and shows the warning. A null result from the formatter also
                        // shows it.
                        for(int i=0; i<20; i++){
                            list.add(Utility.formatNumber(i, numberFormattingEdit.getText().toString()));
                        }
                        for(int i=1; i<list.size(); i++){
                            if(list.get(i-1) == null || list.get(i) == null || list.get(i-1).equals(list.get(i))){
                                numberFormatWarning.setVisibility(View.VISIBLE);
                                numberFormatWarning.setText(R.string.txt_numberFormattingWarning);                            
                                // Stops at the first collision, since one is enough to show the
                                // warning.
                                return;
                            }
                        }
                    }
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        
        // Toggling the switch immediately shows or hides the number fields.
        this.numberingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean numberingEnabled) {
                updateNumberFieldsVisibility();
            }
        });        
        
        loadSettings();
        // These explicit calls make the visibility and labels match the loaded values, whether or
        // not loading fired the listeners.
        updateNumberFieldsVisibility();
        updateValidityLabels();
    }    


}
