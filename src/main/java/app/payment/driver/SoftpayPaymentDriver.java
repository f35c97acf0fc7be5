/*
 * Card payment driver that passes the payment to an activity in a separate addon package and
 * relays the outcome. execute first calls the base execute and then checks, in order, for an NFC
 * adapter, that NFC is enabled, API level O or higher, and a configured currency of DKK, EUR, NOK
 * or SEK. The first check that fails reports code -1 through executionListener at once. If every
 * check passes, execute installs resultListener on the host activity and starts the addon activity
 * with request code 555505; the listener then validates the returned transaction JSON and reports
 * the outcome through notifyResult and finishWithResult. getPrintableText turns the stored
 * transaction JSON into receipt markup for "success" or "error" status.
 */
package app.payment.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.dialogs.BaseThemedActivity;
import app.model.AppConfig;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;
import app.model.User;
import app.ui2.ActivityResultListener;
import app.ui2.BaseActivity;
import app.util.JsonHelper;
import app.util.Utility;

import org.json.JSONObject;

public class SoftpayPaymentDriver extends PaymentDriver {

    /**
     * Static bridge that lets the anonymous resultListener call the private finishWithResult on
     * the given driver instance.
     */
    static void notifyResult(SoftpayPaymentDriver softpayPaymentDriver, int resultCode, String resultMessage, JSONObject jsonObject) {
        softpayPaymentDriver.finishWithResult(resultCode, resultMessage, jsonObject);
    }

	/**
	 * The names are compared as exact strings by validateCurrency, so only these four ISO codes
	 * can be sent to the addon.
	 */
	private enum Currency {DKK, EUR, NOK, SEK};

	/**
	 * Returns the input unchanged only when it exactly matches a Currency name (case-sensitive);
	 * null input and any other code give null.
	 */
	private String validateCurrency(String soloCurrency) {
		if(soloCurrency == null) return null;

		Currency[] currencyValues = Currency.values();
		for(Currency cur : currencyValues) {
			if(cur.toString().equals(soloCurrency)) {
				return soloCurrency;
			}
		}

		// default return none
		return null;
	}

	/**
	 * Wraps code, message and JSON in a PaymentDriverResult. If no executionListener is
	 * registered, only a warning is logged and the result is dropped.
	 */
	private void finishWithResult(int resultCode, String message, JSONObject jsonObject) {
		// callback to report the result of the payment action
		final PaymentDriverResult result = new PaymentDriverResult();
		result.setResultCode(resultCode);
		result.setMessage(message);
		result.setReceiptJson(jsonObject);
		if (executionListener != null) {
			AppLog.debugTagged("Speedy", "PaymentDriverVSoftpay.execute: call onExecutionFinished listener...");
			executionListener.onExecutionFinished(result);
		} else {
			AppLog.warnTagged("Speedy", "PaymentDriverSoftpay.execute: no onExecutionFinished listener registered!!");
		}
	}

	@Override
	public boolean isInstant() {
		// Instant whenever the license includes the PAYMENT feature, whatever the edition.
		return LicenseManager.hasFeature(LicenseManager.Feature.PAYMENT);
	}

	@Override
	public boolean isAutoCompleting() {
		return false;
	}

	@Override
	public void execute(Context activityContext, String configuration, Receipt receipt, String paymentMethod) {
		super.execute(activityContext, configuration, receipt, paymentMethod);
		try {
			// check, if nfc is supported by the device
			NfcManager nfcManager = (NfcManager) activityContext.getSystemService(Context.NFC_SERVICE);
			// A null adapter means the device has no NFC hardware. It is tested before isEnabled,
			// so that call never runs on null.
			NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
			if (nfcAdapter == null) {
				AppLog.debugTagged("Speedy", "PaymentDriverSoftpay.execute: device does not support nfc");
				finishWithResult(-1, ContextManager.getString(R.string.txt_nfcNotAvailable), null);
			} else if (!nfcAdapter.isEnabled()) {
				AppLog.debugTagged("Speedy", "PaymentDriverSoftpay.execute: nfc is disabled");
				finishWithResult(-1, ContextManager.getString(R.string.txt_nfcDisabled), null);
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				PaymentDriverResult result = new PaymentDriverResult();
				result.setResultCode(-1);
				result.setMessage(ContextManager.getString(R.string.txt_paymentMethodDriver_softpay_apiTooLow));
				if (executionListener != null) {
					AppLog.debugTagged("Speedy", "PaymentDriverSoftpay.execute: call onExecutionFinished listener...");
					executionListener.onExecutionFinished(result);
				} else {
					AppLog.warnTagged("Speedy", "PaymentDriverSoftpay.execute: no onExecutionFinished listener registered!!");
				}
			} else {
				final String addon3Package = AppConfig.getAddon3Package();

				String soloCurrency = Setting.CURRENCY.getValue();
				// The setting is mapped to an ISO code without fallback and then accepted only if
				// it is one of the four Currency names. For example, "EUR" passes, while "CHF" or
				// null fails, and the error message shows the rejected code in parentheses.
				String androidCurrency = app.model.CurrencyCodes.toIsoCurrency(soloCurrency, /* useFallback= */ false);
				String validatedCurrency = validateCurrency(androidCurrency);
				if(validatedCurrency == null) {
					// finish with error
					AppLog.debugTagged("Speedy", "PaymentDriverSoftpay.execute: unsupported currency...: " + androidCurrency);
					finishWithResult(-1, ContextManager.getString(R.string.txt_paymentMethodDriver_softpay_unsupportedCurrency) + "(" + androidCurrency + ")", null);
				} else {
					// call target activity with extras to perform the card payment
					Intent intent = new Intent();
					// The target is addressed by explicit package and class name. If the addon
					// package from AppConfig lacks this activity, startActivityForResult throws,
					// and the catch below reports the failure as an internal error.
					intent.setClassName(addon3Package, /* className= */ "com.brideto.cashbox.addon3.softpay.SoftpayPaymentActivity");

					// The amount is sent in minor units as a long. Rounding, rather than a cast,
					// keeps 19.99 × 100 (1998.999… in double) at 1999.
					intent.putExtra("amount", Math.round(receipt.getAmountGivenValue() * 100.0));
					intent.putExtra("currency", validatedCurrency);
					// The reference combines the receipt number and the cashbox name, separated by
					// a space, for example "42 " followed by the cashbox name.
					intent.putExtra("userReference", receipt.getReceiptNumber() + " " + Setting.CASHBOX_NAME.getValue());
					intent.putExtra("merchant", Setting.COMPANY_NAME.getValue());
					StringBuilder subject = new StringBuilder();
					subject.append(Setting.CASHBOX_NAME.getValue());
					subject.append(", ");
					subject.append(ContextManager.getString(R.string.lbl_receipt)).append(" ").append(receipt.getReceiptNumber());
					// The subject reads "<cashbox>, <receipt label> 42 <from label> <date and time
					// to the minute>", using the receipt's own date-time.
					subject.append(" ").append(ContextManager.getString(R.string.lbl_dateFrom)).append(" ").append(Utility.formatDateTime(receipt.getDateTime(), Utility.DATE_TIME_MINUTES_FORMAT));
					// The user name is appended only when the logged-in user's id is not -1.
					subject.append(User.getLoggedIn().getId() != -1 ? (", " + User.getLoggedIn().getUserName()) : "");
					intent.putExtra("subjectText", subject.toString());
					AppLog.debugTagged("Speedy", "PaymentDriverSoftpay.execute: call addon activity...");
					// The host must be a BaseThemedActivity. A failing cast is a
					// ClassCastException, which the catch below turns into an internal-error
					// result.
					Activity activity = BaseActivity.findActivity(activityContext);
					((BaseThemedActivity)activity).setResultListener(resultListener);
					((BaseThemedActivity)activity).startActivityForResult(intent, 555505);
				}
			}
		} catch (Exception e) {
			AppLog.errorTagged("Speedy", "PaymentDriverSoftpay.execute: catched " + e.getClass().toString() + " " + e.getMessage());
			// Any exception raised during the checks, while building the intent or while launching
			// is reported as code -1, with the internal-error text followed by the exception class
			// and message.
			PaymentDriverResult result = new PaymentDriverResult();
			result.setResultCode(-1);
			result.setMessage(ContextManager.getString(R.string.txt_internalError) + e.getClass().toString() + " " + e.getMessage());
			if (executionListener != null) {
				AppLog.debugTagged("Speedy", "PaymentDriverSoftpay.execute: call onExecutionFinished listener...");
				executionListener.onExecutionFinished(result);
			} else {
				AppLog.warnTagged("Speedy", "PaymentDriverSoftpay.execute: no onExecutionFinished listener registered!!");
			}
		}
	}

	@Override
	public String getPrintableText(String transactionDataJSON) {
		AppLog.debugTagged("Speedy", "PaymentDriverSoftpay.getPrintableText: got called");
		// The input must not be null, because isEmpty is called on it directly; an empty string
		// yields empty text without even the closing separator.
		if (transactionDataJSON.isEmpty()) {
			return "";
		}

		ContextManager.getContext();
		JSONObject transactionSoftpay = null;
		String status = "";
		try {
			transactionSoftpay = new JSONObject(transactionDataJSON);
			// The status is read with get, so a missing key throws into the catch, which returns a
			// single "ERROR <class> <message>" line instead of markup.
			status = transactionSoftpay.get("status").toString();
		} catch (Exception e) {
			AppLog.errorTagged("Speedy", "PaymentDriverSoftpay.getPrintableText: error JSON does not contain any information on the transaction status or " + e.getClass().toString() + " " + e.getMessage());
			return "ERROR " + e.getClass().getName() + (e.getMessage() != null ? " " + e.getMessage() : "");
		}

		String result = "";
		// the format of a successfull api call
		if (status.equals("success")) {
			try {
				String requestId;
				// The request id is read here only for the log; it is read again below for
				// printing.
				requestId = JsonHelper.getStringOrDefault(transactionSoftpay, "requestId", "");
				AppLog.debugTagged("Speedy", requestId);

				final String seperator = "<hr>";
				final String success = "<center><bold>" + ContextManager.getString(R.string.txt_payment_result_success) + "</bold><br></center>";
				final String footer = "<center>" + ContextManager.getString(R.string.txt_payment_transactionFooter_success) + "<br></center>";

				result += seperator;
				result += success;
				result += footer;

				// empty line
				result += "<br>";

				// data
				result += "<justify>" + ContextManager.getString(R.string.lbl_payment_transactionID) + "</justify><br>";
				result += "<left>" + JsonHelper.getStringOrDefault(transactionSoftpay, "requestId", "") + "</left><br>";
				// The timestamp is parsed as an ISO date-time and reformatted with
				// DATE_TIME_FORMAT for the printout.
				result += "<justify>" + ContextManager.getString(R.string.lbl_date) + "<|>" + Utility.parseIsoDateTime(JsonHelper.getStringOrDefault(transactionSoftpay, "timestamp", "")).toString(Utility.DATE_TIME_FORMAT) + "</justify><br>";
				result += "<justify>" + ContextManager.getString(R.string.lbl_payment_paymentType) + "<|>" + JsonHelper.getStringOrDefault(transactionSoftpay, "transactionType", "") + "</justify><br>";
				result += "<justify>" + ContextManager.getString(R.string.lbl_payment_cardType) + "<|>" + JsonHelper.getStringOrDefault(transactionSoftpay, "cardName", "") + "</justify><br>";
				result += "<justify>" + ContextManager.getString(R.string.lbl_payment_cardName) + "<|>" + JsonHelper.getStringOrDefault(transactionSoftpay, "cardScheme", "") + "</justify><br>";
				result += "<justify>" + ContextManager.getString(R.string.lbl_payment_personalAccountNumber) + "<|>" + JsonHelper.getStringOrDefault(transactionSoftpay, "partialPan", "") + "</justify><br>";
				result += "<justify>" + ContextManager.getString(R.string.lbl_amount) + "<|>" + JsonHelper.getStringOrDefault(transactionSoftpay, "amount", "") + "</justify><br>";

			} catch (Exception ex) {
				// Lines appended before the failure are kept, and the exception name and message
				// follow them on their own line.
				AppLog.errorTagged("Speedy", "PaymentDriverSoftpay.getPrintableText: error while generating the printable text" + ex.getClass().toString() + " " + ex.getMessage());
				result += ex.getClass().getName() + (ex.getMessage() != null ? " " + ex.getMessage() : "") + "<br>";
			}

			// the format of a un successfull api call
		} else if (status.equals("error")) {
			try {
				final String seperator = "<hr>";
				final String failure = "<center><bold>" + ContextManager.getString(R.string.txt_payment_result_aborted) + "</bold><br></center>";
				result += seperator;
				result += failure;
				result += "<br>";
				// The error receipt shows only the transaction id, and it shows it on the same
				// justified line as its label.
				result += "<justify>" + ContextManager.getString(R.string.lbl_payment_transactionID) + "<|>" + JsonHelper.getStringOrDefault(transactionSoftpay, "requestId", "") + "</justify><br>";
			} catch (Exception ex) {
				AppLog.errorTagged("Speedy", "PaymentDriverSoftpay.getPrintabeText: error could not generate the error transaction receipt." + ex.getClass().toString() + " " + ex.getMessage());
				result += ex.getClass().getName() + (ex.getMessage() != null ? " " + ex.getMessage() : "") +"<br>";
			}
		}

		// add another hr as a separator
		result += "<hr>";

		return result;
	}

	/**
	 * The request code is not checked here; whatever activity result the host passes to this
	 * listener is handled as a payment result.
	 */
	private  ActivityResultListener resultListener = new ActivityResultListener() {
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			final boolean paymentSuccess;
			try {
				// Success is decided only by the paymentSuccess extra, and missing data counts as
				// failure. The result code appears only in the failure message and the log.
				paymentSuccess = data != null ? data.getBooleanExtra("paymentSuccess", false) : false;
				final String messageText = data == null ? "" : data.getStringExtra("messageText");
				final String paymentDataJsonStr = data == null ? "" : data.getStringExtra("transactionData");
				if (paymentSuccess) {
					// A success flag that arrives without transaction data is reported as an
					// internal error with code -1.
					if (paymentDataJsonStr == null || paymentDataJsonStr.length() == 0) {
						AppLog.errorTagged("Speedy", "PaymentDriverSoftpay.onActivityResult: no transaction data received!!");
						notifyResult(SoftpayPaymentDriver.this, -1, ContextManager.getString(R.string.txt_internalError) + "\n" + "No transaction data received!", /* transactionData= */ null);
					} else {
						JSONObject paymentData = new JSONObject(paymentDataJsonStr);
						final String requestId = JsonHelper.getStringOrDefault(paymentData, "requestId", null);

						// A missing or empty requestId is also reported as an internal error, so
						// every success that gets reported carries a non-empty requestId.
						if (requestId == null || requestId.length() == 0) {
							AppLog.errorTagged("Speedy", "PaymentDriverSoftpay.onActivityResult: no requestId received!!");
							notifyResult(SoftpayPaymentDriver.this, -1, ContextManager.getString(R.string.txt_internalError) + "\n" + "No transactionID received!", /* transactionData= */ null);
						} else {
							// Before the JSON is passed on as the receipt data, the lowercased
							// enum constant name is added as "provider".
							paymentData.put("provider", PaymentMethodType.SOFTPAY.name().toLowerCase());

							notifyResult(SoftpayPaymentDriver.this, 1, ContextManager.getString(R.string.txt_payment_result_success), paymentData);
						}
					}
				} else {
					AppLog.errorTagged("Speedy",
										  "PaymentDriverSoftpay.onActivityResult: " + "the result transaction activity result was not successful. "
													+ "resultCode: " + resultCode + " "
													+"data:" + (data != null ? data.getDataString() : ""));
					// messageText comes straight from getStringExtra, so if the extra is absent
					// the message ends with the text "null".
					notifyResult(SoftpayPaymentDriver.this,
									-1,
									ContextManager.getString(R.string.txt_payment_result_aborted) + "\n" + "Resultcode " + resultCode + "\n" + (messageText),
									/* transactionData= */ null);
				}
			} catch (Exception e) {
				// Invalid transaction JSON and any other failure in this handler become code -1.
				// The "(2)" marker tells this path apart from the catch in execute.
				AppLog.errorTagged("Speedy", "PaymentDriverSoftpay.activityResultListener: generally failed with " + e.getClass().getName() + " " + e.getMessage());
				notifyResult(SoftpayPaymentDriver.this, -1, ContextManager.getString(R.string.txt_internalError) + "\n" + "(2) " + e.getClass().toString() + " " + e.getMessage(), /* transactionData= */ null);
			}
		}
	};

}
