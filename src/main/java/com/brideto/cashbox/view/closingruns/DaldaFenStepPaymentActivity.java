/*
 * Edits the final payout of a closing run, which is held as the first item of a receipt linked to
 * the closing and stores a negative amount and a text. onResume makes sure the closing refers to a
 * receipt with at least one item, creating one when needed, and then fills the amount, memo and
 * balance views. The money-count picker can fill the amount from a counted total. The right button
 * writes the amount and text back, saves the closing, and finishes only when the amount is within
 * the set balance.
 */
package com.brideto.cashbox.view.closingruns;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.model.Setting;
import app.model.DaldaFen;
import core.common.app.model.License;
import app.model.Receipt;
import core.common.app.model.ReceiptItem;
import core.common.app.model.money.MoneyCount;
import core.common.app.view.moneycount.MoneyCountDialog;
import core.common.lib.util.FormatUtil;

import com.brideto.cashbox.samposone.R;
import app.ui2.BaseActivity;
import app.ui2.ToastHelper;

public class DaldaFenStepPaymentActivity extends BaseActivity {
	/**
	 * Static, so the last counted money survives between openings of this screen in the same
	 * process; null means nothing is counted, and the picker then starts from the configured
	 * currency.
	 */
	private static MoneyCount selectedCurrency;

	private TextView				titleView;
	private TextView				currencyLabel;
	private TextView				currencyLabel2;
	private TextView				balanceView;
	private TextView				amountView;
	private ImageButton				moneyCountButton;
	private EditText				memoInput;

	private ReceiptItem				finalPayment;
	private DaldaFen	closing;

	private void applyFinalPayment() {
		finalPayment = closing.getFinalPaymentReceipt().getItems().get(0);
		if (finalPayment != null) {
			// the final payment amount has to be a negative number
			double amount = Math.abs(FormatUtil.parseDouble(amountView.getText().toString(), 0.0)) * -1;
			finalPayment.setAmount(amount);
			finalPayment.setText(memoInput.getText().toString());
			// Remembers the text, and onResume uses it as the default text of the next newly
			// created final payment.
			Setting.FINAL_PAYMENT_TEXT.setValue(finalPayment.getText());
			closing.save();
		}
	}

	private void showCurrencyPicker() {
		final MoneyCountDialog picker = new MoneyCountDialog(this);
		if (selectedCurrency != null) {
			picker.setMoneyCount(selectedCurrency);
		}
		else {
			picker.setMoneyCount(MoneyCount.forCurrency(Setting.CURRENCY.getValue()));
		}
		picker.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Result 0 takes the counted total and remembers the count; result 1 resets the
				// amount to 0.00 and forgets the count; any other result leaves both unchanged.
				if (picker.getResult() == 0) {
					amountView.setText(FormatUtil.formatDouble(picker.getMoneyCount().getTotal(), 2, FormatUtil.decimalFormat));
					selectedCurrency = picker.getMoneyCount();
				}
				else if (picker.getResult() == 1) {
					amountView.setText(FormatUtil.formatDouble(0.0, 2, FormatUtil.decimalFormat));
					selectedCurrency = null;
				}
			}
		});

		picker.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_closing_run_step_payment);

		titleView = (TextView) findViewById(R.id.titleTextView);
		amountView = (TextView) findViewById(R.id.amountTextView);
		balanceView = (TextView) findViewById(R.id.balanceTextView);
		currencyLabel = (TextView) findViewById(R.id.currencyLabel);
		currencyLabel2 = (TextView) findViewById(R.id.currencyLabel2);
		moneyCountButton = (ImageButton) findViewById(R.id.moneyCountBtn);
		memoInput = (EditText) findViewById(R.id.memoText);
		Button rightButton = (Button) findViewById(R.id.rightButton);

		long id = getIntent().getLongExtra("closingID", -1);
		closing = DaldaFen.findDaldaFen(id);

		moneyCountButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showCurrencyPicker();
			}
		});

		// The money-count button appears only when the cashbox licence level is 2 and the licence
		// supports version 3.6.
		if (License.getLevel(License.Module.CASHBOX) == 2 && License.getInstance().supports(License.Version.VERSION_3_6)) {
			moneyCountButton.setVisibility(View.VISIBLE);
		}
		else {
			moneyCountButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A linked receipt without items is treated as missing, so a fresh receipt is created
		// below; the later get(0) calls rely on at least one item.
		if (closing.getFinalPaymentReceiptId() != -1 && closing.getFinalPaymentReceipt().getItems().size() == 0) {
			closing.setFinalPaymentReceiptId(-1);
		}
		if (closing.getFinalPaymentReceiptId() == -1) {
			Receipt receipt = Receipt.create(2);
			receipt.setReferenceID(-1);

			finalPayment = receipt.addItem(2, -1, 1.0, null);
			// An empty remembered text falls back to the default bank payout label.
			if (Setting.FINAL_PAYMENT_TEXT.getValue().length() > 0) {
				finalPayment.setText(Setting.FINAL_PAYMENT_TEXT.getValue());
			}
			else {
				finalPayment.setText(getString(R.string.lbl_paymentOutBank));
			}
			closing.setFinalPaymentReceiptId(receipt.getID());
		}
		else {
			finalPayment = closing.getFinalPaymentReceipt().getItems().get(0);
		}
		if (closing.getNumber().length() > 0) {
			titleView.setText(getString(R.string.lbl_closing) + " " + closing.getNumber());
		}
		else {
			titleView.setText(getString(R.string.lbl_closing));
		}
		currencyLabel.setText(Setting.CURRENCY.getValue());
		currencyLabel2.setText(Setting.CURRENCY.getValue());
		memoInput.setText(finalPayment.getText());
		balanceView.setText(FormatUtil.formatDouble(closing.getBalanceSet(), 2, FormatUtil.decimalFormat));

		if (finalPayment != null) {
			// Shown as an absolute value because the item stores it as negative.
			amountView.setText(FormatUtil.formatDouble(Math.abs(finalPayment.getAmount()), 2, FormatUtil.decimalFormat));
		}
	}

	public void onLeftBtnClick(View source) {
		// Leaves without applying the typed amount or text.
		setResult(1002, new Intent());
		finish();
	}

	public void onRightBtnClick(View source) {
		// Applied and saved before the check, so the typed values are kept even when the warning
		// keeps this screen open.
		applyFinalPayment(); // apply, even if it could be invalid
		double amount = Math.abs(FormatUtil.parseDouble(amountView.getText().toString(), 0.0));
		// For example, with a balance of 100.00 an amount of 120 only shows the warning, while 100
		// finishes with result 1001.
		if (amount > closing.getBalanceSet()) {
			ToastHelper.showMessage(this, R.string.txt_closingFinalPaymentOutWarning);
		}
		else {
			setResult(1001, new Intent());
			finish();
		}
	}

}
