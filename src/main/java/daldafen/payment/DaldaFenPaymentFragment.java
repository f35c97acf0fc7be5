/*
 * Payment step of the closing run wizard. onViewCreated loads the closing run from the arguments,
 * shows its balance set, and prefills memo and amount from the first position of the final payment
 * receipt. Every amount change, and every non-empty memo change, goes through recalcPayment. It
 * checks the amount against the balance set and reports validity, amount, memo and cash count to
 * the host activity. The optional money count dialog fills the amount field with the counted total
 * and keeps that count in currency.
 */
package daldafen.payment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;

import app.core.AppLog;
import app.currency.CashCount;
import app.model.DaldaFen;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.payment.ReceiptPositionUtils;
import app.util.Utility;

import app.core.pos.view.dialogs.CurrencyPickerDialog;

/**
 * Fragment, das einen Schritt des Kassenabschluss-Wizards für Zahlungserfassung enthält.
 *
 */
public class DaldaFenPaymentFragment extends Fragment {
    private DaldaFen daldaFen;

    private EditTextWithLabel balanceSetField;
    private EditTextWithLabel paymentAmountField;
    private EditTextWithLabel memoField;

    /**
     * Cash count behind the entered amount, or null when the amount was typed or the count was
     * cleared; it is sent with every report for non-empty amount text.
     */
    private CashCount currency = null;

    // result code 0: count confirmed, 1: count cleared
    private void onCurrencyDialogDismissed(CurrencyPickerDialog cashDataExchange, DialogInterface dialogInterface) {
        // currency is assigned before the text, so the amount watcher and recalcPayment already
        // see the new count. Clearing writes a zero amount rather than empty text, and a zero
        // amount passes the balance check.
        if(cashDataExchange.getResultCode() == 0) {
            currency  = cashDataExchange.getCashCount();
            paymentAmountField.setText(
                    Utility.formatRounded(cashDataExchange.getCashCount().getTotal(), 2, Utility.TWO_DECIMAL_FORMAT));

        } else if(cashDataExchange.getResultCode() == 1) {
            currency  = null;
            paymentAmountField.setText(
                    Utility.formatRounded(0.0, 2, Utility.TWO_DECIMAL_FORMAT));
        }
    }

    /**
     * show a dialog to edit money count
     * @param button clicked button
     */
    private void showCurrencyDialog(View button) {
        CurrencyPickerDialog cashDataExchange = new CurrencyPickerDialog(getActivity());
        if(currency != null) {
            cashDataExchange.setCashCount(currency);
        } else {
            cashDataExchange.setCashCount(CashCount.forCurrency(Setting.CURRENCY.getValue()));
        }
        cashDataExchange.setOnDismissListener(dialog -> onCurrencyDialogDismissed(cashDataExchange, dialog));
        cashDataExchange.show();
    }

    /**
     * Only a DaldaFenCreateActivity host receives the result; any other host only produces a log
     * entry.
     */
    private void returnResult(boolean status, double paymentAmount, String paymentMemo, CashCount paymentCurrency) {
        Activity activity = getActivity();
        if (activity instanceof DaldaFenCreateActivity) {
            final DaldaFenCreateActivity daldaFenCreateActivity = (DaldaFenCreateActivity) activity;
            daldaFenCreateActivity.onPaymentConfirmed(status, paymentAmount, paymentMemo, paymentCurrency);
        } else {
            AppLog.errorTagged("Speedy", "DaldaFenPaymentFragment.returnResult: parent activity is not of type DaldaFenStepBaseActivity!");
        }
    }

    private void recalcPayment(String paymentAmountText, String paymentMemo) {
        // Empty amount text reports an invalid step with no amount, memo or count, even if a memo
        // was typed.
        if (paymentAmountText.length() == 0) {
            returnResult(false, 0.0, "", null);
        } else {
            double amount = Math.abs(Utility.parseDoubleOrDefault(paymentAmountText, 0.0));

            // the payment is only valid if it does not exceed the counted balance
            double newBalanceSum = daldaFen.getBalanceSet();
            // Both sides are compared as absolute values: with a balance set of 100, the text -120
            // becomes 120 and is invalid, while 80 is valid.
            int res = Utility.compareDoubles(amount, Math.abs(newBalanceSum));
            boolean finalState = (res <= 0);
            // Clamping comes after the check, so validity is judged on the unclamped amount and
            // only the reported amount is clamped.
            amount = PaymentStrategies.clampAmount(amount, daldaFen.getBalanceSet());
            returnResult(finalState, amount, paymentMemo, currency);
        }
    }

    /**
     * set the confirmed currency
     * @param cashCount confirmed currency (count)
     */
    public void setCurrency(CashCount cashCount) {
        // Lets the host preset the count; it is reused as the dialog's starting count and sent
        // with later reports.
        currency = cashCount;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_closing_run_step_payment, container, false);

        balanceSetField = (EditTextWithLabel) view.findViewById(R.id.balanceSet);
        paymentAmountField = (EditTextWithLabel) view.findViewById(R.id.paymentAmount);
        ButtonWithScaledImage moneyCountButton = (ButtonWithScaledImage) view.findViewById(R.id.moneyCountBtn);
        // Without feature level 2 for EDITION and at least VERSION_3_6, the button is hidden and
        // gets no click listener.
        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 &&
                LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)) {
            moneyCountButton.setVisibility(View.VISIBLE);
            moneyCountButton.setOnClickListener(this::showCurrencyDialog);

        } else {
            moneyCountButton.setVisibility(View.GONE);
        }
        memoField = (EditTextWithLabel) view.findViewById(R.id.memoTextView);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments are required. A missing id passes -1 to findDaldaFen.
        final long closingId =  bundle.getLong("DaldaFenPaymentFragment.closingID", -1);
        daldaFen = DaldaFen.findDaldaFen(closingId);

        balanceSetField.setText(Utility.formatRounded(daldaFen.getBalanceSet(), 2, Utility.TWO_DECIMAL_FORMAT));
        balanceSetField.setSuffixText(daldaFen.getCurrency());

        paymentAmountField.setSuffixText(daldaFen.getCurrency());
        paymentAmountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the memo field's current text, so each report carries both values.
                recalcPayment(s.toString(), memoField.getText().toString());
            }
        });

        memoField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String memo = s.toString();
                // Emptying the memo sends no new report, so the host keeps the memo from the last
                // report.
                if (!memo.isEmpty()) {
                    recalcPayment(paymentAmountField.getText().toString(), memo);
                }
            }
        });

        try {
            Receipt receipt = daldaFen.getFinalPaymentReceipt();
            ReceiptPosition position = (ReceiptPosition) receipt.getPositions().get(0);
            // The memo is filled before the amount, so the last prefill report carries both
            // values.
            memoField.setText(position.getPosTextShort());

            // A NaN sales price is reset to 0 on the position, and the amount field starts empty.
            if (Double.isNaN(position.getSalesPrice())) {
                ReceiptPositionUtils.setManualSalesPrice(position, 0.0);
                paymentAmountField.setText("");
            } else {
                // The price is signed; its absolute value is shown, e.g. -50 as 50 with two
                // decimals.
                paymentAmountField.setText(Utility.formatRounded(Math.abs(position.getSalesPrice()), 2, Utility.TWO_DECIMAL_FORMAT));
            }
        } catch (Exception e) {
            // Any failure in the prefill, such as a null receipt or an empty position list, is
            // only logged, and the fields keep whatever was set so far.
            AppLog.errorTagged("Speedy", "DaldaFenPaymentFragment.onViewCreated: No final receipt position available.");
        }
    }
}
