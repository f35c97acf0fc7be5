/*
 * Runs card sales, cancellations (voids) and end-of-day settlements through a bound service of an
 * external payment app, and turns the results into JSON and printable markup. execute starts a
 * sale or void and prepare starts a settlement; both check the prerequisites and then enter a step
 * machine: BIND, REGISTER, TRANSACTION, STATUS (polled), INQUIRY, UNBIND. Each step makes one
 * service call, and the listener for that call posts back to the main thread, sets the next step
 * and calls runCurrentStep again. All steps share the instance fields (transactionId,
 * transactionType, receipt, step, startMillis, stateError), so only one run can be active per
 * instance. finish reports sales and voids to executionListener and settlements to
 * receiptListener; getPrintableText and formatEndOfDay later render the stored JSON.
 */
package app.payment.driver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import cn.dorvovan.smartconnect.ISmartconnectService;
import cn.dorvovan.smartconnect.listener.IInquireResultListener;
import cn.dorvovan.smartconnect.listener.IStateResultListener;
import cn.dorvovan.smartconnect.listener.ITransactionRegisterListener;
import cn.dorvovan.smartconnect.listener.ITransactionResultListener;
import cn.dorvovan.smartconnect.model.InquireResultEntity;
import cn.dorvovan.smartconnect.model.RegisterEntity;
import cn.dorvovan.smartconnect.model.RegisterResultEntity;
import cn.dorvovan.smartconnect.model.RegisterResultV2Entity;
import cn.dorvovan.smartconnect.model.StateResultEntity;
import cn.dorvovan.smartconnect.model.TransactionRequestRedirectInfoEntity;
import cn.dorvovan.smartconnect.model.TransactionRequestV2Entity;
import cn.dorvovan.smartconnect.model.TransactionResultEntity;

import com.google.gson.Gson;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.main.CashActivity;

import app.devices.printing.ContextManager;
import app.core.AppLog;
import services.AppServiceLocator;
import app.model.CurrencyCodes;
import app.model.LicenseManager;
import app.model.PaymentMethod;
import app.model.Receipt;
import app.model.Setting;
import app.concurrent.MainThreadRunner;
import org.joda.time.DateTime;
import app.ui2.ActionDialog;
import app.ui2.BaseActivity;
import app.ui2.DefaultActionDialog;
import app.util.JsonHelper;
import app.util.Message;
import app.util.Utility;

import org.json.JSONObject;

/**
 * This class handles the communication with the GP tom app and runs payment, cancel and end of day
 * transactions through its service.
 * <p>
 * The listener results are passed on to the next step of the transaction.
 * <p>
 * To abort execution call unbindService() and finish the execution with your result message.
 */
public class PaymentDriverGPTOM extends PaymentDriver
{
	// transaction types of the GP tom transaction request
	private final static int TRANS_TYPE_SALE = 1;
	/**
	 * These codes are sent as the request's transaction type and are also compared with the type
	 * that the inquiry reports in writeJsonReceipt, so both sides rely on the same numbers.
	 */
	private final static int TRANS_TYPE_VOID = 2;
	private final static int TRANS_TYPE_SETTLEMENT = 4;

	/**
	 * Per-run state of the driver. Each execute or prepare call overwrites it, so an instance
	 * carries one transaction at a time.
	 */
	private ISmartconnectService service;
	/**
	 * Holds the binding so that unbindService can release it. A null value means there is nothing
	 * to unbind.
	 */
	private MyConnection connection;
	/**
	 * Set by the register callback and reused by the request, state and inquiry calls.
	 * doTransaction aborts the run when it is null or empty.
	 */
	private String transactionId;
	/**
	 * Chooses the reporting path in finish and the request fields in doTransaction. doTransaction
	 * can change SALE to VOID during a run.
	 */
	private int transactionType = TRANS_TYPE_SALE;
	/**
	 * The Activity resolved in execute or prepare. Binding and unbinding both go through it, so
	 * they must use the same object.
	 */
	private Context context;
	private Receipt receipt = null;
	private String title;
	/**
	 * Current state of the step machine. Every callback sets it before calling runCurrentStep,
	 * which dispatches on it.
	 */
	private Step step = Step.BIND;
	/**
	 * Zero means the in-progress timer has not started yet. The first state-5 poll sets it.
	 */
	private long startMillis = 0;
	/**
	 * Text built by filterStateError from the last non-polling state result. It is added to
	 * failure messages after the inquiry and is empty when that result carried no error code.
	 */
	private String stateError = ""; 
	/**
	 * Created and shown only by execute. finish dismisses it when it is set.
	 */
	protected DefaultActionDialog progressDialog = null;
	/**
	 * Converted settlement totals taken from the transaction callback. They are passed to
	 * receiptListener only when the inquiry reports result 0.
	 */
	private JSONObject endOfDayResult;

	/**
	 * This Listener gets called after we registered with GP tom app and handles everything what
	 * happens after we registered with the app.
	 */
	private final ITransactionRegisterListener registerListener = new ITransactionRegisterListener.Stub()
    {
		// Runs on the main thread. It reads resultCode and transactionId from the JSON reply and
		// either aborts the run or moves on to the TRANSACTION step. Example:
		// {"resultCode":"0","transactionId":"abc"} stores "abc" and sends the request.
		private void processRegisterResult(String result)
		{
			try
			{
				AppLog.debug("PaymentDriverGPTOM.onRegisterV2Result result is: " + result);
				// A missing "error" key yields an empty object, so the later lookups return their
				// defaults instead of throwing.
				JSONObject errorObj = JsonHelper.getObjectOrEmpty(JsonHelper.parseObject(result), "error");
				// Integer.valueOf throws on a missing or non-numeric resultCode. The catch below
				// then aborts the run with the exception text.
				RegisterResultV2Entity dorvovanResult = new RegisterResultV2Entity(Integer.valueOf(JsonHelper.getString(JsonHelper.parseObject(result), "resultCode")));
				dorvovanResult.setTransactionId(JsonHelper.getString(JsonHelper.parseObject(result), "transactionId"));
				// Stored on the driver because the request, state and inquiry steps all need this
				// id.
				transactionId = dorvovanResult.getTransactionId();
				AppLog.debug("PaymentDriverGPTOM.onRegisterV2Result: TransactionID = " + transactionId);
				// Without an id the registration is treated as failed: the binding is released,
				// and the message is chosen from the error details.
				if (transactionId == null || transactionId.isEmpty())
				{
					unbindService();
					AppLog.debug("PaymentDriverGPTOM.onRegisterV2Result: " + ContextManager.getString(R.string.txt_payment_result_aborted) + " With Error: " +  describeRegisterError(dorvovanResult, errorObj));
					// Checks in this order: a network-unavailable exception in the raw JSON or the
					// parsed entity, then a logged-out exception or resultCode -7, and otherwise a
					// generic aborted message with the error description.
					if(JsonHelper.getStringOrDefault(errorObj, "exception", "null").contains("NetworkUnavailableException") || (dorvovanResult.getError() != null && dorvovanResult.getError().getException().contains("NetworkUnavailableException")))
						finish(-1, ContextManager.getString(R.string.lbl_connection_error) + "\n With Error: " +  describeRegisterError(dorvovanResult, errorObj), null);
					else if(JsonHelper.getStringOrDefault(errorObj, "exception", "null").contains("UserLoggedOutException") || dorvovanResult.getResultCode()  == -7 || (dorvovanResult.getError() != null && dorvovanResult.getError().getException().contains("UserLoggedOutException")))
						finish(-1, ContextManager.getString(R.string.txt_payment_pinonglas_not_onboarded), null);
					else
						finish(-1, ContextManager.getString(R.string.txt_payment_result_aborted) + "\n With Error: " +  describeRegisterError(dorvovanResult, errorObj), null);
					return;
				}

				// Registration succeeded, so the transaction request for the new id is sent next.
				step = Step.TRANSACTION;
				runCurrentStep();
			}
			catch (Exception e)
			{
				// Any parse or flow failure ends the run as aborted, after the binding has been
				// released.
				AppLog.errorThrowable("PaymentDriverGPTOM.onRegisterV2Result failed with: ", e);
				unbindService();
				finish(-1, ContextManager.getString(R.string.txt_payment_result_aborted) + "\n " + e.getClass()+ " " + e.getMessage(), null);
			}
		}

		// Prefers the parsed entity's error and joins its code and exception with a space.
		// Otherwise it uses the errorCode from the raw object, and it returns "null" when neither
		// applies. Example: no entity error and errorObj {"errorCode":"12"} gives "Error Code 12".
		private String  describeRegisterError(RegisterResultV2Entity result, JSONObject errorObj){
			String errorMsg = "null";
			if(result != null && result.getError() != null){
				errorMsg = "";
				if(result.getError().getErrorCode() != null)
					errorMsg = errorMsg + result.getError().getErrorCode();
				if(result.getError().getException() != null)
					errorMsg = errorMsg + " " + result.getError().getException();
			}else if(errorObj != null){
				errorMsg = "Error Code " + JsonHelper.getStringOrDefault(errorObj, "errorCode", "null");
			}
			return errorMsg;
		}

		@Override
        public void onRegisterV2Result(final String result)
        {
			AppLog.debug("PaymentDriverGPTOM.onRegisterV2Result was called");
			// Binder callbacks arrive on a binder thread. Posting to the main thread keeps the
			// dialog, the listeners and the shared fields on a single thread.
			MainThreadRunner.getInstance().runOnMainThread(() -> processRegisterResult(result));
		}

		@Override
		public void onRegisterResult(RegisterResultEntity result) {
			// only the V2 result is used
		}
	};

	/**
	 * This listener is called after we started the transaction. It keeps the end of day result for
	 * settlements and sets the transaction to request the state of the transaction.
	 */
	private final ITransactionResultListener transactionListener = new ITransactionResultListener.Stub()
	{
		// The content of the reply is not checked here except for settlements. Success or failure
		// is decided later by the state and inquiry results.
		private void processTransactionResult(String result)
		{
			try
			{
				AppLog.debug("PaymentDriverGPTOM.onTransactionV2Result=" + result);
				// For a settlement the reply carries the batch totals. They are converted now and
				// held until the inquiry confirms the outcome.
				if(transactionType == TRANS_TYPE_SETTLEMENT)
					endOfDayResult = buildEodSuccessJson(result);

				// Every request is followed by state polling for the same transactionId.
				step = Step.STATUS;
				runCurrentStep();
			}
			catch (Exception e)
			{
				AppLog.errorThrowable("PaymentDriverGPTOM.onTransactionV2Result: Exception occurred" , e);
				unbindService();
				finish(-1, ContextManager.getString(R.string.txt_payment_result_aborted) + e.getClass() + " " + e.getMessage(), null);
			}
		}

		@Override
        public void onTransactionV2Result(String result)
        {
			MainThreadRunner.getInstance().runOnMainThread(() -> processTransactionResult(result));
		}

		@Override
		public void onTransactionResult(TransactionResultEntity result) {
			// only the V2 result is used
		}
	};

	/**
	 * This listener handles the state of the transaction. States 1 to 3 send the transaction again,
	 * state 5 requests the state again until the timeout is reached, every other state filters the
	 * state error and requests the inquiry of the transaction.
	 */
	private final IStateResultListener stateListener = new IStateResultListener.Stub()
	{
		// Runs on the main thread and routes by the numeric state. States 1 to 3 resend the
		// request, state 5 keeps polling, and any other state records its error text and moves to
		// the inquiry.
		private void processStateResult(String result){
			try
			{
				AppLog.debug("PaymentDriverGPTOM.stateResultListener=" + result);
				// With no id there is nothing to ask about, so no further step is requested.
				if(transactionId.isEmpty())
				{
					AppLog.debug("PaymentDriverGPTOM.stateResultListener: transactionID is empty.");
					return;
				}
				// Only the state field is used. Malformed JSON throws into the catch, which ends
				// the run as an internal error.
				StateResultEntity stateResult = new Gson().fromJson(result, StateResultEntity.class);
				int currentState = stateResult.getState();

				switch(currentState)
				{
					case 1:
					// The request is sent again with the same transactionId, and that send is
					// followed by another round of state polling.
					case 2:
					case 3:
						step = Step.TRANSACTION;
						runCurrentStep();
						break;
					case 5:
						// Pauses before the next state request so that polling does not loop back
						// immediately.
						Utility.sleepQuietly(500);
						if(startMillis == 0)
							startMillis = System.currentTimeMillis();
						// startMillis is set on the first state-5 poll and reset in execute and prepare.
						// The window therefore starts at the first in-progress state, not at the
						// start of the run. Once more than 5 minutes have passed, the run is
						// reported as timed out first, and the UNBIND step below then unbinds.
						if((startMillis + 5 * 60 * 1000) < System.currentTimeMillis())
						{
							// 5 * 60 * 1000 = 300000 ms. Example: if the first state-5 poll sets
							// startMillis to 1000000, the first poll after 1300000 takes this
							// branch.
							step = Step.UNBIND;
							AppLog.error("PaymentDriverGPTOM.stateResultListener: Aborted payment after 5min in progress with start millis:" + startMillis + " and end millis: " + System.currentTimeMillis());
							finish(-1, ContextManager.getString(R.string.txt_payment_timeout), null);
						}
						else
						{
							step = Step.STATUS;
						}
						// Either polls again (STATUS) or releases the binding (UNBIND), depending
						// on the branch above.
						runCurrentStep();
						break;
					default:
						// The error text is stored before the inquiry so that a failed inquiry can
						// include it in its message.
						filterStateError(result);
						// The inquiry gives the final result for every state outside 1, 2, 3 and
						// 5.
						step = Step.INQUIRY;
						runCurrentStep();
				}
			}
			catch (Exception ex)
			{
				AppLog.errorThrowable("PaymentDriverGPTOM.stateResultListener caught exception: ", ex);
				unbindService();
				finish(-1, ContextManager.getString(R.string.txt_internalError) + "\n With Error: " + ex.getClass()+ " " + ex.getMessage(), null);
			}
		}

		public void onStateResult(final String result)
		{
			// Posted to the main thread like the other listeners, so the shared step fields are
			// never changed from two threads at once.
			MainThreadRunner.getInstance().runOnMainThread(() -> processStateResult(result));
		}
	};

	/**
	 * This listener applies the inquiry result of the transaction from the GP tom.
	 * On a successful inquiry the transaction gets finished with the receipt JSON. If the transaction failed
	 * the transaction ends with an error message.
	 */
	private final IInquireResultListener inquireListener = new IInquireResultListener.Stub()
	{
		// A result of 0 means success and any other value means failure. Both branches release the
		// binding before reporting, and the success branch builds the receipt JSON for sales and
		// voids.
		private void processInquireResult(InquireResultEntity inquiriedTransaction)
		{
			try
			{
				AppLog.debug("PaymentDriverGPTOM.onInquireResult: Result is " + new Gson().toJson(inquiriedTransaction));
				if(inquiriedTransaction.getResult() != 0){
					// Runs the UNBIND step so the binding is released before any listener is told
					// the outcome.
					step = Step.UNBIND;
					runCurrentStep();
					AppLog.debug("PaymentDriverGPTOM.inquireResultListener: Transaction failed with code: " + getStateErrorMessage() +
							" Final Result: " + describeResult(inquiriedTransaction.getResult()) + " " + describeResponse(inquiriedTransaction.getResponseMessage()));
					// Sales and voids report through finish with the aborted text. Settlements
					// report an end-of-day warning whose error JSON carries the internal-error
					// text instead.
					if (transactionType != TRANS_TYPE_SETTLEMENT)
					{
						finish(-1, ContextManager.getString(R.string.txt_payment_result_aborted) + "\n" + getStateErrorMessage() +
								"\n Final Result: " + describeResult(inquiriedTransaction.getResult())
								+ " " + describeResponse(inquiriedTransaction.getResponseMessage()), null);
					}
					else
					{
						receiptListener.onEndOfDayResult(Message.newWarning(), buildEodErrorJson(
								ContextManager.getString(R.string.txt_internalError) + "\n" + getStateErrorMessage() +
										"\n Final Result: " + describeResult(inquiriedTransaction.getResult())
										+ " " + describeResponse(inquiriedTransaction.getResponseMessage())));
					}
					return;
				}else{
					step = Step.UNBIND;
					runCurrentStep();
					// A settlement passes on the totals kept from the transaction callback rather
					// than data from the inquiry.
					if (transactionType == TRANS_TYPE_SETTLEMENT)
					{
						AppLog.debug("PaymentDriverGPTOM.inquireResultListener: EOD was successfull.");
						receiptListener.onEndOfDayResult(Message.newSuccess(), endOfDayResult);
					}else
					{
						AppLog.debug("PaymentDriverGPTOM.inquireResultListener: Transaction was successfull.");
						// Only a sale can carry a tip added at the terminal, so only a sale
						// adjusts the receipt before the JSON is built.
						if(transactionType == TRANS_TYPE_SALE)
							updateReceiptAmount(inquiriedTransaction);
						// The JSON keys "provider" and "transactionID" are the same keys that the
						// void path in doTransaction later reads from an original receipt's
						// signature.
						finish(1, ContextManager.getString(R.string.txt_payment_result_success), writeJsonReceipt(inquiriedTransaction));
					}
				}

			}
			catch (Exception e)
			{
				AppLog.errorThrowable("PaymentDriverGPTOM.inquireResultListener: caught exception", e);
				// An exception after the UNBIND step still tries to unbind. unbindService skips
				// the call once the connection has been cleared.
				unbindService();
				finish(-1, ContextManager.getString(R.string.txt_payment_result_aborted) + e.getClass()+ " " + e.getMessage(), null);
			}
		}

		@Override
		public void onInquireResult(final InquireResultEntity inquiriedTransaction)
		{
			MainThreadRunner.getInstance().runOnMainThread(() -> processInquireResult(inquiriedTransaction));
		}
	};

	@Override
	public void execute(Context context, String configuration, Receipt clearedReceipt, String title)
	{
		AppLog.debug("PaymentDriverGPTOM.execute: start execution.");
		// The cast in checkPrerequisites needs an Activity, so the context passed in must resolve
		// to one.
		this.context = BaseActivity.findActivity(context);
		this.receipt = clearedReceipt;
		this.title = title;
		// Clears values left by an earlier run. The type always starts as SALE, and doTransaction
		// may switch it to VOID once it sees a negative amount.
		startMillis = 0;
		transactionType = TRANS_TYPE_SALE;
		stateError = "";

		// Because the type has just been set to SALE, a disabled NFC adapter makes
		// checkPrerequisites show the dialog that leads to the NFC settings.
		Message resultMessage = checkPrerequisites((Activity) this.context);
		if(resultMessage.isWarning())
		{
			finish(-1, resultMessage.getText(), null);
			AppLog.debug("PaymentDriverGPTOM.execute: Missing prerequisites for the GP tom execution > abort transaction.");
			return;
		}

		// Built from the caller's context rather than the resolved Activity. The back key cannot
		// dismiss it, so it stays until finish dismisses it.
		progressDialog = new DefaultActionDialog(context);
		progressDialog.setTitleText(title);
		progressDialog.showSpinner(true);
		progressDialog.showOkButton(false);
		progressDialog.setBackKeyDismisses(false);
		progressDialog.setMessageRes(R.string.txt_executingTransaction);

		// start execution during shown dialog:
		progressDialog.show();
		// Binding is asynchronous. The next step starts in MyConnection.onServiceConnected.
		step = Step.BIND;
		runCurrentStep();
	}

	@Override
	public void prepare(Context context, PaymentMethod paymentMethod)
	{
		this.context = BaseActivity.findActivity(context);
		// The type is set before checkPrerequisites so that no NFC dialog is shown for a
		// settlement, which has no user-facing progress.
		transactionType = TRANS_TYPE_SETTLEMENT;
		startMillis = 0;

		Message resultMessage = checkPrerequisites((Activity) this.context);
		
		if(resultMessage.isWarning())
		{
			// A settlement that fails its prerequisites is reported as end-of-day error JSON. No
			// progress dialog is created on this path.
			receiptListener.onEndOfDayResult(Message.newWarning(), buildEodErrorJson(resultMessage.getText()));
			AppLog.debug("PaymentDriverGPTOM.executeEndOfDay: Missing prerequisites for the GP tom execution > abort transaction.");
			return;
		}

		step = Step.BIND;
		runCurrentStep();
	}

	/**
	 * Checks in order: the payment app is installed, the SDK level is 26 or higher, NFC hardware
	 * exists and NFC is enabled. The first failure returns a warning with its text, and any
	 * unexpected exception returns an internal-error warning.
	 */
	private Message checkPrerequisites(Context context)
	{
		try
		{
			AppLog.debug("PaymentDriverGPTOM.checkPrerequisites");

			try
			{
				checkApplicationInstalled();
			}
			catch (PackageManager.NameNotFoundException e){
				AppLog.debug("PaymentDriverGPTOM.checkPrerequisites failed because GP tom App could not be found: ");
				return Message.newWarning().setText(ContextManager.getString(R.string.txt_paymentMethodDriver_gptom_appNotInstalled));
			}

			// API level 26 is Android 8.0.
			if(Build.VERSION.SDK_INT  < 26)
			{
				AppLog.debug("PaymentDriverGPTOM.checkPrerequisites: Stopped execution because the Android Version is to low. Android Version = " +  Build.VERSION.SDK_INT);
				return Message.newWarning().setText(ContextManager.getString(R.string.txt_paymentMethodDriver_gptom_requirement_missing_android_version));
			}

			NfcAdapter nfcAdapter = ( (NfcManager)context.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();

			// getDefaultAdapter returns null on devices without NFC hardware.
			if(nfcAdapter == null)
			{
				AppLog.debug("PaymentDriverGPTOM.checkPrerequisites: device does not support nfc");
				return Message.newWarning().setText(ContextManager.getString(R.string.txt_nfcNotAvailable));
			}

			if(!nfcAdapter.isEnabled())
			{
				// For sales and voids the user is offered the NFC settings. The run is still
				// aborted with the nfcDisabled warning either way, so a new run is needed after
				// NFC has been enabled.
				if(transactionType != TRANS_TYPE_SETTLEMENT)
				{
					ActionDialog dialog = new ActionDialog(context);
					dialog.showSpinner(false);
					dialog.setMessageRes(R.string.txt_paymentMethodDriver_gptom_activate_nfc);
					dialog.setBackKeyDismisses(true);
					dialog.setActionButtonTextRes(R.string.lbl_OK);
					dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
					dialog.show();

					// The listener is attached after show(). Any dismissal, including the back
					// key, goes through openNfcSettings, which checks the dialog's result code.
					dialog.setOnDismissListener(di -> openNfcSettings(dialog, context, di));
				}

				AppLog.debug("PaymentDriverGPTOM.execute: nfc is disabled");
				return Message.newWarning().setText(ContextManager.getString(R.string.txt_nfcDisabled));
			}
		}
		catch(Exception e)
		{
			AppLog.errorThrowable("PaymentDriverGPTOM.checkPrerequisites: failed with:", e);
			return Message.newWarning().setText(ContextManager.getString(R.string.txt_internalError));
		}
		return Message.newSuccess();
	}

	/**
	 * context is the Activity found in execute, so startActivity needs no new-task flag.
	 */
	private static void openNfcSettings(ActionDialog dialog, Context context, DialogInterface di)
	{
		// A result code of 4 skips the settings screen. Any other code opens the system NFC
		// settings.
		if(dialog.getResultCode() != 4)
			context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
	}

	@Override
	public boolean isInstant()
	{
		// The driver runs instantly only when the license includes the PAYMENT feature.
		return LicenseManager.hasFeature(LicenseManager.Feature.PAYMENT);
	}

	@Override
	public boolean isAutoCompleting()
	{
		return false;
	}

	/**
	 * Binds to the GP tom service. Once the service is connected, the transaction continues with
	 * the registration.
	 */
	private void bindService()
	{
		AppLog.debug("PaymentDriverGPTOM.bindService");
		try
		{

			// A new connection is used for each bind. On connection it moves the run to REGISTER
			// on its own.
			MyConnection connection = new MyConnection();
			// Throws NameNotFoundException when the payment app is missing, which is handled by
			// the first catch.
			PackageInfo appInfo = checkApplicationInstalled();
			Intent intent = createServiceIntent();

			// BIND_AUTO_CREATE starts the service if it is not running. BIND_NOT_FOREGROUND stops
			// the binding from raising the service to foreground priority.
			if(!this.context.bindService(intent,  connection, Context.BIND_AUTO_CREATE |
					Context.BIND_NOT_FOREGROUND))
			{
				AppLog.debug("PaymentDriverGPTOM.bindService Failed");
				finish(-1, ContextManager.getString(R.string.txt_payment_result_aborted) + "Bind is unsuccessful", null);
			}

			// isConnected is still null before onServiceConnected runs, so string concatenation
			// logs "null" here.
			AppLog.debug("PaymentDriverGPTOM.bindService: Success conection is: " + connection.isConnected() + " result = " + appInfo.toString());
			// Stored so that unbindService can later release this exact ServiceConnection.
			this.connection = connection;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			AppLog.errorThrowable("PaymentDriverGPTOM.bindService failed because GP tom App could not be found: ", e);
			finish(-1, ContextManager.getString(R.string.txt_paymentMethodDriver_gptom_appNotInstalled), null);
		}
		catch(Exception e)
		{
			AppLog.errorThrowable("PaymentDriverGPTOM.bindService failed with exception ", e);
			finish(-1, ContextManager.getString(R.string.txt_payment_result_aborted) + "\n With Error: " + e.getClass()+ " " + e.getMessage(), null);
		}
	}

	private Intent createServiceIntent()
	{
		Intent intent = new Intent();
		// Since Android 5.0 bindService requires an explicit intent, so the target package and
		// service class are named directly.
		intent.setComponent(new ComponentName("com.globalpayments.atom", "com.globalpayments.atom.data.external.api.DorvovanAPIService"));
		return intent;
	}

	private PackageInfo checkApplicationInstalled() throws PackageManager.NameNotFoundException
	{
		AppLog.debug("PaymentDriverGPTOM.checkApplicationInstalled");
		// Uses the application context's PackageManager. Flag 0 requests no extra package details.
		return ContextManager.getContext().getPackageManager().getPackageInfo("com.globalpayments.atom", 0);
	}

	private enum Step
	{
		/**
		 * The normal path runs in declaration order. STATUS can repeat itself or go back to
		 * TRANSACTION, and UNBIND is reached from the inquiry or the timeout.
		 */
		BIND,
		REGISTER,
		TRANSACTION,
		STATUS,
		INQUIRY,
		UNBIND
	}

	private class MyConnection implements ServiceConnection
	{
		/**
		 * A boxed Boolean, so it is null until the first connect or disconnect callback.
		 */
		private Boolean connected;

		public Boolean isConnected()
		{
			return this.connected;
		}

		@Override
		public void onBindingDied(ComponentName name) {
			// Only logged. The run is neither aborted nor retried from here.
			AppLog.debug("PaymentDriverGPTOM.MyConnection: Binding just died!");
		}

		@Override
		public void onNullBinding(ComponentName name) {
			AppLog.debug("PaymentDriverGPTOM.MyConnection: Binding is null");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			AppLog.debug("PaymentDriverGPTOM.MyConnection: service CONNECTED");
			// Wraps the binder in a proxy. Every later service call in this class goes through
			// this field.
			PaymentDriverGPTOM.this.service = ISmartconnectService.Stub.asInterface(service);
			connected = true;

			// Registration must wait for the connection, which is why it is started from this
			// callback and not from bindService.
			step = Step.REGISTER;
			runCurrentStep();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			AppLog.debug("PaymentDriverGPTOM.MyConnection: service DISCONNECTED");
			// Only clears the flag. The step and any pending listener are left as they are.
			connected = false;
		}
	}

	private void runCurrentStep()
	{
		// Central dispatcher: each callback sets step and then calls this method. UNBIND and any
		// unlisted value fall to the default branch and release the binding.
		switch(step)
		{
			case BIND:
				bindService();
				break;
			case REGISTER:
				registerTransaction();
				break;
			case TRANSACTION:
				doTransaction();
				break;
			case STATUS:
				requestState();
				break;
			case INQUIRY:
				inquireTransaction();
				break;
			default:
				unbindService();
		}
	}

	/**
	 * This method registers the transaction to the GP tom
	 */
	private void registerTransaction()
	{
		try
		{
			// A default RegisterEntity is serialized with Gson. The reply comes back through
			// registerListener.
			RegisterEntity registerObj = new RegisterEntity();
			String stringRegisterObj = new Gson().toJson(registerObj);
			AppLog.debug("PaymentDriverGPTOM.registerV2=" + stringRegisterObj);
			// Asynchronous: the result arrives through registerListener.onRegisterV2Result.
			service.transactionRegisterV2(stringRegisterObj, registerListener);
		}
		catch(Exception e)
		{
			AppLog.errorThrowable("PaymentDriverGPTOM.registerV2 exception", e);
			unbindService();
			// Also catches a null service, which occurs when this is reached before any successful
			// connection.
			finish(-1, ContextManager.getString(R.string.txt_payment_result_aborted) + e.getClass()+ " " + e.getMessage(), null);
		}
	}

	/**
	 * Sends the registered transaction to the GP tom as sale, void or settlement.
	 * A negative receipt amount is sent as void of the original GP tom transaction,
	 * amounts are sent in cents.
	 */
	private void doTransaction()
	{
		// Builds a TransactionRequestV2Entity from transactionId and transactionType and sends it
		// to the service. For sales and voids the sign of the receipt's amount given decides
		// between a zero-amount success, a void of the original payment and a sale.
		try {
			TransactionRequestV2Entity entity = new TransactionRequestV2Entity();

			// Checked again because state polling can resend the request.
			if (transactionId == null || transactionId.isEmpty()) {
				AppLog.debug("PaymentDriverGPTOM.doTransV2: No transactionID (null or empty) > abort");
				unbindService();
				finish(-1, ContextManager.getString(R.string.txt_payment_result_aborted), null);
				return;
			}
			entity.setTransactionID(transactionId);
			// The payment app is told not to print. This app renders its own receipt text from the
			// JSON in getPrintableText.
			entity.setPrintByPaymentApp(false);

			String originTransactionId = "";
			// This if has no braces: the whole if/else-if/else chain below is its body.
			// Settlements, and runs without a receipt, go straight to setting the type.
			if(transactionType != TRANS_TYPE_SETTLEMENT && receipt != null)
				if (receipt.getAmountGivenValue() == 0)
				{
					// An amount of exactly 0 is reported as a success without calling the payment
					// app, and the service locator is signalled.
					AppLog.debug("PaymentDriverGPTOM.doTransV2: detected 0 receipt, finish transaction without call to GP tom.");
					AppServiceLocator.getInstance().signalSuccess();
					unbindService();
					finish(1, ContextManager.getString(R.string.txt_payment_result_success), null);
					return;
				}
				else if (!(receipt.getAmountGivenValue() > 0))
				{
					// A negative amount is handled as a void of an earlier payment. Each failed
					// check stores a reason, and the run aborts unless isCancelPossible ends up
					// true.
					AppLog.info("PaymentDriverGPTOM.execute: receipt amount given : " + receipt.getAmountGivenValue() + " is < 0. Check for refund or cancel.");
					boolean isCancelPossible = false;
					// The payment method is looked up by the run's title. When its
					// isCashDrawerOpen flag is false, the cancel is refused.
					PaymentMethod pm = PaymentMethod.findByName(title, true);
					String reasonWhyCancelNotPossible = "";

					if (!pm.isCashDrawerOpen())
					{
						reasonWhyCancelNotPossible = ContextManager.getString(R.string.txt_payment_cancelDisabled);
						AppLog.debug("PaymentDriverGPTOM.execute: Cancel isn't possible because it's deactivated");
					}
					else
					{
						// The original receipt is looked up by the current receipt's customer id
						// value. An id of -1 on the result means it was not found.
						Receipt original = Receipt.findById(receipt.getCustomerIdValue());
						if (original.getId() != -1)
						{
							if (!original.getSignature().equals(""))
							{
								// The original signature is parsed as the JSON that
								// writeJsonReceipt produced. A non-JSON signature throws and
								// aborts the run through the outer catch.
								JSONObject transactionExtra = new JSONObject(original.getSignature());

								// The provider must equal "gptom", which is
								// PaymentMethodType.GPTOM.name() lowercased, so that only this
								// driver's payments are voided.
								if (JsonHelper.getStringOrDefault(transactionExtra, "provider", "").equals(PaymentMethodType.GPTOM.name().toLowerCase()))
								{
									originTransactionId = JsonHelper.getString(transactionExtra, "transactionID");
									if (originTransactionId != null && !originTransactionId.isEmpty())
										isCancelPossible = true;
									else
									{
										reasonWhyCancelNotPossible = ContextManager.getString(R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
										AppLog.debug("PaymentDriverGPTOM.execute: Cancel stopped! TransactinData for cancel is: " + originTransactionId);
									}
								}
								else
								{
									reasonWhyCancelNotPossible = ContextManager.getString(R.string.txt_payment_cancelImpossibleWrongProvider);
									AppLog.debug("PaymentDriverGPTOM.execute: Cancel not possible because provider doesn't  match original receipt provider");
								}
							}
							else
							{
								reasonWhyCancelNotPossible = ContextManager.getString(R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
								AppLog.debug("PaymentDriverGPTOM.execute: Receipt has a referenceReceiptID but the paymentTransactionData is empty = no cancel possible.");
							}

							// This check runs after the signature checks and can override them.
							// Example: -12.50 against an original of 12.50 passes, while -10.00
							// against 12.50 is refused. The comparison uses exact double equality.
							if ((receipt.getAmountGivenValue() * -1) != original.getAmountGivenValue())
							{
								AppLog.info("PaymentDriverGPTOM.execute: No cancel possible since the amount does not match the original receipt amount.");
								reasonWhyCancelNotPossible = ContextManager.getString(R.string.txt_payment_cancelImpossibleWrongAmount);
								isCancelPossible = false;
							}
						}
						else
						{
							AppLog.debug("PaymentDriverGPTOM.execute: ReferenceID not found, cancel not possible! ReferenceID was: " + receipt.getCustomerIdValue());
							reasonWhyCancelNotPossible = ContextManager.getString(R.string.txt_payment_cancelImpossibleReceiptHasNoReceiptReference);
						}
					}

					if (!isCancelPossible)
					{
						AppLog.debug("PaymentDriverGPTOM.doTransV2: Cancel transaction isn't possible > abort.");
						unbindService();
						finish(-1, ContextManager.getString(R.string.txt_payment_cancelImpossible) + " " + reasonWhyCancelNotPossible, null);
						return;
					}
					AppLog.debug("PaymentDriverGPTOM.doTransV2: Selected cancelation to be performed");
					// From here the run is a void. execute resets the type to SALE for the next
					// run.
					transactionType = TRANS_TYPE_VOID;
				}
				else
				{
					AppLog.info("PaymentDriverGPTOM.execute: Selected normal payment transaction");
					// A positive amount is a plain sale.
					transactionType = TRANS_TYPE_SALE;
				}
			entity.setTransactionType(transactionType);

			// setting the transaction type specific fields
			switch (transactionType) {
				case TRANS_TYPE_SALE:
					AppLog.debug("PaymentDriverGPTOM.doTransV2: Setting entity fields for TRANS_TYPE_SALE.");
					// Converts to cents with rounding. Example: 12.50 becomes 1250, and 12.345
					// becomes Math.round(1234.5) = 1235.
					long amount = Math.round(receipt.getAmountGivenValue() * 100);
					PaymentMethod pm = PaymentMethod.findByName(title, true);
					// Without a tip the full amount is sent, and the terminal may ask for a tip if
					// the method enables it. With a tip, the tip is already part of the amount
					// given. Example: given 15.00 with tip 2.00 sends amount 1300 and tip 200.
					if (receipt.getAmountTipValue() <= 0) {
						entity.setAmount(amount);
						if (pm.isTerminalTipEnabled())
							entity.setTipCollect(true);
					} else {
						long tipAmount = Math.round(receipt.getAmountTipValue() * 100);
						entity.setAmount(amount - tipAmount);
						entity.setTipAmount(tipAmount);
					}
					break;
				case TRANS_TYPE_VOID:
					AppLog.debug("PaymentDriverGPTOM.doTransV2: Setting entity fields for TRANS_TYPE_VOID.");
					// The id was set by the cancel checks above. This guards the request against
					// an empty value.
					if (originTransactionId == null || originTransactionId.isEmpty()) {
						AppLog.debug("PaymentDriverGPTOM.doTransV2: Cancel id is empty > abort cancel transaction.");
						finish(-1, ContextManager.getString(R.string.txt_payment_cancelFailed).replace("$1","").replace("$2", ContextManager.getString(R.string.txt_paymentMethodDriver_gptom)), null);
						return;
					}
					// Cancel mode 2 together with the original id identifies the payment to void.
					entity.setCancelMode(2);
					entity.setOriginTransactionID(originTransactionId);
					break;
				case TRANS_TYPE_SETTLEMENT:
					AppLog.debug("PaymentDriverGPTOM.doTransV2: Setting entity fields for TRANS_TYPE_SETTLEMENT.");
					entity.setTransactionType(transactionType);
					break;
			}

			// The currency setting is converted to an ISO code for the request.
			entity.setCurrencyCode(CurrencyCodes.toIsoCurrency(Setting.CURRENCY.getValue(), true));

			// The redirect info carries this app's package name and the CashActivity class name.
			TransactionRequestRedirectInfoEntity redirectInfoEntity = new TransactionRequestRedirectInfoEntity();
			redirectInfoEntity.setPackageName(ContextManager.getContext().getPackageName());
			redirectInfoEntity.setClazz(CashActivity.class.getName());
			entity.setRedirectInfo(redirectInfoEntity);

			String request = new Gson().toJson(entity);
			AppLog.debug("PaymentDriverGPTOM.doTransV2 final request string is: " + request);
			// Asynchronous: the reply arrives through transactionListener, which moves on to state
			// polling.
			service.transactionRequestV2(request, transactionListener);
		}
		catch(Exception e)
		{
			AppLog.errorThrowable("PaymentDriverGPTOM.doTransV2 failed with: ", e);
			unbindService();
			finish(-1, ContextManager.getString(R.string.txt_payment_result_aborted) + e.getClass()+ " "+ e.getMessage(), null);
		}
	}

	private void requestState()
	{
		try
		{
			AppLog.debug("PaymentDriverGPTOM.getState=" + transactionId);
			// The state reply comes back through stateListener. That listener either polls again,
			// resends the request or goes on to the inquiry.
			service.stateRequest(transactionId, stateListener);
		}
		catch(Exception e)
		{
			AppLog.errorThrowable("PaymentDriverGPTOM.getState exception", e);
			unbindService();
			finish(-1, ContextManager.getString(R.string.txt_payment_result_aborted) + e.getClass()+ " "+ e.getMessage(), null);
		}
	}

	private void inquireTransaction()
	{
		try
		{
			// An empty id skips the inquiry. No finish call is made here.
			if(transactionId.isEmpty())
				return;
			AppLog.debug("PaymentDriverGPTOM.getDetail has transactionID=" + transactionId);
			// The inquiry reply comes back through inquireListener, which decides the final
			// outcome.
			service.TransactionInquire(transactionId, inquireListener);
		}
		catch(Exception e)
		{
			AppLog.errorThrowable("PaymentDriverGPTOM.getDetail caught exception", e);
			unbindService();
			finish(-1, ContextManager.getString(R.string.txt_payment_result_aborted) + e.getClass()+ " "+ e.getMessage(), null);
		}
	}

	/**
	 * Reads error.code from the state JSON as a string and maps it to a readable label. A missing
	 * error or code sets stateError to "", clearing earlier text, and an unknown code keeps only
	 * the prefix with the code. Example: {"error":{"code":"42"}} gives "StateResultError: 42
	 * PAYMENT_DECLINED". Parse failures are only logged and leave the previous text.
	 */
	private void filterStateError(String stateJson)
	{
		try {
			if(stateJson != null && !stateJson.isEmpty()){
				JSONObject errorObj = JsonHelper.getObjectOrEmpty(JsonHelper.parseObject(stateJson), "error");
				String errorCode = JsonHelper.getStringOrDefault(errorObj, "code", "");
				switch (errorCode){
					case "": stateError = "";
						break;
					case "1": stateError = "StateResultError: " + errorCode + " CLOUD_API_NOTIFICATION_DISABLED";
						break;
					case "2": stateError = "StateResultError: " + errorCode + " INVALID_REQUEST_CURRENCY";
						break;
					case "3": stateError = "StateResultError: " + errorCode + " PERMISSION_MISSING";
						break;
					// A few codes, such as 4, 44 and 62 to 65, also add a localized text for the
					// user.
					case "4": stateError = "StateResultError: " + errorCode + " USER_LOGOUT " + ContextManager.getString(R.string.txt_payment_pinonglas_not_onboarded);
						break;
					case "5": stateError = "StateResultError: " + errorCode + " UPDATE_REQUIRED";
						break;
					case "6": stateError = "StateResultError: " + errorCode + " DEVELOPER_MODE";
						break;
					case "7": stateError = "StateResultError: " + errorCode + " ROOT_DETECTED";
						break;
					case "8": stateError = "StateResultError: " + errorCode + " INVALID_CLIENT";
						break;
					case "9": stateError = "StateResultError: " + errorCode + " INITIALIZE";
						break;
					case "10": stateError = "StateResultError: " + errorCode + " ENTITY_NOT_FOUND";
						break;
					case "11": stateError = "StateResultError: " + errorCode + " BIOMETRICS_CHANGED";
						break;
					case "12": stateError = "StateResultError: " + errorCode + " BIOMETRICS_NOT_READY";
						break;
					case "13": stateError = "StateResultError: " + errorCode + " BARCODE_PERMISSION";
						break;
					case "14": stateError = "StateResultError: " + errorCode + " CAMERA_MISSING";
						break;
					case "15": stateError = "StateResultError: " + errorCode + " BARCODE_FORMAT_INVALID";
						break;
					case "16": stateError = "StateResultError: " + errorCode + " PRINTER_CONNECTION_ERROR";
						break;
					case "17": stateError = "StateResultError: " + errorCode + " PRINTER_NOT_FOUND";
						break;
					case "18": stateError = "StateResultError: " + errorCode + " USB_PERMISSION_NEED";
						break;
					case "19": stateError = "StateResultError: " + errorCode + " USB_DEVICE_NOT_CONNECTED";
						break;
					case "20": stateError = "StateResultError: " + errorCode + " BLUETOOTH_DEVICE_NOT_SUPPORTED";
						break;
					case "21": stateError = "StateResultError: " + errorCode + " BLUETOOTH_DEVICE_NOT_PAIRED";
						break;
					case "22": stateError = "StateResultError: " + errorCode + " BLUETOOTH_NOT_AVAILABLE";
						break;
					case "23": stateError = "StateResultError: " + errorCode + " BLUETOOTH_MISSING";
						break;
					case "24": stateError = "StateResultError: " + errorCode + " PRINTER_INVALID_DATA";
						break;
					case "25": stateError = "StateResultError: " + errorCode + " TASK_PROCESSOR_ERROR";
						break;
					case "26": stateError = "StateResultError: " + errorCode + " TASK_DISABLED";
						break;
					case "27": stateError = "StateResultError: " + errorCode + " TASK_INVALID_PARAMETERS";
						break;
					case "28": stateError = "StateResultError: " + errorCode + " SYNC_ITEM_ERROR";
						break;
					case "29": stateError = "StateResultError: " + errorCode + " SYNC_ERROR";
						break;
					case "30": stateError = "StateResultError: " + errorCode + " SYNC_RECEIPT_ERROR";
						break;
					case "31": stateError = "StateResultError: " + errorCode + " PASS_CHANGE_REQUIRED";
						break;
					case "32": stateError = "StateResultError: " + errorCode + " TRANSACTION_CRYPTO_INSUFFICIENT";
						break;
					case "33": stateError = "StateResultError: " + errorCode + " TRANSACTION_CRYPTO_REGISTRATION_IN_PROGRESS";
						break;
					case "34": stateError = "StateResultError: " + errorCode + " TRANSACTION_REQUEST_STATE_NOT_EXIST";
						break;
					case "35": stateError = "StateResultError: " + errorCode + " SYNC_ALREADY_IN_PROGRESS";
						break;
					case "36": stateError = "StateResultError: " + errorCode + " ANOTHER_TRANSACTION_IN_PROGRESS";
						break;
					case "37": stateError = "StateResultError: " + errorCode + " ANOTHER_TASK_IN_PROGRESS";
						break;
					case "38": stateError = "StateResultError: " + errorCode + " TRANSACTION_ALREADY_COMPLETED";
						break;
					case "39": stateError = "StateResultError: " + errorCode + " FILE_EXCEPTION";
						break;
					case "40": stateError = "StateResultError: " + errorCode + " LOGIN_REQUIRED";
						break;
					case "41": stateError = "StateResultError: " + errorCode + " PAYMENT";
						break;
					case "42": stateError = "StateResultError: " + errorCode + " PAYMENT_DECLINED";
						break;
					case "43": stateError = "StateResultError: " + errorCode + " PAYMENT_PIN_TIMEOUT_OR_CANCELLED";
						break;
					case "44": stateError = "StateResultError: " + errorCode + " PAYMENT_ALREADY_CANCELLED " + ContextManager.getString(R.string.lbl_payment_transaction_already_canceled);
						break;
					case "45": stateError = "StateResultError: " + errorCode + " PAYMENT_CANCELLATION_EXPIRED";
						break;
					case "46": stateError = "StateResultError: " + errorCode + " TASK_VALIDATION";
						break;
					case "47": stateError = "StateResultError: " + errorCode + " TRANSACTION_NOT_ALLOWED";
						break;
					case "48": stateError = "StateResultError: " + errorCode + " BATCH_DECLINED";
						break;
					case "49": stateError = "StateResultError: " + errorCode + " CREDENTIALS_INVALID";
						break;
					case "50": stateError = "StateResultError: " + errorCode + " TID_NOT_ACTIVE";
						break;
					case "51": stateError = "StateResultError: " + errorCode + " TID_EMPTY";
						break;
					case "52": stateError = "StateResultError: " + errorCode + " TID_NOT_SELECTED";
						break;
					case "53": stateError = "StateResultError: " + errorCode + " TID_ALREADY_RESERVED";
						break;
					case "54": stateError = "StateResultError: " + errorCode + " NETWORK_UNAUTHORIZED";
						break;
					case "55": stateError = "StateResultError: " + errorCode + " NETWORK_WRONG_PARAMETER";
						break;
					case "56": stateError = "StateResultError: " + errorCode + " NETWORK_NEW_PASS_INVALID";
						break;
					case "57": stateError = "StateResultError: " + errorCode + " NETWORK_OLD_PASS_INVALID";
						break;
					case "58": stateError = "StateResultError: " + errorCode + " NETWORK_AUTH_CODE_INVALID";
						break;
					case "59": stateError = "StateResultError: " + errorCode + " NETWORK_GOCRYPTO_CREDENTIALS_INVALID";
						break;
					case "60": stateError = "StateResultError: " + errorCode + " NETWORK_AUTH_CODE_EXPIRED";
						break;
					case "61": stateError = "StateResultError: " + errorCode + " NETWORK_TID_ALREADY_RESERVED";
						break;
					case "62": stateError = "StateResultError: " + errorCode + " NETWORK_UNAVAILABLE\n " + ContextManager.getString(R.string.lbl_connection_error);
						break;
					case "63": stateError = "StateResultError: " + errorCode + " NETWORK_HTTP_ERROR\n " + ContextManager.getString(R.string.lbl_connection_error);
						break;
					case "64": stateError = "StateResultError: " + errorCode + " NETWORK_ERROR\n " + ContextManager.getString(R.string.lbl_connection_error);
						break;
					case "65": stateError = "StateResultError: " + errorCode + " NETWORK_ERROR\n " + ContextManager.getString(R.string.lbl_connection_error);
						break;
					case "66": stateError = "StateResultError: " + errorCode + " SOFTPOS_NFC_NOT_ACTIVE";
						break;
					case "67": stateError = "StateResultError: " + errorCode + " SOFTPOS_ANOTHER_TRANSACTION_IN_PROGRESS";
						break;
					case "68": stateError = "StateResultError: " + errorCode + " SOFTPOS_LOCATION_NOT_FOUND";
						break;
					case "69": stateError = "StateResultError: " + errorCode + " SOFTPOS_NFC_MISSING";
						break;
					case "70": stateError = "StateResultError: " + errorCode + " SOFTPOS_GOOGLE_SERVICE_MISSING";
						break;
					case "71": stateError = "StateResultError: " + errorCode + " SOFTPOS_REGISTER_NEED";
						break;
					case "72": stateError = "StateResultError: " + errorCode + " SOFTPOS_NOT_INITIALIZED";
						break;
					case "73": stateError = "StateResultError: " + errorCode + " SOFTPOS_NOT_WHITELISTED";
						break;
					case "74": stateError = "StateResultError: " + errorCode + " SOFTPOS_APK_NOT_WHITELISTED";
						break;
					case "75": stateError = "StateResultError: " + errorCode + " SOFTPOS_REREGISTER_NEED";
						break;
					case "76": stateError = "StateResultError: " + errorCode + " SOFTPOS_DEVICE_SWAP";
						break;
					case "77": stateError = "StateResultError: " + errorCode + " SOFTPOS_LOW_BATTERY";
						break;
					case "78": stateError = "StateResultError: " + errorCode + " SOFTPOS_BLOCKED_TEMP";
						break;
					case "79": stateError = "StateResultError: " + errorCode + " SOFTPOS_BLOCKED";
						break;
					case "80": stateError = "StateResultError: " + errorCode + " SOFTPOS_ERROR";
						break;
					case "81": stateError = "StateResultError: " + errorCode + " SOFTPOS_UNKNOWN";
						break;
					case "82": stateError = "StateResultError: " + errorCode + " SOFTPOS_APP_ON_BACKGROUND";
						break;
					case "83": stateError = "StateResultError: " + errorCode + " SOFTPOS_PIN_NOT_INSTALLED";
						break;
					case "84": stateError = "StateResultError: " + errorCode + " SOFTPOS_PIN_PERMISSION_MISSING";
						break;
					case "85": stateError = "StateResultError: " + errorCode + " SOFTPOS_PIN_RKI_ERROR";
						break;
					case "86": stateError = "StateResultError: " + errorCode + " SOFTPOS_PIN_ERROR";
						break;
					case "87": stateError = "StateResultError: " + errorCode + " DORVOVAN_PAYMENT_CANCELLED";
						break;
					case "88": stateError = "StateResultError: " + errorCode + " DORVOVAN_PAYMENT_NOT_SUPPORTED";
						break;
					case "89": stateError = "StateResultError: " + errorCode + " DORVOVAN_APP_MISSING";
						break;
					case "90": stateError = "StateResultError: " + errorCode + " DORVOVAN_BUSY";
						break;
					case "91": stateError = "StateResultError: " + errorCode + " DORVOVAN_INVALID_REQUEST";
						break;
					case "92": stateError = "StateResultError: " + errorCode + " DORVOVAN_ERROR";
						break;
					case "93": stateError = "StateResultError: " + errorCode + " DORVOVAN_SKIPPED";
						break;
					case "94": stateError = "StateResultError: " + errorCode + " APPAPP_TRANSACTION_NOT_FOUND";
						break;
					case "95": stateError = "StateResultError: " + errorCode + " APPAPP_REQUEST_NOT_FOUND";
						break;
					case "96": stateError = "StateResultError: " + errorCode + " APPAPP_CANCELLED";
						break;
					case "97": stateError = "StateResultError: " + errorCode + " APPAPP_INVALID_PARAMETERS";
						break;
					case "98": stateError = "StateResultError: " + errorCode + " APPAPP_TRANSACTION_ID_INVALID";
						break;
					case "99": stateError = "StateResultError: " + errorCode + " TRANSACTION_WAITING_FOR_SYNC";
						break;
					case "100": stateError = "StateResultError: " + errorCode + " ORDER_NOT_FOUND";
						break;
					case "101": stateError = "StateResultError: " + errorCode + " TIP_COLLECT_REQUESTED";
						break;
					case "102": stateError = "StateResultError: " + errorCode + " NOTIFICATION_REGISTRATION_ERROR";
						break;
					case "103": stateError = "StateResultError: " + errorCode + " PRODUCT_ALREADY_REMOVED";
						break;
					case "104": stateError = "StateResultError: " + errorCode + " DORVOVAN_APP_NOT_CONFIGURED";
						break;
					default:
						// An unlisted code still keeps its number, so the message shows what the
						// service sent.
						stateError = "StateResultError: " + errorCode;
				}
			}
		}catch (Exception e){
			// Logged only. The error text keeps whatever value it had before.
			AppLog.debugThrowable("PaymentDriverGPTOM.filterForStateResultError failed with ", e);
		}
	}

	private String getStateErrorMessage()
	{
		// Never returns null, so callers can concatenate the result directly.
		if(stateError != null && !stateError.isEmpty())
			return stateError;
		else
			return "";
	}

	/**
	 * Returns the code followed by a localized label. Example: -5 gives "-5 " plus the
	 * already-canceled text. Unlisted codes get the same aborted label as -3.
	 */
	private String describeResult(int resultCode)
	{
		switch(resultCode)
		{
			case -9:
				return resultCode + " " + ContextManager.getString(R.string.lbl_payment_user_input_needed);
			case -8:
				return resultCode + " " + ContextManager.getString(R.string.lbl_payment_transaction_not_allowed);
			case -7:
				return resultCode + " " + ContextManager.getString(R.string.lbl_payment_not_authorized);
			case -5:
				return resultCode + " " + ContextManager.getString(R.string.lbl_payment_transaction_already_canceled);
			case -3:
				return resultCode + " " + ContextManager.getString(R.string.txt_payment_result_aborted);
			case 0:
				return resultCode + " " + ContextManager.getString(R.string.txt_payment_result_success);
			default:
				return resultCode + " " + ContextManager.getString(R.string.txt_payment_result_aborted);
		}
	}

	private String describeResponse(String responseCode)
	{
		// A null response code adds nothing to the message.
		if(responseCode == null)
			return "";

		String answer;
		// A single leading "0" is removed, so "05" becomes "5" and
		// matches the cases below.
		if(responseCode.length() > 1)
			responseCode = responseCode.replaceFirst("^0","");

		// Codes 1 to 10 read as confirmed, several groups map to card, funds or limit problems,
		// and anything else reads as an internal error. Example: "051" becomes "51" after the
		// leading zero is removed and gets the card-expired text. A single "0" stays as it is and
		// falls to the default.
		switch(responseCode)
		{
			case "1":
			case "2":
			case "3":
			case "4":
			case "5":
			case "6":
			case "7":
			case "8":
			case "9":
			case "10":
				answer = responseCode + " " + ContextManager.getString(R.string.lbl_statusConfirmed);
				break;
			case "50": case "66":
				answer = responseCode + " " + ContextManager.getString(R.string.lbl_payment_declined); // declined
				break;
			case "51":
				answer = responseCode + " " + ContextManager.getString(R.string.lbl_payment_declined_card_expired); // card is expired
				break;
			case "52":
				answer = responseCode + " " + ContextManager.getString(R.string.lbl_payment_pin_tries_exceeded); // No more PIN attempts allowed
				break;
			case "57":
				answer = responseCode + " " + ContextManager.getString(R.string.txt_payment_insertCardPlease);
				break;
			case "58": case "59": case "61": case "72": case "84": case "89": case "93":
			case "99": case "111": case "130": case "131": case "132": case "133": case "134":
			case "205": case "206": case "400": case "404": case "405": case "406": case "407":
				answer = responseCode + " " + ContextManager.getString(R.string.lbl_payment_problem_with_card); // problem with card
				break;
			case "76": case "94":
				answer = responseCode + " " + ContextManager.getString(R.string.lbl_payment_insufficient_funds); // insufficient funds
				break;
			case "77": case "79": case "80": case "82": case "87": case "107": case "110":
				answer = responseCode + " Usage limit reached";
				break;
			case "81": case "83": case "95": case "106": case "112": case "204":
				answer = responseCode + " " + ContextManager.getString(R.string.lbl_payment_amount_limit_exceeded);
				break;
			case "96":
				answer = responseCode + " " + ContextManager.getString(R.string.txt_payment_enterPin);
				break;
			case "105":
				answer = responseCode + " " + ContextManager.getString(R.string.lbl_payment_card_not_supported); // card not supported
				break;
			case "201":
				answer = responseCode + " " + ContextManager.getString(R.string.txt_payment_invalidPin); // invalid PIN
				break;
			default:
				answer = responseCode + " " + ContextManager.getString(R.string.txt_internalError); // Make default be internal error
				break;
		}
		return answer;
	}

	/**
	 * Finish the execution in the app
	 * @param resultCode use the resultCodes 1 or -1
	 * @param answer the message answer in the app
	 * @param receiptJSON The JSON from the Receipt generated by us
	 */
	private void finish(int resultCode, String answer, JSONObject receiptJSON)
	{
		// Dismissed for every outcome so that the spinner never outlives the run.
		if (progressDialog != null)
			progressDialog.dismiss();

		// A settlement reports end-of-day JSON: the stored totals on success, and error JSON built
		// from the answer otherwise. Sales and voids get a PaymentDriverResult instead.
		if(transactionType == TRANS_TYPE_SETTLEMENT)
		{
			if(resultCode == 1)
				receiptListener.onEndOfDayResult(Message.newSuccess(), endOfDayResult);
			else
				receiptListener.onEndOfDayResult(Message.newWarning(), buildEodErrorJson(answer));
		}
		else
		{
			PaymentDriverResult driverResult = new PaymentDriverResult();
			driverResult.setResultCode(resultCode);
			driverResult.setMessage(answer);
			driverResult.setReceiptJson(receiptJSON);

			// Without a registered listener the result is only logged and is not delivered.
			if (executionListener != null)
			{
				AppLog.debug("PaymentDriverGPTOM.execute: call onExecutionFinished listener...");
				executionListener.onExecutionFinished(driverResult);
			} else
			{
				AppLog.warn("PaymentDriverGPTOM.execute: no onExecutionFinished listener registered!!");
			}
		}
	}

	private void unbindService()
	{
		AppLog.debug("PaymentDriverGPTOM.unbindService");
		try
		{
			// Only a stored connection is unbound. The field is cleared afterwards, so a second
			// call becomes a no-op.
			if(this.connection != null)
			{
				AppLog.debug("PaymentDriverGPTOM.unbindService: unbinding service from context");
				this.context.unbindService(this.connection);
			}
			AppLog.debug("PaymentDriverGPTOM.unbindService: clearing connection.");
			this.connection = null;
		}
		catch (Exception e)
		{
			AppLog.errorThrowable("PaymentDriverGPTOM.unbindService failed with:" , e);
			// A failure to unbind is also reported to the listeners as an aborted run.
			finish(-1, ContextManager.getString(R.string.txt_payment_result_aborted) + "\n With Error: " + e.getClass()+ " " + e.getMessage(), null);
		}
	}

	/**
	 * Update the receipt amount in the app, if the tip amount is added.
	 *
	 * @param inquiriedTransaction only works with a InquiredTransaction.
	 */
	private void updateReceiptAmount(InquireResultEntity inquiriedTransaction){
		try
		{
			// the inquiry reports amount and tip separately, their sum is the new amount given
			if(inquiriedTransaction != null && inquiriedTransaction.getTipAmount() != null && !inquiriedTransaction.getTipAmount().isEmpty() && !inquiriedTransaction.getTipAmount().equals("null"))
			{
				// The inquiry reports amount and tip in cents. Example: amount "1300" and tip
				// "200" give (1300 + 200) / 100 = 15.00.
				double newAmount = Utility.roundDouble((Double.parseDouble(inquiriedTransaction.getAmount()) + Double.parseDouble(inquiriedTransaction.getTipAmount())) / 100, 2);
				// The receipt changes only when the original amount was positive and the reported
				// total is larger, so a total equal to or below the amount given leaves it
				// untouched.
				if(this.receipt.getAmountGivenValue() > 0 && newAmount > 0 && newAmount > this.receipt.getAmountGivenValue())
				{
					AppLog.info("PaymentDriverGPTOM.updateReceiptAmount: Tip detected, updating receipt amount given from " + receipt.getAmountSumNetValue() + " to " + newAmount);
					this.receipt.setAmountChange(newAmount);
					// The tip is computed from the receipt's amount given value minus its net sum
					// minus its amount given, each rounded to two places, and floored at 0.00.
					double diffToPreviousAmount = Math.max(Utility.roundDouble(receipt.getAmountGivenValue(), 2) - Utility.roundDouble(receipt.getAmountSumNetValue(), 2) - Utility.roundDouble(receipt.getAmountGiven(), 2), 0.00);
					this.receipt.setAmountTip(diffToPreviousAmount);
				}
			}else
			{
				AppLog.info("PaymentDriverGPTOM.updateReceiptAmount: No Tip detected");
			}
		}catch (Exception e)
		{
			// A parse failure on the amounts is only logged. The receipt keeps its previous values
			// and the sale still finishes successfully.
			AppLog.errorThrowable("PaymentDriverGPTOM.updateReceiptAmount: failed with", e);
		}
	}

	/**
	 * Builds the success JSON for a completed sale or void from the inquiry result.
	 * getPrintableText renders it, and the void path reads its "provider" and "transactionID" keys
	 * from the original receipt.
	 */
	private JSONObject writeJsonReceipt(InquireResultEntity resultEntity)
	{
		AppLog.info("PaymentDriverGPTOM.writeJSONReceipt");
		JSONObject receiptJSON = new JSONObject();
		try
		{
			// An unknown reported type gets the sales label.
			int transactionInt = resultEntity.getTransacitonType();
			String transactionType;
			switch(transactionInt)
			{
				case TRANS_TYPE_SALE:
					transactionType = ContextManager.getString(R.string.lbl_sales);
					break;
				case TRANS_TYPE_VOID:
					transactionType = ContextManager.getString(R.string.lbl_payment_cardCancel);
					break;
				case TRANS_TYPE_SETTLEMENT:
					transactionType = ContextManager.getString(R.string.lbl_payment_terminalEndOfDay);
					break;
				default:
					transactionType = ContextManager.getString(R.string.lbl_sales);
			}
			String batch = resultEntity.getBatchNumber();
			String gptomReceiptNumber = resultEntity.getReceiptNumber();
			String terminalID = resultEntity.getTerminalID();
			String emvAID = resultEntity.getEmvAid();
			String emvAppLabel = resultEntity.getEmvAppLable();
			String inputType = resultEntity.getCardDataEntry();

			// The card number is cut to its last four digits. Example: "1234567812345678" becomes
			// "***5678". A null or shorter value throws, the warning is logged, and the unmasked
			// value is stored.
			String PAN = resultEntity.getCardNumber();
			try{
				PAN = PAN.substring(PAN.length()-4);
				PAN = "***" + PAN;
			}catch (Exception e){
				AppLog.warnThrowable("PaymentDriverGPTOM.writeJSONReceipt: The reading of PAN failed with", e);
			}

			String currencyCode = resultEntity.getCurrencyCode();
			String amount;
			if(resultEntity.getTipAmount() != null && !resultEntity.getTipAmount().isEmpty() && !resultEntity.getTipAmount().equals("null"))
			{
				// The amount includes the tip so that the printed total matches what was charged.
				// Example: "1300" and "200" give 15.0, which is formatted with two decimals.
				double newAmount = (Double.parseDouble(resultEntity.getAmount()) + Double.parseDouble(resultEntity.getTipAmount())) / 100;
				amount = Utility.formatRounded(newAmount, 2, Utility.TWO_DECIMAL_FORMAT);
			}else
			{
				amount = Utility.formatRounded(Double.parseDouble(resultEntity.getAmount()) / 100, 2, Utility.TWO_DECIMAL_FORMAT);
			}

			boolean isPinOK = resultEntity.isPinOk();
			String authorizationCode = resultEntity.getApprovedCode();
			String sequenceNumber = resultEntity.getSequenceNumber();
			// The id registered at the start of this run, not a value from the inquiry. A later
			// void of this receipt sends it as the origin id.
			String transactionID = this.transactionId;

			// The timestamp is this device's time when the JSON is built, in the ISO format that
			// getPrintableText parses back.
			DateTime transactionTimeStamp = new DateTime();
			String formattedTimeStamp = transactionTimeStamp.toString(Utility.ISO_DATE_TIME_FORMAT);

			receiptJSON.put("provider", PaymentMethodType.GPTOM.name().toLowerCase());
			receiptJSON.put("status", "success");
			receiptJSON.put("batch", batch);
			receiptJSON.put("gptomReceiptNumber", gptomReceiptNumber);
			receiptJSON.put("terminalID", terminalID);
			receiptJSON.put("emvAid", emvAID);
			receiptJSON.put("emvAppLabel", emvAppLabel);
			receiptJSON.put("cardDataEntry", inputType);
			receiptJSON.put("PAN", PAN);
			receiptJSON.put("currencyCode", currencyCode);
			receiptJSON.put("amount", amount);
			if(isPinOK)
			{
				receiptJSON.put("pinOk", "OK");
			}
			else
			{
				receiptJSON.put("pinOk", "not OK");
			}
			receiptJSON.put("approvedCode", authorizationCode);
			receiptJSON.put("sequenceNumber", sequenceNumber);
			receiptJSON.put("transactionType", transactionType);
			receiptJSON.put("transactionID", transactionID);
			receiptJSON.put("timestamp", formattedTimeStamp);
		}
		catch(Exception e)
		{
			AppLog.errorThrowable("PaymentDriverGPTOM.writeJsonReceipt: error while generating the json object: " , e);
			try
			{
				// If any field fails, it falls back to a minimal JSON with status "error", which
				// getPrintableText renders as the aborted block.
				receiptJSON = new JSONObject();
				receiptJSON.put("provider", PaymentMethodType.GPTOM.name().toLowerCase());
				receiptJSON.put("status","error");
			}
			catch (Exception e2)
			{
				AppLog.errorThrowable("PaymentDriverGPTOM.writeJsonReceipt: error while generating replacement receipt text: ", e2);
			}
		}
		return receiptJSON;
	}

	/**
	 * Wraps a message as settlement error JSON. eodVersion "2" makes formatEndOfDay render it, and
	 * isError true selects the error layout.
	 */
	JSONObject buildEodErrorJson(String message)
	{
		JSONObject eodErrorObj = new JSONObject();
		try
		{
			eodErrorObj.put("errorMessage", message);
			eodErrorObj.put("provider", PaymentMethodType.GPTOM.name().toLowerCase());
			eodErrorObj.put("isError", true);
			eodErrorObj.put("eodVersion", "2");
		}
		catch(Exception e)
		{
			AppLog.debugThrowable("PaymentDriverGPTOM.getEndOfDayErrorJSON: Failed with: ", e);
		}

		return eodErrorObj;
	}

	/**
	 * Converts the settlement reply for printing. merchantInfo is removed, the three amounts
	 * change from cents to units, and the three counts become longs, with "0" as the default for
	 * any missing field. Example: batchSaleAmount "12345" becomes 123.45. Any parse failure
	 * returns error JSON carrying the exception text.
	 */
	JSONObject buildEodSuccessJson(String eodResult)
	{
		try
		{
			JSONObject jsonEodResult = new JSONObject(eodResult);
			jsonEodResult.remove("merchantInfo");
			double saleAmount =  Double.parseDouble(JsonHelper.getStringOrDefault(jsonEodResult, "batchSaleAmount", "0"));
			jsonEodResult.put("batchSaleAmount", saleAmount / 100);
			double voidAmount =  Double.parseDouble(JsonHelper.getStringOrDefault(jsonEodResult, "batchVoidAmount", "0"));
			jsonEodResult.put("batchVoidAmount", voidAmount / 100);
			double totalAmount =  Double.parseDouble(JsonHelper.getStringOrDefault(jsonEodResult, "batchTotalAmount", "0"));
			jsonEodResult.put("batchTotalAmount", totalAmount / 100);
			long saleNum =  Long.parseLong(JsonHelper.getStringOrDefault(jsonEodResult, "batchSaleNum", "0"));
			jsonEodResult.put("batchSaleNum", saleNum);
			long voidNum =  Long.parseLong(JsonHelper.getStringOrDefault(jsonEodResult, "batchVoidNum", "0"));
			jsonEodResult.put("batchVoidNum", voidNum);
			long totalNum =  Long.parseLong(JsonHelper.getStringOrDefault(jsonEodResult, "batchTotalNum", "0"));
			jsonEodResult.put("batchTotalNum", totalNum);
			jsonEodResult.put("provider", PaymentMethodType.GPTOM.name().toLowerCase());
			jsonEodResult.put("isError", false);
			jsonEodResult.put("eodVersion", "2");
			return jsonEodResult;
		}
		catch (Exception e)
		{
			AppLog.debugThrowable("PaymentDriverGPTOM.getEndOfDaySuccessJSON: Failed with: ", e);
			return buildEodErrorJson(e.getClass() + " " + e.getMessage());
		}
	}

	@Override
    public PaymentDriver.TransactionData getTransactionData(String transactionDataJSON)
    {
        try
        {
        	// Only terminalID, timestamp and PAN are read. Millis is fixed at -1, the transaction
        	// id at "-1", and invalid JSON returns null.
        	JSONObject transactionJSON = new JSONObject(transactionDataJSON);

			String terminalID = JsonHelper.getStringOrDefault(transactionJSON, "terminalID", "");
			Long millis = -1L;
			DateTime timeStamp = Utility.parseIsoDateTime(JsonHelper.getStringOrDefault(transactionJSON, "timestamp", ""));

            String cardPAN  = JsonHelper.getStringOrDefault(transactionJSON, "PAN", "");
			String transactionID = "-1";

            return new PaymentDriver.TransactionData(terminalID, timeStamp, millis, cardPAN, transactionID);
        }
        catch (Exception e)
        {
            AppLog.errorThrowable("PaymentDriverGPTOM.getTransactionData: Could not parse transactionDataJSON.", e);
            return null;
        }
    }

	@Override
	public String getPrintableText(String transactionDataJSON)
	{
		// Empty data prints nothing.
		if(transactionDataJSON.length() == 0 )
			return "";

		boolean error;
		String status;
		JSONObject transactionJSON;
		try
		{
			transactionJSON = new JSONObject(transactionDataJSON);
			// A missing status throws and returns an "ERROR" line with the exception text instead
			// of receipt markup.
			status = transactionJSON.get("status").toString();
			error = !status.equals("success");
		}
		catch (Exception e)
		{
			AppLog.error("PaymentDriverGPTOM.getPrintableText: error JSON does not contain any information on the transaction status or "+ e.getClass().toString() + " " + e.getMessage());
			return "ERROR " + e.getClass().getName() + (( e.getMessage()  != null ) ? " " + e.getMessage() : "");
		}

		// Status "success" builds the full block, status "error" builds a short aborted block, and
		// any other status leaves only the closing rule. Inside <justify>, the <|> marker
		// separates the label from the value.
		String ret = "";
		try
		{
			if(!error)
			{
				ret += "<hr>";
				ret += "<center><bold>" + ContextManager.getString(R.string.txt_payment_result_success) + "</bold><br></center>";
				ret += "<center>" + ContextManager.getString(R.string.txt_payment_transactionFooter_success)  + "<br></center>";
				ret += "<br>";

				// The timestamp is parsed with the ISO format that writeJsonReceipt used, then
				// reformatted for display.
				DateTime strDate = Utility.parseDateTime(JsonHelper.getStringOrDefault(transactionJSON, "timestamp", ""), Utility.ISO_DATE_TIME_FORMAT, false);
				ret += "<justify>" + ContextManager.getString(R.string.lbl_date) + "<|>" + Utility.formatDateTime(strDate, Utility.DATE_TIME_FORMAT) + "</justify><br>";
				ret += "<justify>" + ContextManager.getString(R.string.txt_paymentMethodDriver_batch) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "batch", "")  + "</justify><br>";
				ret += "<justify>" + ContextManager.getString(R.string.txt_paymentMethodDriver_gptom) + " " +  ContextManager.getString(R.string.lbl_receipt) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "gptomReceiptNumber", "")   + "</justify><br>";
				ret += "<justify>" + ContextManager.getString(R.string.lbl_payment_terminalID) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "terminalID", "")   + "</justify><br>";
				ret += "<justify>" + ContextManager.getString(R.string.txt_paymentMethodDriver_emvAid) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "emvAid", "")   + "</justify><br>";
				// Optional fields are printed only when they are present and non-empty. Date,
				// batch, receipt number, terminal, AID, currency, amount, PIN and type are always
				// printed.
				if(!JsonHelper.getStringOrDefault(transactionJSON, "emvAppLabel", "").isEmpty())
					ret += "<justify>" + ContextManager.getString(R.string.txt_paymentMethodDriver_emvAppLabel) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "emvAppLabel", "")   + "</justify><br>";
				if(!JsonHelper.getStringOrDefault(transactionJSON, "cardDataEntry", "").isEmpty())
					ret += "<justify>" + ContextManager.getString(R.string.lbl_payment_entryMode) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "cardDataEntry", "")  + "</justify><br>";
				if(!JsonHelper.getStringOrDefault(transactionJSON, "PAN", "").isEmpty())
					ret += "<justify>" +  ContextManager.getString(R.string.lbl_payment_personalAccountNumber) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "PAN", "")  + "</justify><br>";
				ret += "<justify>" + ContextManager.getString(R.string.lbl_currency) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "currencyCode", "") + "</justify><br>";
				ret += "<justify>" + ContextManager.getString(R.string.lbl_amount) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "amount", "") + "</justify><br>";
				ret += "<justify>" + ContextManager.getString(R.string.txt_paymentMethodDriver_PIN) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "pinOk", "") + "</justify><br>";
				if(!JsonHelper.getStringOrDefault(transactionJSON, "approvedCode", "").isEmpty())
					ret += "<justify>" + ContextManager.getString(R.string.txt_paymentMethodDriver_authorizationCode) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "approvedCode", "") + "</justify><br>";
				if(!JsonHelper.getStringOrDefault(transactionJSON, "sequenceNumber", "").isEmpty())
					ret += "<justify>" + ContextManager.getString(R.string.txt_paymentMethodDriver_sequenceNumber) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "sequenceNumber", "") + "</justify><br>";
				ret += "<justify>" +  ContextManager.getString(R.string.lbl_payment_transactionType) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "transactionType", "")  + "</justify><br>";
			}
			else if(status.equals("error"))
			{
				ret += "<hr>";
				ret += "<center><bold>" + ContextManager.getString(R.string.txt_payment_result_aborted) + "</bold><br></center>";
				ret += "<center>" + ContextManager.getString(R.string.txt_payment_transactionFooter_error_generic) + "<br></center>";
				ret += "<br>";
				ret += "<justify>" + ContextManager.getString(R.string.lbl_payment_terminalID )+ "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "terminalID", "")  + "</justify><br>";
			}
		}
		catch (Exception e)
		{
			if(!error)
				AppLog.error("PaymentDriverGPTOM.getPrintableText: error while generating the printable text" + e.getClass().toString() + " " + e.getMessage());
			else
				AppLog.error("PaymentDriverGPTOM.getPrintabeText: error could not generate the error transaction receipt." + e.getClass().toString() + " " + e.getMessage());
			// The exception text is added after the partial markup, and the closing rule below is
			// still appended.
			ret += e.getClass().getName() + ((e.getMessage() != null) ? " " + e.getMessage() : "") + "<br>";
		}

		ret += "<hr>";
		return ret;
	}

	@Override
	public String formatEndOfDay(JSONObject json)
	{
		try
		{
			// Error and success JSON from this driver always carry "2", so a missing version or
			// "1" renders nothing here.
			if(JsonHelper.getStringOrDefault(json, "eodVersion", "1").equals("1"))
				return "";

			// A missing isError defaults to true, so incomplete JSON gets the error layout.
			if(json.optBoolean("isError", true))
			{
				StringBuilder builder = new StringBuilder();

				builder.append("<center>");
				// Uses the stored payment method description when present, otherwise the GPTOM
				// type's default description.
				builder.append("<bold>").append(ContextManager.getString(R.string.lbl_payment_terminalEndOfDay)).append(" \"").append(JsonHelper.getStringOrDefault(json, "paymentMethodDescription", PaymentMethodType.GPTOM.getDescription())).append("\"</bold>");
				builder.append("<br>");
				builder.append("<br>");
				// Falls back to the internal-error text when no message was stored.
				builder.append(JsonHelper.getStringOrDefault(json, "errorMessage", ContextManager.getString(R.string.txt_internalError)));
				builder.append("<br>");
				builder.append("</center>");

				return builder.toString();
			}
			else
			{

				StringBuilder builder = new StringBuilder();

				builder.append("<center>");
				builder.append("<bold>").append(ContextManager.getString(R.string.lbl_payment_terminalEndOfDay)).append(" \"").append(JsonHelper.getStringOrDefault(json, "paymentMethodDescription", PaymentMethodType.GPTOM.getDescription())).append("\"</bold>");
				builder.append("<br>");
				builder.append("\n");
				builder.append("\n");
				// Each line shows count, "x", label, then the amount with two decimals and the
				// currency setting. Example: batchSaleNum 3 and batchSaleAmount 123.45 give "3x"
				// plus the sales label, then "123.45" and the currency.
				builder.append("<justify>").append(JsonHelper.getLong(json, "batchSaleNum", 0)).append("x").
						append(" ").append(ContextManager.getString(R.string.lbl_closingSales)).append("<|>").
						append(Utility.formatRounded(json.optDouble("batchSaleAmount", 0.00d), 2, Utility.TWO_DECIMAL_FORMAT)).append(" ").append(Setting.CURRENCY.getValue()).
						append("</justify>");
				builder.append("\n");
				builder.append("<justify>").append(JsonHelper.getLong(json,"batchVoidNum", 0)).append("x").
						append(" ").append(ContextManager.getString(R.string.lbl_closingCancelations)).append("<|>").
						append(Utility.formatRounded(json.optDouble("batchVoidAmount", 0.00d), 2, Utility.TWO_DECIMAL_FORMAT)).append(" ").append(Setting.CURRENCY.getValue()).
						append("</justify>");
				builder.append("\n");
				builder.append("<justify>").append(JsonHelper.getLong(json,"batchTotalNum", 0)).append("x").
						append(" ").append(ContextManager.getString(R.string.lbl_payment_transaction)).append("<|>").
						append(Utility.formatRounded(json.optDouble("batchTotalAmount", 0.00d), 2, Utility.TWO_DECIMAL_FORMAT)).append(" ").append(Setting.CURRENCY.getValue()).
						append("</justify>");
				builder.append("\n");
				builder.append("<br>");
				builder.append("</center>");

				return builder.toString();
			}
		}
		catch(Exception ex)
		{
			// Any formatting failure is logged and yields an empty string instead of partial
			// markup.
			AppLog.warnThrowable("PaymentDriverGPTOM.getPrintableEODStringForDaldaFen failed with:", ex);
			return "";
		}
	}
}
