/*
 * Cash counting step of the closing run wizard. onViewCreated loads the closing run named by the
 * arguments and wires the counted balance field: each text change stores the parsed value with
 * setBalanceSet, enables or disables the wizard's next button and redraws the difference. The
 * money count dialog, offered only when the license check passes, stores a full cash count and
 * writes its total into the field. It then makes the field read-only until the count is cleared.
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
import app.model.AccessLevel;
import app.model.SettingsMenuItem;
import app.model.Setting;
import app.model.User;
import app.ui2.UiUtils;
import app.util.Utility;

import app.core.pos.view.dialogs.CurrencyPickerDialog;

/**
 * Fragment for the cash counting step of the closing run wizard.
 */
public class DaldaFenCountCashFragment extends Fragment  {
    /**
     * Set in onViewCreated; every handler below reads it and assumes it was found.
     */
    private DaldaFen daldaFen;
    private EditTextWithLabel balanceCalcField;
    private EditTextWithLabel balanceSetField;
    private EditTextWithLabel balanceDiffField;
    private ButtonWithScaledImage moneyCountButton;

    // result code 0: count confirmed, 1: count cleared
    private void onCurrencyDialogDismissed(CurrencyPickerDialog cashDataExchange, DialogInterface dialogInterface) {
        // Writing the total into the field reaches the text watcher, which stores it as the
        // balance set and enables next. A cleared count empties the field and unlocks it for
        // typing. Other result codes change nothing.
        if(cashDataExchange.getResultCode() == 0) {
            daldaFen.setMoneyCount(cashDataExchange.getCashCount());
            balanceSetField.setText(
                    Utility.formatRounded(cashDataExchange.getCashCount().getTotal(), 2, Utility.TWO_DECIMAL_FORMAT));
            balanceSetField.setIsReadonly(true);

        } else if(cashDataExchange.getResultCode() == 1) {
            daldaFen.setMoneyCount(null);
            balanceSetField.setText("");
            balanceSetField.setIsReadonly(false);
        }
    }

    /**
     * show a dialog to edit money count
     * @param button clicked button
     */
    private void showCurrencyDialog(View button) {
        CurrencyPickerDialog cashDataExchange = new CurrencyPickerDialog(getActivity());
        if(daldaFen.getMoneyCount() != null) {
            cashDataExchange.setCashCount(daldaFen.getMoneyCount());
        } else {
            // Without a saved count, the dialog starts from a new count for the configured
            // currency.
            cashDataExchange.setCashCount(CashCount.forCurrency(Setting.CURRENCY.getValue()));
        }
        cashDataExchange.setOnDismissListener(dialog -> onCurrencyDialogDismissed(cashDataExchange, dialog));
        cashDataExchange.show();
    }

    /**
     * Only a DaldaFenCreateActivity host gets the next-button state; any other host only produces
     * a log entry.
     */
    private void returnResult(boolean status) {
        Activity activity = getActivity();
        if (activity instanceof DaldaFenCreateActivity) {
            final DaldaFenCreateActivity daldaFenCreateActivity = (DaldaFenCreateActivity) activity;
            daldaFenCreateActivity.setNextEnabled(status);
        } else {
            AppLog.errorTagged("Speedy", "DaldaFenCountCashFragment.returnResult: parent activity is not of type DaldaFenStepBaseActivity!");
        }
    }

    private void updateDiffDisplay() {
        balanceDiffField.setText(Utility.formatRounded(daldaFen.getBalanceDifference(), 2, Utility.TWO_DECIMAL_FORMAT));
        balanceDiffField.setSuffixText(daldaFen.getCurrency());
        // A shortfall, e.g. a difference of -3.50, uses the theme highlight color; zero and
        // surpluses use green.
        if (daldaFen.getBalanceDifference() < 0.0) {
            balanceDiffField.setTextColor(UiUtils.getThemeColor(getActivity(), R.attr.controlTextColorHighlight));
        } else {
            balanceDiffField.setTextColor(UiUtils.getColor(getActivity(), R.color.ppm_green_normal));
        }
    }

    private void updateBalanceDisplay() {
        balanceCalcField.setText(Utility.formatRounded(daldaFen.getBalanceCalc(), 2, Utility.TWO_DECIMAL_FORMAT));
        balanceCalcField.setSuffixText(daldaFen.getCurrency());

        User user = User.getLoggedIn();
        // The calculated balance and the difference are shown only to users allowed
        // CLOSING_RUN_SIM; other users enter the count without seeing the expected value.
        if (user.hasPermission(SettingsMenuItem.CLOSING_RUN_SIM, AccessLevel.ALLOWED)) {
            balanceCalcField.setVisibility(View.VISIBLE);
            balanceDiffField.setVisibility(View.VISIBLE);
        } else {
            balanceCalcField.setVisibility(View.GONE);
            balanceDiffField.setVisibility(View.GONE);
        }

        // The money count button needs feature level 2 for EDITION and a licensed version of at
        // least VERSION_3_6.
        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 &&
                LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)) {
            moneyCountButton.setVisibility(View.VISIBLE);

        } else {
            moneyCountButton.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_closing_run_step_countcash, container, false);
        balanceCalcField = (EditTextWithLabel) view.findViewById(R.id.balanceCalc);
        balanceSetField = (EditTextWithLabel) view.findViewById(R.id.balanceSet);
        balanceDiffField = (EditTextWithLabel) view.findViewById(R.id.balanceDiff);
        moneyCountButton = (ButtonWithScaledImage) view.findViewById(R.id.moneyCountBtn);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        // Arguments are required. A missing id passes -1 to findDaldaFen.
        final long closingId =  bundle.getLong("DaldaFenStepCountCashFragment.closingID", -1);
        daldaFen = DaldaFen.findDaldaFen(closingId);

        balanceSetField.setSuffixText(daldaFen.getCurrency());
        balanceSetField.setMinimumHeight(0);
        // The button gets its listener here even when updateBalanceDisplay hides it.
        moneyCountButton.setOnClickListener(this::showCurrencyDialog);

        updateBalanceDisplay();

        // Added before the initial text is set below, so that assignment goes through this handler
        // like typed input.
        balanceSetField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String balanceNewText = s.toString();
                // An empty field counts as no entry: the balance becomes 0 and next is disabled.
                // Non-empty text that does not parse also stores 0.0, but it still enables next.
                if (balanceNewText.isEmpty()) {
                    daldaFen.setBalanceSet(0.0);
                    returnResult(false);
                } else {
                    daldaFen.setBalanceSet(Utility.parseDoubleOrDefault(balanceNewText, 0.0));
                    returnResult(true);
                }
                updateDiffDisplay();
            }
        });

        // A stored balance of zero or below shows as an empty field.
        if (daldaFen.getBalanceSet() > 0.0) {
            balanceSetField.setText(Utility.formatRounded(daldaFen.getBalanceSet(), 2, Utility.TWO_DECIMAL_FORMAT));
        } else {
            balanceSetField.setText("");
        }
        // An existing money count keeps the field read-only, so typed values cannot drift from the
        // count.
        balanceSetField.setIsReadonly(daldaFen.getMoneyCount() != null);
        // Draws the difference from the loaded values again, independent of the watcher.
        updateDiffDisplay();
    }
}
