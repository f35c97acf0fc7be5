/*
 * Runs card payments, reversals, refunds and end-of-day reconciliation by starting actions of an
 * external payment app with startActivityForResult on the hosting BaseThemedActivity, and turns
 * the replies into results and printable text. execute and prepare first send a switch connect
 * request, and its callback starts the transaction or reconciliation. Every reply then reaches
 * onTransactionResult, which chooses among recovery, ticket reprint, refund fallback, failure and
 * success. triggerResult sends a disconnect request, and only the disconnect callback calls
 * deliverResult, which passes the outcome to executionListener or receiptListener depending on
 * operation. The instance keeps run state between these callbacks: context, receipt, operation,
 * lastOperation, retryCount, transactionAccepted, reversalPending, sposTransactionId and
 * recoveryIntent. The receipt signature holds either a recovery marker or the receipt JSON that
 * the print and transaction-data methods read back.
 */
package app.payment.driver;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.dialogs.BaseThemedActivity;
import app.model.LicenseManager;
import app.model.PaymentMethod;
import app.model.Receipt;
import app.model.Setting;
import services.AppServiceLocator;
import org.joda.time.DateTime;
import app.ui2.ActionDialog;
import app.ui2.ActivityResultListener;
import app.ui2.BaseActivity;
import app.ui2.ToastHelper;
import app.util.JsonHelper;
import app.util.Message;
import app.util.Utility;

import java.util.Objects;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Driver for the SPOS based Payment.
 */
public class PaymentDriverSPOS extends PaymentDriver {
    /**
     * operation is the kind of run that execute or prepare chose, while lastOperation tracks the
     * latest request actually sent, which becomes PAYMENT_RECOVERY or TICKET_REPRINT during
     * follow-up requests. onTransactionResult uses lastOperation to repeat a busy recovery or
     * reprint, and buildReceiptJson uses it to decide whether to merge saved extras.
     */
    private enum OperationType {CARD_PAYMENT, PAYMENT_REFUND, PAYMENT_CANCEL, END_OF_DAY, PAYMENT_RECOVERY, TICKET_REPRINT}

    /**
     * Each two-way pattern takes the value after either a German or an English label inside a Text
     * element. The value lands in group 1 or group 2 depending on which alternative matched, and
     * the lazy group stops at the first closing tag.
     */
    private static final Pattern amountPattern = Pattern.compile("<Text>Betrag:(.*?)</Text>|<Text>Amount:(.*?)</Text>");
    private static final Pattern terminalNrPattern = Pattern.compile("<Text>Terminal-Nr.:(.*?)</Text>|<Text>Terminal ID:(.*?)</Text>");
    private static final Pattern traceNrPattern = Pattern.compile("<Text>Trace-Nr.:(.*?)</Text>|<Text>Trace No.:(.*?)</Text>");
    private static final Pattern receiptNrPattern = Pattern.compile("<Text>Beleg:(.*?)</Text>|<Text>Receipt:(.*?)</Text>");
    /**
     * The only single-group pattern: it takes the whole text of an element that holds a run of at
     * least five '#' characters, which filterPan then turns into '*'.
     */
    private static final Pattern panPattern = Pattern.compile("<Text>(.*#{5,}.*?)</Text>");
    private static final Pattern sequenceNrPattern = Pattern.compile("<Text>Folge-Nr.:(.*?)</Text>|<Text>Sequence No.:(.*?)</Text>");
    private static final Pattern cardDataPattern = Pattern.compile("<Text>Kartendaten:(.*?)</Text>|<Text>Card data:(.*?)</Text>");
    private static final Pattern aidPattern = Pattern.compile("<Text>AID:(.*?)</Text>|<Text>AID:(.*?)</Text>");
    /**
     * aidPattern requires "AID:" directly after the opening tag, so an "EMV-AID:" line is matched
     * only here and not by aidPattern.
     */
    private static final Pattern emvAidPattern = Pattern.compile("<Text>EMV-AID:(.*?)</Text>|<Text>EMV-AID:(.*?)</Text>");
    /**
     * getErrorCode reads this from the merchant receipt of a failed transaction to build the
     * error-number part of the user message.
     */
    private static final Pattern errorNrPattern = Pattern.compile("<Text>Fehler-Nr.:(.*?)</Text>|<Text>Error No.:(.*?)</Text>");

    /**
     * These patterns serve the end-of-day JSON and read the merchant receipt. Their filters return
     * "" instead of the "Value not found!" text used for customer receipt fields. amountAltPattern
     * matches the same labels as amountPattern.
     */
    private static final Pattern amountAltPattern = Pattern.compile("<Text>Betrag:(.*?)</Text>|<Text>Amount:(.*?)</Text>");
    private static final Pattern terminalIdAltPattern = Pattern.compile("<Text>Terminal-Nr.:(.*?)</Text>|<Text>Terminal ID:(.*?)</Text>");
    private static final Pattern receiptNoPattern = Pattern.compile("<Text>Beleg-Nr.:(.*?)</Text>|<Text>Receipt No.:(.*?)</Text>");
    private static final Pattern traceNrAltPattern = Pattern.compile("<Text>Trace-Nr.:(.*?)</Text>|<Text>Trace No.:(.*?)</Text>");
    /**
     * The matched card-types text is stored under receiptTypesCount in the end-of-day JSON.
     */
    private static final Pattern cardTypesPattern = Pattern.compile("<Text>Kartentypen:(.*?)</Text>|<Text>Card types:(.*?)</Text>");


    /**
     * One listener instance is registered for transaction, recovery, reprint and reconciliation
     * requests, so all of their replies arrive in onTransactionResult, bound to this driver.
     */
    private final ActivityResultListener activityResultCallback = this::onTransactionResult;
    /**
     * Replaced by execute, prepare and triggerResult with the activity that
     * BaseActivity.findActivity returns. Every launch casts it to BaseThemedActivity, so any other
     * context makes the launch throw into its catch.
     */
    Context context;
    /**
     * Set by execute. startPaymentRecovery and the foreign-recovery branch change its signature.
     * prepare leaves it untouched.
     */
    Receipt receipt;
    /**
     * Reset to 0 only by execute and increased once per reply in onTransactionResult. Values above
     * 15 stop the recovery loop.
     */
    private int retryCount = 0;
    /**
     * Keeps its value from the previous run until execute or prepare assigns a new one. Early
     * returns in execute, such as a failed prerequisite check, therefore route through
     * deliverResult by the previous run's value.
     */
    OperationType operation = OperationType.CARD_PAYMENT;
    OperationType lastOperation = OperationType.CARD_PAYMENT;
    /**
     * Set on the first ACCEPTED result of a run and cleared only by execute.
     */
    boolean transactionAccepted = false;
    /**
     * True only for the case where cancel is possible and partial payment is on. If the cancel is
     * then rejected, onTransactionResult retries once as a refund. It retries only once because it
     * changes operation away from PAYMENT_CANCEL.
     */
    boolean reversalPending = false;
    PaymentMethod endOfDayRequest = null;
    /**
     * A new random UUID is made by every startTransaction, including the refund fallback. execute
     * restores it from the signature when resuming recovery. It is written into the recovery
     * marker and the receipt JSON, searched for in TransactionData to detect a foreign recovery,
     * and shown in the state-unknown and state-lost messages.
     */
    String sposTransactionId = null;
    /**
     * Holds the extras of the result that led to a reprint; execute replaces it with an empty
     * Intent at the start of every run.
     */
    Intent recoveryIntent = new Intent();


    /**
     * All customer-receipt filters follow the same steps. For null or empty input or no match they
     * return "Value not found!". Otherwise they take group 1 if the German label matched, else
     * group 2, and trim it. Example: "<Text>Folge-Nr.: 0042 </Text>" gives "0042". An empty
     * capture keeps the default text.
     */
    private String filterSequenceNr(String inputString) {
        String ret = "Value not found!";
        if (inputString == null || inputString.isEmpty()) {
            return ret;
        }

        Matcher matcher = sequenceNrPattern.matcher(inputString);
        try {
            if (matcher.find()) {
                String temp;
                if (matcher.group(1) == null) {
                    temp = matcher.group(2);
                } else {
                    temp = matcher.group(1);
                }
                if (temp != null && !temp.isEmpty()) {
                    ret = temp.trim();
                }
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.filterSequenceNrFromSPOSReceipt", e);
        }
        return ret;
    }

    /**
     * Same steps as filterSequenceNr for the terminal number label. The result goes to terminalNr
     * in the receipt JSON and is printed as the terminal ID.
     */
    private String filterTerminalNr(String inputString) {
        String ret = "Value not found!";
        if (inputString == null || inputString.isEmpty()) {
            return ret;
        }

        Matcher matcher = terminalNrPattern.matcher(inputString);
        try {
            if (matcher.find()) {
                String temp;
                if (matcher.group(1) == null) {
                    temp = matcher.group(2);
                } else {
                    temp = matcher.group(1);
                }
                if (temp != null && !temp.isEmpty()) {
                    ret = temp.trim();
                }
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.filterTerminalNrFromSPOSReceipt", e);
        }
        return ret;
    }

    /**
     * Same matching as filterTerminalNr, but it returns "" when nothing is found, which is the
     * form end-of-day JSON stores under terminalNr.
     */
    private String filterTerminalIdAlt(String inputString) {
        String ret = "";
        if (inputString == null || inputString.isEmpty()) {
            return ret;
        }

        Matcher matcher = terminalIdAltPattern.matcher(inputString);
        try {
            if (matcher.find()) {
                String temp;
                if (matcher.group(1) == null) {
                    temp = matcher.group(2);
                } else {
                    temp = matcher.group(1);
                }
                if (temp != null && !temp.isEmpty()) {
                    ret = temp.trim();
                }
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.filterAmountFromSPOSReceipt", e);
        }
        return ret;
    }

    /**
     * Customer-receipt trace number, returned as "Value not found!" when missing.
     */
    private String filterTraceNr(String inputString) {
        String ret = "Value not found!";
        if (inputString == null || inputString.isEmpty()) {
            return ret;
        }
        Matcher matcher = traceNrPattern.matcher(inputString);
        try {
            if (matcher.find()) {
                String temp;
                if (matcher.group(1) == null) {
                    temp = matcher.group(2);
                } else {
                    temp = matcher.group(1);
                }
                if (temp != null && !temp.isEmpty()) {
                    ret = temp.trim();
                }
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.filterTraceNrFromSPOSReceipt", e);
        }
        return ret;
    }

    /**
     * End-of-day variant of filterTraceNr that reads the merchant receipt and returns "" when
     * nothing is found.
     */
    private String filterTraceNrAlt(String inputString) {
        String ret = "";
        if (inputString == null || inputString.isEmpty()) {
            return ret;
        }

        Matcher matcher = traceNrAltPattern.matcher(inputString);
        try {
            if (matcher.find()) {
                String temp;
                if (matcher.group(1) == null) {
                    temp = matcher.group(2);
                } else {
                    temp = matcher.group(1);
                }
                if (temp != null && !temp.isEmpty()) {
                    ret = temp.trim();
                }
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.filterAmountFromSPOSReceipt", e);
        }
        return ret;
    }

    /**
     * Returns "" rather than null when the error label or input is missing, so callers can compare
     * the result with equals without a null check. onTransactionResult calls it on the
     * MerchantReceipt extra.
     */
    private String getErrorCode(String inputString) {
        String ret = "";
        if (inputString == null || inputString.isEmpty()) {
            return ret;
        }

        Matcher matcher = errorNrPattern.matcher(inputString);
        try {
            if (matcher.find()) {
                String temp;
                if (matcher.group(1) == null) {
                    temp = matcher.group(2);
                } else {
                    temp = matcher.group(1);
                }
                if (temp != null && !temp.isEmpty()) {
                    ret = temp.trim();
                }
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.getErrorCodeFromSPOSReceipt", e);
        }
        return ret;
    }

    /**
     * Adds a localized explanation after the known status keys and returns any other key
     * unchanged. Null or empty gives "", which keeps the log and user messages in
     * onTransactionResult free of the text "null".
     */
    private String describeStatus(String status) {
        if (status == null || status.isEmpty()) {
            return "";
        }

        switch (status) {
            case "STATUS_NOT_INSTALLED":
                return status + " " + ContextManager.getString(R.string.txt_paymentMethodDriver_spos_pluginAppNotInstalled);
            case "STATUS_PERSONALIZATION_NOT_DONE_YET":
                return status + " " + ContextManager.getString(R.string.txt_paymentMethodDriver_terminalNotPersonalized);
            case "FLOW_ALREADY_HAPPENING":
                return status + " " + ContextManager.getString(R.string.txt_payment_terminalTransactionAlreadyInProgress);
            case "STATUS_WBC_KEYS_EXPIRED":
                return status + " " + ContextManager.getString(R.string.txt_payment_terminalUpdateNeeded);
            case "STATUS_TERMINAL_NOT_OPERATIONAL":
                return status + " " + ContextManager.getString(R.string.txt_paymentMethodDriver_terminalNotOperational);
            case "STATUS_EMAIL_VERIFICATION_TIMEOUT_SERVER":
                return status;
            default:
                return status;
        }
    }

    /**
     * Maps the ERROR extra of a refused switch connect to a user message, always with code -1. It
     * goes straight to deliverResult, so no disconnect is sent for a connection that was never
     * made. A null or unlisted error gives the internal-error text.
     */
    private void handleStartError(String errorStatus) {
        if (errorStatus == null) {
            deliverResult(-1, ContextManager.getString(R.string.txt_internalError), null);
            return;
        }
        switch (errorStatus) {
            case "ANOTHER_APP_ID_CONNECTED":
                deliverResult(-1, ContextManager.getString(R.string.txt_payment_pinonglas_another_app_id_connected), null);
                break;
            case "APP_ID_INVALID":
                deliverResult(-1, ContextManager.getString(R.string.txt_payment_pinonglas_app_id_invalid), null);
                break;
            case "CARD_PAYMENT_NOT_ONBOARDED":
                deliverResult(-1, ContextManager.getString(R.string.txt_payment_pinonglas_not_onboarded), null);
                break;

            default:
                deliverResult(-1, ContextManager.getString(R.string.txt_internalError), null);
                break;
        }

    }

    /**
     * Runs once the disconnect request after triggerResult returns. Only RESULT_OK passes on the
     * result that was handed to triggerResult. Any other result code replaces it, even a
     * successful payment, with a -1 result mapped from the ERROR extra.
     */
    private void handleDisconnectResult(final int triggerFinalCode, final String triggerMessage, final JSONObject triggerJSON, final int resultCode, final Intent intentData) {
        if (resultCode == Activity.RESULT_OK) {
            AppLog.debug("PaymentDriverSPOS.handleSwitchDisconnectResult: Disconnect was successfull");
            deliverResult(triggerFinalCode, triggerMessage, triggerJSON);
        } else {
            String error = intentData != null ? intentData.getStringExtra("ERROR") : null;
            if (error == null) {
                AppLog.debug("PaymentDriverSPOS.handleSwitchDisconnectResult: disconnect result was null");
                deliverResult(-1, ContextManager.getString(R.string.txt_internalError), null);
                return;
            }
            switch (error) {
                case "CARD_PAYMENT_NOT_ONBOARDED":
                    deliverResult(-1, ContextManager.getString(R.string.txt_payment_pinonglas_not_onboarded), null);
                    break;
                case "APP_ID_INVALID":
                    deliverResult(-1, ContextManager.getString(R.string.txt_payment_pinonglas_app_id_invalid), null);
                    break;
                case "ANOTHER_APP_ID_CONNECTED":
                    deliverResult(-1, ContextManager.getString(R.string.txt_payment_pinonglas_another_app_id_connected), null);
                    break;
                default:
                    deliverResult(-1, ContextManager.getString(R.string.txt_internalError), null);
                    break;
            }
        }
    }

    /**
     * Opens the system NFC settings when the activation dialog closes with any result code other
     * than 4.
     */
    private static void onNfcSettingsDismissed(ActionDialog dlg, Context contextActivity, DialogInterface dlgListener) {
        if (dlg.getResultCode() != 4) {
            // NFC activation
            contextActivity.startActivity(new Intent("android.settings.NFC_SETTINGS"));
        }
    }

    /**
     * Switch connect callback of a resumed recovery. On success it asks the payment app to repeat
     * its last message instead of starting a new payment.
     */
    private void onSwitchConnectResult(Context context, int requestCode, int resultCode, Intent intentData) {
        AppLog.debug("PaymentDriverSPOS.execute.switchConnect onActivityResult:" + resultCode + ":::" + intentData);
        if (resultCode == Activity.RESULT_OK) {
            startPaymentRecovery(context);
        } else {
            String error = intentData != null ? intentData.getStringExtra("ERROR") : null;
            handleStartError(error);
        }
    }

    /**
     * Uses the context field and the operation that execute already chose.
     */
    private void onTransactionSwitchResult(Receipt receipt, int requestCode, int resultCode, Intent intentData) {
        AppLog.debug("PaymentDriverSPOS.execute.switchConnect onActivityResult:" + resultCode + ":::" + intentData);
        if (resultCode == Activity.RESULT_OK) {
            // operation was set by execute before the connect request, so this starts a payment,
            // cancel or refund as execute chose. The receipt comes from the lambda that execute
            // registered.
            startTransaction(context, receipt, operation);
        } else {
            String error = intentData != null ? intentData.getStringExtra("ERROR") : null;
            handleStartError(error);
        }
    }

    /**
     * Switch connect callback of prepare. Connect errors go through handleStartError, which sends
     * them to receiptListener because operation is END_OF_DAY.
     */
    private void onEndOfDaySwitchResult(int requestCode, int resultCode, Intent intentData) {
        AppLog.debug("PaymentDriverSPOS.executeEndOfDay SwitchConnect:" + resultCode + ":::" + intentData);
        if (resultCode == Activity.RESULT_OK) {
            startEndOfDay(context);
        } else {
            String error = intentData != null ? intentData.getStringExtra("ERROR") : null;
            handleStartError(error);
        }
    }

    /**
     * Handles every reply of transaction, recovery, reprint and reconciliation requests. Each
     * branch either sends a follow-up request, which comes back here, or ends the run through
     * triggerResult. An exception anywhere ends it with an internal error.
     */
    private void onTransactionResult(int requestCode, int resultCode, Intent intentData) {
        try {
            // Every result counts, including the first one, and only execute resets the counter.
            // The first result makes it 1, so the 16th result in one run is the first to exceed
            // the limit of 15.
            retryCount++;
            // RESULT_CANCELED covers both errors and a user abort. Unless the switch is reported
            // as not connected, a non-end-of-day run tries recovery, since the payment state is
            // then unknown.
            if (resultCode == Activity.RESULT_CANCELED) {   //error or aborted from S-POS page.
                String errorString = null;
                if (intentData != null) {
                    errorString = intentData.getStringExtra("ERROR");
                }

                // A lost switch connection ends the run at once, without a recovery attempt.
                if (errorString != null && errorString.equals("S_SWITCH_NOT_CONNECTED")) {
                    AppLog.debug("PaymentDriverSPOS.activityTransactionResultListener: switch not connected, resultCode=: " + resultCode);
                    triggerResult(-1, ContextManager.getString(R.string.txt_payment_pinonglas_switch_not_connected), null);
                } else {
                    // Reconciliation has no recovery path, so a cancelled end-of-day reply becomes
                    // an internal error.
                    if (operation == OperationType.END_OF_DAY) {
                        triggerResult(-1, ContextManager.getString(R.string.txt_internalError), null);
                    } else {
                        AppLog.debug("PaymentDriverSPOS.activityTransactionResultListener: No intentData. Start Payment Recovery.");
                        startPaymentRecovery(context);
                    }
                }

            } else if (resultCode == Activity.RESULT_OK) {   //success or failed transaction (abort, back, ...)
                // With RESULT_OK the extras are expected, and a null intent here ends in the catch
                // as an internal error.
                String transactionResult = intentData.getStringExtra("de.spayment.akzeptanz.TransactionResult");
                //If transaction result can't be found > error
                if (transactionResult == null) {
                    AppLog.error("PaymentDriverSPOS.activityResultListener: generally failed with unknown reason, result is null.");
                    triggerResult(-1, ContextManager.getString(R.string.txt_internalError), null);
                } else if (!transactionResult.equals("ACCEPTED") && (!transactionAccepted || retryCount <= 15)) { //If transaction result indicates a failure and the transaction was not accepted before or the retries are not used up > checks if recovery is possible
                    String errorMessage = intentData.getStringExtra("de.spayment.akzeptanz.ErrorMessage");
                    String resultState = intentData.getStringExtra("de.spayment.akzeptanz.ResultState");
                    //If transaction failed after a large number of retries > stop execution and alert employee
                    if (!(retryCount <= 15)) {
                        AppLog.debug("PaymentDriverSPOS.activityTransactionResultListener: transaction state unknown, max retries have been used > stop execution to prevent a loop.");
                        triggerResult(-1, ContextManager.getString(R.string.txt_paymentMethodDriver_spos_transaction_state_unknown).replace("$1", sposTransactionId), null);
                    } else if (errorMessage != null && (errorMessage.equals("FLOW_ALREADY_HAPPENING") && (lastOperation == OperationType.PAYMENT_RECOVERY || lastOperation == OperationType.TICKET_REPRINT))) {
                        if (lastOperation == OperationType.PAYMENT_RECOVERY) {
                            startPaymentRecovery(this.context);
                        } else {
                            // putExtras merges into the extras saved earlier in this run, so
                            // fields from several replies add up for buildReceiptJson.
                            this.recoveryIntent.putExtras(intentData);
                            startTicketReprint(context);
                        }
                    } else if (errorMessage != null && (errorMessage.equals("TERMINAL_CONNECTION_LOST") || errorMessage.equals("RESPONSE_TIMEOUT") || errorMessage.equals("REPEAT_LAST_PAYMENT_FAILED"))) {
                        AppLog.debug("PaymentDriverSPOS.activityTransactionResultListener: transaction failed with message " + errorMessage + " > start recovery. Current retry nr. " + retryCount);
                        startPaymentRecovery(this.context);
                    } else if (resultState != null && (resultState.equals("PrintLastTicket") || resultState.equals("PRINT_LAST_TICKET"))) {
                        AppLog.debug("PaymentDriverSPOS.activityTransactionResultListener: transaction failed with message " + errorMessage + " > start recovery. Current retry nr. " + retryCount);
                        recoveryIntent.putExtras(intentData);
                        startTicketReprint(context);
                    } else if (resultState != null && resultState.equals("TimedOut")) {
                        triggerResult(-1, ContextManager.getString(R.string.lbl_connection_error), null);
                    } else if (reversalPending && operation == OperationType.PAYMENT_CANCEL) {
                        //if the reversal failed > try again with a refund instead
                        AppLog.debug("PaymentDriverSPOS.activityTransactionResultListener: reversal transaction failed, try refund transaction instead.");
                        operation = OperationType.PAYMENT_REFUND;
                        lastOperation = OperationType.PAYMENT_REFUND;
                        startTransaction(context, this.receipt, OperationType.PAYMENT_REFUND);
                    } else {
                        // Both the log line and the user message join the described status, the
                        // raw result state and the error number from the merchant receipt.
                        AppLog.debug("PaymentDriverSPOS.activityTransactionResultListener: unspecified transaction error with error message: " + describeStatus(errorMessage) + " and state: " + resultState + " " + getErrorCode(intentData.getStringExtra("de.spayment.akzeptanz.MerchantReceipt")));

                        // When the error number is "505", only the short aborted message is shown,
                        // without status, state or number.
                        if (getErrorCode(intentData.getStringExtra("de.spayment.akzeptanz.MerchantReceipt")).equals("505")) {
                            triggerResult(-1, ContextManager.getString(R.string.txt_payment_result_aborted), null);
                        } else {
                            triggerResult(-1, ContextManager.getString(R.string.txt_payment_result_aborted) + "\n "
                                    + describeStatus(errorMessage) + "\n "
                                    + resultState + "\n" + ContextManager.getString(R.string.lbl_error) + " " + ContextManager.getString(R.string.lbl_number) + " " + getErrorCode(intentData.getStringExtra("de.spayment.akzeptanz.MerchantReceipt")), null);
                        }
                    }

                    //If transaction is accepted > check if end of day > if not > check for customer receipt > if there isn't any > reprint customer receipt if possible else continue process normally
                } else {    //Transaction is accepted
                    AppLog.debug("PaymentDriverSPOS.activityTransactionResultListener: transaction accepted!");
                    // Stays true for the rest of the run. It is what allows the 15-reply limit to
                    // send a later non-ACCEPTED reply into this branch.
                    transactionAccepted = true;

                    // Reconciliation success goes straight to the end-of-day JSON, without the
                    // customer receipt and recovery checks that follow.
                    if (operation == OperationType.END_OF_DAY) {
                        triggerResult(1, "", buildEndOfDaySuccessJson(intentData));
                        return;
                    }

                    // A result is final when it carries a non-empty customer receipt or the reply
                    // limit is used up. Otherwise a reprint is requested to get the receipt.
                    if ((intentData.getStringExtra("de.spayment.akzeptanz.CustomerReceipt") != null && !intentData.getStringExtra("de.spayment.akzeptanz.CustomerReceipt").equals("")) || !(retryCount <= 15)) {
                        // In recovery, the repeated message may describe a different, later
                        // transaction than the one this run started. It counts as foreign when
                        // neither the saved nor the current TransactionData is present, or when
                        // either one that is present lacks sposTransactionId. The receipt is then
                        // marked isRecoveryPossible=false, so the next execute stops resuming
                        // recovery for it.
                        if (operation == OperationType.PAYMENT_RECOVERY && ((recoveryIntent.getStringExtra("de.spayment.akzeptanz.TransactionData") == null && intentData.getStringExtra("de.spayment.akzeptanz.TransactionData") == null) || (recoveryIntent.getStringExtra("de.spayment.akzeptanz.TransactionData") != null && !recoveryIntent.getStringExtra("de.spayment.akzeptanz.TransactionData").contains(sposTransactionId)) || (intentData.getStringExtra("de.spayment.akzeptanz.TransactionData") != null && !intentData.getStringExtra("de.spayment.akzeptanz.TransactionData").contains(sposTransactionId)))) {
                            AppLog.debug("PaymentDriverSPOS.activityTransactionResultListener: Recovery was successfull but the recovered transaction is another transaction > recovery no longer possible.");
                            try {
                                // The signature is expected to be JSON here, normally the recovery
                                // marker from startPaymentRecovery. If parsing fails, the catch
                                // shows "<unknown>" for both ids.
                                JSONObject paymentDataJSON = new JSONObject(this.receipt.getSignature());
                                paymentDataJSON.put("isRecoveryPossible", false);
                                receipt.setSignature(paymentDataJSON.toString());
                                // The terminal ID comes only from extras saved before a reprint,
                                // and is "" when none were saved.
                                String terminalId = recoveryIntent.getStringExtra("de.spayment.akzeptanz.TerminalID") == null ? "" : recoveryIntent.getStringExtra("de.spayment.akzeptanz.TerminalID");
                                triggerResult(-1, ContextManager.getString(R.string.txt_paymentMethodDriver_spos_transaction_state_lost).replace("$1", sposTransactionId).replace("$2", Objects.requireNonNullElse(terminalId, "")), null);
                            } catch (Exception e) {
                                AppLog.errorThrowable("PaymentDriverSPOS.activityTransactionResultListener: Caught an error during payment recovery, can't show TID and TerminalID to user!", e);
                                triggerResult(-1, ContextManager.getString(R.string.txt_paymentMethodDriver_spos_transaction_state_lost).replace("$1", "<unknown>").replace("$2", "<unknown>"), null);
                            }
                        } else {
                            // The receipt JSON built from these extras becomes the result, and the
                            // caller normally stores it as the receipt signature, which
                            // getPrintableText and getTransactionData read.
                            triggerResult(1, ContextManager.getString(R.string.txt_payment_result_success), buildReceiptJson(intentData));
                        }
                    } else { //If there isn't any customer receipt reprint it if possible.
                        // No customer receipt yet, so the extras are saved and a reprint is
                        // requested. buildReceiptJson later merges them with the reprint reply,
                        // which sets lastOperation to TICKET_REPRINT.
                        recoveryIntent.putExtras(intentData);
                        startTicketReprint(context);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the branches above still goes through triggerResult, so the switch
            // disconnect is attempted before the error is delivered.
            triggerResult(-1, ContextManager.getString(R.string.txt_internalError), null);
            AppLog.errorThrowable("PaymentDriverSPOS.activityResultListener: generally failed with: ", e);
        }
    }

    /**
     * Drops requestCode, which is unused, and passes the held result to handleDisconnectResult.
     */
    private void onSwitchDisconnectResult(final int triggerFinalCode, final String triggerMessage, final JSONObject triggerJSON, final int requestCode, final int resultCode, final Intent intentData) {
        handleDisconnectResult(triggerFinalCode, triggerMessage, triggerJSON, resultCode, intentData);
    }

    /**
     * Writes the recovery marker only when the receipt has no signature yet, so an existing
     * signature is kept as it is. This marker is what lets a later execute resume recovery
     * instead of paying again.
     */
    private void startPaymentRecovery(Context context) {
        try {
            // A signature set earlier, such as a marker from a run being resumed, is left alone.
            // The id in it then stays the one that execute restored into sposTransactionId.
            if (receipt.getSignature() == null || receipt.getSignature().isEmpty()) {
                JSONObject paymentDataJSON = new JSONObject();
                paymentDataJSON.put("sposTransactionID", sposTransactionId);
                paymentDataJSON.put("isRecoveryPossible", true);
                receipt.setSignature(paymentDataJSON.toString());
            }

            // Marking this as the latest request lets a busy-flow reply repeat the recovery rather
            // than fall through.
            lastOperation = OperationType.PAYMENT_RECOVERY;
            // Waits 2000 ms on the calling thread before asking the payment app again.
            Utility.sleepQuietly(2000);
            AppLog.debug("PaymentDriverSPOS.paymentRecovery");
            // Asks the payment app to repeat its last result. The reply arrives in
            // onTransactionResult like a normal transaction result.
            Intent intent = new Intent("de.spayment.akzeptanz.REPEAT_LAST_MESSAGE");
            intent.putExtra("APP_ID", "YOUR_SPOS_APP_ID");
            ((BaseThemedActivity) context).setResultListener(activityResultCallback);
            ((BaseThemedActivity) context).startActivityForResult(intent, 0);
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.paymentRecovery caught error", e);
            triggerResult(-1, ContextManager.getString(R.string.txt_internalError), null);
        }
    }

    /**
     * Starts reconciliation, whose reply goes to onTransactionResult. A launch failure here is
     * reported straight to receiptListener, without a disconnect.
     */
    private void startEndOfDay(Context context) {
        try {
            Intent intent = new Intent("de.spayment.akzeptanz.RECONCILIATION");
            intent.putExtra("APP_ID", "YOUR_SPOS_APP_ID");
            ((BaseThemedActivity) context).setResultListener(activityResultCallback);
            ((BaseThemedActivity) context).startActivityForResult(intent, 0);
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.startEndOfDay caught error", e);
            receiptListener.onEndOfDayResult(Message.newWarning(), buildEndOfDayErrorJson(ContextManager.getString(R.string.txt_internalError) + " " + e.getClass() + " " + e.getMessage()));
        }
    }

    /**
     * Every final result of a run that reached the payment app passes through here. The result is
     * held in the disconnect listener and delivered only when that request returns.
     */
    private void triggerResult(final int triggerFinalCode, final String triggerMessage, final JSONObject triggerJSON) {
        try {
            AppLog.debug("PaymentDriverSPOS.startSwitchDisconnectAndTriggerResult");
            // Refreshes the stored context as an activity, because the disconnect request must be
            // launched from a BaseThemedActivity.
            this.context = BaseActivity.findActivity(context);
            Intent intent = new Intent("de.spayment.akzeptanz.S_SWITCH_DISCONNECT");
            intent.putExtra("APP_ID", "YOUR_SPOS_APP_ID");
            ((BaseThemedActivity) this.context).setResultListener((requestCode, resultCode, intentData) -> onSwitchDisconnectResult(triggerFinalCode, triggerMessage, triggerJSON, requestCode, resultCode, intentData));
            ((BaseThemedActivity) this.context).startActivityForResult(intent, 0);
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.switchConnect caught error ", e);
            // If the disconnect cannot be launched, only a toast is shown and no listener receives
            // a result for this run.
            ToastHelper.showMessageText(this.context, ContextManager.getString(R.string.txt_internalError));
        }
    }

    /**
     * Asks the payment app to print the last ticket again. Setting lastOperation makes
     * onTransactionResult repeat a busy reprint and makes buildReceiptJson merge the saved extras.
     */
    private void startTicketReprint(Context context) {
        try {
            AppLog.debug("PaymentDriverSPOS.ticketReprint");
            lastOperation = OperationType.TICKET_REPRINT;
            Intent intent = new Intent("de.spayment.akzeptanz.REPRINT_TICKET");
            intent.putExtra("APP_ID", "YOUR_SPOS_APP_ID");
            ((BaseThemedActivity) context).setResultListener(activityResultCallback);
            ((BaseThemedActivity) context).startActivityForResult(intent, 0);
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.ticketReprint caught error", e);
            triggerResult(-1, ContextManager.getString(R.string.txt_internalError), null);
        }
    }

    /**
     * The final step of every path. END_OF_DAY results go to receiptListener, success only for
     * code 1, and any other code is wrapped in an error JSON. All other runs get a
     * PaymentDriverResult on executionListener, and if none is registered the result is only
     * logged.
     */
    private void deliverResult(int finalCode, String message, JSONObject receiptJSON) {
        if (operation == OperationType.END_OF_DAY) {
            if (finalCode == 1) {
                receiptListener.onEndOfDayResult(Message.newSuccess(), receiptJSON);
            } else {
                receiptListener.onEndOfDayResult(Message.newWarning(), buildEndOfDayErrorJson(message));
            }
        } else {
            PaymentDriverResult executionResult = new PaymentDriverResult();
            executionResult.setResultCode(finalCode);
            executionResult.setMessage(message);
            executionResult.setReceiptJson(receiptJSON);

            if (executionListener != null) {
                AppLog.debug("PaymentDriverSPOS.execute: call onExecutionFinished listener...");
                executionListener.onExecutionFinished(executionResult);
            } else {
                AppLog.warn("PaymentDriverSPOS.execute: no onExecutionFinished listener registered!!");
            }
        }
    }

    /**
     * Builds the success receipt JSON from the reply extras. Values found in the customer receipt
     * text fill the terminal, trace, receipt, sequence, card data and AID fields. Missing values
     * become "Value not found!" and are stored and printed as such.
     */
    private JSONObject buildReceiptJson(Intent intentData) {
        JSONObject ret = new JSONObject();
        try {
            try {
                //If operation is a ticket reprint then the intent data is completed by the one saved before the reprint.
                if (lastOperation == OperationType.TICKET_REPRINT && recoveryIntent != null) {
                    // The saved extras are copied first and the reprint's extras are put over
                    // them, so fields of the reprint result win over those saved before it.
                    intentData = new Intent(recoveryIntent).putExtras(intentData);
                }
            } catch (Exception e0) {
                // continue with the current intent data
                AppLog.debug("PaymentDriverSPOS.writeJsonReceipt: Failed to load old intentData.");
            }

            // All values are read as string extras, so amounts stay as the cent strings the
            // payment app sent.
            String transactionType = intentData.getStringExtra("de.spayment.akzeptanz.TransactionType");
            String amount = intentData.getStringExtra("de.spayment.akzeptanz.Amount");
            String tipAmount = intentData.getStringExtra("de.spayment.akzeptanz.TipAmount");
            String transactionData = intentData.getStringExtra("de.spayment.akzeptanz.TransactionData");
            String cardType = intentData.getStringExtra("de.spayment.akzeptanz.CardCircuit");
            String merchant = intentData.getStringExtra("de.spayment.akzeptanz.Merchant");
            String terminalID = intentData.getStringExtra("de.spayment.akzeptanz.TerminalID");
            String customerReceipt = intentData.getStringExtra("de.spayment.akzeptanz.CustomerReceipt");

            // execute compares a reference receipt's provider against this same lowercased enum
            // name when deciding on a cancel.
            ret.put("provider", PaymentMethodType.SPOS.name().toLowerCase());

            // Amount and tip are cent strings, and an unparsable or missing one counts as 0.
            // Example: Amount "1250" and TipAmount "150" give 1400, which becomes 14.0 after
            // dividing by 100 and rounding to two places.
            double fullAmount = Utility.parseIntOrDefault(amount, 0) + Utility.parseIntOrDefault(tipAmount, 0);
            fullAmount = Utility.roundDouble(fullAmount / 100.0d, 2);

            String terminalNr, traceNr, sposReceiptNr, pan, sequenceNr, cardData, aid, emvAid;

            // Without a reported type, the type follows the run: reversal for cancel, refund for
            // refund, and card payment for everything else, including recovery.
            if (transactionType == null || transactionType.isEmpty()) {
                switch (operation) {
                    case PAYMENT_CANCEL:
                        transactionType = "PaymentReversal";
                        break;
                    case PAYMENT_REFUND:
                        transactionType = "PaymentRefund";
                        break;
                    default:
                        transactionType = "CardPayment";
                        break;
                }
            }

            terminalNr = filterTerminalNr(customerReceipt);
            traceNr = filterTraceNr(customerReceipt);
            sposReceiptNr = filterSposReceiptNr(customerReceipt);
            sequenceNr = filterSequenceNr(customerReceipt);
            cardData = filterCardData(customerReceipt);
            aid = filterAid(customerReceipt);
            emvAid = filterEmvAid(customerReceipt);
            //Take the PAN from the intent data, fall back to the customer receipt
            try {
                // A missing CardPAN extra makes replace throw, and the catch falls back to the
                // masked number found in the customer receipt.
                pan = intentData.getStringExtra("de.spayment.akzeptanz.CardPAN").replace("#", "*");
            } catch (Exception ef) {
                pan = filterPan(customerReceipt);
            }
            try {
                // Keeps only the last four characters after a "***" prefix. Example: "######1234"
                // becomes "******1234" and then "***1234". A value shorter than four characters
                // makes substring throw, and the value is stored as it is.
                pan = "***" + pan.substring(pan.length() - 4);
            } catch (Exception ee) {
                AppLog.warnThrowable("PaymentDriverSPOS.writeJsonReceipt: The reading of PAN failed with", ee);
            }

            // transactionId is the id of the last transaction request, or the one restored for a
            // recovery.
            ret.put("transactionId", sposTransactionId);
            ret.put("fullAmount", fullAmount);
            ret.put("terminalNr", terminalNr);
            ret.put("traceNr", traceNr);
            ret.put("sposReceiptNr", sposReceiptNr);
            ret.put("pan", pan);
            ret.put("sequenceNr", sequenceNr);
            ret.put("cardData", cardData);
            ret.put("aid", aid);
            ret.put("emvaid", emvAid);
            ret.put("status", "success");
            ret.put("transactionType", transactionType);
            ret.put("amount", amount);
            ret.put("tipAmount", tipAmount);
            ret.put("sposTransactionData", transactionData);
            ret.put("cardCircuit", cardType);
            ret.put("merchantID", merchant);
            ret.put("terminalID", terminalID);
            // The timestamp uses Utility.ISO_DATE_TIME_FORMAT, the format getPrintableText and
            // getTransactionData parse it back with.
            ret.put("timestamp", new DateTime().toString(Utility.ISO_DATE_TIME_FORMAT));
        } catch (Exception e2) {
            AppLog.errorThrowable("PaymentDriverSPOS.writeJsonReceipt: error while generating the json object: ", e2);
            //In case something bad happened while generating the json objects, set up a replacement.
            try {
                // The replacement keeps only provider and status "error", which getPrintableText
                // prints as the aborted block with an empty terminal number.
                ret = new JSONObject();
                ret.put("provider", PaymentMethodType.SPOS.name().toLowerCase());
                ret.put("status", "error");
            } catch (Exception e3) {
                AppLog.errorThrowable("PaymentDriverSPOS.writeJsonReceipt: error while generating replacement receipt text: ", e2);
            }
        }
        return ret;
    }

    /**
     * Returns a warning when the device has no NFC adapter or NFC is off, and success otherwise.
     * The activation dialog is shown only outside end-of-day. The run is still aborted with the
     * warning, so the user must start it again after enabling NFC.
     */
    private Message checkPrerequisites(Context hookActivity) {
        try {
            AppLog.debug("PaymentDriverSPOS.checkPrerequisites");
            NfcManager manager = (NfcManager) hookActivity.getSystemService(Context.NFC_SERVICE);
            NfcAdapter adapter = manager.getDefaultAdapter();

            // device support
            if (adapter == null) {
                AppLog.debug("PaymentDriverSPOS.checkPrerequisites: device does not support nfc");
                return Message.newWarning().setText(ContextManager.getString(R.string.txt_nfcNotAvailable));
            }

            // device enabled
            if (!adapter.isEnabled()) {
                if (operation != OperationType.END_OF_DAY) {
                    ActionDialog dlg = new ActionDialog(hookActivity);
                    dlg.showSpinner(false);
                    dlg.setMessageRes(R.string.txt_paymentMethodDriver_spos_activate_nfc);
                    dlg.setBackKeyDismisses(true);
                    dlg.setActionButtonTextRes(R.string.lbl_OK);
                    dlg.setNeutralButtonTextRes(R.string.lbl_cancel);
                    dlg.show();
                    // The dismiss listener is attached after show, and it opens the NFC settings
                    // unless the dialog ended with result code 4.
                    dlg.setOnDismissListener(dlgListener -> onNfcSettingsDismissed(dlg, hookActivity, dlgListener));
                }
                AppLog.debug("PaymentDriverSPOS.checkPrerequisites: nfc is disabled");
                return Message.newWarning().setText(ContextManager.getString(R.string.txt_nfcDisabled));
            }
            return Message.newSuccess();
        } catch (Exception e0) {
            AppLog.errorThrowable("PaymentDriverSPOS.checkPrerequisites: failed with:", e0);
            return Message.newWarning().setText(ContextManager.getString(R.string.txt_internalError));
        }
    }

    /**
     * Same steps as filterSequenceNr, for the AID line of the customer receipt.
     */
    private String filterAid(String inputString) {
        String ret = "Value not found!";
        if (inputString == null || inputString.isEmpty()) {
            return ret;
        }
        Matcher matcher = aidPattern.matcher(inputString);
        try {
            if (matcher.find()) {
                String temp;
                if (matcher.group(1) == null) {
                    temp = matcher.group(2);
                } else {
                    temp = matcher.group(1);
                }
                if (temp != null && !temp.isEmpty()) {
                    ret = temp.trim();
                }
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.filterAIDFromSPOSReceipt", e);
        }
        return ret;
    }

    /**
     * End-of-day amount text from the merchant receipt. It returns "", which parseDoubleOrDefault
     * in buildEndOfDaySuccessJson turns into 0.0 when nothing is found.
     */
    private String filterAmountAlt(String inputString) {
        String ret = "";
        if (inputString == null || inputString.isEmpty()) {
            return ret;
        }
        Matcher matcher = amountAltPattern.matcher(inputString);
        try {
            if (matcher.find()) {
                String temp;
                if (matcher.group(1) == null) {
                    temp = matcher.group(2);
                } else {
                    temp = matcher.group(1);
                }
                if (temp != null && !temp.isEmpty()) {
                    ret = temp.trim();
                }
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.filterAmountFromSPOSReceipt", e);
        }
        return ret;
    }

    /**
     * Same steps as filterSequenceNr, for the card data line.
     */
    private String filterCardData(String inputString) {
        String ret = "Value not found!";
        if (inputString == null || inputString.isEmpty()) {
            return ret;
        }

        Matcher matcher = cardDataPattern.matcher(inputString);
        try {
            if (matcher.find()) {
                String temp;
                if (matcher.group(1) == null) {
                    temp = matcher.group(2);
                } else {
                    temp = matcher.group(1);
                }
                if (temp != null && !temp.isEmpty()) {
                    ret = temp.trim();
                }
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.filterCardDataFromSPOSReceipt", e);
        }
        return ret;
    }

    /**
     * Same steps as filterSequenceNr, for the EMV-AID line.
     */
    private String filterEmvAid(String inputString) {
        String ret = "Value not found!";
        if (inputString == null || inputString.isEmpty()) {
            return ret;
        }

        Matcher matcher = emvAidPattern.matcher(inputString);
        try {
            if (matcher.find()) {
                String temp;
                if (matcher.group(1) == null) {
                    temp = matcher.group(2);
                } else {
                    temp = matcher.group(1);
                }
                if (temp != null && !temp.isEmpty()) {
                    ret = temp.trim();
                }
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.filterEMVAIDFromSPOSReceipt", e);
        }
        return ret;
    }

    /**
     * Returns the whole matched element text with every '#' replaced by '*', trimmed.
     * buildReceiptJson uses it only when the CardPAN extra is missing.
     */
    private String filterPan(String inputString) {
        String ret = "Value not found!";
        if (inputString == null || inputString.isEmpty()) {
            return ret;
        }

        Matcher matcher = panPattern.matcher(inputString);
        try {
            if (matcher.find()) {
                String fetchedPan = matcher.group(1);
                if (fetchedPan != null && !fetchedPan.isEmpty()) {
                    fetchedPan = fetchedPan.replace("#", "*");
                    ret = fetchedPan.trim();
                }
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.filterPANPatternFromSPOSReceipt", e);
        }
        return ret;
    }

    /**
     * End-of-day receipt number range from the merchant receipt, stored as fromToReceiptNumbers
     * and printed as it is.
     */
    private String filterReceiptNoAlt(String inputString) {
        String ret = "";
        if (inputString == null || inputString.isEmpty()) {
            return ret;
        }
        Matcher matcher = receiptNoPattern.matcher(inputString);
        try {
            if (matcher.find()) {
                String temp;
                if (matcher.group(1) == null) {
                    temp = matcher.group(2);
                } else {
                    temp = matcher.group(1);
                }
                if (temp != null && !temp.isEmpty()) {
                    ret = temp.trim();
                }
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.filterAmountFromSPOSReceipt", e);
        }
        return ret;
    }

    /**
     * End-of-day card-types text, "" when missing.
     */
    private String filterCardTypes(String inputString) {
        String ret = "";
        if (inputString == null || inputString.isEmpty()) {
            return ret;
        }

        Matcher matcher = cardTypesPattern.matcher(inputString);
        try {
            if (matcher.find()) {
                String temp;
                if (matcher.group(1) == null) {
                    temp = matcher.group(2);
                } else {
                    temp = matcher.group(1);
                }
                if (temp != null && !temp.isEmpty()) {
                    ret = temp.trim();
                }
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.filterAmountFromSPOSReceipt", e);
        }
        return ret;
    }

    /**
     * Same steps as filterSequenceNr, for the receipt number label that has no "-Nr." suffix.
     */
    private String filterSposReceiptNr(String inputString) {
        String ret = "Value not found!";
        if (inputString == null || inputString.isEmpty()) {
            return ret;
        }

        Matcher matcher = receiptNrPattern.matcher(inputString);
        try {
            if (matcher.find()) {
                String temp;
                if (matcher.group(1) == null) {
                    temp = matcher.group(2);
                } else {
                    temp = matcher.group(1);
                }
                if (temp != null && !temp.isEmpty()) {
                    ret = temp.trim();
                }
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.filterSPOSReceiptNrFromSPOSReceipt", e);
        }
        return ret;
    }

    /**
     * eodVersion "2" is what makes formatEndOfDay print anything, and isError true selects its
     * error layout. A failing put is only logged, so the JSON may be partly filled.
     */
    JSONObject buildEndOfDayErrorJson(String errorText) {
        JSONObject json = new JSONObject();
        try {
            json.put("errorMessage", errorText);
            json.put("provider", PaymentMethodType.SPOS.name().toLowerCase());
            json.put("isError", true);
            json.put("eodVersion", "2"); //Is used later to create the printable EOD String.
        } catch (Exception e) {
            AppLog.debugThrowable("PaymentDriverSPOS.getEndOfDayErrorJSON: Failed with: ", e);
        }
        return json;
    }

    /**
     * Reads the totals from the merchant receipt and one entry per card circuit from the
     * reconciliation data. Any exception swaps the whole result for an error JSON carrying the
     * exception class and message.
     */
    JSONObject buildEndOfDaySuccessJson(Intent intentData) {
        JSONObject json;
        try {
            String merchantDataString = intentData.getStringExtra("de.spayment.akzeptanz.MerchantReceipt");

            json = new JSONObject();

            json.put("provider", PaymentMethodType.SPOS.name().toLowerCase());
            json.put("isError", false);
            json.put("eodVersion", "2"); //Is used later to create the printable EOD String.
            // The label text must parse as a double. Otherwise the amount is 0.0.
            json.put("amount", Utility.parseDoubleOrDefault(filterAmountAlt(merchantDataString), 0.0));
            json.put("terminalNr", filterTerminalIdAlt(merchantDataString));
            json.put("traceNr", filterTraceNrAlt(merchantDataString));
            json.put("fromToReceiptNumbers", filterReceiptNoAlt(merchantDataString));
            json.put("receiptTypesCount", filterCardTypes(merchantDataString));
            JSONArray cardData = new JSONArray();
            String cardDataString = intentData.getStringExtra("de.spayment.akzeptanz.ReconciliationData");

            // The reconciliation data is parsed by Jsoup as HTML. The attribute selector matches
            // regardless of case, and the HTML parser stores attribute names in lower case by
            // default, which is why the attr calls below use lower-case names.
            Document cardDataDocument = Jsoup.parse(cardDataString);
            Elements cardDataElement = cardDataDocument.getAllElements().select("[CardCircuit]");

            for (Element element : cardDataElement) {
                JSONObject cardDataContainer = new JSONObject();
                // Each element gives its text as the value (0.0 if unparsable), its circuit and
                // payment type attributes, and its payment count (0 if unparsable).
                JsonHelper.putQuietly(cardDataContainer, "value", Utility.parseDoubleOrDefault(element.text(), 0.0));
                JsonHelper.putQuietly(cardDataContainer, "cardcircuit", element.attr("cardcircuit"));
                JsonHelper.putQuietly(cardDataContainer, "numberpayments", Utility.parseLongOrDefault(element.attr("numberpayments"), 0L));
                JsonHelper.putQuietly(cardDataContainer, "paymenttype", element.attr("paymenttype"));
                cardData.put(cardDataContainer);
            }
            JsonHelper.putValue(json, "cardData", cardData);

        } catch (Exception e) {
            AppLog.debugThrowable("PaymentDriverSPOS.getEndOfDaySuccessJSON: Failed with: ", e);
            json = buildEndOfDayErrorJson(e.getClass() + " " + e.getMessage());
        }
        return json;
    }

    /**
     * Builds and launches one transaction request. Amounts go as cent strings formatted by
     * Utility.formatNumber with "000". Every call makes a new transaction id, and the reply
     * arrives in onTransactionResult.
     */
    public void startTransaction(Context context, Receipt receipt, OperationType operation) {
        try {
            AppLog.debug("PaymentDriverSPOS.startTransaction");
            Intent intent = new Intent("de.spayment.akzeptanz.TRANSACTION");
            // The tip uses its absolute value, so a negative receipt tip still gives a positive
            // cent string. Example: tip 3.50 gives 350, then "350".
            String tipAmount = Utility.formatNumber(Math.round(Math.abs(receipt.getAmountTipValue()) * 100), "000");
            intent.putExtra("de.spayment.akzeptanz.TaxAmount", "000");
            // Any default language other than English makes the payment app run in German.
            intent.putExtra("de.spayment.akzeptanz.LanguageCode", Locale.getDefault().getLanguage().equals("en") ? "en" : "de");
            intent.putExtra("de.spayment.akzeptanz.CurrencyISO", "EUR");
            sposTransactionId = UUID.randomUUID().toString();
            intent.putExtra("de.spayment.akzeptanz.TransactionId", sposTransactionId);
            String amount;
            double amountWithoutTip;

            switch (operation) {
                case PAYMENT_CANCEL:
                    // Cancel amount is |given| minus |tip| in cents. Example: given -25.00 and tip
                    // 5.00 give 2000, and the tip extra gets "500".
                    amount = Utility.formatNumber(Math.round(((Math.abs(receipt.getAmountGivenValue()) - Math.abs(receipt.getAmountTipValue())) * 100)), "000");
                    // The customer id value of a negative receipt holds the id of the original
                    // receipt, as in execute. Its signature must be receipt JSON carrying
                    // sposTransactionData.
                    String transactionData = JsonHelper.getString(new JSONObject(Receipt.findById(receipt.getCustomerIdValue()).getSignature()), "sposTransactionData");
                    // The reference receipt's stored transaction data is passed back so the
                    // payment app can reverse that exact transaction. A missing reference or
                    // non-JSON signature throws into the catch.
                    intent.putExtra("de.spayment.akzeptanz.TransactionData", transactionData);
                    intent.putExtra("de.spayment.akzeptanz.TransactionType", "PaymentReversal");
                    // The tip extra is sent only for a non-zero tip.
                    if (receipt.getAmountTipValue() != 0) {
                        intent.putExtra("de.spayment.akzeptanz.TipAmount", tipAmount);
                    }
                    intent.putExtra("de.spayment.akzeptanz.Amount", amount);
                    AppLog.debug("PaymentDriverSPOS.startTransaction: Start a cancel/reversal with transactionData:" + transactionData + " and amount:" + amount + " and tip amount: " + tipAmount + ", transactionId:" + sposTransactionId);
                    break;
                case PAYMENT_REFUND:
                    // Refund amount is the negated given amount, tip included, and no tip extra is
                    // sent. Example: given -12.34 gives 1234.
                    amount = Utility.formatNumber(Math.round(((receipt.getAmountGivenValue() * -1) * 100)), "000");
                    intent.putExtra("de.spayment.akzeptanz.Amount", amount);
                    intent.putExtra("de.spayment.akzeptanz.TransactionType", "PaymentRefund");
                    receipt.getSignature();
                    AppLog.debug("PaymentDriverSPOS.startTransaction: Start a refund with amount:" + amount + ", transactionId:" + sposTransactionId);
                    break;
                default:
                    // A positive tip is sent separately and taken out of the amount. Example:
                    // given 23.50 and tip 3.50 give amount 2000 and tip "350". A zero or negative
                    // tip sends the whole given amount without a tip extra.
                    if (receipt.getAmountTipValue() > 0) {
                        amountWithoutTip = receipt.getAmountGivenValue() - receipt.getAmountTipValue();
                        amount = Utility.formatNumber(Math.round(amountWithoutTip * 100), "000");
                        intent.putExtra("de.spayment.akzeptanz.TipAmount", tipAmount);
                        AppLog.debug("PaymentDriverSPOS.startTransaction: Start a payment with amount:" + amount + " and tip amount: " + tipAmount);
                    } else {
                        amountWithoutTip = receipt.getAmountGivenValue();
                        amount = Utility.formatNumber(Math.round(amountWithoutTip * 100), "000");
                        AppLog.debug("PaymentDriverSPOS.startTransaction: Start a payment with amount:" + amount);
                    }
                    intent.putExtra("de.spayment.akzeptanz.Amount", amount);
                    intent.putExtra("de.spayment.akzeptanz.TransactionType", "CardPayment");
                    AppLog.debug("PaymentDriverSPOS.startTransaction: Start a payment with amount:" + amount + ",tip amount:" + tipAmount + ", transactionId:" + sposTransactionId);
            }
            ((BaseThemedActivity) context).setResultListener(activityResultCallback);
            ((BaseThemedActivity) context).startActivityForResult(intent, 0);
            //Payment is finished if the call of the S-POS activity returns access to the callback onTransactionResult
        } catch (Exception e) {
            // Exceptions here are logged and end in the internal error result.
            AppLog.errorThrowable("PaymentDriverSPOS.startTransaction: caught error ", e);
            triggerResult(-1, ContextManager.getString(R.string.txt_internalError), null);
        }
    }

    @Override
    public void execute(Context context, String configuration, Receipt receipt, String paymentMethodDescription) {
        try {
            // save context for callback(s)
            this.context = BaseActivity.findActivity(context);
            this.receipt = receipt;
            // These resets start a new run. Without them, the reply count and accepted flag of an
            // earlier run would bend the recovery and fallback decisions.
            reversalPending = false;
            retryCount = 0;
            transactionAccepted = false;
            recoveryIntent = new Intent();

            // A failed check ends the run through deliverResult, which still routes by the
            // previous run's operation because operation has not been set yet.
            Message errPrerequisitesMessage = checkPrerequisites(this.context);
            if (errPrerequisitesMessage.isWarning()) {
                deliverResult(-1, errPrerequisitesMessage.getText(), null);
                AppLog.debug("PaymentDriverSPOS.execute: Missing prerequisites for the S-POS execution > abort transaction.");
                return;
            }


            //Build the parsable receipt object if the signature isn't empty and get the parsable data from it.
            JSONObject paymentDataJSON = new JSONObject();
            // An empty signature means a first attempt. A non-empty signature that is not JSON
            // makes the constructor throw, and the outer catch reports an internal error.
            if (!receipt.getSignature().isEmpty()) {
                paymentDataJSON = new JSONObject(receipt.getSignature());
            }

            // Only a recovery marker with isRecoveryPossible true and a non-empty id resumes
            // recovery. Receipt JSON from buildReceiptJson has no such flag, so a paid receipt
            // goes the normal way.
            boolean isRecoveryPossible = paymentDataJSON.optBoolean("isRecoveryPossible", false);
            // Resuming asks for the last message after connecting, so an earlier attempt with
            // unknown outcome is not paid a second time.
            if (isRecoveryPossible && JsonHelper.getStringOrDefault(paymentDataJSON, "sposTransactionID", "") != null && !JsonHelper.getStringOrDefault(paymentDataJSON, "sposTransactionID", "").isEmpty()) {
                sposTransactionId = JsonHelper.getStringOrDefault(paymentDataJSON, "sposTransactionID", "");
                operation = OperationType.PAYMENT_RECOVERY;
                lastOperation = operation;
                try {
                    Intent intent = new Intent("de.spayment.akzeptanz.S_SWITCH_CONNECT");
                    intent.putExtra("APP_ID", "YOUR_SPOS_APP_ID");
                    ((BaseThemedActivity) this.context).setResultListener((requestCode, resultCode, intentData) -> onSwitchConnectResult(this.context, requestCode, resultCode, intentData));
                    ((BaseThemedActivity) this.context).startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException e) {
                    AppLog.errorThrowable("PaymentDriverSPOS.execute.switchConnect caught error ", e);
                    deliverResult(-1, ContextManager.getString(R.string.txt_paymentMethodDriver_spos_appNotInstalled), null);
                } catch (Exception e) {
                    AppLog.errorThrowable("PaymentDriverSPOS.execute.switchConnect caught error ", e);
                    deliverResult(-1, ContextManager.getString(R.string.txt_internalError), null);
                }
                return;
            }

            PaymentMethod paymentMethod;
            String errorMessage = "";

            // A zero receipt succeeds at once without contacting the payment app and with a null
            // receipt JSON.
            if (receipt.getAmountGivenValue() == 0) {
                AppLog.debug("PaymentDriverSPOS.execute: detected 0 receipt, finish transaction without call to S-POS.");
                AppServiceLocator.getInstance().signalSuccess();
                deliverResult(1, ContextManager.getString(R.string.txt_payment_result_success), null);
                return;
                //If the transaction has a positive value start a payment (- reversal if it as a tip).
            } else if (receipt.getAmountGivenValue() > 0) {
                AppLog.info("PaymentDriverSPOS.execute: Selected normal payment transaction");
                operation = OperationType.CARD_PAYMENT;
                lastOperation = operation;
            } else {    //If the transaction has a negative amount. Check the PaymentMethod settings for partial payment or if cancel should be used.
                AppLog.info("PaymentDriverSPOS.execute: receipt amount given : " + receipt.getAmountGivenValue() + " is < 0. Check for refund or cancel.");
                // The payment method is looked up by the description passed to execute. Its flags
                // decide between cancel and refund.
                paymentMethod = PaymentMethod.findByName(paymentMethodDescription, true);
                boolean cancelPossible = true;
                if (!paymentMethod.isCashDrawerOpen()) { // this setting enables the cancel
                    AppLog.debug("PaymentDriverSPOS.execute: Cancel isn't possible because it's deactivated");
                    cancelPossible = false;
                } else {
                    // For a negative receipt the customer id value holds the id of the original
                    // receipt, and id -1 marks a receipt that was not found.
                    Receipt referenceReceipt = Receipt.findById(receipt.getCustomerIdValue());
                    if (referenceReceipt.getId() == -1L) { //Checks if the negative receipt has a reference receipt.
                        AppLog.debug("PaymentDriverSPOS.execute: ReferenceID not found, cancel not possible! ReferenceID was: " + receipt.getCustomerIdValue());
                        cancelPossible = false;
                        errorMessage = ContextManager.getString(R.string.txt_payment_cancelImpossibleReceiptHasNoReceiptReference);
                    } else {
                        if (referenceReceipt.getSignature().equals("")) {
                            cancelPossible = false;
                            AppLog.debug("PaymentDriverSPOS.execute: Receipt has a referenceReceiptID but the paymentTransactionData is empty = no cancel possible.");
                            errorMessage = ContextManager.getString(R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
                        } else {
                            JSONObject paymentDataJSONReference = new JSONObject(referenceReceipt.getSignature());

                            // Only a reference paid through this driver can be cancelled. Its
                            // provider must equal the lower-case enum name that buildReceiptJson
                            // writes.
                            if (!JsonHelper.getStringOrDefault(paymentDataJSONReference, "provider", "").equals(PaymentMethodType.SPOS.name().toLowerCase())) {
                                cancelPossible = false;
                                errorMessage = ContextManager.getString(R.string.txt_payment_cancelImpossibleWrongProvider);
                                AppLog.debug("PaymentDriverSPOS.execute: Cancel not possible because provider doesn't  match original receipt provider");
                            } else {
                                // The stored transaction data is what startTransaction sends back
                                // for the reversal.
                                String transactionData = JsonHelper.getString(paymentDataJSONReference, "sposTransactionData");
                                if (transactionData == null || transactionData.isEmpty()) {
                                    cancelPossible = false;
                                    errorMessage = ContextManager.getString(R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
                                    AppLog.debug("PaymentDriverSPOS.execute: Cancel stopped! TransactinData for cancel is: " + transactionData);
                                }
                            }
                        }

                        // This exact comparison runs even after an earlier check failed, so its
                        // message replaces the earlier one. Example: -20.00 against an original of
                        // 20.00 passes, and -15.00 does not.
                        if (receipt.getAmountGivenValue() * -1 != referenceReceipt.getAmountGivenValue()) { //Checks if the original receipt and the negative one have a similar value.
                            AppLog.info("PaymentDriverSPOS.execute: No cancel possible since the amount does not match the original receipt amount.");
                            cancelPossible = false;
                            errorMessage = ContextManager.getString(R.string.txt_payment_cancelImpossibleWrongAmount);
                        }
                    }
                }
                //First case : cancel possible & partial payment active > cancel and if it fails reversal
                //Second case : cancel possible & partial payment inactive > cancel and if it fails error
                //Third case : cancel impossible but desired "payment type" (refund/reversal > refund
                //Fourth case : Cancel impossible or desired payment type impossible > error
                if (cancelPossible && paymentMethod.isPartialPayment()) {
                    AppLog.info("PaymentDriverSPOS.execute: Selected first case for cancel/reversal. Try cancel and if it fails reversal.");
                    reversalPending = true;
                    operation = OperationType.PAYMENT_CANCEL;
                    lastOperation = operation;
                } else if (cancelPossible && !paymentMethod.isPartialPayment()) {
                    AppLog.info("PaymentDriverSPOS.execute: Selected second case for cancel/reversal. Only try cancel.");
                    operation = OperationType.PAYMENT_CANCEL;
                    lastOperation = operation;
                } else if (!cancelPossible && paymentMethod.isPartialPayment()) {
                    AppLog.info("PaymentDriverSPOS.execute: Selected first case for refund.");
                    operation = OperationType.PAYMENT_REFUND;
                    lastOperation = operation;
                } else {
                    // If either setting is on, the cancel message is shown with the reason
                    // collected above. If neither is on, negative payments are not allowed at all.
                    if (paymentMethod.isCashDrawerOpen() || paymentMethod.isPartialPayment()) {
                        AppLog.debug("PaymentDriverSPOS.execute: Tried a cancel but it's not possible.");
                        deliverResult(-1, ContextManager.getString(R.string.txt_payment_cancelImpossible) + " " + errorMessage, null);
                    } else {
                        AppLog.debug("PaymentDriverSPOS.execute: Tried a negative payment but neither cancel nor refund are allowed in the settings");
                        deliverResult(-1, ContextManager.getString(R.string.txt_payment_cancelAndOrRefundDisabled), null);
                    }
                    return;
                }
            }

            // The transaction starts only after the switch connect returns RESULT_OK in
            // onTransactionSwitchResult, which uses the operation set above.
            try {
                Intent intent = new Intent("de.spayment.akzeptanz.S_SWITCH_CONNECT");
                intent.putExtra("APP_ID", "YOUR_SPOS_APP_ID");
                ((BaseThemedActivity) this.context).setResultListener((requestCode, resultCode, intentData) -> onTransactionSwitchResult(receipt, requestCode, resultCode, intentData));
                ((BaseThemedActivity) this.context).startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException e) {
                AppLog.errorThrowable("PaymentDriverSPOS.execute.switchConnect caught error ", e);
                deliverResult(-1, ContextManager.getString(R.string.txt_paymentMethodDriver_spos_appNotInstalled), null);
            } catch (Exception e) {
                AppLog.errorThrowable("PaymentDriverSPOS.execute.switchConnect caught error ", e);
                deliverResult(-1, ContextManager.getString(R.string.txt_internalError), null);
            }
            //--> Payment is finished if the call of the S-POS activity returns access to the callback onTransactionResult
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.execute: failed ", e);
            deliverResult(-1, ContextManager.getString(R.string.txt_internalError), null);
        }
    }

    @Override
    public void prepare(Context context, PaymentMethod paymentMethod) {
        // prepare runs an end-of-day reconciliation. Setting operation to END_OF_DAY makes
        // checkPrerequisites skip the NFC dialog and makes deliverResult report to
        // receiptListener.
        this.context = BaseActivity.findActivity(context);
        endOfDayRequest = paymentMethod;
        operation = OperationType.END_OF_DAY;
        lastOperation = operation;

        // Unlike execute, this casts the found context to Activity before the check.
        Message errPrerequisitesMessage = checkPrerequisites((Activity) this.context);
        if (errPrerequisitesMessage.isWarning()) {
            receiptListener.onEndOfDayResult(Message.newWarning(), buildEndOfDayErrorJson(errPrerequisitesMessage.getText()));
            AppLog.debug("PaymentDriverSPOS.executeEndOfDay: Missing prerequisites for the S-POS execution > abort transaction.");
            return;
        }

        // Bearbeitung starten
        try {
            // The connect reply goes to onEndOfDaySwitchResult, which starts reconciliation. Its
            // reply then reaches onTransactionResult with operation END_OF_DAY.
            Intent intent = new Intent("de.spayment.akzeptanz.S_SWITCH_CONNECT");
            intent.putExtra("APP_ID", "YOUR_SPOS_APP_ID");
            ((BaseThemedActivity) this.context).setResultListener((requestCode, resultCode, intentData) -> onEndOfDaySwitchResult(requestCode, resultCode, intentData));
            ((BaseThemedActivity) this.context).startActivityForResult(intent, 0);
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.executeEndOfDay caught error", e);
            receiptListener.onEndOfDayResult(Message.newWarning(), buildEndOfDayErrorJson(ContextManager.getString(R.string.txt_internalError) + " " + e.getClass() + " " + e.getMessage()));
        }
    }

    /**
     * Template method for printable EOD String.
     *
     * @return printable EOD string
     */
    @Override
    public String formatEndOfDay(JSONObject eodJson) {
        try {
            // A missing eodVersion counts as "1", so only JSON written by this driver's builders,
            // which set "2", is printed.
            if (JsonHelper.getStringOrDefault(eodJson, "eodVersion", "1").equals("1")) {
                return "";
            } //If eodVersion is 1 or missing nothing is printed
            // A missing isError flag defaults to the error layout.
            if (eodJson.optBoolean("isError", true)) { //If there was an error the message is text-accordingly
                String eodResultText = "";
                // paymentMethodDescription is not written by the builders here, so the driver type
                // description is shown unless the caller added that key.
                eodResultText += "<center><bold>" + ContextManager.getString(R.string.lbl_payment_terminalEndOfDay) + " \"" + JsonHelper.getStringOrDefault(eodJson, "paymentMethodDescription", PaymentMethodType.SPOS.getDescription()) + "\"</bold><br>";
                eodResultText += "<br>";
                eodResultText += JsonHelper.getStringOrDefault(eodJson, "errorMessage", ContextManager.getString(R.string.txt_internalError));
                eodResultText += "<br>";
                eodResultText += "</center>";
                return eodResultText;
            } else { //If the eod was successful then create the later printable string

                String eodResultText = "";
                eodResultText += "<center><bold>" + ContextManager.getString(R.string.lbl_payment_terminalEndOfDay) + " \"" + JsonHelper.getStringOrDefault(eodJson, "paymentMethodDescription", PaymentMethodType.SPOS.getDescription()) + "\"</bold><br>";
                eodResultText += "<br>";
                eodResultText += "<justify>" + ContextManager.getString(R.string.lbl_payment_terminalID) + "<|>" + eodJson.optString("terminalNr", "") + "</justify>\n";
                eodResultText += "<justify>" + ContextManager.getString(R.string.lbl_payment_traceNumber) + "<|>" + eodJson.optString("traceNr", "") + "</justify>\n";
                eodResultText += "<justify>" + ContextManager.getString(R.string.lbl_receiptNumber) + "<|>" + eodJson.optString("fromToReceiptNumbers", "") + "</justify>\n";
                // The total uses two decimals followed by the configured currency setting.
                eodResultText += "<justify>" + ContextManager.getString(R.string.lbl_turnoverSum) + "<|>" + Utility.formatRounded(eodJson.optDouble("amount", 0.0), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue() + "</justify>" + "\n";

                JSONArray cardDataArray = JsonHelper.getArrayOrEmptyLogged(eodJson, "cardData");
                if (cardDataArray.length() != 0) {
                    for (int i = 0; i < cardDataArray.length(); i++) {
                        JSONObject cardDataContainer = JsonHelper.getObjectAtOrEmpty(cardDataArray, i);
                        eodResultText += "<justify>";
                        // Each card line reads as count, "x", circuit, then the value. Example:
                        // numberpayments 3 and value 42.5 print "3x " plus the circuit name, then
                        // "42.50" and the currency.
                        eodResultText += cardDataContainer.optLong("numberpayments", 0) + "x ";
                        eodResultText += cardDataContainer.optString("cardcircuit", "") + "<|>";
                        eodResultText += Utility.formatRounded(cardDataContainer.optDouble("value", 0.0), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue() + "</justify>" + "\n";
                    }
                }
                eodResultText += "<br>";
                eodResultText += "</center>";
                return eodResultText;
            }
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.getPrintableEODStringForDaldaFen: failed with: ", e);
        }
        // Reached only after an exception above. It returns just the header line.
        return "<center><bold>" + ContextManager.getString(R.string.lbl_payment_terminalEndOfDay) + " \"" + JsonHelper.getStringOrDefault(eodJson, "paymentMethodDescription", PaymentMethodType.SPOS.getDescription()) + "\"</bold><br>";
    }

    /**
     * Template method for printable receipt text.
     *
     * @param receiptInfo Information on the receipt
     * @return printable receipt text
     */
    @Override
    public String getPrintableText(String receiptInfo) {

        // Empty receipt info prints nothing.
        if (receiptInfo.length() == 0) {
            return "";
        }

        String status;
        String returnString = "";
        JSONObject paymentDataJSON;

        //Checks if the JSON object has the requested fields.
        try {
            paymentDataJSON = new JSONObject(receiptInfo);
            // The JSON must contain status. Otherwise the printed text is "ERROR" plus the
            // exception class and message.
            status = paymentDataJSON.get("status").toString(); //Tests if status can be found.
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.getPrintableText: error JSON does not contain any information on the transaction status or ", e);
            returnString = "ERROR " + e.getClass().getName() + (e.getMessage() != null ? " " + e.getMessage() : "");
            return returnString;
        }

        // The success block prints the fields written by buildReceiptJson, and missing keys print
        // as empty values.
        if (status.equals("success")) {//If the status is marked as success, create the sucess receipt string.
            try {
                returnString += "<hr>";
                returnString += "<center><bold>" + ContextManager.getString(R.string.txt_payment_result_success) + "</bold><br></center>";
                returnString += "<center>" + ContextManager.getString(R.string.txt_payment_transactionFooter_success) + "<br></center>";
                returnString += "<br>";
                // The timestamp is parsed with the same ISO format buildReceiptJson wrote and
                // printed in DATE_TIME_FORMAT.
                returnString += "<justify>" + ContextManager.getString(R.string.lbl_date) + "<|>" + Utility.formatDateTime(Utility.parseDateTime(JsonHelper.getStringOrDefault(paymentDataJSON, "timestamp", ""), Utility.ISO_DATE_TIME_FORMAT, false), Utility.DATE_TIME_FORMAT) + "</justify><br>";
                returnString += "<justify>" + ContextManager.getString(R.string.lbl_amount) + "<|>" + Utility.formatRounded(paymentDataJSON.optDouble("fullAmount", 0.0), 2, Utility.TWO_DECIMAL_FORMAT) + "</justify><br>";
                returnString += "<justify>" + ContextManager.getString(R.string.lbl_payment_terminalID) + "<|>" + JsonHelper.getStringOrDefault(paymentDataJSON, "terminalNr", "") + "</justify><br>";
                returnString += "<justify>" + ContextManager.getString(R.string.lbl_payment_traceNumber) + "<|>" + JsonHelper.getStringOrDefault(paymentDataJSON, "traceNr", "") + "</justify><br>";
                returnString += "<justify>" + ContextManager.getString(R.string.lbl_fieldValueReceiptNumberNext) + "<|>" + JsonHelper.getStringOrDefault(paymentDataJSON, "sposReceiptNr", "") + "</justify><br>";
                returnString += "<justify>" + ContextManager.getString(R.string.lbl_payment_personalAccountNumber) + "<|>" + JsonHelper.getStringOrDefault(paymentDataJSON, "pan", "") + "</justify><br>";
                returnString += "<justify>" + ContextManager.getString(R.string.txt_paymentMethodDriver_spos_sequence_no) + "<|>" + JsonHelper.getStringOrDefault(paymentDataJSON, "sequenceNr", "") + "</justify><br>";
                returnString += "<justify>" + ContextManager.getString(R.string.lbl_payment_cardData) + "<|>" + JsonHelper.getStringOrDefault(paymentDataJSON, "cardData", "") + "</justify><br>";
                returnString += "<justify>" + ContextManager.getString(R.string.lbl_payment_applicationIdentifier) + "<|>" + JsonHelper.getStringOrDefault(paymentDataJSON, "aid", "") + "</justify><br>";
                returnString += "<justify>" + ContextManager.getString(R.string.txt_paymentMethodDriver_emvAid) + "<|>" + JsonHelper.getStringOrDefault(paymentDataJSON, "emvaid", "") + "</justify><br>";
                returnString += "<justify>" + ContextManager.getString(R.string.lbl_payment_transactionType) + "<|>" + JsonHelper.getStringOrDefault(paymentDataJSON, "transactionType", "") + "</justify><br>";
                returnString += "<justify>" + ContextManager.getString(R.string.lbl_payment_cardType) + "<|>" + JsonHelper.getStringOrDefault(paymentDataJSON, "cardCircuit", "") + "</justify><br>";
            } catch (Exception e0) {
                returnString += e0.getClass().getName() + (e0.getMessage() != null ? " " + e0.getMessage() : "") + "<br>";
                AppLog.errorThrowable("PaymentDriverSPOS.getPrintableText: error while generating the printable text", e0);
            }
        } else if (status.equals("error")) {//If the status indicates that the transaction failed create the corresponding error receipt string
            try {
                returnString += "<hr>";
                returnString += "<center><bold>" + ContextManager.getString(R.string.txt_payment_result_aborted) + "</bold><br></center>";
                returnString += "<center>" + ContextManager.getString(R.string.txt_payment_transactionFooter_error_generic) + "<br></center>";
                returnString += "<br>";
                returnString += "<justify>" + ContextManager.getString(R.string.lbl_payment_terminalID) + "<|>" + JsonHelper.getStringOrDefault(paymentDataJSON, "terminalNr", "") + "</justify><br>";

            } catch (Exception e0) {
                returnString += e0.getClass().getName() + (e0.getMessage() != null ? " " + e0.getMessage() : "") + "<br>";
                AppLog.errorThrowable("PaymentDriverSPOS.getPrintabeText: error could not generate the error transaction receipt.", e0);
            }
        }
        returnString += "<hr>";
        return returnString;
    }

    /**
     * Template method for TransactionData (toString-notation of object).
     *
     * @param transactionDataString (generated by driver previously)
     */
    @Override
    public TransactionData getTransactionData(String transactionDataString) {
        // Reads back the receipt JSON from buildReceiptJson and keeps only terminal ID, timestamp
        // and masked PAN. The two other arguments are always -1L and "-1". Unparsable input gives
        // null.
        try {
            JSONObject paymentDataJSON = new JSONObject(transactionDataString);

            String terminalId = JsonHelper.getStringOrDefault(paymentDataJSON, "terminalID", "");
            DateTime timestamp = Utility.parseIsoDateTime(JsonHelper.getStringOrDefault(paymentDataJSON, "timestamp", ""));
            String pan = JsonHelper.getStringOrDefault(paymentDataJSON, "pan", "");

            return new TransactionData(terminalId, timestamp, -1L, pan, "-1");
        } catch (Exception e) {
            AppLog.errorThrowable("PaymentDriverSPOS.getTransactionData: Could not parse transactionDataJSON.", e);
            return null;
        }
    }

    /**
     * The driver executes instant.
     *
     * @return boolean
     */
    @Override
    public boolean isInstant() {
        // Instant only when the license includes the payment feature.
        return LicenseManager.hasFeature(LicenseManager.Feature.PAYMENT);
    }

    /**
     * The driver completes on its own after saving receipt.
     *
     * @return boolean
     */
    @Override
    public boolean isAutoCompleting() {
        // Always false, so completion is left to the caller after the receipt is saved.
        return false;
    }
}
