/*
 * Provides a numeric keypad for typing a free tip amount and returns the receipt total plus tip,
 * with the tip itself, to the caller. onCreate reads the gross amount, the payment method and the
 * abort behaviour from the intent, then clears the tip field. Digit, comma and backspace handlers
 * all go through appendChar, which edits the text in currentTipView. updateTipText rebuilds the
 * bold total label on the cash button from that text. Confirming checks the payment method's tip
 * limit before setting the result. Both confirm and abort can end through finishOrConfirm, which
 * waits for a dialog to be dismissed for cash and generic methods.
 */
package com.brideto.cashbox.view.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.dialogs.BaseThemedActivity;
import app.devices.printing.ContextManager;
import app.model.PaymentMethod;
import app.model.Setting;
import app.payment.driver.PaymentMethodType;
import app.ui2.ActionDialog;
import app.ui2.ToastHelper;
import app.util.Utility;
import services.AppServiceLocator;

/**
 * Diese Klasse beinhaltet die Logik zu der eigene Activity für die FlexTip-View
 */
public class TipFlexibleActivity extends BaseThemedActivity {

    private TextView amountReceiptView;
    private ImageView abortButton;
    private Button cashButton;

    private ButtonWithScaledImage number0Button;
    private ButtonWithScaledImage number1Button;
    private ButtonWithScaledImage number2Button;
    private ButtonWithScaledImage number3Button;
    private ButtonWithScaledImage number4Button;
    private ButtonWithScaledImage number5Button;
    private ButtonWithScaledImage number6Button;
    private ButtonWithScaledImage number7Button;
    private ButtonWithScaledImage number8Button;
    private ButtonWithScaledImage number9Button;
    private ButtonWithScaledImage commaButton;
    private View backspaceButton;

    private TextView currentTipView;
    private TextView tipCurrencyLabel;

    private double grossAmount;
    private Context context;
    private PaymentMethod payment;

    /**
     * Read from the intent. When false, abort finishes at once; when true, it also signals an
     * error and goes through finishOrConfirm.
     */
    private boolean showToastOnAbort = false;

    /**
     * Maximum digits allowed after the decimal separator; appendChar enforces it.
     */
    private final int decimalPlaces = 2;
    /**
     * Limits the whole text length, separator included, so "1234567,8" at 9 characters accepts no
     * further input.
     */
    private final int maxDigits = 9;

    private final char decimalSeparator = ',';
    /**
     * Char code 8, the ASCII backspace control character. It serves as a marker that tells
     * appendChar to delete the last character instead of appending; no keypad button types it.
     */
    private final char backspaceChar = 8;
    private final String decimalSeparatorText = Character.toString(decimalSeparator);

    private boolean confirmed = false;
    private boolean aborted = false;


    // Abbruch Button in Dialog Click Methode
    private void onAbortClicked(View view) {
        aborted = true;
        // The cancel result is set first so that it stands whichever way the activity finishes.
        setResult(RESULT_CANCELED);

        if(showToastOnAbort) {
            AppServiceLocator.getInstance().signalError();
            finishOrConfirm();
        }
        else {
            finish();
        }
    }

    private void appendChar(char input) {
        if(input == backspaceChar) {
            // Removes the last character. The text must not be empty, which onBackspaceBtnClick
            // checks, and this branch returns before refreshing the display, so the caller
            // refreshes.
            currentTipView.setText(currentTipView.getText().subSequence(0, currentTipView.length() -1));
            return;
        }

        if(currentTipView.length() >= maxDigits) {
            return;
        }

        String value = currentTipView.getText().toString();
        // Blocks input once two characters follow the separator. For "12,5" the separator index is
        // 2 and the length minus 2 is also 2, so input is allowed. For "12,55" the index 2 is less
        // than 3, so input is refused.
        if(value.contains(decimalSeparatorText) && value.indexOf(decimalSeparatorText) < value.length() - decimalPlaces) {
            return;
        }

        currentTipView.setText(value + input);

        refreshTipDisplay();
    }

    // Ok Button in Dialog Click Methode
    private void onCashClicked(View view) {
        // The typed text is parsed with 0.0 as the default, and the same value is parsed again as
        // the tip, so total and tip stay consistent.
        double totalSum = grossAmount + Utility.parseDoubleOrDefault(currentTipView.getText().toString(), 0.0);
        double tip = Utility.parseDoubleOrDefault(currentTipView.getText().toString(), 0.0);
        // If the tip exceeds the method's limit, a toast shows the maximum in place of "$1" and no
        // result is set, so the user can correct the amount.
        if(payment.exceedsTipLimit(grossAmount, tip)) {
            ToastHelper.showMessageText(this, ContextManager.getString(R.string.lbl_tipIsToHighCustomer).replace("$1", payment.getMaxTipText(grossAmount)));
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("amountGiven", totalSum);
        intent.putExtra("amountTip", tip);
        setResult(RESULT_OK, intent);
        confirmed = true;
        AppServiceLocator.getInstance().signalSuccess();
        finishOrConfirm();
    }

    private void onDialogDismissed(DialogInterface di) {
        finish();
    }
    private void updateTipText() {
        // Same label construction as in TipActivity, but based on gross plus the typed tip. Bold
        // starts after the label text before the first "$" and covers the inserted amount.
        double val = grossAmount + Utility.parseDoubleOrDefault(currentTipView.getText().toString(), 0.0);

        String amountString = Utility.formatRounded(val, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();
        int lengthOfString = ContextManager.getString(R.string.lbl_tipAmountToPay).split("\\$")[0].length();
        int lengthAfterChange = lengthOfString + amountString.length();
        SpannableString amountToPayToSpannable = new SpannableString(ContextManager.getString(R.string.lbl_tipAmountToPay).replace("$1", amountString));

        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        amountToPayToSpannable.setSpan(bold, lengthOfString, lengthAfterChange, 0);

        cashButton.setText(amountToPayToSpannable);
    }

    private boolean isCashOrGeneric() {
        return payment.getType() == PaymentMethodType.CASH || payment.getType() == PaymentMethodType.GENERIC;
    }

    private void finishOrConfirm() {
        // For CASH or GENERIC a message dialog without an OK button is shown, and finish runs only
        // when it is dismissed. Other methods finish at once.
        if(isCashOrGeneric()) {
            ActionDialog dlg = new ActionDialog(this);
            dlg.setMessageRes(R.string.txt_paymentMedthodDriver_signature_user_finished);
            dlg.setActionButtonTextRes(R.string.lbl_OK);
            dlg.showOkButton(false);
            dlg.show();
            dlg.setOnDismissListener(this::onDialogDismissed);
        }
        else {
            finish();
        }
    }
    /**
     * Wird einmal beim Start der Activity ausgeführt
     *
     * @param savedInstanceState Ein Objekt das den Status enthält den nicht geschlossene Activitys vor dem Beenden der App bewahren
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it takes effect for the inflated
        // layout.
        applyTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_tip_flexible_dialog);
        context = this;
        grossAmount = getIntent().getDoubleExtra("amountSumGross", 0);
        showToastOnAbort = getIntent().getBooleanExtra("showToastOnAbort", false);
        // Uses the same extra key that TipActivity writes when launching this screen.
        payment = PaymentMethod.findByName(getIntent().getStringExtra(TipActivity.paymentMethodExtra), true);

        amountReceiptView = findViewById(R.id.amountReceiptTextView);
        currentTipView = findViewById(R.id.currentTipAmount);
        tipCurrencyLabel = findViewById(R.id.tipCurrencyLabel);

        abortButton = findViewById(R.id.abortBtn);

        cashButton = findViewById(R.id.cashBtn);
        backspaceButton = findViewById(R.id.backspaceBtn);

        number0Button = findViewById(R.id.number0Btn);
        number1Button = findViewById(R.id.number1Btn);
        number2Button = findViewById(R.id.number2Btn);
        number3Button = findViewById(R.id.number3Btn);
        number4Button = findViewById(R.id.number4Btn);
        number5Button = findViewById(R.id.number5Btn);
        number6Button = findViewById(R.id.number6Btn);
        number7Button = findViewById(R.id.number7Btn);
        number8Button = findViewById(R.id.number8Btn);
        number9Button = findViewById(R.id.number9Btn);
        commaButton = findViewById(R.id.commaBtn);

        abortButton.setOnClickListener(this::onAbortClicked);
        cashButton.setOnClickListener(this::onCashClicked);

        // The tip starts empty, which parses as the 0.0 default, so the first label shows the
        // plain gross amount.
        currentTipView.setText("");
        tipCurrencyLabel.setText(" " + Setting.CURRENCY.getValue());
        updateTipText();
        String amountString = Utility.formatRounded(grossAmount, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();
        SpannableString receiptAmountToSpannable = new SpannableString(amountString);
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        receiptAmountToSpannable.setSpan(bold, 0, receiptAmountToSpannable.length(), 0);

        amountReceiptView.setText(receiptAmountToSpannable);
    }

    /**
     * The digit, comma and backspace handlers are public, take a single View, and get no listener
     * in onCreate, matching the form Android uses for handlers named in a layout's onClick
     * attribute.
     */
    public void onNumber0BtnClick(View view) {
        appendChar('0');
    }

    public void onNumber1BtnClick(View view) {
        appendChar('1');
    }

    public void onNumber2BtnClick(View view) {
        appendChar('2');
    }

    public void onNumber3BtnClick(View view) {
        appendChar('3');
    }

    public void onNumber4BtnClick(View view) {
        appendChar('4');
    }

    public void onNumber5BtnClick(View view) {
        appendChar('5');
    }

    public void onNumber6BtnClick(View view) {
        appendChar('6');
    }

    public void onNumber7BtnClick(View view) {
        appendChar('7');
    }

    public void onNumber8BtnClick(View view) {
        appendChar('8');
    }

    public void onNumber9BtnClick(View view) {
        appendChar('9');
    }

    /**
     * Kept separate so that input handlers share a single refresh entry point; it only rebuilds
     * the cash button label.
     */
    private void refreshTipDisplay() {
        updateTipText();
    }

    public void onBackspaceBtnClick(View view) {
        // Guards appendChar's delete branch, which would fail on empty text.
        if(currentTipView.length() == 0) {
            return;
        }

        appendChar(backspaceChar);
        refreshTipDisplay();
    }

    public void onCommaBtnClick(View view) {
        // At most one separator is allowed.
        if(currentTipView.getText().toString().contains(decimalSeparatorText)) {
            return;
        }

        // On empty input a leading "0" is added first, so a comma press yields "0,".
        if(currentTipView.length() == 0) {
            appendChar('0');
        }

        appendChar(decimalSeparator);
    }
}
