/*
 * Payment driver that collects a customer signature in place of a card transaction. execute starts
 * PaymentDriverSignatureActivity for a result with request code 101, after first registering
 * handleActivityResult as the listener on the hosting BaseActivity. When that activity returns
 * with code 1, its signature is wrapped in a JSON object with provider, status and a one-element
 * signatureArray, and the result goes to the inherited executionListener. getPrintableText later
 * reads that stored JSON back and emits one centered JPEG image block for each signature whose
 * status is success.
 */
package app.payment.driver;

import android.content.Context;
import android.content.Intent;

import com.brideto.cashbox.model.payment.PaymentDriverSignatureActivity;
import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.model.LicenseManager;
import app.model.Receipt;
import app.ui2.ActivityResultListener;
import app.ui2.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

public class SignaturePaymentDriver extends PaymentDriver {

	@Override
	public boolean isInstant() {
		// Both conditions must hold: the edition feature level must be exactly 2 and the licensed
		// version must be at least 3.5.
		return LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5);
	}

	@Override
	public boolean isAutoCompleting() {
		return true;
	}

	@Override
	public void execute(Context context, String configuration, Receipt receipt, String paymentMethod) {
		AppLog.debugTagged("Speedy", "PaymentDriverSignature.execute called...");

		Intent intent = new Intent(context, PaymentDriverSignatureActivity.class);
		intent.putExtra("receiptID", receipt.getId());
		intent.putExtra("paymentMethod", paymentMethod);
		// Only a BaseActivity can carry the result listener; for any other context the method
		// returns without starting the activity and without reporting a result.
		if(context instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) context;
			// The listener is set before the activity starts, so the returned result reaches
			// handleActivityResult.
			activity.setResultListener(activityResultListener);
			activity.startActivityForResult(intent, 101);
		}
	}

	@Override
	public String getPrintableText(String transactionDataJSON) {
		// The input must not be null, because isEmpty is called on it directly; an empty string
		// yields empty printable text.
		if (transactionDataJSON.isEmpty()) {
			return "";
		}

		JSONArray jSignatureArray = null;
		try {
			JSONObject paymentData = new JSONObject(transactionDataJSON);
			jSignatureArray = paymentData.getJSONArray("signatureArray");
		} catch (Exception e) {
			AppLog.errorTagged("Speedy", "PaymentDriverSignature.getPrintableText: JSON does not contain any information on the transaction status. " + e.getClass() + " " + e.getMessage());
			// If the JSON cannot be parsed or has no signatureArray, the exception class and
			// message are returned as the printable text instead of being thrown.
			return "" + e.getClass() + " " + e.getMessage();
		}

		StringBuilder receiptContent = new StringBuilder();
		for (int i = 0; i < jSignatureArray.length(); i++) {
			try {
				JSONObject jSignature = jSignatureArray.getJSONObject(i);
				// Entries whose status is not "success" are skipped without output; an entry that
				// fails to read appends its exception text, and the loop goes on to the next
				// entry.
				if ("success".equals(jSignature.getString("status"))) {
					final String signatureDataB64 = jSignature.getString("signature");

					receiptContent.append("<center>");
					receiptContent.append("<imagedata-jpg>");
					// The base64 signature string is inserted unchanged between the image tags.
					receiptContent.append(signatureDataB64);
					receiptContent.append("</imagedata-jpg>");
					receiptContent.append("</center>");
				}
			} catch (Exception e) {
				AppLog.errorTagged("Speedy", "PaymentDriverSignature.getPrintableText: " + e.getClass() + " " + e.getMessage());
				receiptContent.append(e.getClass()).append(" ").append(e.getMessage());
			}
		}
		return receiptContent.toString();

	}

	/**
	 * Held in a field so that execute registers the same listener instance every time.
	 */
	private final ActivityResultListener activityResultListener = this::handleActivityResult;
	private void handleActivityResult(int requestCode, int resultCode, Intent data) {
		PaymentDriverResult result = new PaymentDriverResult();
		// The raw result code is copied in every branch, so codes other than -1 and 1 reach the
		// listener with that code but with no message and no receipt JSON.
		result.setResultCode(resultCode);

		// Only request code 101, the one used in execute, is handled; any other code produces no
		// callback.
		if (requestCode == 101) {
			// The signature activity reports cancellation as -1.
			if (resultCode == -1) {
				AppLog.debugTagged("Speedy", "PaymentDriverSignature.activityResultListener: SignatureActivity cancelled");
				result.setMessage(ContextManager.getString(R.string.txt_payment_result_aborted));

			} else if (resultCode == 1) {
				AppLog.debugTagged("Speedy", "PaymentDriverSignature.activityResultListener: SignatureActivity successful");
				result.setMessage("signature valid");
				try {
					final JSONArray jSignatureArray = new JSONArray();
					JSONObject jSignature = new JSONObject();
					jSignature.put("signature", data.getStringExtra("signature"));
					jSignature.put("status", "success");
					jSignatureArray.put(jSignature);

					// For a returned signature "abc" this yields
					// {"provider":"signature","status":"success","signatureArray":[{"signature":"abc","status":"success"}]},
					// the same shape that getPrintableText reads.
					JSONObject paymentData = new JSONObject();
					paymentData.put("provider", PaymentMethodType.SIGNATURE.name().toLowerCase(Locale.ROOT));
					paymentData.put("status", "success");
					paymentData.put("signatureArray", jSignatureArray);
					result.setReceiptJson(paymentData);
				} catch (Exception e) {
					AppLog.errorTagged("Speedy", "PaymentDriverSignature.activityResultListener: error while handling activity result. " + e.getClass() + " " + e.getMessage());
					// On a JSON error the result keeps code 1 and the "signature valid" message
					// but carries no receipt JSON.
					result.setReceiptJson(null);
				}
			}

			// callback to report the result of the payment action
			if (executionListener != null) {
				AppLog.debugTagged("Speedy", "PaymentDriverSignature.activityResultListener: call onExecutionFinished listener...");
				executionListener.onExecutionFinished(result);
			} else {
				AppLog.warnTagged("Speedy", "PaymentDriverSignature.activityResultListener: no onExecutionFinished listener registered!!");
			}
		}
	}
}
