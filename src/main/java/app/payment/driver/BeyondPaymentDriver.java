package app.payment.driver;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.provider.Settings;

import app.core.AppLog;
import app.dialogs.BaseThemedActivity;
import app.devices.printing.ContextManager;
import app.model.CurrencyCodes;
import app.model.LicenseManager;
import app.model.PaymentMethod;
import app.model.Receipt;
import app.model.Setting;
import services.AppServiceLocator;
import app.ui2.ActionDialog;
import app.ui2.ActivityResultListener;
import app.ui2.BaseActivity;
import app.util.JsonHelper;
import app.util.Message;
import app.util.Utility;

import com.brideto.cashbox.samposone.R;

import java.util.UUID;

import org.json.JSONObject;
import org.joda.time.DateTime;

/**
 * <p>Implementation of a payment method driver which calls the external local Beyond payment app via an
 * intent and gets the result back through an activity result listener.</p>
 * <p>This payment solution requires NFC (Near Field Communication) to be available and enabled.</p>
 */
public class BeyondPaymentDriver extends PaymentDriver {

    /**
     * Set in execute from the given context. The start methods cast it to BaseThemedActivity, so
     * execute must be called from such an activity.
     */
    private Context activity = null;
    private Receipt receipt = null;
    /**
     * Static, so the package chosen by selectAppToUse is shared by all instances until the next
     * selection overwrites it.
     */
    private static String appPackageName = "com.rs2.terminal";
    /**
     * Kept between runs and written into the receipt JSON. It is only meaningful for the run that
     * last went through execute.
     */
    private String transactionType = "";

    private boolean referencedRefund = false;
    private boolean unreferencedRefund = false;

    /**
     * These labels are compared by value in execute to choose the intent, and they are also
     * printed as the transaction type. The three texts must therefore stay distinct.
     */
    private final static String cardPaymentType = ContextManager.getString(R.string.lbl_payment_cardPayment);
    private final static String cardRefundType = ContextManager.getString(R.string.lbl_payment_cardRefund);
    private final static String cardCancelType = ContextManager.getString(R.string.lbl_payment_cardCancel);


    /**
     * <p>ResultListener called after the payment {@link #execute} is finished.</p>
     * <b>Initialized in the constructor </b>
     */
    private final ActivityResultListener paymentResultHandler = (requestCode, resultCode, data) -> {
            // The request code is ignored. All outcome data comes from the "result" JSON extra.
            handlePaymentTransactionResult(requestCode, resultCode, data);
    };

    /**
     * <p>ResultListener called after the refund {@link #execute} is finished.</p>
     * <b>Initialized in the constructor </b>
     */
    private final ActivityResultListener refundResultHandler = (requestCode, resultCode, data) -> {
        handleRefundTransactionResult(requestCode, resultCode, data);
    };

    /**
     * <p>ResultListener called after the void {@link #execute} is finished.</p>
     * <b>Initialized in the constructor </b>
     */
    private final ActivityResultListener voidResultHandler = (requestCode, resultCode, data) -> {
        handleVoidTransactionResult(requestCode, resultCode, data);
    };

    @Override
    public boolean isInstant() {
        // Whether the driver counts as instant depends only on the licensed PAYMENT feature.
        return LicenseManager.hasFeature(LicenseManager.Feature.PAYMENT);
    }

    @Override
    public boolean isAutoCompleting() {
        // Completion is reported through the activity result handlers, not automatically.
        return false;
    }

    /**
     * <p>triggers the callback {@link #executionListener} when the payment is finished with an
     * info string to display to the user.</p>
     */
    private void triggerResultListener(int success, String resultText, JSONObject receiptJson) {

        // The code is 1 for success and -1 for every failure. If no listener is registered, the
        // result is only logged and then lost.
        PaymentDriverResult paymentResult = new PaymentDriverResult();
        paymentResult.setResultCode(success);
        paymentResult.setMessage(resultText);
        paymentResult.setReceiptJson(receiptJson);

        if (executionListener != null) {
            AppLog.debug("PaymentDriverBeyond.triggerResultListener: call onExecutionFinished listener...");
            executionListener.onExecutionFinished(paymentResult);
        } else {
            AppLog.warn("PaymentDriverBeyond.triggerResultListener: no onExecutionFinished listener registered!!");
        }
    }

    /**
     * <p>writes a JSONObject with the given data from the response Intent</p>
     */

    private JSONObject writeJsonReceipt(Intent intent) {

        AppLog.info("PaymentDriverBeyond.writeJSONReceipt");
        JSONObject transactionDataJson = new JSONObject();
        try {
            JSONObject resultJson = JsonHelper.parseObject(intent.getStringExtra("result"));
            DateTime timestamp;

            try {
                // A missing field gives "0", and zero or negative falls back to a freshly
                // constructed value. A non-numeric value throws and takes the same fallback, so
                // the timestamp is never absent.
                long tsLong = Long.parseLong(JsonHelper.getStringOrDefault(resultJson, "lastChange", "0"));
                DateTime timestampNow = new DateTime();
                timestamp = tsLong > 0 ? new DateTime(tsLong) : timestampNow;
            } catch (Exception e) {
                AppLog.debug("PaymentDriverBeyond.writeJsonReceipt: Failed to get field lastChange for timestamp, now generating a new one.");
                timestamp = new DateTime();
            }

            // These keys are the ones execute and startRefundTransaction look up in a referenced
            // receipt's signature: provider, paymentSTAN and transactionId. Renaming them here
            // breaks void and referenced refund matching for receipts stored with this JSON.
            transactionDataJson.put("provider", PaymentMethodType.BEYOND.name().toLowerCase());

            if (resultJson.getString("isSuccessful").equals("true")) {
                transactionDataJson.put("status", "success");
            } else {
                transactionDataJson.put("status", "error");
            }

            // Beyond reports the amount in minor units, so "1250" is stored as 12.50. A missing or
            // non-numeric amount throws and the whole receipt falls back to the error-only JSON
            // below.
            double amountDbl = Double.parseDouble(JsonHelper.getString(resultJson, "amount")) / 100;
            transactionDataJson.put("amount", Utility.formatDouble(amountDbl, Utility.TWO_DECIMAL_FORMAT));
            transactionDataJson.put("currency", JsonHelper.getString(resultJson, "currency"));
            transactionDataJson.put("returnCode", JsonHelper.getString(resultJson, "returnCode"));
            transactionDataJson.put("authorisationType", JsonHelper.getString(resultJson, "authorisationType"));
            transactionDataJson.put("cardCircuit", JsonHelper.getString(resultJson, "cardCircuit"));
            transactionDataJson.put("cardDataEntryMode", JsonHelper.getString(resultJson, "cardDataEntryMode"));
            transactionDataJson.put("cardHolderAuthentication", JsonHelper.getString(resultJson, "cardHolderAuthentication"));
            transactionDataJson.put("emvAid", JsonHelper.getString(resultJson, "emvAid"));
            transactionDataJson.put("emvDol", JsonHelper.getString(resultJson, "emvDol"));
            transactionDataJson.put("isSuccessful", JsonHelper.getString(resultJson, "isSuccessful"));
            transactionDataJson.put("transactionId", JsonHelper.getString(resultJson, "transactionId"));
            transactionDataJson.put("beyondReceiptNumber", JsonHelper.getString(resultJson, "receiptNumber"));

            String maskedPAN;
            // The app sends hidden digits as '#'. For example, "1234########5678" becomes
            // "1234********5678" and is stored as "***5678", so only the last four digits reach
            // the printout.
            String unmaskedPAN = JsonHelper.getString(resultJson, "pan").replace("#", "*");
            try {
                //mask PAN for print
                maskedPAN = "***" + unmaskedPAN.substring(unmaskedPAN.length() - 4);
            } catch (Exception lengthError) {
                AppLog.warnThrowable("PaymentDriverBeyond.writeJsonReceipt: The reading of PAN failed with", lengthError);
                maskedPAN = unmaskedPAN;
            }
            transactionDataJson.put("PAN", maskedPAN);

            transactionDataJson.put("terminalID", JsonHelper.getString(resultJson, "terminalId"));
            transactionDataJson.put("transactionType", transactionType);
            transactionDataJson.put("isSuccessful", JsonHelper.getString(resultJson, "isSuccessful"));


            transactionDataJson.put("paymentSTAN", JsonHelper.getString(resultJson, "paymentSTAN"));

            transactionDataJson.put("rubeanTransactionId", JsonHelper.getString(resultJson, "rubeanTransactionId"));
            transactionDataJson.put("timestamp", timestamp.toString(Utility.ISO_DATE_TIME_FORMAT));

        } catch (Exception ex) {
            AppLog.errorThrowable("PaymentDriverBeyond.writeJsonReceipt: error while generating the json object: ", ex);
            // On any failure above, the partially filled object is discarded. The result carries
            // only provider and status "error", so getPrintableText prints the error block for it.
            try {
                transactionDataJson = new JSONObject();
                transactionDataJson.put("provider", PaymentMethodType.BEYOND.name().toLowerCase());
                transactionDataJson.put("status", "error");
            } catch (Exception ex2) {
                AppLog.errorThrowable("PaymentDriverBeyond.writeJsonReceipt: error while generating replacement receipt text: ", ex2);
            }
        }

        return transactionDataJson;
    }

    /**
     * <p>Checks the prerequisites: nfc needs to be available and enabled</p>
     */
    private Message checkPrerequisites(Context context) {
        try {
            AppLog.debug("PaymentDriverBeyond.checkPrerequisites");

            // NFC available and enabled?
            NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            // A device without an NFC adapter cannot run this driver at all, and a disabled
            // adapter aborts the run. The dialog only offers a way into the settings; it does not
            // resume the payment.
            if (nfcAdapter == null) {
                AppLog.debug("PaymentDriverBeyond.checkPrerequisites: device does not support nfc");
                return Message.newWarning().setText(ContextManager.getString(R.string.txt_nfcNotAvailable));
            } else {
                if (!nfcAdapter.isEnabled()) {

                    ActionDialog actionDialog = new ActionDialog(context);
                    actionDialog.showSpinner(false);
                    actionDialog.setMessageRes(R.string.txt_paymentMethodDriver_beyond_activate_nfc);
                    actionDialog.setBackKeyDismisses(true);
                    actionDialog.setActionButtonTextRes(R.string.lbl_OK);
                    actionDialog.setNeutralButtonTextRes(R.string.lbl_cancel);
                    actionDialog.show();
                    // The dismiss listener is attached after show(). The warning is returned at
                    // once, without waiting for the user's choice.
                    actionDialog.setOnDismissListener(di -> {
                        openNfcSettings(actionDialog, context, di);
                    });
                    AppLog.debug("PaymentDriverBeyond.execute: nfc is disabled");
                    return Message.newWarning().setText(ContextManager.getString(R.string.txt_nfcDisabled));

                }
            }
            return Message.newSuccess();
        } catch (Exception ex) {
            AppLog.errorThrowable("PaymentDriverBeyond.checkPrerequisites: failed with:", ex);
            return Message.newWarning().setText(ContextManager.getString(R.string.txt_internalError));
        }
    }

    /**
     * <p>Checks the operational status of the Terminal by calling the getStatus API</p>
     */
    private Message checkTerminalStatus() {
        try {
            // The status row is read by column position: column 0 is the numeric code and column 1
            // is the status text. A null cursor or an empty result throws and is reported as an
            // internal error warning.
            Uri URI_STATUS = Uri.parse("content://" + appPackageName + "/status/api");
            Cursor status = activity.getContentResolver().query(URI_STATUS, null, null, null, null);
            int statusCode;
            String statusText;
            try {
                status.moveToFirst();
                statusCode = status.getInt(0);
                statusText = status.getString(1);
            } finally {
                status.close();
            }
            AppLog.debug("PaymentDriverBeyond.checkTerminalStatus: status code: " + statusCode + ", status name: " + statusText);
            Message successMessage = Message.newSuccess();
            // Only code 0 lets the transaction continue. Every other code, including unknown ones,
            // returns a warning that execute treats as "terminal not usable".
            switch (statusCode) {
                case 100:

                    successMessage = Message.newWarning()
                        .setText("Terminal Status Code " + statusCode + "\n " +
                            ContextManager.getString(R.string.txt_paymentMethodDriver_personalisation_failure) + " " +
                            ContextManager.getString(R.string.txt_paymentMethodDriver_ask_your_payment_provider));
                    break;

                case 101:


                    successMessage = Message.newWarning()
                        .setText("Terminal Status Code " + statusCode + " " + statusText + "\n " +
                            ContextManager.getString(R.string.txt_paymentMethodDriver_ask_your_payment_provider));
                    break;
                case 1:


                    successMessage = Message.newWarning()
                        .setText("Terminal Status Code " + statusCode + "\n " +
                            ContextManager.getString(R.string.txt_paymentMethodDriver_terminalNotPersonalized) + " " +
                            ContextManager.getString(R.string.txt_paymentMethodDriver_ask_your_payment_provider));
                    break;
                case 2:


                    successMessage = Message.newWarning()
                        .setText("Terminal Status Code " + statusCode + "\n " +
                            ContextManager.getString(R.string.txt_paymentMethodDriver_terminalNotOperational) + " " +
                            ContextManager.getString(R.string.txt_paymentMethodDriver_ask_your_payment_provider));
                    break;
                case 3:


                    successMessage = Message.newWarning()
                        .setText("Terminal Status Code " + statusCode + "\n " +
                            ContextManager.getString(R.string.txt_paymentMethodDriver_personalisation_inProgress) + " " +
                            ContextManager.getString(R.string.txt_paymentMethodDriver_ask_your_payment_provider));
                    break;
                case 0:
                    break;

                default:
                    successMessage = Message.newWarning()
                        .setText("Terminal Status Code " + statusCode + " " + statusText + "\n " +
                            ContextManager.getString(R.string.txt_internalError) + " " +
                            ContextManager.getString(R.string.txt_paymentMethodDriver_ask_your_payment_provider));
            }
            return successMessage;
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverBeyond.checkTerminalStatus: failed with:", e);
            return Message.newWarning().setText(ContextManager.getString(R.string.txt_internalError));
        }
    }

    /**
     * <p>Handle an unsuccessful or failed transaction with an appropriate message</p>
     */
    private void handleErrorResult(Intent intent) {
        try {
            JSONObject resultJson = JsonHelper.parseObject(intent.getStringExtra("result"));
            String errorCode = JsonHelper.getStringOrDefault(resultJson, "errorCode", "");
            String actionCode = JsonHelper.getStringOrDefault(resultJson, "actionCode", "");

            // Every outcome here reports -1. The message is built as "<actionCode> <errorCode>:
            // <text>", so an empty field still leaves its separator in the text. Both spellings of
            // cancel are accepted.
            switch (errorCode) {
                case "timeout":
                case "cardTimeout":
                    triggerResultListener(-1, actionCode + " " +
                            errorCode + ": " + ContextManager.getString(R.string.txt_payment_timeout), null);
                    break;
                case "authError":
                    triggerResultListener(-1, actionCode + " " +
                            errorCode + ": " + ContextManager.getString(R.string.txt_payment_authorization_declined), null);
                    break;
                case "wrongPin":
                    triggerResultListener(-1, actionCode + " " +
                            errorCode + ": " + ContextManager.getString(R.string.txt_payment_invalidPin), null);
                    break;
                case "cancelled":
                case "canceled":
                    triggerResultListener(-1, actionCode + " " +
                            errorCode + ": " + ContextManager.getString(R.string.txt_payment_result_aborted), null);
                    break;
                case "serverError":
                    triggerResultListener(-1, actionCode + " " +
                            errorCode + ": " + ContextManager.getString(R.string.txt_payment_result_rejected), null);
                    break;
                case "unknown":
                default:
                    // Action code 538 is refined by the refund flags set in
                    // startRefundTransaction. The trailing else belongs to this outer if and
                    // covers every other action code.
                    if (actionCode.equals("538"))
                        if (referencedRefund) {
                            triggerResultListener(-1, actionCode + " " +
                                    errorCode + ": " + ContextManager.getString(R.string.txt_paymentMethodDriver_beyond_referenced_refund_impossible), null);

                        } else if (unreferencedRefund) {
                            triggerResultListener(-1, actionCode + " " +
                                    errorCode + ": " + ContextManager.getString(R.string.txt_paymentMethodDriver_beyond_unreferenced_refund_impossible), null);
                        } else {
                            triggerResultListener(-1, actionCode + " " +
                                    errorCode + ": " + ContextManager.getString(R.string.txt_payment_transaction_impossible), null);
                        }
                    else {
                        triggerResultListener(-1, actionCode + " " +
                                errorCode + " " + ContextManager.getString(R.string.txt_internalError), null);
                    }

            }

        } catch (Exception e) {
            triggerResultListener(-1,
                ContextManager.getString(R.string.txt_internalError) + e.getClass() + " " + e.getMessage(),
                null);
        }
    }


    /**
     * <p>Opens the NFC Settings Activity unless the dialog was closed with the neutral (cancel) button.</p>
     */
    private static void openNfcSettings(ActionDialog actionDialog, Context context, DialogInterface dialog) {
        // Any result code other than 4 opens the system NFC settings, including a dismissal with
        // the back key. The current transaction has already been aborted by then, so the user must
        // start it again after enabling NFC.
        if (actionDialog.getResultCode() != 4) {
            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
            context.startActivity(intent);
        }
    }


    /**
     * <p>Handles the result of the payment transaction</p>
     * <p> RequestCodes are not used, all information neccessary is encoded inside the result JSONObject</p>
     * <p> Result codes from the Beyond android app are evaluated, more specific error codes are then parsed
     * from the result json.</p>
     *
     * @param requestCode client identifier; not used
     * @param resultCode  result code from returning activity, if no specific result code is provided => error message will be shown
     * @param intent      the appliction provides a result message encoded in a JSON object
     */
    private void handlePaymentTransactionResult(int requestCode, int resultCode, Intent intent) {
        AppLog.debug("PaymentDriverBeyond.handlePaymentTransactionResult:" + resultCode + ":::" + intent.getExtras());
        try {
            if (resultCode == Activity.RESULT_OK) {
                JSONObject resultJson = JsonHelper.parseObject(intent.getStringExtra("result"));
                // The value is compared as the string "true", and a missing field counts as
                // "false". RESULT_OK alone is not enough for success.
                String status = resultJson.optString("isSuccessful", "false");
                if (status.equals("true")) {
                    triggerResultListener(1,
                        ContextManager.getString(R.string.txt_payment_result_success),
                        writeJsonReceipt(intent));
                } else {
                    handleErrorResult(intent);
                }

            } else {
                handleErrorResult(intent);
            }
        } catch (Exception e) {
            triggerResultListener(-1,
                ContextManager.getString(R.string.txt_internalError) + e.getClass() + " " + e.getMessage(),
                null);
        }
    }

    /**
     * <p>Handles the result of the refund transaction.</p>
     * <p> RequestCodes are not used, all information neccessary is encoded inside the result JSONObject</p>
     * <p> Result codes from the Beyond android app are evaluated, more specific error codes are then parsed
     * from the result json.</p>
     *
     * @param requestCode client identifier; not used
     * @param resultCode  result code from returning activity, if no specific result code is provided => error message will be shown
     * @param intent      the appliction provides a result message encoded in a JSON object
     */
    private void handleRefundTransactionResult(int requestCode, int resultCode, Intent intent) {

        AppLog.debug("PaymentDriverBeyond.handleRefundTransactionResult:" + resultCode + ":::" + intent.getExtras());
        try {
            if (resultCode == Activity.RESULT_OK) {
                JSONObject resultJson = JsonHelper.parseObject(intent.getStringExtra("result"));
                String status = resultJson.optString("isSuccessful", "false");
                if (status.equals("true")) {
                    triggerResultListener(1,
                        ContextManager.getString(R.string.txt_payment_result_success), writeJsonReceipt(intent));
                } else {
                    handleErrorResult(intent);
                }
            } else {
                handleErrorResult(intent);
            }
        } catch (Exception e) {
            triggerResultListener(-1,
                ContextManager.getString(R.string.txt_internalError) + e.getClass() + " " + e.getMessage(),
                null);
        }
    }

    /**
     * <p>Handles the result of the void transaction</p>
     * <p> RequestCodes are not used, all information neccessary is encoded inside the result JSONObject</p>
     * <p> Result codes from the Beyond android app are evaluated, more specific error codes are then parsed
     * from the result json.</p>
     *
     * @param requestCode client identifier; not used
     * @param resultCode  result code from returning activity, if no specific result code is provided => error message will be shown
     * @param intent      the appliction provides a result message encoded in a JSON object
     */
    private void handleVoidTransactionResult(int requestCode, int resultCode, Intent intent) {
        AppLog.debug("PaymentDriverBeyond.handleVoidTransactionResult:" + resultCode + ":::" + intent.getExtras());
        try {
            if (resultCode == Activity.RESULT_OK) {

                JSONObject resultJson = JsonHelper.parseObject(intent.getStringExtra("result"));
                String status = resultJson.optString("isSuccessful", "false");
                if (status.equals("true")) {
                    triggerResultListener(1,
                        ContextManager.getString(R.string.txt_payment_result_success), writeJsonReceipt(intent));
                } else {

                    // The error text itself is built by handleErrorResult from the same result
                    // JSON.
                    String rejectionReason = JsonHelper.getStringOrDefault(resultJson, "actionCode", "empty");
                    handleErrorResult(intent);
                }
            } else {
                handleErrorResult(intent);
            }
        } catch (Exception e) {
            triggerResultListener(-1,
                ContextManager.getString(R.string.txt_internalError) + e.getClass() + " " + e.getMessage(),
                null);
        }
    }

    /**
     * <p>Determine which application should be called: If the beyond-test app is on the device it will call this app
     * or else it will call the beyond-production-app. If neither one is present on thedevice, the method will abort the transaction </p>
     *
     * @param context not used; the lookup uses the application context
     */

    private Message selectAppToUse(Context context) {
        try {
            AppLog.debug("PaymentDriverBeyond.selectAppToUse");
            try {
                // The test app is preferred. When both packages are installed, the QA package is
                // always used. The chosen name is kept in the static field and reused by
                // checkTerminalStatus and every start method.
                ContextManager.getContext().getPackageManager().getPackageInfo("com.rs2.terminal.qa", 0);
                appPackageName = "com.rs2.terminal.qa";

            } catch (PackageManager.NameNotFoundException e) {

                try {
                    ContextManager.getContext().getPackageManager().getPackageInfo("com.rs2.terminal", 0);
                    appPackageName = "com.rs2.terminal";
                } catch (PackageManager.NameNotFoundException applicationNotInstalled) {
                    AppLog.debug("PaymentDriverBeyond.selectAppToUse failed because neither Beyond Test-App or Productive-App could not be found.");
                    return Message.newWarning().setText(
                            ContextManager.getString(R.string.txt_paymentMethodDriver_beyond_appNotInstalled)
                    );
                }

            }
            return Message.newSuccess();
        } catch (Exception ex) {
            AppLog.errorThrowable("PaymentDriverBeyond.selectAppToUse: failed with:", ex);
            return Message.newWarning().setText(ContextManager.getString(R.string.txt_internalError));
        }
    }


    @Override
    public void execute(Context context, String configuration, Receipt receipt, String paymentMethodName) {
        try {
            this.activity = BaseActivity.findActivity(context);
            Activity activity = (Activity) this.activity;
            this.receipt = receipt;
            // Both flags are reset on every run because handleErrorResult reads them for action
            // code 538. Only startRefundTransaction sets them, so a failed payment or void never
            // gets the refund-specific message.
            this.referencedRefund = false;
            this.unreferencedRefund = false;

            // The order of checks matters. selectAppToUse must run before checkTerminalStatus,
            // because the status content URI is built from appPackageName. Each check that returns
            // a warning sends -1 to the listener and stops, so only the first failing check is
            // reported.
            String terminalStatusText = "";
            String paymentSTAN = "";

            // Check if Beyond Test or PRoductiv APP is installed on the device
            Message prerequisites = selectAppToUse(activity);
            // When the given app returns a warning stop the execution of the called method
            if (prerequisites.isWarning()) {
                triggerResultListener(-1, prerequisites.getText(), null);
                AppLog.debug("PaymentDriverBeyond.execute: Missing prerequisites for the beyond execution > abort transaction.");
                return;
            }
            prerequisites = checkPrerequisites(this.activity);

            // When the given prerequisites return a warning stop the execution of the called method
            if (prerequisites.isWarning()) {
                triggerResultListener(-1, prerequisites.getText(), null);
                AppLog.debug("PaymentDriverBeyond.execute: Missing prerequisites for the beyond execution > abort transaction.");
                return;
            }
            // Check if the terminal is operational
            Message terminalStatus = checkTerminalStatus();

            // When the reader is not in a usable state stop the execution of the called method
            if (terminalStatus.isWarning()) {
                triggerResultListener(-1,
                    terminalStatus.getText(), null
                );
                AppLog.debug("PaymentDriverBeyond.execute: Status API call informed us that the terminal is not operational > abort transaction.");
                return;
            }

            // Check if a payment or refund/cancel
            boolean cancelParameter = false;
            // Only a zero amount takes this path. It finishes as a success without starting the
            // external app, so no card receipt JSON exists and null is passed. clearPending() runs
            // before the listener is notified.
            if (receipt.getAmountGivenValue() == 0) {
                AppLog.debug("PaymentDriverBeyond.execute: detected 0 receipt, finish transaction without call to payment app.");
                AppServiceLocator.getInstance().signalSuccess();
                this.triggerResultListener(1, ContextManager.getString(R.string.txt_payment_result_success), null);
                return;
            } else if (receipt.getAmountGivenValue() > 0) {
                AppLog.info("PaymentDriverBeyond.execute: Selected normal payment transaction");
                transactionType = cardPaymentType;
            } else {
                AppLog.info("PaymentDriverBeyond.execute: receipt amount given : " + receipt.getAmountGivenValue() + " is < 0. Check for refund or cancel.");
                cancelParameter = false;
                PaymentMethod paymentMethod = PaymentMethod.findByName(paymentMethodName, true);

                // When isCashDrawerOpen() is false, no cancel lookup happens at all.
                // cancelParameter stays false, so only a refund is possible.
                if (!paymentMethod.isCashDrawerOpen()) {
                    terminalStatusText = "";
                    AppLog.debug("PaymentDriverBeyond.execute: Cancel isn't possible because it's deactivated");
                } else {
                    // The referenced receipt id is read from getCustomerIdValue(). findById
                    // signals a missing receipt with getId() == -1, not with null.
                    Receipt referencedReceipt = Receipt.findById(receipt.getCustomerIdValue());
                    // Check if the referenced receipt exists and was processed with Beyond
                    if (referencedReceipt.getId() == -1) {
                        terminalStatusText = ContextManager.getString(R.string.txt_payment_cancelImpossibleReceiptHasNoReceiptReference);
                        cancelParameter = false;
                        AppLog.debug("PaymentDriverBeyond.execute: ReferenceID not found, cancel not possible! ReferenceID was: " + receipt.getCustomerIdValue());
                    } else {
                        if (referencedReceipt.getSignature().equals("")) {
                            AppLog.debug("PaymentDriverBeyond.execute: Receipt has a referenceReceiptID but the paymentTransactionData is empty = no cancel possible.");
                            terminalStatusText = ContextManager.getString(R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
                            cancelParameter = false;
                        } else {
                            JSONObject receiptJson = JsonHelper.parseObject(referencedReceipt.getSignature());
                            // "beyond" is the provider value written by writeJsonReceipt. Only
                            // receipts carrying it are considered for a void, and they also need a
                            // non-empty paymentSTAN, which is passed on as the "stan" extra.
                            if (JsonHelper.getStringOrDefault(receiptJson, "provider", "").equals(PaymentMethodType.BEYOND.name().toLowerCase())) {
                                cancelParameter = true;
                                paymentSTAN = JsonHelper.getString(receiptJson, "paymentSTAN");
                                if (paymentSTAN == null || paymentSTAN.isEmpty()) {
                                    terminalStatusText = ContextManager.getString(R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
                                    AppLog.debug("PaymentDriverBeyond.execute: Cancel stopped! paymentSTAN for cancel is: " + paymentSTAN);
                                    cancelParameter = false;
                                }
                            } else {
                                terminalStatusText = ContextManager.getString(R.string.txt_payment_cancelImpossibleWrongProvider);
                                AppLog.debug("PaymentDriverBeyond.execute: Cancel not possible because provider doesn't  match original receipt provider");
                                cancelParameter = false;
                            }
                        }
                        // A cancel needs the exact negated amount of the referenced receipt. For
                        // example, -12.5 * -1 = 12.5 must equal the original 12.5. A partial
                        // return fails this check, and if isPartialPayment is set it falls through
                        // to a refund instead.
                        if (receipt.getAmountGivenValue() * -1 != referencedReceipt.getAmountGivenValue()) {
                            cancelParameter = false;
                            AppLog.info("PaymentDriverBeyond.execute: No cancel possible since the amount does not match the original receipt amount.");
                            terminalStatusText = ContextManager.getString(R.string.txt_payment_cancelImpossibleWrongAmount);
                        }
                    }
                }

                // Here we actually set the transaction type this is called after we determined if a cancel or refund is possible depending on the passed attributes
                if (!cancelParameter && paymentMethod.isPartialPayment()) {
                    // Here cancelParameter and the payment method settings pick the outcome. With
                    // isPartialPayment true, a possible cancel becomes a void and anything else
                    // becomes a refund. With isPartialPayment false, the run always ends with -1.
                    // The message depends on whether isCashDrawerOpen() is also false (cancel and
                    // refund both disabled) or a cancel was tried and rejected, in which case
                    // terminalStatusText carries the reason.
                    AppLog.info("PaymentDriverBeyond.execute: Selected first case for refund.");
                    transactionType = cardRefundType;
                } else if (cancelParameter && paymentMethod.isPartialPayment()) {
                    AppLog.info("PaymentDriverBeyond.execute: Try cancel.");
                    transactionType = cardCancelType;
                } else if (cancelParameter && !paymentMethod.isPartialPayment()) {
                    AppLog.debug("PaymentDriverBeyond.execute: This should never be reached. iscancelPossible is: " + (cancelParameter) + " " + terminalStatusText + " isRefundSupported: " + (paymentMethod.isPartialPayment()));
                    triggerResultListener(-1, ContextManager.getString(R.string.txt_payment_cancelImpossible) + " " + terminalStatusText, null);
                    return;
                } else if ((!cancelParameter) && !(paymentMethod.isPartialPayment()) && ((!paymentMethod.isCashDrawerOpen()) && !(paymentMethod.isPartialPayment()))) {
                    AppLog.debug("PaymentDriverBeyond.execute: Tried a negative payment but neither cancel nor refund are allowed in the settings");
                    triggerResultListener(-1, ContextManager.getString(R.string.txt_payment_cancelAndOrRefundDisabled), null);
                    return;
                } else {
                    AppLog.debug("PaymentDriverBeyond.execute: Tried a cancel but it's not possible.");
                    triggerResultListener(-1, ContextManager.getString(R.string.txt_payment_cancelImpossible) + " " + terminalStatusText, null);
                    return;
                }
            }
            // transactionType was set in every branch that did not return above. The string
            // compare against the labels picks the intent, and any other value starts a normal
            // payment.
            if (transactionType.equals(cardRefundType)) {
                startRefundTransaction(receipt);
            } else if (transactionType.equals(cardCancelType)) {
                startVoidTransaction(receipt, paymentSTAN);
            } else {
                startPaymentTransaction(receipt);

            }
        } catch (Exception ex) {
            AppLog.debug("PaymentDriverBeyond.execute caught error " + ex.getClass() + ex.getMessage());
            triggerResultListener(-1,
                ContextManager.getString(R.string.txt_internalError) + ex.getClass() + " " + ex.getMessage(),
                null);
        }

    }

    @Override
    public String getPrintableText(String transactionDataJSON) {
        // An empty input prints nothing. Input that is not JSON or has no status prints a single
        // "ERROR" line, and a status other than success or error prints only the closing rule.
        if (transactionDataJSON.length() == 0) return "";
        JSONObject receiptJson;
        String transactionStatus;
        try {
            receiptJson = new JSONObject(transactionDataJSON);
            transactionStatus = receiptJson.get("status").toString();
        } catch (Exception e) {
            AppLog.error("PaymentDriverBeyond.getPrintableText: error JSON does not contain any information on the transaction status or " +
                e.getClass().toString() + " " + e.getMessage());
            return "ERROR " + e.getClass().getName() + (e.getMessage() != null ? " " + e.getMessage() : "");
        }
        String resultText = "";

        if (transactionStatus.equals("success")) {
            try {
                resultText += "<hr>";
                resultText += "<center><bold>" + ContextManager.getString(R.string.txt_payment_result_success) + "</bold><br></center>";
                resultText += "<center>" + ContextManager.getString(R.string.txt_payment_transactionFooter_success) + "<br></center>";
                resultText += "<br>";

                // The stored ISO timestamp is reformatted to the display format. If parsing fails,
                // the exception is caught below and its text is appended after the lines already
                // built.
                resultText += "<justify>" + ContextManager.getString(R.string.lbl_date) + "<|>" +
                    Utility.formatDateTime(Utility.parseDateTime(JsonHelper.getStringOrDefault(receiptJson, "timestamp", ""), Utility.ISO_DATE_TIME_FORMAT, false), Utility.DATE_TIME_FORMAT)
                    + "</justify><br>";

                resultText += "<justify>" + ContextManager.getString(R.string.txt_paymentMethodDriver_beyond) + " " + ContextManager.getString(R.string.lbl_receipt) + "<|>" +
                    JsonHelper.getStringOrDefault(receiptJson, "beyondReceiptNumber", "")
                    + "</justify><br>";


                resultText += "<justify>" + ContextManager.getString(R.string.lbl_payment_terminalID) + "<|>" +
                    JsonHelper.getStringOrDefault(receiptJson, "terminalID", "")
                    + "</justify><br>";


                resultText += "<justify>" + ContextManager.getString(R.string.txt_paymentMethodDriver_emvAid) + "<|>" +
                    JsonHelper.getStringOrDefault(receiptJson, "emvAid", "")
                    + "</justify><br>";


                resultText += "<justify>" + ContextManager.getString(R.string.lbl_payment_entryMode) + "<|>" +
                    JsonHelper.getStringOrDefault(receiptJson, "cardDataEntryMode", "")
                    + "</justify><br>";


                resultText += "<justify>" + ContextManager.getString(R.string.lbl_payment_personalAccountNumber) + "<|>" +
                    JsonHelper.getStringOrDefault(receiptJson, "PAN", "")
                    + "</justify><br>";


                resultText += "<justify>" + ContextManager.getString(R.string.lbl_payment_authorization) + "<|>" +
                    JsonHelper.getStringOrDefault(receiptJson, "cardHolderAuthentication", "")
                    + "</justify><br>";


                resultText += "<justify>" + ContextManager.getString(R.string.lbl_payment_authorizationType) + "<|>" +
                    JsonHelper.getStringOrDefault(receiptJson, "authorisationType", "")
                    + "</justify><br>";


                resultText += "<justify>" + ContextManager.getString(R.string.lbl_payment_cardType) + "<|>" +
                    JsonHelper.getStringOrDefault(receiptJson, "cardCircuit", "")
                    + "</justify><br>";


                resultText += "<justify>" + ContextManager.getString(R.string.lbl_currency) + "<|>" +
                    JsonHelper.getStringOrDefault(receiptJson, "currency", "")
                    + "</justify><br>";


                resultText += "<justify>" + ContextManager.getString(R.string.lbl_amount) + "<|>" +
                    JsonHelper.getStringOrDefault(receiptJson, "amount", "")
                    + "</justify><br>";


                resultText += "<justify>" + ContextManager.getString(R.string.txt_paymentMethodDriver_authorizationCode) + "<|>" +
                    JsonHelper.getStringOrDefault(receiptJson, "returnCode", "")
                    + "</justify><br>";


                resultText += "<justify>" + ContextManager.getString(R.string.lbl_payment_transactionType) + "<|>" +
                    JsonHelper.getStringOrDefault(receiptJson, "transactionType", "")
                    + "</justify><br>";

            } catch (Exception ex) {
                AppLog.error("PaymentDriverBeyond.getPrintableText: error while generating the printable text " +
                    ex.getClass() + " " + ex.getMessage());
                resultText += ex.getClass().getName() + ((ex.getMessage() != null) ? " " + ex.getMessage() : "") + "<br>";
            }

        } else if (transactionStatus.equals("error")) {
            try {
                resultText += "<hr>";
                resultText += "<center><bold>" + ContextManager.getString(R.string.txt_payment_result_rejected) + "</bold><br></center>";
                resultText += "<center>" + ContextManager.getString(R.string.txt_payment_transactionFooter_error) + "<br></center>";
                resultText += "<br>";

            } catch (Exception ex) {
                AppLog.error("PaymentDriverBeyond.getPrintabeText: error could not generate the error transaction receipt." +
                    ex.getClass() + " " + ex.getMessage());
                resultText += ex.getClass().getName() + ((ex.getMessage() != null) ? " " + ex.getMessage() : "") + "<br>";
            }
        }
        resultText += "<hr>";
        return resultText;
    }

    @Override
    public TransactionData getTransactionData(String transactionDataJSON) {
        try {
            JSONObject transactionDataJson = new JSONObject(transactionDataJSON);
            String terminalId = JsonHelper.getStringOrDefault(transactionDataJson, "terminalID", "");
            DateTime transactionDate = Utility.parseIsoDateTime(JsonHelper.getStringOrDefault(transactionDataJson, "timestamp", ""));
            String maskedPAN = JsonHelper.getStringOrDefault(transactionDataJson, "PAN", "");

            // This JSON holds no value for the fourth and fifth fields, so -1L and "-1" are always
            // passed. On unparseable input null is returned, so callers must handle null.
            return new PaymentDriver.TransactionData(terminalId, transactionDate, -1L, maskedPAN, "-1");
        } catch (Exception ex) {
            AppLog.errorThrowable("PaymentDriverBeyond.getTransactionData: Could not parse transactionDataJSON.", ex);
            return null;
        }
    }


    /**
     * <p>This method is used to call a payment application with the given parameters.</p>
     *
     * @param receipt the receipt is needed to pass the amount to the application
     */

    public void startPaymentTransaction(Receipt receipt) {
        Intent intent = new Intent(appPackageName + ".PAY");
        intent.setPackage(appPackageName);
        intent.putExtra("transactionId", UUID.randomUUID().toString());
        // The amount is sent in minor units and rounded, because a plain cast would truncate. For
        // example, 19.99 * 100 gives 1998.9999999999998 in double, which Math.round turns into
        // 1999.
        intent.putExtra("amount", (int) Math.round(receipt.getAmountGivenValue() * 100));
        intent.putExtra("currency", CurrencyCodes.toIsoCurrency(Setting.CURRENCY.getValue(), true));
        // setPackage limits the intent to the selected app. The result listener is registered
        // before the launch so the returned result goes to paymentResultHandler. Request code 0 is
        // not evaluated.
        AppLog.debug("PaymentDriverBeyond.startPaymentTransaction with:" + intent.getExtras());

        ((BaseThemedActivity) activity).setResultListener(paymentResultHandler);
        ((BaseThemedActivity) activity).startActivityForResult(intent, 0);

    }


    /**
     * This method is used to call a payment application with the given parameters.
     *
     * @param receipt the receipt is needed to pass the amount and the reference id to the application
     */

    public void startRefundTransaction(Receipt receipt) {
        Intent intent = new Intent(appPackageName + ".REFUND");
        intent.setPackage(appPackageName);
        Receipt referencedReceipt = Receipt.findById(receipt.getCustomerIdValue());
        JSONObject referencedReceiptJson = JsonHelper.parseObject(referencedReceipt.getSignature());
        String referencedTransactionId = JsonHelper.getStringOrDefault(referencedReceiptJson, "transactionId", "");
        String paymentSTAN = JsonHelper.getStringOrDefault(referencedReceiptJson, "paymentSTAN", "");
        intent.putExtra("transactionId", UUID.randomUUID().toString());

        // If either reference value is missing, the refund is sent without referencedTransactionId
        // and stan and counts as unreferenced. Both are needed for a referenced refund.
        if (referencedTransactionId.equals("") || paymentSTAN.equals("")) {
            unreferencedRefund = true;
        } else {
            intent.putExtra("referencedTransactionId", referencedTransactionId);
            intent.putExtra("stan", paymentSTAN);
            referencedRefund = true;
        }

        // The receipt amount is negative here, so multiplying by -100 gives a positive value. For
        // example, -19.99 becomes 1999.
        intent.putExtra("amount", (int) Math.round(receipt.getAmountGivenValue() * -100));
        intent.putExtra("currency", CurrencyCodes.toIsoCurrency(Setting.CURRENCY.getValue(), true));
        AppLog.debug("PaymentDriverBeyond.startRefundTransaction with:" + intent.getExtras());

        ((BaseThemedActivity) activity).setResultListener(refundResultHandler);
        ((BaseThemedActivity) activity).startActivityForResult(intent, 0);

    }

    /**
     * This method is used to call a payment application with the given parameters.
     *
     * @param receipt the receipt is needed to pass the reference id to the application
     */

    public void startVoidTransaction(Receipt receipt, String paymentSTAN) {
        Intent intent = new Intent(appPackageName + ".VOID");
        intent.setPackage(appPackageName);
        Receipt referencedReceipt = Receipt.findById(receipt.getCustomerIdValue());
        JSONObject referencedReceiptJson = JsonHelper.parseObject(referencedReceipt.getSignature());
        String referencedTransactionId = JsonHelper.getStringOrDefault(referencedReceiptJson, "transactionId", "");
        // The void carries only the references and a new transactionId, with no amount or
        // currency. paymentSTAN comes from execute, which only chooses a void when it is
        // non-empty.
        intent.putExtra("referencedTransactionId", referencedTransactionId);
        intent.putExtra("transactionId", UUID.randomUUID().toString());
        intent.putExtra("stan", paymentSTAN);
        AppLog.debug("PaymentDriverBeyond.startVoidTransaction with:" + intent.getExtras());

        ((BaseThemedActivity) activity).setResultListener(voidResultHandler);
        ((BaseThemedActivity) activity).startActivityForResult(intent, 0);

    }

}
