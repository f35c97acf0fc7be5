/*
 * Runs a payment against a stored-value card reader. execute shows a cancellable progress dialog,
 * builds a request from the address string and the receipt amount, and starts PaymentTask in the
 * background. The task logs in through EvisDevice and polls the reader until a card is ready. It
 * then reads the card id, user number and balance, checks the new balance against zero and the
 * card maximum, and writes it, retrying with the same card if the write is not confirmed.
 * EvisDevice wraps each command in address, sequence, CRC16 and byte escaping, and reports every
 * outcome through its shared status and message fields, which callers check after each call. The
 * task hands its PaymentDriverResult to executionListener, and getPrintableText later turns the
 * stored transaction JSON into receipt markup.
 */
package app.payment.driver;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;
import services.AppServiceLocator;
import app.ui2.DefaultActionDialog;
import app.util.Utility;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.json.JSONObject;

public class EvisPaymentDriver extends PaymentDriver {
	/**
	 * Shared by execute, its dismiss listener and the task callbacks; the task writes progress
	 * text into it and dismisses it when it finishes.
	 */
	private DefaultActionDialog progressDialog = null;
	/**
	 * Kept so the dismiss listener can ask the running task to stop.
	 */
	private EvisPaymentDriver.PaymentTask task = null;
	private Context context = null;
	
	@Override
	public void execute(Context ctx, String addressData, Receipt receipt, String title) {
		context = ctx;
		
		// create DefaultActionDialog to show processing and enable cancelling
		progressDialog = new DefaultActionDialog(ctx);
		progressDialog.setTitleText(title);
		progressDialog.showSpinner(true);
		progressDialog.showOkButton(false);
		progressDialog.setNeutralButtonText(ContextManager.getString(R.string.lbl_cancel));
		progressDialog.setBackKeyDismisses(true);
		progressDialog.show();
		// A dismissal with result code 4 becomes a cooperative cancel. The listener clears the
		// code, re-shows the dialog with a cancelling message and no neutral button, and cancels
		// the task. Any other result code lets the dialog close.
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface arg0) {
				if(progressDialog.getResultCode() == 4) {
					progressDialog.setResultCode(0);
					progressDialog.setMessage(ContextManager.getString(R.string.lbl_cancel) + "...");
					progressDialog.setNeutralButtonText("");
					progressDialog.show();
					if (task!=null) {
						// cancel(false) does not interrupt doInBackground. The task only notices
						// at its isCancelled checks, so the re-shown dialog stays up until
						// onCancelled dismisses it.
						task.cancel(false);
					}
				}
			}
		});

		// build request
		EvisPaymentDriver.EvisRequest request = new EvisPaymentDriver.EvisRequest();
		// The limit of 2 keeps any further semicolons in the parameter. For example, "A;b;c" gives
		// address "A" and param "b;c", while a string without ';' leaves param empty.
		String[] addrData = addressData.split(";", 2);
		if(addrData.length > 0) {
			request.address = addrData[0];
		}
		if(addrData.length > 1) {
			request.param = addrData[1];
		}
		// The request amount is in hundredths. For example, 12.5 becomes 1250; rounding instead of
		// casting keeps a product such as 1233.9999 from dropping to 1233.
		request.amount = (int) Math.round(receipt.getAmountGivenValue() * 100.0);
		
		// start payment task in background
		task = (EvisPaymentDriver.PaymentTask) new EvisPaymentDriver.PaymentTask().execute(request);
	}
	
	/**
	 * Reads the keys written by buildTransactionJson (status, cardId, userNumber, oldAmount,
	 * newAmount) and renders printer markup, with "<|>" separating a label from its value inside a
	 * justify line.
	 */
	@Override
	public String getPrintableText(String transactionData) {
		JSONObject transactionDataJson;
		String status;
		String transactionText = "";
		// An empty transaction string prints nothing.
		if (transactionData.length() == 0) {
			return transactionText;
		}
		ContextManager.getContext();
		// If the JSON cannot be parsed or has no "status" key, the exception class and message are
		// returned as the printable text instead of markup.
		try{
			transactionDataJson = new JSONObject(transactionData);
			status = transactionDataJson.get("status").toString();
		} catch (Exception e){
			AppLog.errorTagged("Speedy", "PaymentDriverEvis.getPrintableText: error JSON does not contain any information on the transaction status or " + e.getClass().toString() + " " + e.getMessage());
			return e.getClass().toString() + " " + e.getMessage();
		}
		if (status.equals("success")){
			try{
				transactionText = "";
				transactionText += "<center><bold>" + ContextManager.getString(R.string.txt_payment_result_success) + "</bold></center><br>";
				transactionText += "<center><bold>" + ContextManager.getString(R.string.txt_paymentMethodDriver_evis) + "</bold></center><br>";
				
				// optString gives "" and optDouble gives the default 0 for missing keys, so a
				// sparse success record still prints every line.
				transactionText += "<justify>" + ContextManager.getString(R.string.lbl_payment_cardId) + "<|>" + transactionDataJson.optString("cardId") + "</justify><br>";
				transactionText += "<justify>" + ContextManager.getString(R.string.lbl_customerNumber) + "<|>" + transactionDataJson.optString("userNumber") + "</justify><br>";
				
				transactionText += "<justify>" + ContextManager.getString(R.string.txt_paymentMethodDriver_evis_oldCredit) + "<|>" + Utility.formatRounded(transactionDataJson.optDouble("oldAmount", 0), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue() + "</justify><br>";
				transactionText += "<justify>" + ContextManager.getString(R.string.txt_paymentMethodDriver_evis_newCredit) + "<|>" + Utility.formatRounded(transactionDataJson.optDouble("newAmount", 0), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue() + "</justify><br>";
				
				transactionText += "";
				
			} catch (Exception e){
				transactionText = "";
				AppLog.errorTagged("Speedy", "PaymentDriverSumup.getPrintableText: error while generating the printable Text" + e.getClass().toString() + " " + e.getMessage());
			}
		} else if (status.equals("error")){
			try{
				transactionText = "";
				transactionText += "<center><bold>" + ContextManager.getString(R.string.lbl_error) + "</bold></center><br>";
				transactionText += "";
			} catch (Exception e) {
				AppLog.errorTagged("Speedy", "PaymentDriverSumup.getPrintabeText: error could not generate the error transaction receipt." + e.getClass().toString() + " " + e.getMessage());
			}
		}
		return transactionText;
	}

	@Override
	public boolean isInstant(){
		// Whether the payment is instant depends only on the PAYMENT license feature.
		if (LicenseManager.hasFeature(LicenseManager.Feature.PAYMENT)) {
			return true;
		} else {
			return false;
		}
	}
	@Override
	public boolean isAutoCompleting(){
		return false;
	}
	// ------------------
	// --- Task       ---
	// ------------------
	
	private class PaymentTask extends AsyncTask<EvisPaymentDriver.EvisRequest, String, PaymentDriverResult> {
		/**
		 * These fields keep card data across passes of the retry loop, so a pass after a failed
		 * write knows which card and target balance to expect. buildTransactionJson reads them
		 * once the write succeeds.
		 */
		private int cardId = 0;
		private int userNumber = 0;
		private int currentAmount = 0;
		private int maxAmount = 0;
		private int newAmount = 0;
		
		@Override
		protected PaymentDriverResult doInBackground(EvisPaymentDriver.EvisRequest... args) {
			EvisPaymentDriver.EvisRequest request = args[0];
			PaymentDriverResult result = new PaymentDriverResult();
			
			// The task is reset here rather than relying on the field initialisers.
			this.cardId = 0;
			this.userNumber = 0;
			this.currentAmount = 0;
			this.maxAmount = 0;
			this.newAmount = 0;

			EvisPaymentDriver.EvisDevice evisDevice = new EvisPaymentDriver.EvisDevice();
			evisDevice.status = EvisDevice.DeviceStatus.PROCESSING;
			ContextManager.getContext();

			// login to device
			publishProgress(ContextManager.getString(R.string.lbl_connecting));
			// login sets status to ERROR and fills message on failure, and the task aborts with
			// that message.
			evisDevice.login(request.address, request.param);
			if (evisDevice.status == EvisDevice.DeviceStatus.ERROR) {
				AppLog.warnTagged("Speedy", "EVIS: login error!");
				publishProgress(evisDevice.message);
				AppServiceLocator.getInstance().signalError();
				result.setResultCode(-1);
				result.setMessage(evisDevice.message);
				return result;
			}

			// check whether payment has been cancelled
			if (isCancelled()) {
				AppLog.infoTagged("Speedy", "EVIS: manually cancelled!");
				publishProgress(ContextManager.getString(R.string.txt_payment_result_aborted));
				evisDevice.logoff();
				result.setResultCode(-1);
				result.setMessage(ContextManager.getString(R.string.txt_payment_result_aborted));
				return result;
			}

			publishProgress(ContextManager.getString(R.string.lbl_waitForResponse));
			// The flag ensures newAmount is computed only on the first pass. A retry after an
			// unconfirmed write then aims at the same target balance. It does not subtract the
			// amount again from a balance the card may already hold.
			boolean isInitialized = false;
			// noinspection InfiniteLoopStatement
			while (true) {
				// Each pass starts from PROCESSING, so the status from the previous pass does not
				// leak into the polling.
				evisDevice.status = EvisDevice.DeviceStatus.PROCESSING;

				// poll the device until a card is present or the payment has been cancelled
				for (int i = 0;  ; i++) {
					// Every poll, including the first, waits 300 ms before asking the reader.
					Utility.sleepQuietly(300);

					if (isCancelled()) {
						AppLog.infoTagged("Speedy", "EVIS: manually cancelled!");
						publishProgress(ContextManager.getString(R.string.txt_payment_result_aborted));
						evisDevice.logoff();
						result.setResultCode(-1);
						result.setMessage(ContextManager.getString(R.string.txt_payment_result_aborted));
						return result;
					}

					// check status every 300ms
					evisDevice.checkStatus();
					publishProgress(evisDevice.message);

					// Only CARD_PRESENT leaves the polling loop. A jam or a missing card keeps
					// polling, and ERROR aborts the payment.
					if (evisDevice.status == EvisDevice.DeviceStatus.CARD_PRESENT)
						// we have read the card data successfully!
						break;
					else if (evisDevice.status == EvisDevice.DeviceStatus.CARD_JAM) {
						// card is stuck
						AppLog.warnTagged("Speedy", "EVIS: card jam! Remove card!");
						// playSound and writeDisplay reset their own errors to PROCESSING, so a
						// jam never stops polling. The next checkStatus decides again.
						evisDevice.playSound(4);
						evisDevice.writeDisplay(ContextManager.getString(R.string.txt_payment_cardEject), "");
					} else if (evisDevice.status == EvisDevice.DeviceStatus.ERROR) {
						// unexpected error and abort
						publishProgress(ContextManager.getString(R.string.lbl_connection_error));
						AppServiceLocator.getInstance().signalError();
						AppLog.warnTagged("Speedy", "EVIS: received unexpected login confirmation " + evisDevice.status.name());
						evisDevice.logoff();
						result.setResultCode(-1);
						result.setMessage(evisDevice.message);
						return result;
					} else if (evisDevice.status == EvisDevice.DeviceStatus.CARD_NOT_PRESENT) {
						// card not present still, so show a message reminding the user
						evisDevice.writeDisplay(Utility.formatRounded(request.amount / 100.0, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue(), ContextManager.getString(R.string.txt_payment_insertCardPlease_short));
					}
				}

				publishProgress(ContextManager.getString(R.string.lbl_connected));
				AppLog.debugTagged("Speedy", "EVIS: reader has detected a card and has read the card data.");

				// check whether payment has been cancelled
				if (isCancelled()) {
					AppLog.infoTagged("Speedy", "EVIS: manually cancelled!");
					publishProgress(ContextManager.getString(R.string.txt_payment_result_aborted));
					evisDevice.logoff();
					result.setResultCode(-1);
					result.setMessage(ContextManager.getString(R.string.txt_payment_result_aborted));
					return result;
				}

				AppLog.debugTagged("Speedy", "EVIS: card detected! Read cardID (Unikatsnummer)");
				// sendFrame returns null and sets ERROR on any failure, so the status check must
				// come before responseData is indexed.
				byte[] responseData = evisDevice.sendFrame(new byte[]{});

				if(evisDevice.status == EvisDevice.DeviceStatus.ERROR) {
					AppLog.warnTagged("Speedy", "EVIS: error when reading cardID!");
					publishProgress(evisDevice.message);
					AppServiceLocator.getInstance().signalError();
					evisDevice.logoff();
					result.setResultCode(-1);
					result.setMessage(evisDevice.message);
					return result;
				}

				// Byte 0 of a response is the echoed command byte. The card id comes from bytes 2
				// to 5, combined by Utility.bytesToInt.
				final int currentCardId = Utility.bytesToInt(responseData[2], responseData[3], responseData[4], responseData[5]);
				AppLog.debugTagged("Speedy", "EVIS: cardID/Unikatsnummer: " + currentCardId);

				// cardId is non-zero only when an earlier pass read it and then failed to write.
				if (cardId != 0) {
					// special case, we know the desired cardID, since a previous write attempt failed
					AppLog.debugTagged("Speedy", "EVIS: special case, previous card write attempt failed, we must re-read cardID " + cardId);

					if (cardId != currentCardId) {
						// this is not the expected card
						AppLog.debugTagged("Speedy", "EVIS: current cardID is not the expected cardID! Eject current card and tell user to show expected card again...");
						evisDevice.ejectCard();
						publishProgress(ContextManager.getString(R.string.txt_paymentMethodDriver_evis_showCardAgain));
						// continue restarts the outer loop, so the reader is polled again for the
						// expected card.
						continue;
					} else {
						AppLog.debugTagged("Speedy", "EVIS: current cardID is the expected cardID! Continue...");
						cardId = currentCardId;
					}
				} else {
					AppLog.debugTagged("Speedy", "EVIS: standard case, proceed...");
					cardId = currentCardId;
				}

				AppLog.debugTagged("Speedy", "EVIS: read user number");
				responseData = evisDevice.sendFrame(new byte[]{});

				if(evisDevice.status == EvisDevice.DeviceStatus.ERROR) {
					AppLog.warnTagged("Speedy", "EVIS: error when reading user number from card!");
					publishProgress(evisDevice.message);
					AppServiceLocator.getInstance().signalError();
					evisDevice.logoff();
					result.setResultCode(-1);
					result.setMessage(evisDevice.message);
					return result;
				}

				// The user number uses the same byte positions as the card id.
				this.userNumber = Utility.bytesToInt(responseData[2], responseData[3], responseData[4], responseData[5]);
				AppLog.debugTagged("Speedy", "EVIS: user number is " + userNumber);

				// read current amount
				AppLog.debugTagged("Speedy", "EVIS: read current amount...");
				// The 'O' reply carries two three-byte values, the current balance in bytes 1 to 3
				// and the card maximum in bytes 4 to 6.
				responseData = evisDevice.sendFrame(new byte[] { 'O' });

				if(evisDevice.status == EvisDevice.DeviceStatus.ERROR) {
					AppLog.warnTagged("Speedy", "EVIS: error when reading amount from card!");
					publishProgress(evisDevice.message);
					AppServiceLocator.getInstance().signalError();
					evisDevice.logoff();
					result.setResultCode(-1);
					result.setMessage(evisDevice.message);
					return result;
				}

				// A zero high byte is prepended so the three bytes form a non-negative int in
				// hundredths.
				this.currentAmount = Utility.bytesToInt((byte) 0x00, responseData[1],responseData[2], responseData[3]);
				this.maxAmount = Utility.bytesToInt((byte) 0x00, responseData[4],responseData[5], responseData[6]);
				AppLog.debugTagged("Speedy", "EVIS: current amount is " + currentAmount);

				if(!isInitialized) {
					this.newAmount = this.currentAmount - request.amount;
					isInitialized = true;
				}

				// Example: a balance of 300 with an amount of 350 gives -50, so the card is
				// ejected and the message fills in both values in currency units.
				if (newAmount < 0) {
					// new amount would be less than zero! credit not high enough
					AppLog.debugTagged("Speedy", "EVIS: not enough credit! Stop here, eject card");
					evisDevice.logoff();
					AppServiceLocator.getInstance().signalError();
					result.setResultCode(-1);
					result.setMessage(ContextManager.getString(R.string.txt_paymentMethodDriver_evis_notEnoughCredit)
							.replace("$1", Utility.formatRounded(currentAmount / 100.0,2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue())
							.replace("$2", Utility.formatRounded(request.amount / 100.0,2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue())
					);
					return result;
				}

				// This only triggers when the amount is negative. For example, a balance of 4800,
				// an amount of -500 and a maximum of 5000 give 5300 and are refused.
				if (newAmount > maxAmount) {
					// new amount would be higher than max allowed! avoid
					AppLog.debugTagged("Speedy", "EVIS: maximum credit reached! Stop here, eject card");
					evisDevice.logoff();
					AppServiceLocator.getInstance().signalError();
					result.setResultCode(-1);
					result.setMessage(ContextManager.getString(R.string.txt_paymentMethodDriver_evis_creditTooHigh)
							.replace("$1", Utility.formatRounded(currentAmount / 100.0, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue())
							.replace("$2", Utility.formatRounded(maxAmount / 100.0, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue())
					);
					return result;
				}

				// write new amount to card
				AppLog.debugTagged("Speedy", "EVIS: write new amount " + newAmount);

				// Only bytes 1 to 3 of the converted amount are sent, mirroring the three-byte
				// balance read above after the command 'N' and the two fixed bytes.
				byte[] amountAsByte = Utility.intToBytes(newAmount);
				ByteArrayOutputStream amountCommand = new ByteArrayOutputStream();
				amountCommand.write('N');
				amountCommand.write(8);
				amountCommand.write(0xc3);
				amountCommand.write(amountAsByte[1]);
				amountCommand.write(amountAsByte[2]);
				amountCommand.write(amountAsByte[3]);

				responseData = evisDevice.sendFrame(amountCommand.toByteArray());

				// The status is tested first because responseData is null after an error, and &&
				// then skips the index.
				if (evisDevice.status != EvisDevice.DeviceStatus.ERROR && responseData[0] == 'N') {
					// successfully written command!
					AppLog.debugTagged("Speedy", "EVIS: SUCCESS. Eject card/logoff");
					evisDevice.logoff();
					AppLog.infoTagged("Speedy", "EVIS: SUCCESS successfully written new amount " + newAmount + " to cardID " + cardId + "!");
					// The success text is shown in the dialog and also becomes the result message.
					final String message =
							ContextManager.getString(R.string.txt_payment_result_success) + "\n"
							+ ContextManager.getString(R.string.txt_paymentMethodDriver_evis_newCredit) + ": $1".replace("$1", Utility.formatRounded(newAmount/100.0, 2, Utility.TWO_DECIMAL_FORMAT));
					publishProgress(message);
					AppServiceLocator.getInstance().signalSuccess();
					result.setResultCode(1);
					result.setMessage(message);
					// The receipt JSON is attached only on success. getPrintableText later reads
					// it.
					result.setReceiptJson(buildTransactionJson());
					return result;
				} else {
					// An unconfirmed write does not end the payment. The user is asked to present
					// the card again, and the loop retries with cardId fixed.
					AppLog.debugTagged("Speedy", "EVIS: writing failed! Ask user to show card again...");
					publishProgress(ContextManager.getString(R.string.txt_paymentMethodDriver_evis_showCardAgain));
					AppServiceLocator.getInstance().signalError();
					evisDevice.writeDisplay(ContextManager.getString(R.string.lbl_error), ContextManager.getString(R.string.txt_payment_insertCardPlease_short));
					Utility.sleepQuietly(1000);

					AppLog.debugTagged("Speedy", "EVIS: force re-read of card");
					// The extra frame makes the reader read the card again. If it fails, the card
					// is ejected, and ejectCard resets the status.
					evisDevice.sendFrame(new byte[]{});

					// try to abort transaction...
					if (evisDevice.status == EvisDevice.DeviceStatus.ERROR)
						evisDevice.ejectCard();

					// After this pause the outer loop restarts. cardId is now set, so a different
					// card is ejected until the original one returns.
					Utility.sleepQuietly(500);
					// restart loop: start over here
				}
			}
		}

		/**
		 * Amounts are stored in currency units (hundredths divided by 100), matching what
		 * getPrintableText formats with two decimals.
		 */
		public JSONObject buildTransactionJson() {
			JSONObject trxData = new JSONObject();
			JSONObject trxResult = new JSONObject();
			try {
				// Locale.ROOT keeps the lowercased provider name independent of the device
				// language.
				trxData.put("provider", PaymentMethodType.EVIS.name().toLowerCase(Locale.ROOT));

				trxData.put("status", "success");
				trxData.put("cardId", this.cardId);
				trxData.put("userNumber", this.userNumber);

				trxData.put("oldAmount", this.currentAmount / 100.0);
				trxData.put("maxAmount", this.maxAmount / 100.0);
				trxData.put("newAmount", this.newAmount / 100.0);

			} catch (Exception e) {
				AppLog.errorTagged("Speedy", "ZVT.getTransactionDataJSON failed with " + e.getClass().toString() + " " + e.getMessage());
				e.printStackTrace();
				// A JSON failure yields null, so the success result then carries no receipt JSON.
				return null;
			}
			return trxData;
		}
	
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if(progressDialog != null) {
				progressDialog.setMessage(values[0]);
			}
		}
		
		@Override
		protected void onCancelled(PaymentDriverResult result) {
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			if(executionListener != null) {
				executionListener.onExecutionFinished(result);
			}
		}

		@Override
		protected void onPostExecute(PaymentDriverResult result) {
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			if(executionListener != null) {
				executionListener.onExecutionFinished(result);
			}
		}
		
	}

	// -------------------
	// --- data types  ---
	// -------------------

	public static class EvisRequest {
		/**
		 * The outer class reads these private fields directly. address selects the driver type,
		 * param is passed on to the driver, and amount is in hundredths.
		 */
		private String address = "";
		private String param = "";
		private int amount = 0;
	}

	/**
	 * Holds one reader connection. Every operation reports through status and message instead of
	 * throwing, so each call must be followed by a status check.
	 */
	private static class EvisDevice {
		/**
		 * Written as the second byte of each frame; nothing here changes it from 0.
		 */
		private byte sequence = 0;
		DeviceDriver driver = null;
		public String message = "";
		/**
		 * The field stays null until the task sets PROCESSING before login.
		 */
		public EvisDevice.DeviceStatus status = null;
		
		public enum DeviceStatus {
			PROCESSING,
			CARD_PRESENT,
			CARD_JAM,
			CARD_NOT_PRESENT,
			ERROR
		}

		@SuppressWarnings("PointlessBitwiseExpression")
		private int crc16(byte[] buffer) {
			int crc = 0x0000;
			int polynomial = 0x1021;
			int i,j;

			for(i=0;i<buffer.length;i++) {
				byte b = buffer[i];
				for(j=0;j<8;j++) {
					// When the incoming bit differs from the current top CRC bit, the polynomial
					// is XORed in after the shift.
					boolean bit = ((b   >> (7-j) & 1) == 1);
					boolean c15 = ((crc >> 15    & 1) == 1);
					crc <<= 1;
					if (c15 ^ bit) crc ^= polynomial;
				}
			}
			// The shifts grow the int past 16 bits, and the mask keeps only the low 16.
			crc &= 0xffff;
			return crc;
		}

		/**
		 * Collects one response frame: unescapes bytes into outBuffer, and on the end byte checks
		 * the CRC and the address. It returns only the payload without address, sequence or CRC.
		 */
		private byte[] receiveResponse() {
			ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
			boolean escaped = false;
			if(driver == null) {
				AppLog.errorTagged("Speedy", "EVIS.sendCommandToEvisDevice: no device connected!");
				status = EvisDevice.DeviceStatus.ERROR;
				message = ContextManager.getString(R.string.lbl_connection_error);
				return null;
			}

			// wait for response but with 100 retries
			int countdown = 100;

			// The loop makes 100 reads. If no end byte arrives by then, it reports a timeout error
			// with the bytes collected so far.
			do {
				final byte[] input = driver.readData(1).toByteArray();
				for (byte nextValue : input) {
					switch (nextValue) {
						case 0x11:
							// (re-)start of framing
							break;
						case 0x10:
							// The escape marker itself is not stored. The next byte is restored by
							// XOR 0x80, e.g. 0x10 0x91 becomes 0x11.
							escaped = true;
							break;
						case 0x12: {
							// end byte received. Check checksum and other parts
							byte[] data = outBuffer.toByteArray();

							// extract pure data without checksum
							byte[] dataWithoutChecksum = new byte[data.length - 2];
							// The last two collected bytes are the CRC and are excluded from the
							// checksum input. A frame shorter than two bytes throws here, and
							// sendFrame's catch turns that into ERROR.
							System.arraycopy(data, 0, dataWithoutChecksum, 0, dataWithoutChecksum.length);

							int progCrc = crc16(dataWithoutChecksum);
							// The device CRC is high byte first, as sendFrame writes it.
							int devCrc = Utility.bytesToShort(data[data.length - 2], data[data.length - 1]);
							if (progCrc != devCrc) {
								AppLog.warnTagged("Speedy", "EVIS.sendCommandToEvisDevice: checksum error!!");
								status = EvisDevice.DeviceStatus.ERROR;
								message = ContextManager.getString(R.string.lbl_connection_error);
								return null;
							}

							// check for correct device id?!
							if (1 != (dataWithoutChecksum[0] & 0x7f)) {
								AppLog.warnTagged("Speedy", "EVIS.sendCommandToEvisDevice: device address of response is wrong!!");
								status = EvisDevice.DeviceStatus.ERROR;
								message = ContextManager.getString(R.string.lbl_connection_error);
								return null;
							}

							// extract response data
							byte[] dataWithoutFrame = new byte[data.length - 4];
							// The first two bytes (address and sequence) and the two CRC bytes are
							// dropped, so the caller's byte 0 is the command echo.
							System.arraycopy(data, 2, dataWithoutFrame, 0, dataWithoutFrame.length);
							AppLog.debugTagged("Speedy", "EVIS.readResponseFromEvisDevice: data received: " + Utility.bytesToHex(dataWithoutFrame));

							return dataWithoutFrame;
						}
						default:
							if (escaped) {
								escaped = false;
								// The value is unescaped here, before it reaches the CRC check.
								outBuffer.write(nextValue ^ 0x80);
							} else {
								outBuffer.write(nextValue);
							}
							break;
					}
				}
			} while (--countdown > 0);

			// Leaves status ERROR and message set; sendFrame then returns null.
			AppLog.warnTagged("Speedy", "EVIS.sendCommandToEvisDevice: error when receiving EVIS response (timeout). Data received until now: " + Utility.bytesToHex(outBuffer.toByteArray()));
			status = EvisDevice.DeviceStatus.ERROR;
			message = ContextManager.getString(R.string.lbl_connection_error);
			return null;
		}
		
		// pass the array of commands to be send to the device
		@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
		private byte[] sendFrame(byte[] inputData) {
			// A missing driver means login never created one. The call fails the same way as a
			// communication error.
			if(driver == null) {
				AppLog.errorTagged("Speedy", "EVIS.sendCommandToEvisDevice: no device connected!");
				status = EvisDevice.DeviceStatus.ERROR;
				message = ContextManager.getString(R.string.lbl_connection_error);
				return null;
			}
			
			try {
				// The unescaped frame is reader address 0x01, sequence, payload, then the CRC over
				// those bytes, high byte then low.
				ByteArrayOutputStream inStream = new ByteArrayOutputStream();
				inStream.write(0x01); // 01 = 1st reader
				inStream.write(sequence);
				inStream.write(inputData);
				
				int calculatedCrc16 = crc16(inStream.toByteArray());
				inStream.write((byte) (calculatedCrc16 >>> 8));
				inStream.write((byte) calculatedCrc16);
				
				// frame the data with start/end bytes and escape the control bytes
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				// Any 0x10, 0x11 or 0x12 inside the frame is sent as 0x10 followed by the byte XOR
				// 0x80, so the start and end bytes stay unique. receiveResponse reverses this.
				outStream.write(0x11);
				for (byte b : inStream.toByteArray()) {
					if (b == 0x10 || b == 0x11 || b == 0x12) {
						outStream.write(0x10);
						outStream.write (b ^ 0x80);
					} else
						outStream.write(b);
				}
				outStream.write(0x12);
				byte[] outData = outStream.toByteArray();
				
				AppLog.debugTagged("Speedy", "EVIS.sendCommandToEvisDevice: send bytes " + Utility.bytesToHex(outData));

				driver.writeReadData(outData, 0, false);

				// A fixed 500 ms pause comes before the response is read, so each command costs at
				// least half a second.
				Utility.sleepQuietly(500);
				byte[] result = receiveResponse();
				// receiveResponse already set status and message, so only a log line is added.
				if (status == EvisDevice.DeviceStatus.ERROR || result == null) {
					AppLog.errorTagged("Speedy", "EVIS.readResponseFromEvisDevice: general error occurred!!");
					return null;
				}
				
				// check response status and/or command returned
				if (result.length > 0 && result[0] == 0x7e) {
					AppLog.errorTagged("Speedy", "EVIS.readResponseFromEvisDevice: command could not be processed by device (0x7E). Received response 0x" + Utility.bytesToHex(result));
					// command not executable has been returned by the device
					status = EvisDevice.DeviceStatus.ERROR;
					message = ContextManager.getString(R.string.lbl_connection_error);
					return null;
				}
				// A reply whose first byte differs from the command sent counts as an error.
				if ((result.length > 0 && (result[0] != inputData[0]))) {
					AppLog.errorTagged("Speedy", "EVIS.readResponseFromEvisDevice: received response 0x" + Utility.bytesToHex(result) + " does not match sent command 0x" + Utility.bytesToHex(inputData));
					// another command has been returned by the device (e.g. login does not match login response)
					status = EvisDevice.DeviceStatus.ERROR;
					message = ContextManager.getString(R.string.lbl_connection_error);
					return null;
				}
				
				return result;
			} catch (Exception e) {
				// An exception anywhere above, including short or malformed frames, ends as ERROR
				// with the command bytes in the message.
				String hexString =  Utility.bytesToHex(inputData);
				AppLog.errorTagged("Speedy", "EVIS.sendCommandToEvisDevice: Error when assembling/sending EVIS command '" + hexString + "'. " + e.getClass().toString() + " " + e.getMessage());
				status = EvisDevice.DeviceStatus.ERROR;
				message = ContextManager.getString(R.string.txt_internalError) + " (" + hexString + ")";
				return null;
			}
		}

		/**
		 * Sends 'U' and maps bits of the reply's status byte to a DeviceStatus and a user message.
		 */
		public void checkStatus() {
			byte[] response = sendFrame(new byte[] { 'U' });
			if (response == null || status == EvisPaymentDriver.EvisDevice.DeviceStatus.ERROR)
				return;

			if (response[0] == 'U') {
				// The byte is sign-extended, which does not affect the low bits tested below.
				int statusByte = response[1];

				boolean isCardDataRead = ((statusByte & 0x02) != 0);
				boolean isCardInserted = ((statusByte & 0x08) != 0);
				boolean isCardJam = ((statusByte & 0x10) != 0);

				// A jam takes precedence. For example, 0x0A (inserted and read) gives
				// CARD_PRESENT, while 0x08 alone gives CARD_NOT_PRESENT.
				if(isCardJam) {
					status = EvisPaymentDriver.EvisDevice.DeviceStatus.CARD_JAM;
					message = ContextManager.getString(R.string.lbl_error) + "! " + ContextManager.getString(R.string.txt_payment_cardEject);
				} else if(isCardInserted && isCardDataRead) {
					status = EvisPaymentDriver.EvisDevice.DeviceStatus.CARD_PRESENT;
					message = ContextManager.getString(R.string.txt_paymentMethodDriver_evis_cardDetected);
				} else {
					status = EvisPaymentDriver.EvisDevice.DeviceStatus.CARD_NOT_PRESENT;
					message = ContextManager.getString(R.string.txt_payment_insertCardPlease);
				}
			} else {
				// reader out of order?!
				AppLog.warnTagged("Speedy", "EVIS.checkStatus: error, reader out of order? Received response: " + Utility.bytesToHex(response));

				status = EvisPaymentDriver.EvisDevice.DeviceStatus.ERROR;
				message = ContextManager.getString(R.string.lbl_connection_error);
			}
		}

		public void login(String addr, String param) {
			PaymentDriverType dt = null;
			// The address must equal a driver type's address label exactly. If several match, the
			// last one wins.
			for(PaymentDriverType pt : PaymentDriverType.values()) {
				if(pt.getAddressLabel().equals(addr)) {
					dt = pt;
				}
			}
			if(dt == null) {
				status = EvisPaymentDriver.EvisDevice.DeviceStatus.ERROR;
				message = ContextManager.getString(R.string.txt_deviceAddressMissing);
				return;
			}

			try {
				// Only ClassCastException is caught here. Any other exception from the driver
				// lookup propagates out of login.
				this.driver = DeviceDriver.getBufferedInstance(dt, param);
			} catch (ClassCastException e) {
				AppLog.errorTagged("Speedy", "evisLogin: " + e.getClass().toString() + " " + e.getMessage());
				status = EvisPaymentDriver.EvisDevice.DeviceStatus.ERROR;
				message = ContextManager.getString(R.string.txt_deviceAddressMissing);
				return;
			}

			AppLog.debugTagged("Speedy", "EVIS: register on device ('synchronization')");
			// 'G' is sent to register with the reader. sendFrame errors return straight away with
			// their message kept.
			byte[] response = sendFrame(new byte[] { 'G' });

			// handle unsuccessful device login. Script is stopped because of the DeviceStatus = ERROR
			if (status == EvisPaymentDriver.EvisDevice.DeviceStatus.ERROR)
				return;

			if (response == null || response.length == 0 || response[0] != 'G') {
				AppLog.warnTagged("Speedy", "EVIS.sendCommandToEvisDevice: device synchronisation failed. Received response: " + Utility.bytesToHex(response));
				status = EvisPaymentDriver.EvisDevice.DeviceStatus.ERROR;
				message = ContextManager.getString(R.string.lbl_connection_error);
			} else {
				AppLog.debugTagged("Speedy", "EVIS: successfully synchronized!");
				// A successful synchronisation clears the message and leaves PROCESSING for the
				// task.
				status = EvisPaymentDriver.EvisDevice.DeviceStatus.PROCESSING;
				message = "";
			}

		}

		public void ejectCard() {
			AppLog.debugTagged("Speedy", "EVIS: eject card");
			byte[] response = sendFrame(new byte[]{});
			if(status == EvisPaymentDriver.EvisDevice.DeviceStatus.ERROR) {
				AppLog.warnTagged("Speedy", "Evis.logoff: error when ejecting card. Response: " + Utility.bytesToHex(response));
				// An eject failure is logged and turned back into PROCESSING, so logoff never
				// changes the result the task is about to return.
				status = EvisPaymentDriver.EvisDevice.DeviceStatus.PROCESSING;
			}
		}

		/**
		 * Logging off only ejects the card.
		 */
		public void logoff() {
			ejectCard();
		}

		public void playSound(int soundNum) {
			AppLog.debugTagged("Speedy", "EVIS: play sound " + soundNum);
			// Errors are reset to PROCESSING like ejectCard, so a failed sound does not abort
			// polling.
			byte[] response = sendFrame(new byte[]{'@', (byte) soundNum});
			if(status == EvisPaymentDriver.EvisDevice.DeviceStatus.ERROR) {
				AppLog.warnTagged("Speedy", "Evis: error when playing sound! Response: " + Utility.bytesToHex(response));
				status = EvisPaymentDriver.EvisDevice.DeviceStatus.PROCESSING;
			}
		}

		public void writeDisplay(String top, String bottom) {
			AppLog.debugTagged("Speedy", "EVIS: write text '" + top + "' and '" + bottom + "'");
			// Null lines become empty, so the payload is always built.
			top = (top == null) ? "" : top;
			bottom = (bottom == null) ? "" : bottom;

			try {
				ByteArrayOutputStream displayData = new ByteArrayOutputStream();
				displayData.write('?'); // command is to output text on terminal display?!
				displayData.write("".getBytes());
				// getBytes() uses the platform default charset, so non-ASCII text is encoded by
				// that charset.
				displayData.write(top.getBytes());
				// The two characters backslash and '2' sit between the top and bottom text in the
				// payload.
				displayData.write("\\2".getBytes());
				displayData.write(bottom.getBytes());
				byte[] response = sendFrame(displayData.toByteArray());
				// Display errors, like eject and sound errors, are logged and cleared so the
				// caller's loop continues.
				if (status == EvisPaymentDriver.EvisDevice.DeviceStatus.ERROR) {
					AppLog.warnTagged("Speedy", "Evis.logoff: error when writing text to display. Response: " + Utility.bytesToHex(response));
					status = EvisPaymentDriver.EvisDevice.DeviceStatus.PROCESSING;
				}
			} catch (Exception e) {
				AppLog.warnTagged("Speedy", "Evis.logoff: exception when writing text to display. " + e.getClass().toString() + " " + e.getMessage());
			}
		}
	}
}
