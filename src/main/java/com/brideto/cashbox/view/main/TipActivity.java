/*
 * Shows a tip picker for a receipt total and returns the chosen total and tip to the calling
 * activity as "amountGiven" and "amountTip" extras. onCreate reads the gross amount and payment
 * method from the intent and shows the flexible-tip link or the tip grid depending on the method's
 * settings. The grid's TipAdapter and the flexible-tip screen both feed the button label built by
 * showAmountToPay. Each exit path sets its result before calling finishOrConfirm, which either
 * finishes at once or, for cash and generic methods, waits for a confirmation dialog to be
 * dismissed.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

import app.dialogs.BaseThemedActivity;
import app.devices.printing.ContextManager;
import app.model.PaymentMethod;
import app.model.Setting;
import app.payment.driver.PaymentMethodType;
import app.ui2.ActionDialog;
import app.ui2.UiUtils;
import app.util.Utility;
import services.AppServiceLocator;

/**
 * Diese Klasse beinhaltet die Logik zu der eigene Activity für die Tip-View
 */
public class TipActivity extends BaseThemedActivity {
	/**
	 * Intent extra key for the payment method name; TipFlexibleActivity reads the same key.
	 */
	public static String paymentMethodExtra = "paymentMethod";

	private ImageView abortButton;
	private TextView receiptAmountView;
	private TextView flexButton;
	private TextView noTipButton;
	private Button okButton;

	private GridView tipGridView;

	/**
	 * Receipt total before tip, read once in onCreate (0 if the extra is missing); every displayed
	 * or returned total adds the tip to it.
	 */
	private double grossAmount;
	private Context context;
	private PaymentMethod payment;

	/**
	 * Called through AmountCallback by the TipAdapter, so the adapter can refresh the pay label
	 * with the amount it passes.
	 */
	private void addTipAmount(double amount) {
		showAmountToPay(grossAmount + amount);
	}

	/**
	 * The click parameters are ignored; the tip comes from the adapter's getTipAmount, which must
	 * already reflect the clicked item.
	 */
	private void onTipItemSelected(AdapterView<?> parent, View view, int position, long id) {
		showAmountToPay(grossAmount + ((TipAdapter) tipGridView.getAdapter()).getTipAmount());
	}

	/**
	 * A non-OK result (an abort in the flexible screen) leaves this screen open so another choice
	 * can be made. On OK both amounts are copied as they are and this activity finishes directly,
	 * without finishOrConfirm, because the flexible screen has already run its own confirmation.
	 */
	private void onFlexTipResult(Intent requestIntent, int requestCode, int resultCode, Intent resultIntent) {
		if(resultCode == RESULT_OK) {
			Intent newResultIntent = new Intent();
			newResultIntent.putExtra("amountGiven", resultIntent.getDoubleExtra("amountGiven", 0.0));
			newResultIntent.putExtra("amountTip", resultIntent.getDoubleExtra("amountTip", 0.0));
			setResult(RESULT_OK, newResultIntent);
			finish();
		}
	}

	/**
	 * The action string comes from the link in the flex button's HTML label. The result listener
	 * is registered before startActivityForResult so that onFlexTipResult receives the flexible
	 * screen's outcome.
	 */
	private void onFlexTipSelected(String action) {
		if("enterFlexTip".equals(action)) {
			Intent intent = new Intent(context, TipFlexibleActivity.class);
			intent.putExtra("amountSumGross", grossAmount);
			intent.putExtra("paymentMethod", payment.getLabel());
			// With false, aborting in the flexible screen only finishes it, with no error signal
			// and no confirmation dialog.
			intent.putExtra("showToastOnAbort", false);
			((BaseThemedActivity) context).setResultListener((requestCode, resultCode, resultIntent) -> onFlexTipResult(intent, requestCode, resultCode, resultIntent));
			((BaseThemedActivity) context).startActivityForResult(intent, 0);
		}
	}

	/**
	 * Returns the gross amount unchanged as "amountGiven" and puts no "amountTip" extra.
	 */
	private void onNoThanksSelected(String action) {
		if("noThanks".equals(action)) {
			AppServiceLocator.getInstance().signalSuccess();
			Intent intent = new Intent();
			intent.putExtra("amountGiven", grossAmount);
			setResult(RESULT_OK, intent);
			finishOrConfirm();
		}
	}

	private void onDialogDismissed(DialogInterface di) {
		finish();
	}

	// Abbruch Button in Dialog Click Methode
	private void onAbortClicked(View view) {
		AppServiceLocator.getInstance().signalError();
		// The cancel result is set before finishOrConfirm because the dialog path finishes later,
		// on dismiss.
		setResult(RESULT_CANCELED);
		finishOrConfirm();
	}

	// Ok Button in Dialog Click Methode
	private void onOkClicked(View view) {
		AppServiceLocator.getInstance().signalSuccess();
		// Total and tip come from the same adapter value, so "amountGiven" always equals gross
		// plus "amountTip".
		double totalSum = grossAmount + (((TipAdapter) tipGridView.getAdapter()).getTipAmount());

		Intent intent = new Intent();
		intent.putExtra("amountGiven", totalSum);
		intent.putExtra("amountTip", ((TipAdapter) tipGridView.getAdapter()).getTipAmount());
		setResult(RESULT_OK, intent);
		finishOrConfirm();
	}

	/**
	 * The label resource contains a "$1" placeholder. The text before the first "$" gives the
	 * start of the bold span, and the span covers the inserted amount. Example: for "Pay $1 now"
	 * and a 9-character amount text, the prefix "Pay " gives 4, so characters 4 to 13 are bold.
	 */
	private void showAmountToPay(double amountToPay) {
		String amountString = Utility.formatRounded(amountToPay, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();
		int lengthOfString = ContextManager.getString(R.string.lbl_tipAmountToPay).split("\\$")[0].length();
		int lengthAfterChange = lengthOfString + amountString.length();
		SpannableString amountToPayToSpannable = new SpannableString(ContextManager.getString(R.string.lbl_tipAmountToPay).replace("$1", amountString));

		StyleSpan bold = new StyleSpan(Typeface.BOLD);
		amountToPayToSpannable.setSpan(bold, lengthOfString, lengthAfterChange, 0);

		okButton.setText(amountToPayToSpannable);
	}
	private boolean isCashOrGeneric() {
		return payment.getType() == PaymentMethodType.CASH || payment.getType() == PaymentMethodType.GENERIC;
	}

	/**
	 * For CASH or GENERIC methods a message dialog without an OK button is shown, and the activity
	 * finishes only when it is dismissed. Other methods finish immediately. Callers set the result
	 * first.
	 */
	private void finishOrConfirm() {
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
		// The theme is applied before super.onCreate so that it takes effect for the views
		// inflated below.
		applyTheme();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_tip_dialog);
		context = this;
		grossAmount = getIntent().getDoubleExtra("amountSumGross", 0);
		payment = PaymentMethod.findByName(getIntent().getStringExtra(paymentMethodExtra), true);
		abortButton = findViewById(R.id.abortBtn);
		receiptAmountView = findViewById(R.id.receiptAmountSum);

		tipGridView = findViewById(R.id.tipBtnGridView);

		flexButton = findViewById(R.id.flexBtn);
		noTipButton = findViewById(R.id.noTipBtn);
		okButton = findViewById(R.id.okBtn);

		// Both controls start hidden and are shown only when the payment method enables the
		// matching tip kind; the adapter is attached only in the grid case.
		flexButton.setVisibility(View.GONE);
		tipGridView.setVisibility(View.GONE);

		if(payment.isFlexTipEnabled()) {
			flexButton.setVisibility(View.VISIBLE);
		}

		AmountCallback amountCallback = amount -> addTipAmount(amount);

		if(payment.isFixTipEnabled() || payment.isPercentageTipEnabled()) {
			tipGridView.setVisibility(View.VISIBLE);
			tipGridView.setAdapter(new TipAdapter(context, grossAmount, payment, amountCallback));
			tipGridView.setOnItemClickListener(this::onTipItemSelected);
		}

		okButton.setOnClickListener(this::onOkClicked);
		abortButton.setOnClickListener(this::onAbortClicked);

		String amountString = Utility.formatRounded(grossAmount, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();
		SpannableString receiptAmountToSpannable = new SpannableString(amountString);
		StyleSpan bold = new StyleSpan(Typeface.BOLD);
		receiptAmountToSpannable.setSpan(bold, 0, receiptAmountToSpannable.length(), 0);

		receiptAmountView.setText(receiptAmountToSpannable);
		// The pay button starts at the gross amount, meaning no tip.
		showAmountToPay(grossAmount);

		// Each label's links report an action string, and the two handlers react only to
		// "enterFlexTip" and "noThanks".
		UiUtils.setHtmlTextWithLinks(flexButton, getString(R.string.lbl_enterFlexTip), this::onFlexTipSelected);
		UiUtils.setHtmlTextWithLinks(noTipButton, getString(R.string.lbl_noThanks), this::onNoThanksSelected);
	}

	/**
	 * Lets TipAdapter pass a selected tip amount back to this activity, where addTipAmount handles
	 * it.
	 */
	interface AmountCallback {
		void onTipSelected(double amount);
	}
}
