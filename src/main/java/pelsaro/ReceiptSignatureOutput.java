/*
 * Turns stored TSE signature JSON into printable signature text and connects receipt lifecycle
 * callbacks to the German signing routines. buildText picks either a semicolon-joined QR payload
 * or a readable text line by code type; both builders parse the signature JSON, look up the
 * certificate by id, and return an empty string when data is missing or anything fails. refresh
 * registers this instance as the Receipt event listener and unregister passes null instead. The
 * callbacks start signing when a receipt is finished, finish signing on status changes of
 * offline-numbered receipts, and refuse to reopen finished receipts. One shared instance comes
 * from a lazily initialised holder class.
 */
package pelsaro;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.core.NotificationManager2;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.model.Certificate;
import app.model.Receipt;
import app.model.ReceiptHandler;
import app.settings2.SettingsProvider;
import app.util.Message;
import app.util.Utility;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Builds the DSFinV-K signature output (QR code or text) for receipts and
 * reacts to receipt status changes by triggering the TSE signing.
 */
public class ReceiptSignatureOutput extends SettingsProvider implements ReceiptHandler {
	/**
	 * The suffix '.000Z' is literal text, so milliseconds always print as zero and no offset is
	 * computed; the suffix is only accurate for values in UTC.
	 */
	private static final DateTimeFormatter isoFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'.000Z'");

	public static ReceiptSignatureOutput getInstance() {
		return SingletonHolder.getInstance();
	}

	/**
	 * Fields are read strictly by key, so a missing key, unparsable JSON or an unknown certificate
	 * ends in the catch and an empty result.
	 */
	private static String buildQrCodeSignature(String tsename, long certificateId, String tseSignatureData) {
		String returnText = "";
		// Empty signature data or a certificate id of -1 skips the build and yields an empty
		// string.
		if (tseSignatureData != null && tseSignatureData.length() != 0 && certificateId != -1) {
			try {
				JSONObject tseSignatureJSON = new JSONObject(tseSignatureData);
				Certificate certificate = Certificate.findById(certificateId);

				// The certificate's stored content is itself JSON that must carry publicKeyBase64.
				JSONObject publicKeyJSON = new JSONObject(certificate.getCertificate());

				String processType = tseSignatureJSON.getString("processType");
				String processData = tseSignatureJSON.getString("processData");
				String transactionNumber = tseSignatureJSON.getString("transactionNumber");
				String signatureCounter =  tseSignatureJSON.getString("signatureCounter");
				String startTimeStamp = tseSignatureJSON.getString("startTimestamp");
				DateTime startTime = Utility.parseDateTime(startTimeStamp, Utility.UTC_DATE_TIME_FORMAT, false);
				String startTimeString = Utility.formatDateTimeOrNull(startTime, isoFormat, false);
				String finishTimeStamp = tseSignatureJSON.getString("finishTimestamp");
				DateTime finishTime = Utility.parseDateTime(finishTimeStamp, Utility.UTC_DATE_TIME_FORMAT, false);
				String finishTimeString = Utility.formatDateTimeOrNull(finishTime, isoFormat, false);
				String signatureAlgorithm = tseSignatureJSON.getString("signatureAlgorithm");
				String timeFormat = "unixTime";
				String signature =  tseSignatureJSON.getString("signature");
				String publicKeyBase64 = publicKeyJSON.getString("publicKeyBase64");

				// Produces twelve fields starting with the fixed version tag, for example
				// V0;name;type;data;12;34;start;finish;alg;unixTime;sig;key.
				returnText = "V0;" +
						tsename +
						";" +
						processType +
						";" +
						processData +
						";" +
						transactionNumber +
						";" +
						signatureCounter +
						";" +
						startTimeString +
						";" +
						finishTimeString +
						";" +
						signatureAlgorithm +
						";" +
						timeFormat +
						";" +
						signature +
						";" +
						publicKeyBase64;

			} catch (Exception e) {
				AppLog.errorTagged("Speedy",
								   "prepareSignatureForOutput: " + e.getClass() + " " + e.getMessage());
			}
		}
		return returnText;
	}

	/**
	 * Unlike the QR variant, this omits process data and public key and adds the card serial
	 * number, with times shown in local time.
	 */
	private static String buildTextSignature(long certificateId, String tseSignatureData) {
		String returnText = "";
		if (tseSignatureData != null && tseSignatureData.length() != 0 && certificateId != -1) {
			try {
				JSONObject tseSignatureJSON = new JSONObject(tseSignatureData);
				Certificate certificate = Certificate.findById(certificateId);

				String transactionNumber = tseSignatureJSON.getString("transactionNumber");
				String signatureCounter = tseSignatureJSON.getString("signatureCounter");
				String startTimeStamp = tseSignatureJSON.getString("startTimestamp");
				// Converts to the device's default zone so the printed start matches the local
				// clock.
				DateTime startTime = Utility.parseDateTime(startTimeStamp, Utility.UTC_DATE_TIME_FORMAT, false).withZone(DateTimeZone.getDefault());
				String startTimeString = Utility.formatDateTimeOrNull(startTime, Utility.DATE_TIME_FORMAT, false);
				String finishTimeStamp = tseSignatureJSON.getString("finishTimestamp");
				DateTime finishTime = Utility.parseDateTime(finishTimeStamp, Utility.UTC_DATE_TIME_FORMAT, false).withZone(DateTimeZone.getDefault());
				String finishTimeString = Utility.formatDateTimeOrNull(finishTime, Utility.DATE_TIME_FORMAT, false);
				String signature = tseSignatureJSON.getString("signature");

				// Yields for example "TSE TANr:12, SigZ:34, Start:…, Ende:…, S/N:…, Sig:…".
				returnText =
						"TSE TANr:" +
								transactionNumber +
								", SigZ:" +
								signatureCounter +
								", Start:" +
								startTimeString +
								", Ende:" +
								finishTimeString +
								", S/N:" +
								certificate.getCardSerialNumber() +
								", Sig:" +
								signature;
			} catch (Exception e) {
				AppLog.errorTagged("Speedy",
								   "prepareSignatureForOutput: " + e.getClass() + " " + e.getMessage());
			}
		}
		return returnText;
	}

	@Override
	public void handleCreated(Receipt receipt) {
		// Only receipts already paid-readonly or canceled at creation are signed here; open ones
		// are signed later by createResult.
		if (receipt.getStatusValue() == ReceiptStatus.PAYED_READONLY || receipt.getStatusValue() == ReceiptStatus.CANCELED) {
			ReceiptSignatureGermany.signReceiptFinished(receipt, receipt.getStatusValue());
		}

	}

	@Override
	public String buildText(String tsename, long certificateId, String tseSignatureData, Receipt.ReceiptCodeType codeType) {
		String text = "";

		// OCR, LINK and PROTOCOL deliberately return an empty string; any other type is logged and
		// also returns empty.
		switch (codeType) {
			case QRCODE -> text = buildQrCodeSignature(tsename, certificateId, tseSignatureData);
			case TEXT -> text = buildTextSignature(certificateId, tseSignatureData);
			case OCR, LINK, PROTOCOL -> { //nothing
			}
			default -> AppLog.errorTagged("Speedy",
										  "prepareSignatureForOutput: unsupported output type " + codeType.name());
		}
		return text;
	}

	@Override
	public Message createResult(Receipt receipt, ReceiptStatus newStatus) {
		// Reopening a paid or canceled receipt is rejected for every number range, before the
		// offline check.
		if ((receipt.getStatusValue() == ReceiptStatus.PAYED_READONLY || receipt.getStatusValue() == ReceiptStatus.CANCELED) &&
				newStatus == ReceiptStatus.OPEN) {
			return Message.newError().setText(R.string.txt_receiptReopenNotAllowed);
		} else if (!receipt.isOfflineNumberRange()) {
			return null;
		} else if (receipt.getStatusValue() == ReceiptStatus.OPEN &&
				(newStatus == ReceiptStatus.PAYED_READONLY || newStatus == ReceiptStatus.CANCELED || newStatus == ReceiptStatus.DELETED)) {
			// Only the move from OPEN to paid, canceled or deleted triggers signing, and its
			// result becomes this method's result.
			return ReceiptSignatureGermany.signReceiptFinished(receipt, newStatus);
		}
		return null;
	}

	@Override
	public void onFinished(Receipt receipt) {
		// A failed signing start does not stop the receipt; it only raises a notification.
		Message msgCreated = ReceiptSignatureGermany.signReceiptCreated(receipt);
		if (msgCreated.isProblem()) {
			String txt = ContextManager.getString(R.string.txt_tseSignatureStartError);
			// $1 is replaced by the receipt number and $2 by the signing message text.
			txt = txt.replace("$1", receipt.getReceiptNumber());
			txt = txt.replace("$2", msgCreated.getText());

			// Priority is 30 for errors and 20 for other problems such as warnings.
			NotificationManager2.getInstance()
								.addNotification(msgCreated.isError()
												 ? 30
												 : 20,
												 false,
												 R.drawable.qrcode_error,
												 ContextManager.getString(R.string.txt_tseSignatureError),
												 txt);
		}
	}

	@Override
	public void onCancelled(Receipt receipt) {
		//nothing
	}

	@Override
	public Message createPage(boolean refreshUI) {
		return ReceiptSignatureGermany.checkConfiguration(refreshUI);
	}

	@Override
	public void refresh() {
		Receipt.setEventListener(this);
	}

	@Override
	public List getItems() {
		List list = new ArrayList();
		// The only item offered is a single DataExchange.
		list.add(new DataExchange());
		return list;
	}

	@Override
	public List getActions() {
		return null;
	}

	@Override
	public Message getOverview() {
		// Any open receipt at all turns the overview into an error.
		long nonClosedReceipts = Receipt.countOpenReceipts();
		if (nonClosedReceipts > 0) {
			return Message.newError().setText(R.string.txt_dataNotEditableNonClosedReceiptsExisting);
		}
		return Message.empty();
	}

	public void unregister() {
		Receipt.setEventListener(null);
	}

	/**
	 * The instance is created when this holder class is first initialised, which the JVM performs
	 * once and thread-safely on the first getInstance call.
	 */
	private static abstract class SingletonHolder {
		private static final ReceiptSignatureOutput INSTANCE = new ReceiptSignatureOutput();

		static ReceiptSignatureOutput getInstance() {
			return (SingletonHolder.INSTANCE);
		}
	}

}
