/*
 * Lets the user record the cash counted for a closing run, either typed into the balance field or
 * taken from a denomination count dialog, and stores it on the DaldaFen loaded from the closingID
 * extra. Each input path writes the value through saveBalanceInput and then redraws. refreshView
 * also shows the calculated balance and the difference to users with the simulation permission.
 * The right button returns 1001 only once the field holds text; the left one saves and returns
 * 1002.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.model.Setting;
import app.model.DaldaFen;
import app.model.LicenseManager;
import app.model.SettingsMenuItem;
import app.model.AccessLevel;
import app.model.User;
import app.currency.CashCount;
import app.core.pos.view.dialogs.CurrencyPickerDialog;
import app.util.Utility;

import com.brideto.cashbox.samposone.R;
import app.ui2.BaseActivity;
import com.brideto.commonslib.view.EditTextWithLabel;
import app.ui2.ToastHelper;

public class DaldaFenStepCountCashActivity extends BaseActivity {

    private DaldaFen daldaFen;

    private Button moneyCountButton;
    private TextView titleView;
    private EditTextWithLabel balanceEdit;
    private TextView calcText;
    private TextView diffText;
    private View calcBox;
    private View diffBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closing_run_step_countcash);

        titleView = findViewById(R.id.titleTextView);
        balanceEdit = findViewById(R.id.balanceSetEditText);
        calcText = findViewById(R.id.closingBalanceCalc);
        diffText = findViewById(R.id.closingBalanceDiff);
        calcBox = findViewById(R.id.closingBalanceCalcBox);
        diffBox = findViewById(R.id.closingBalanceDiffBox);
        moneyCountButton = findViewById(R.id.moneyCountBtn);

        // The run is looked up by the id the base activity put into the intent.
        daldaFen = DaldaFen.findDaldaFen(getIntent().getLongExtra("closingID", -1));

        if (daldaFen.getNumber().length() > 0) {
            titleView.setText(getString(R.string.lbl_closing) + " " + daldaFen.getNumber());
        } else {
            titleView.setText(getString(R.string.lbl_closing));
        }

        balanceEdit.setSuffixText(daldaFen.getCurrency());
        balanceEdit.setMinimumHeight(0);

        balanceEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Typing only saves and updates the difference. refreshView sets this field's text
                // itself, which would fire this watcher again while the user types.
                saveBalanceInput();
                updateDiffText();
            }
        });
        balanceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field saves and redraws everything, so the field then shows the
                // stored value formatted with two decimals.
                if (!hasFocus) {
                    saveBalanceInput();
                    refreshView();
                }
            }
        });

        moneyCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountDialog();
            }
        });

        refreshView();

        // A stored balance of 0.0 is shown as an empty field, so onRightBtnClick demands an entry;
        // the watcher then saves 0.0 again.
        if(daldaFen.getBalanceSet() == 0.0) {
            balanceEdit.setText("");
        }
    }

    private void showCountDialog() {
        final CurrencyPickerDialog dialog = new CurrencyPickerDialog(this);
        // An earlier count is reopened for editing; otherwise a fresh count starts in the
        // configured currency.
        if(daldaFen.getMoneyCount() != null) {
            dialog.setCashCount(daldaFen.getMoneyCount());
        }
        else {
            dialog.setCashCount(CashCount.forCurrency(Setting.CURRENCY.getValue()));
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // 0: counted amount accepted, 1: counting reset
                if(dialog.getResultCode() == 0) {
                    // Setting the text fires the watcher before the count is stored. The save and
                    // refresh that follow make the field read-only, because a money count now
                    // exists.
                    balanceEdit.setText(Utility.formatRounded(dialog.getCashCount().getTotal(), 2, Utility.TWO_DECIMAL_FORMAT));
                    daldaFen.setMoneyCount(dialog.getCashCount());
                    saveBalanceInput();
                    refreshView();
                }
                else if(dialog.getResultCode() == 1) {
                    // Resetting clears both the balance and the count, so refreshView makes the
                    // field editable again.
                    balanceEdit.setText("");
                    daldaFen.setBalanceSet(0.0);
                    daldaFen.setMoneyCount(null);
                    saveBalanceInput();
                    refreshView();
                }
            }
        });
        dialog.show();
    }

    public void onRightBtnClick(View sender) {
        // Only an empty field is refused; a typed 0 is accepted as a counted balance of zero.
        if (balanceEdit.getText().length() == 0) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_closingCountCash, 900);
        }
        else {
            saveBalanceInput();
            setResult(1001, new Intent());
            finish();
        }
    }

    public void onLeftBtnClick(View sender) {
        // Saved before going back, so the input is kept when the step is reopened for the same
        // run.
        saveBalanceInput();
        setResult(1002, new Intent());
        finish();
    }


    private void saveBalanceInput() {
        // Empty text stores 0.0, and text that does not parse also falls back to 0.0; for example,
        // "abc" becomes 0.0.
        if (balanceEdit.getText().length() != 0) {
            daldaFen.setBalanceSet(Utility.parseDoubleOrDefault(balanceEdit.getText().toString(), 0.0));
        }
        else {
            daldaFen.setBalanceSet(0.0);
        }
    }

    private void updateDiffText() {
        diffText.setText(Utility.formatRounded(daldaFen.getBalanceDifference(), 2, Utility.TWO_DECIMAL_FORMAT)
                + " " + daldaFen.getCurrency());
        // A negative difference shows in red and zero or positive in green: -3.2 is red, 0.0 is
        // green.
        if (daldaFen.getBalanceDifference() < 0.0) {
            diffText.setTextColor(getResources().getColor(R.color.ppm_red_full));
        }
        else {
            diffText.setTextColor(getResources().getColor(R.color.ppm_green_normal));
        }
    }

    private void refreshView() {
        balanceEdit.setText(Utility.formatRounded(daldaFen.getBalanceSet(), 2, Utility.TWO_DECIMAL_FORMAT));

        calcText.setText(Utility.formatRounded(daldaFen.getBalanceCalc(), 2, Utility.TWO_DECIMAL_FORMAT)
                + " " + daldaFen.getCurrency());
        updateDiffText();
        // The calculated balance and the difference are shown only to users with the simulation
        // permission.
        if (User.getLoggedIn().hasPermission(SettingsMenuItem.CLOSING_RUN_SIM, AccessLevel.ALLOWED)) {
            calcBox.setVisibility(View.VISIBLE);
            diffBox.setVisibility(View.VISIBLE);
        }
        else {
            calcBox.setVisibility(View.GONE);
            diffBox.setVisibility(View.GONE);
        }

        // The count button appears only at edition feature level 2 with a licensed version of at
        // least 3.6.
        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
                && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)) {
            moneyCountButton.setVisibility(View.VISIBLE);
        }
        else {
            moneyCountButton.setVisibility(View.GONE);
        }

        // A stored count makes the field read-only, so the balance can then change only through
        // the dialog.
        if(daldaFen.getMoneyCount() != null) {
            balanceEdit.setIsReadonly(true);
        }
        else {
            balanceEdit.setIsReadonly(false);
        }
    }
}
