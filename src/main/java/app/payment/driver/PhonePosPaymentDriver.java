/*
 * Runs card payments, refunds and reversals over this device's NFC through the client built in
 * createClient and a TerminalServiceClient, then turns the results into receipt JSON and printable
 * markup. execute checks NFC and the amount, then starts runStep, which goes through bind, status
 * request and the transaction start in one synchronous chain. The outcome arrives later in the
 * transaction or recovery callbacks, which call sendResult and then unbind. The fields receipt,
 * paymentMethodName, step, phonePosClient and terminalConnection carry one run's state between
 * these calls, so execute sets them before runStep starts. getPrintableText and getTransactionData
 * read back the JSON keys that writeJsonReceipt writes, and executeSetup separately launches a
 * personalisation activity whose result arrives in onPersonalisationResult.
 */
package app.payment.driver;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.dialogs.BaseThemedActivity;
import app.devices.printing.ContextManager;
import app.model.CurrencyCodes;
import app.model.PaymentMethod;
import app.model.Receipt;
import app.model.Setting;
import app.ui2.ActionDialog;
import app.ui2.ActivityResultListener;
import app.ui2.BaseActivity;
import app.ui2.DefaultActionDialog;
import app.util.JsonHelper;
import app.util.Utility;
import services.AppServiceLocator;
import terminal.client.TerminalServiceClient;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;
import org.joda.time.DateTime;

/**
 * Payment driver for PhonePOS card payments over this device's NFC. A run walks TransactionStep in
 * order and reports through sendResult; the terminal is unbound after a transaction or recovery
 * outcome, or after a failed start.
 */
public class PhonePosPaymentDriver extends PaymentDriver {

    /**
     * Steps run in declaration order. The first two set the next step and call runStep directly,
     * so one runStep from execute reaches TRANSACTION in the same call. UNREGISTER_AND_UNBIND is
     * entered from the transaction and recovery callbacks and after a failed start.
     */
    private static enum TransactionStep {
        BIND_AND_REGISTER,
        GET_STATUS,
        TRANSACTION,
        UNREGISTER_AND_UNBIND
    }

    /**
     * Holds the activity found from the context passed to execute; it is replaced on every execute
     * call.
     */
    private Context context;
    /**
     * Rebuilt by createClient at each TRANSACTION step; startRecovery reuses the instance built
     * earlier in the same run.
     */
    private u4.a_2 phonePosClient;
    /**
     * Set in stepTransaction, whose switch maps 1 to startPayment, 2 to startReversal and 3 to
     * startRefund.
     */
    private int transactionMode = 1;
    private String paymentMethodName;
    private Receipt receipt = null;
    /**
     * Current position in TransactionStep; runStep dispatches on it, and each step sets it before
     * calling runStep again.
     */
    private TransactionStep step = TransactionStep.BIND_AND_REGISTER;

    protected DefaultActionDialog dialogHost = null;
    /**
     * Created anew in execute for each non-zero receipt; bind and unbind in the steps act on this
     * instance, so it is not set when execute returns early.
     */
    TerminalServiceClient terminalConnection = null;

    public PhonePosPaymentDriver() {
    }

    /**
     * Each call replaces phonePosClient with a fresh instance and drops the one from any earlier
     * run.
     */
    private void createClient() {
        phonePosClient = t4.a_2.a("com.rubean.phonepos.sepp.qa");
    }

    /**
     * Receives the positive receipt amount. An exception is logged, reported to the listener as an
     * error, and the terminal is unbound.
     */
    private void startPayment(BigDecimal amount) {
        AppLog.debug("PaymentDriverPhonePos.startPayment");
        try {
            // The currency lookup happens here, so a bad currency setting throws into the catch
            // below before any request is made.
            w4.c_2 transactionData = buildTransactionData(amount);

            // create a payment request and initiate the payment transaction in SEPP
            phonePosClient.a(y4.a_2.f(transactionData),
                    createTransactionCallback(),
                    ContextManager.getApplicationContext());
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverPhonePos.startPayment: caught error ", e);
            // The listener gets -1 with the aborted text, then the terminal bound in
            // BIND_AND_REGISTER is unbound through runStep.
            sendResult(-1, ContextManager.getString(R.string.txt_payment_result_aborted), null);
            step = TransactionStep.UNREGISTER_AND_UNBIND;
            runStep();
        }
    }

    private void startPersonalisation(Context context) {
        try {
            // The result of the started activity comes back through activityResultListener, which
            // is installed on the activity first so it reaches onPersonalisationResult.
            Activity activity = BaseActivity.findActivity(context);
            Intent intent = new Intent();
            intent.setAction("com.rubean.sandbox.phonepos.action.PERSONALISE");
            ((BaseThemedActivity) activity).setResultListener(activityResultListener);
            ((BaseThemedActivity) activity).startActivityForResult(intent, 0);
        } catch (Exception e) {
            // A ClassCastException for an activity that is not a BaseThemedActivity, or any other
            // failure, is only logged; no result reaches the execution listener.
            AppLog.errorThrowable("PaymentDriverPhonePos.startPersonalisation: caught exception ", e);
        }
    }

    /**
     * Works like startPayment, with the same amount handling and failure path, and adds the
     * reference trace number to the request; traceNumber is null when no reference receipt
     * supplied one.
     */
    private void startRefund(final BigDecimal amount, final String traceNumber) {
        AppLog.debug("PaymentDriverPhonePos.startRefund with amount " + amount + " and traceNumber " + traceNumber);
        try {
            w4.c_2 transactionData = buildTransactionData(amount);

            // create a refund request and initiate the refund transaction in SEPP
            phonePosClient.a(y4.a_2.h(transactionData, traceNumber),
                    createTransactionCallback(),
                    ContextManager.getApplicationContext());

        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverPhonePos.startPayment: caught error ", e);
            sendResult(-1, ContextManager.getString(R.string.txt_payment_result_aborted), null);
            step = TransactionStep.UNREGISTER_AND_UNBIND;
            runStep();
        }
    }

    /**
     * A reversal needs only the trace number of the reference receipt, so no amount or currency
     * object is built.
     */
    private void startReversal(final String traceNumber) {
        try {
            AppLog.debug("PaymentDriverPhonePos.startReversal");

            // create a reversal request and initiate the reversal transaction in SEPP
            phonePosClient.a(y4.a_2.i(traceNumber),
                    createTransactionCallback(),
                    ContextManager.getApplicationContext());

        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverPhonePos.startPayment: caught error ", e);
        }
    }

    /**
     * First step: binds the connection created in execute, then moves straight to GET_STATUS in
     * the same call stack.
     */
    private void bindAndRegister() {
        terminalConnection.bind();

        step = TransactionStep.GET_STATUS;
        runStep();
    }

    private void getTerminalStatus() {
        AppLog.debug("PaymentDriverPhonePos.execute pre getStatus");
        // The status request is sent and the chain moves on to TRANSACTION at once; no reply is
        // awaited here.
        terminalConnection.sendStatusRequest();

        step = TransactionStep.TRANSACTION;
        runStep();
    }

    private void stepTransaction() {

        try {
            // set up the transaction API
            AppLog.debug("PaymentDriverPhonePos.execute pre setupTransactionApi");
            // A new client for each transaction step, so every payment, refund or reversal starts
            // with a fresh instance.
            createClient();

            // Stays null unless a reference receipt with a readable traceNumber is found;
            // startReversal and startRefund receive it as it is.
            String tmpTraceNumber = null;

            // A negative amount selects cancel or refund; zero never gets here because execute
            // finishes it early, so the else branch only sees positive payments.
            if (receipt.getAmountGivenValue() < 0) {
                AppLog.info("PaymentDriverPhonePos.execute: receipt amount given : " + receipt.getAmountGivenValue() + " is < 0. Check for refund or cancel.");

                // Depending on the receipt check if a refund or cancel needs to be done
                PaymentMethod paymentMethod = PaymentMethod.findByName(paymentMethodName, true);

                boolean cancelPossible;

                if (receipt.getCustomerIdValue() == -1) { // no reference receipt: no cancellation
                    cancelPossible = false;
                } else {
                    // getCustomerIdValue is used as the id of the receipt being reversed, and its
                    // signature is parsed as JSON carrying a traceNumber key, the same key
                    // writeJsonReceipt writes.
                    Receipt referenceReceipt = Receipt.findById(receipt.getCustomerIdValue());
                    if (referenceReceipt.getSignature().equals("")) { // no payment transaction data on the reference receipt
                        AppLog.info("PaymentDriverPhonePos.execute: Receipt has a referenceReceiptID but the paymentTransactionData is empty = no cancel possible.");
                        cancelPossible = false;
                    } else {
                        // Load the traceNumber of the reference receipt
                        JSONObject transactionJSON = new JSONObject(referenceReceipt.getSignature());
                        // A malformed signature makes new JSONObject throw JSONException, which
                        // ends in the outer catch with an aborted result and an unbind.
                        tmpTraceNumber = JsonHelper.getString(transactionJSON, "traceNumber");

                        cancelPossible = (tmpTraceNumber != null);
                    }
                    // a cancel is only possible for the full amount of the reference receipt
                    cancelPossible = cancelPossible && (receipt.getAmountGivenValue() * -1 == referenceReceipt.getAmountGivenValue());
                }

                // Example: a receipt of -20 against a reference of 20 gives 20 == 20, so with a
                // trace number cancelPossible is true; -5 against 20 makes it false and the flow
                // can only refund.
                AppLog.info("PaymentDriverPhonePos.execute: Is cancel possible? " + cancelPossible);

                // Read as a table: with cancelPossible, isCashDrawerOpen alone selects reversal
                // (mode 2) whatever isPartialPayment says; without it, either flag selects refund
                // (mode 3); with both flags false the negative receipt is refused.
                if (paymentMethod.isCashDrawerOpen() && paymentMethod.isPartialPayment() && cancelPossible) {
                    AppLog.info("PaymentDriverPhonePos.execute: Selected first case for cancel/reversal.");
                    // the reference receipt is used for cancellation
                    transactionMode = 2;
                } else if (paymentMethod.isCashDrawerOpen() && !paymentMethod.isPartialPayment() && cancelPossible) {
                    AppLog.info("PaymentDriverPhonePos.execute: Selected second case for cancel/reversal.");
                    // the reference receipt is used for cancellation
                    transactionMode = 2;
                } else if (!paymentMethod.isCashDrawerOpen() && paymentMethod.isPartialPayment()) {
                    AppLog.info("PaymentDriverPhonePos.execute: Selected first case for refund.");
                    transactionMode = 3;
                } else if (paymentMethod.isCashDrawerOpen() || paymentMethod.isPartialPayment()) {
                    AppLog.info("PaymentDriverPhonePos.execute: Selected default case for refund.");
                    // refund as default
                    transactionMode = 3;
                } else {
                    AppLog.debug("PaymentDriverPhonePos.execute: Tried a negative payment but neither cancel nor refund are allowed in the settings");
                    // A refused negative receipt reports -1 with the disabled text and returns
                    // before any client request is made.
                    sendResult(-1, ContextManager.getString(R.string.txt_payment_cancelAndOrRefundDisabled), null);
                    return;
                }
            } else {
                transactionMode = 1;
            }

            // There is no default case: transactionMode is always 1, 2 or 3 here, because the
            // refused case returned above.
            switch (transactionMode) {
                case 1:
                    // The positive receipt value is sent unchanged, for example 12.50 stays 12.50.
                    startPayment(BigDecimal.valueOf(receipt.getAmountGivenValue()));
                    break;
                case 2:
                    startReversal(tmpTraceNumber);
                    break;
                case 3:
                    // The negative receipt value is flipped, so -12.50 becomes a refund of 12.50.
                    startRefund(BigDecimal.valueOf(receipt.getAmountGivenValue() * -1), tmpTraceNumber);
                    break;
            }

        } catch (Exception e) {
            // A failure is reported to the listener as an error and the terminal is unbound.
            AppLog.errorThrowable("PaymentDriverPhonePos.stepTransaction: caught exception:", e);
            sendResult(-1, ContextManager.getString(R.string.txt_payment_result_aborted), null);
            step = TransactionStep.UNREGISTER_AND_UNBIND;
            runStep();
        }
    }

    /**
     * Final step; runStep does not advance further, so the chain ends here until the next execute.
     */
    private void unbindTerminal() {
        AppLog.debug("PaymentDriverPhonePos.execute pre unbind");
        terminalConnection.unbind();
    }

    /**
     * Sends the result to the ExecutionListener
     *
     * @param errorCode   1 = success, -1 = error
     * @param errorText   A localized text that is displayed to the user
     * @param receiptData A Json receiptData object that may be printed
     */
    private void sendResult(int errorCode, String errorText, JSONObject receiptData) {
        // Each call builds a fresh result; receiptData is null on every error path and for zero
        // receipts and recovered payments.
        PaymentDriverResult executionResult = new PaymentDriverResult();
        executionResult.setResultCode(errorCode);
        executionResult.setMessage(errorText);
        executionResult.setReceiptJson(receiptData);

        // Without a listener the result is only logged as a warning, so the listener must be set
        // before execute.
        if (executionListener != null) {
            AppLog.debugTagged("Speedy", "PaymentDriverPhonePos.execute: call onExecutionFinished listener...");
            executionListener.onExecutionFinished(executionResult);
        } else {
            AppLog.warnTagged("Speedy", "PaymentDriverPhonePos.execute: no onExecutionFinished listener registered!!");
        }
    }

    /**
     * Gets the receipt object of the transaction and writes parts of the data to a JSON object
     * for further processing.
     *
     * @param sigmaResponse the JSON receipt of the transaction
     * @return A JSONObject for later printing
     */
    private JSONObject writeJsonReceipt(JSONObject sigmaResponse) {
        AppLog.info("PaymentDriverPhonePos.writeJSONReceipt");

        JSONObject receiptJSON = new JSONObject();

        try {
            // A null sigmaResponse, as passed when the client's receipt text is not JSON, throws
            // here and yields the error-status object from the catch.
            Object transactionTypeValue = sigmaResponse.get("transactionType");
            String transactionType;

            // 'void' maps to the cancel label, 'refund' to the refund label and any other value to
            // the sales label; the stored value is the localized text, not the raw type.
            if (transactionTypeValue.equals("void")) {
                transactionType = ContextManager.getString(R.string.lbl_payment_cardCancel);
            } else if (transactionTypeValue.equals("refund")) {
                transactionType = ContextManager.getString(R.string.lbl_payment_cardRefund);
            } else {
                transactionType = ContextManager.getString(R.string.lbl_sales);
            }

            String traceNumber = JsonHelper.getString(sigmaResponse, "traceNumber");
            String amount = JsonHelper.getString(sigmaResponse, "amount");
            String currency = JsonHelper.getString(sigmaResponse, "currency");
            String transactionID = JsonHelper.getString(sigmaResponse, "transactionId");
            String cardIssuer = JsonHelper.getString(sigmaResponse, "cardBrand");
            String paymentType = JsonHelper.getString(sigmaResponse, "paymentType");
            String pan = JsonHelper.getString(sigmaResponse, "maskedPan");
            String terminalID = JsonHelper.getString(sigmaResponse, "tid");
            // The timestamp is the device's current time at writing, formatted with
            // ISO_DATE_TIME_FORMAT so getPrintableText can parse it back with the same format.
            String timeStamp = (new DateTime()).toString(Utility.ISO_DATE_TIME_FORMAT);

            // These keys are what getPrintableText and getTransactionData read, so renaming one
            // breaks those readers.
            receiptJSON.put("provider", PaymentMethodType.PHONE_POS.name().toLowerCase());
            receiptJSON.put("status", "success");
            receiptJSON.put("transactionType", transactionType);
            receiptJSON.put("currency", currency);
            // The amount string is divided by 100, so "1250" becomes 12.5; a value that is not a
            // whole number throws into the catch.
            receiptJSON.put("amount", Long.parseLong(amount) / 100d);
            receiptJSON.put("transactionID", transactionID);
            receiptJSON.put("cardIssuer", cardIssuer);
            receiptJSON.put("paymentType", paymentType);
            receiptJSON.put("PAN", pan);
            receiptJSON.put("terminalID", terminalID);
            receiptJSON.put("traceNumber", traceNumber);
            receiptJSON.put("timestamp", timeStamp);
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverPhonePos.writeJsonReceipt: error while generating the json object: ", e);
            try {
                // we should have a JSONObject at this point
                // however if there should have been an error create a
                // replacement JSONObject with a status error node
                receiptJSON = new JSONObject();
                // Callers then see only provider and status 'error', which getPrintableText prints
                // as the aborted block.
                receiptJSON.put("provider", PaymentMethodType.PHONE_POS.name().toLowerCase());
                receiptJSON.put("status", "error");
            } catch (Exception e2) {
                AppLog.errorThrowable("PaymentDriverPhonePos.writeJsonReceipt: error while generating replacement receipt text: ", e2);
            }
        }
        return receiptJSON;
    }

    /**
     * Checks if the android version is at least api 26 and if the NFC device is active. Informs the user
     * if NFC is disabled and offers a possibility to open the settings.
     *
     * @param context the context of the calling activity
     */
    private boolean checkNfcReady(Context context) {
        // Each false return has already sent its own -1 result, so execute only logs and returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            sendResult(-1, ContextManager.getString(R.string.txt_paymentMethodDriver_phonepos_requirement_missing_android_version), null);
            return false;
        }

        NfcAdapter nfcAdapter = ((NfcManager) context.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();

        if (nfcAdapter == null) { // device does not support nfc
            AppLog.debugTagged("Speedy", "PaymentDriverPhonePos.execute: device does not support nfc");
            sendResult(-1, ContextManager.getString(R.string.txt_nfcNotAvailable), null);
            return false;
        } else if (!nfcAdapter.isEnabled()) { // nfc is disabled
            // The -1 result below is sent right after the dialog shows, without waiting for the
            // user, so this payment ends as failed and must be started again once NFC is on.
            ActionDialog dialog = new ActionDialog(context);

            dialog.showSpinner(false);
            dialog.setMessageRes(R.string.txt_paymentMethodDriver_phonepos_activate_nfc);
            dialog.setBackKeyDismisses(true);
            dialog.setActionButtonTextRes(R.string.lbl_OK);
            dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
            dialog.show();

            // The listener is attached after show; on dismissal openNfcSettingsOnDismiss decides
            // from the dialog's result code whether to open the settings.
            dialog.setOnDismissListener(dialogInterface -> openNfcSettingsOnDismiss(dialog, context, dialogInterface));

            AppLog.debugTagged("Speedy", "PaymentDriverPhonePos.execute: nfc is disabled");
            sendResult(-1, ContextManager.getString(R.string.txt_nfcDisabled), null);

            return false;
        } else {
            return true;
        }
    }

    /**
     * Creates the transaction amount object in the configured currency
     *
     * @param amount the amount of money
     * @return the transaction amount
     */
    private w4.c_2 buildTransactionData(BigDecimal amount) {
        // Currency.getInstance throws IllegalArgumentException on an unknown ISO code, and the
        // calling start method catches it.
        return new w4.c_2(amount, Currency.getInstance(CurrencyCodes.toIsoCurrency(Setting.CURRENCY.getValue(), true)));
    }

    /**
     * Transaction callback for the general transactions done by the receipt events
     *
     * @return Implementation of the phone pos transaction callback
     */
    private v4.a_2 createTransactionCallback() {
        return new v4.a_2() {
            @Override
            public void a(w4.h_2 result) {
                AppLog.debug("PaymentDriverPhonePos.onTransactionSuccess: Success detected, result is:" + result.d()
                    + " " + result.c());

                result.b();

                z6.o_2 paymentReceipt = result.a();
                JSONObject jsonObject;
                try {
                    // Only the first element is parsed; a JSONException leaves jsonObject null,
                    // and writeJsonReceipt then returns a receipt with status 'error' while the
                    // result code is still 1.
                    jsonObject = new JSONObject(paymentReceipt.f().get(0));
                } catch (JSONException e) {
                    AppLog.debug("PaymentDriverPhonePos.onTransactionSuccess: Transaction was a success, but the JSON receipt could not be read. It's likely not enabled on the Terminal > check it/ask RS2!");
                    jsonObject = null;
                }

                // pass jsonObject to the PaymentDriverPhonePos
                sendResult(1, ContextManager.getString(R.string.txt_payment_result_success), writeJsonReceipt(jsonObject));

                step = TransactionStep.UNREGISTER_AND_UNBIND;
                runStep();
            }

            @Override
            public void b(w4.d_2 result) {
                AppLog.debug("PaymentDriverPhonePos.onTransactionResultUnknown: Transaction result is unknown. Start recovery of last transaction.");
                // This branch sends no result and keeps the terminal bound; the recovery callback
                // reports and unbinds once the last transaction's outcome is known.
                startRecovery();
            }

            @Override
            public void c(w4.d_2 result) {
                AppLog.debug("PaymentDriverPhonePos.onTransactionFailed: Transaction Failed");
                // A failed transaction reports -1 with the aborted text and carries no receipt
                // JSON.
                sendResult(-1, ContextManager.getString(R.string.txt_payment_result_aborted), null);
                step = TransactionStep.UNREGISTER_AND_UNBIND;
                runStep();
            }
        };
    }

    /**
     * Defines what happens after a transaction recovery depending on the result status
     *
     * @return the implementation of the recovery callback
     */
    private v4.b_2 createRecoveryCallback() {
        return new v4.b_2() {
            @Override
            public void a(w4.d_2 result) {
                AppLog.debug("PaymentDriverPhonePos.getTransactionRecoveryCallback.onLastTransactionSucceeded " + result.toString());
                // Reports success and unbinds, like the failure branch below.
                sendResult(1, ContextManager.getString(R.string.txt_payment_result_success), null);
                step = TransactionStep.UNREGISTER_AND_UNBIND;
                runStep();
            }


            @Override
            public void b(w4.d_2 result) {
                AppLog.debug("PaymentDriverPhonePos.getTransactionRecoveryCallback.onLastTransactionFailed: Transaction failed!");
                sendResult(-1, ContextManager.getString(R.string.txt_payment_result_aborted), null);
                step = TransactionStep.UNREGISTER_AND_UNBIND;
                runStep();
            }
        };
    }

    private void runStep() {
        // The switch covers every TransactionStep value; a new enum value without a case here
        // would leave the chain doing nothing.
        switch (step) {
            case BIND_AND_REGISTER:
                bindAndRegister();
                break;
            case GET_STATUS:
                getTerminalStatus();
                break;
            case TRANSACTION:
                stepTransaction();
                break;
            case UNREGISTER_AND_UNBIND:
                unbindTerminal();
                break;
        }
    }

    private static void openNfcSettingsOnDismiss(ActionDialog dialog, Context context, DialogInterface dialogInterface) {
        // The intent starts from the activity context that checkNfcReady received.
        if (dialog.getResultCode() != 4)
            context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    /**
     * requestCode is not checked, so any result delivered to this listener counts as
     * personalisation; status 0 reports success, 100 reports failure, and any other value,
     * including the default -1 for a missing extra, sends nothing.
     */
    private void onPersonalisationResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            int terminalStatus = data.getIntExtra("status", -1);

            AppLog.debug("PaymentDriverPhonePos.activityResultListener: The terminal status is: " + terminalStatus);

            switch (terminalStatus) {
                case 0:
                    sendResult(1, ContextManager.getString(R.string.txt_paymentMethodDriver_phonepos_personalisation_success), null);
                    break;
                case 100:
                    sendResult(-1, ContextManager.getString(R.string.txt_paymentMethodDriver_personalisation_failure), null);
                    break;
                default:
                    break;
            }

            Bundle result = data.getBundleExtra("personalisation_extra_data");
            if (result != null) {
                String personalisationCode = result.getString("personalisation_status_code", "");
            }
        }
    }

    /**
     * A bound method reference kept in a field, so startPersonalisation hands the same listener to
     * the activity each time.
     */
    private final ActivityResultListener activityResultListener = this::onPersonalisationResult;

    /**
     * Uses the client from the current run's createClient; the outcome comes back through
     * createRecoveryCallback, which reports and unbinds.
     */
    private void startRecovery() {
        phonePosClient.b(
            y4.a_2.e(),
            createRecoveryCallback(),
            ContextManager.getApplicationContext());
    }

    @Override
    public void execute(Context context, String configuration, Receipt receipt, String paymentMethodName) {
        this.context = BaseActivity.findActivity(context);

        this.receipt = receipt;
        this.paymentMethodName = paymentMethodName;

        // NFC is checked before the zero-amount shortcut, so even a zero receipt needs NFC
        // switched on.
        if (!checkNfcReady((Activity) this.context)) {
            AppLog.debug("PaymentDriverPhonePos.execute: Missing prerequisites for the PhonePOS execution > abort transaction.");
            return;
        }

        if (receipt.getAmountGivenValue() == 0) {
            // a receipt with 0 value is finished without calling PhonePOS
            AppLog.debug("PaymentDriverPhonePos.execute: detected 0 receipt, finish transaction without call to PhonePOS.");
            // Zero receipts never reach the terminal: no connection is created, so no unbind is
            // needed.
            AppServiceLocator.getInstance().signalSuccess();
            sendResult(1, ContextManager.getString(R.string.txt_payment_result_success), null);
            return;
        }

        // The connection and step are reset on every run, so the final step of an earlier run does
        // not carry over.
        terminalConnection = new TerminalServiceClient(context);
        step = TransactionStep.BIND_AND_REGISTER;
        runStep();
    }

    @Override
    public void executeSetup(Context context) {
        startPersonalisation(BaseActivity.findActivity(context));
    }

    @Override
    public boolean isInstant() {
        return false;
    }

    @Override
    public boolean isAutoCompleting() {
        return false;
    }

    /**
     * builds a printable string for a receipt containing tag to be used as HTML content.
     */
    @Override
    public String getPrintableText(String transactionDataJSON) {
        String postTransactionMessage = "";

        // Callers must pass a non-null string, since length() is called before any parsing; an
        // empty one prints nothing.
        if (transactionDataJSON.length() == 0)
            return "";

        JSONObject transactionJSON = null;
        String status;

        try {
            transactionJSON = new JSONObject(transactionDataJSON);
            // A missing status key or bad JSON returns an 'ERROR' line with the exception name
            // instead of throwing.
            status = transactionJSON.get("status").toString();
        } catch (Exception e) {
            AppLog.error("PaymentDriverPhonePos.getPrintableText: error JSON does not contain any information on the transaction status or " + e.getClass().toString() + " " + e.getMessage());
            return "ERROR " + e.getClass().getName() + (e.getMessage() != null ? (" " + e.getMessage()) : "");
        }

        // Only 'success' and 'error' produce a block; any other status yields just the closing
        // rule.
        if (status.equals("success")) { //let's generate a receipt
            try {
                postTransactionMessage += "<hr>";
                postTransactionMessage += "<center><bold>" + ContextManager.getString(R.string.txt_payment_result_success) + "</bold><br></center>";
                postTransactionMessage += "<center>" + ContextManager.getString(R.string.txt_payment_transactionFooter_success) + "<br></center>";

                postTransactionMessage += "<br>";
                // The timestamp is parsed with ISO_DATE_TIME_FORMAT, the format writeJsonReceipt
                // wrote, and printed with DATE_TIME_FORMAT; each line pairs a localized label and
                // a value split by <|> inside <justify>.
                postTransactionMessage += "<justify>" + ContextManager.getString(R.string.lbl_date) + "<|>" + Utility.formatDateTime(Utility.parseDateTime(JsonHelper.getStringOrDefault(transactionJSON, "timestamp", ""), Utility.ISO_DATE_TIME_FORMAT, false), Utility.DATE_TIME_FORMAT) + "</justify><br>";
                postTransactionMessage += "<justify>" + ContextManager.getString(R.string.lbl_amount) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "amount", "") + "</justify><br>";
                postTransactionMessage += "<justify>" + ContextManager.getString(R.string.lbl_currency) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "currency", "") + "</justify><br>";
                postTransactionMessage += "<justify>" + ContextManager.getString(R.string.lbl_payment_terminalID) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "terminalID", "") + "</justify><br>";
                postTransactionMessage += "<justify>" + ContextManager.getString(R.string.lbl_payment_entryMode) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "transactionType", "") + "</justify><br>";
                postTransactionMessage += "<justify>" + ContextManager.getString(R.string.lbl_payment_cardType) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "cardIssuer", "") + "</justify><br>";
                postTransactionMessage += "<justify>" + ContextManager.getString(R.string.lbl_payment_paymentType) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "paymentType", "") + "</justify><br>";
                postTransactionMessage += "<justify>" + ContextManager.getString(R.string.lbl_payment_personalAccountNumber) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "PAN", "") + "</justify><br>";
                postTransactionMessage += "<justify>" + ContextManager.getString(R.string.lbl_payment_transactionID) + "<|>" + JsonHelper.getStringOrDefault(transactionJSON, "transactionID", "") + "</justify><br>";
            } catch (Exception e) {
                AppLog.error("PaymentDriverPhonePos.getPrintableText: error while generating the printable text" + e.getClass().toString() + " " + e.getMessage());
                // A failure partway keeps the lines already appended and adds the exception name,
                // so a partial receipt still prints.
                postTransactionMessage += e.getClass().getName() + (e.getMessage() != null ? (" " + e.getMessage()) : "") + "<br>";
            }
        } else if (status.equals("error")) { //let's generate an error transaction text.
            try {
                postTransactionMessage += "<hr>";
                postTransactionMessage += "<center><bold>" + ContextManager.getString(R.string.txt_payment_result_aborted) + "</bold><br></center>";
                postTransactionMessage += "<center>" + ContextManager.getString(R.string.txt_payment_transactionFooter_error) + "<br></center>";
            } catch (Exception e) {
                AppLog.error("PaymentDriverPhonePos.getPrintabeText: error could not generate the error transaction receipt." + e.getClass().toString() + " " + e.getMessage());
                postTransactionMessage += e.getClass().getName() + (e.getMessage() != null ? (" " + e.getMessage()) : "") + "<br>";
            }
        }
        // Every path that reaches here adds this closing rule, so a non-empty result ends with
        // <hr>.
        postTransactionMessage += "<hr>";
        return postTransactionMessage;
    }

    @Override
    public TransactionData getTransactionData(String transactionDataJSON) {
        try {
            JSONObject transactionJSON = new JSONObject(transactionDataJSON);

            // Only terminalID, timestamp and PAN are read from the JSON, and a missing key falls
            // back to an empty string.
            String terminalId = JsonHelper.getStringOrDefault(transactionJSON, "terminalID", "");
            DateTime timestamp = Utility.parseIsoDateTime(JsonHelper.getStringOrDefault(transactionJSON, "timestamp", ""));
            String pan = JsonHelper.getStringOrDefault(transactionJSON, "PAN", "");
            // index and extra are not read from the JSON; they are always -1 and "-1".
            long index = -1;
            String extra = "-1";

            return new TransactionData(terminalId, timestamp, index, pan, extra);
        } catch (Exception e) {
            // Any parse failure is logged and null is returned, the same as the base class
            // default.
            AppLog.errorThrowable("PaymentDriverPhonePos.getTransactionData: Could not parse transactionDataJSON.", e);
        }
        return null;
    }
}
