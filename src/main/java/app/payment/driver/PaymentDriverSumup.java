/*
 * Launches an external payment app for a receipt's amount, collects its outcome through an
 * activity result, and turns that outcome into a PaymentDriverResult handed to the registered
 * execution listener. execute checks the amount, stores the configuration as merchantId, registers
 * activityResultListener on the host activity and starts the payment app with request code 9973.
 * When the app returns a transaction code, the listener fetches receipt details over HTTP with
 * fetchReceipt, which depends on merchantId from that earlier execute call, and flattens them with
 * writeJsonReceipt into the receipt JSON. getPrintableText and getTransactionData later read that
 * flattened JSON back from its text form.
 */
package app.payment.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import com.brideto.cashbox.samposone.R;

import app.dialogs.BaseThemedActivity;
import app.ui2.ActivityResultListener;
import app.ui2.BaseActivity;
import app.devices.printing.ContextManager;
import app.model.CurrencyCodes;
import app.model.Receipt;
import app.model.Setting;
import app.model.User;
import app.core.AppLog;
import app.network.NetworkManager;
import app.network.NetworkRequest;
import app.util.JsonHelper;
import app.util.Utility;
import org.joda.time.DateTime;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.UUID;

import org.json.JSONObject;

public class PaymentDriverSumup extends PaymentDriver {
    /**
     * Filled by initContext on each execute that passes the amount check; the other methods shown
     * use the context argument or ContextManager directly instead.
     */
    private Context context;
    /**
     * Holds the configuration string from the last execute that passed the amount check;
     * fetchReceipt puts it in the query and the fallback error receipt records it, so both depend
     * on execute having run first.
     */
    private String merchantId = "";
    private Receipt receipt;

    private void initContext() {
        context = ContextManager.getContext();
    }


    /**
     * Builds the same action and URI that execute sends and asks the package manager to resolve
     * it; a null resolution, meaning no installed activity handles the intent, gives false.
     */
    public static boolean isSumupInstalled(Context context) {
        Uri uri = Uri.parse("sumupmerchant://pay/1.0");
        Intent intent = new Intent("com.sumup.payment", uri);
        intent.putExtra("app-id", context.getPackageName());
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }


    /**
     * Maps the receipt service response onto a flat receipt JSON with fixed keys. Any exception
     * inside, including the one raised when jsonObject is null because fetchReceipt failed,
     * discards the partial result and falls back to a receipt with status error that holds only
     * provider, the given transactionId and merchantId.
     */
    private JSONObject writeJsonReceipt(String transactionId, JSONObject jsonObject) {
        JSONObject jsonReceipt = new JSONObject();
        try {
            // transaction_data, merchant_data and merchant_profile are read with getJSONObject, so
            // a missing one throws and selects the fallback, while card, card_reader,
            // card_application_data and emv_data use opt and become null when absent.
            JSONObject transactionData = jsonObject.getJSONObject("transaction_data");
            JSONObject card = transactionData.optJSONObject("card"); //can be null
            JSONObject cardReader = transactionData.optJSONObject("card_reader");
            JSONObject merchantData = jsonObject.getJSONObject("merchant_data");
            JSONObject merchantProfile = merchantData.getJSONObject("merchant_profile");
            JSONObject cardApplicationData = jsonObject.optJSONObject("card_application_data"); //can be null
            JSONObject emvData = jsonObject.optJSONObject("emv_data"); //can be null

            jsonReceipt.put("provider", PaymentMethodType.SUMUP.name().toLowerCase());
            jsonReceipt.put("status", "success");
            jsonReceipt.put("transactionID", JsonHelper.getStringOrDefault(transactionData, "transaction_code", ""));
            jsonReceipt.put("paymentType", JsonHelper.getStringOrDefault(transactionData, "payment_type", ""));
            jsonReceipt.put("merchantID", JsonHelper.getStringOrDefault(merchantProfile, "merchant_code", ""));
            jsonReceipt.put("terminalID", JsonHelper.getStringOrDefault(cardReader, "code", ""));
            jsonReceipt.put("cardType", JsonHelper.getStringOrDefault(card, "type", ""));
            // Only the last four digits are kept, behind three asterisks, e.g. last_4_digits 1234
            // gives ***1234.
            jsonReceipt.put("PAN", "***" + JsonHelper.getStringOrDefault(card, "last_4_digits", ""));
            jsonReceipt.put("timestamp", JsonHelper.getStringOrDefault(transactionData, "timestamp", ""));
            jsonReceipt.put("entryMode", JsonHelper.getStringOrDefault(transactionData, "entry_mode", ""));
            // getDouble throws when amount is missing, which also selects the fallback; otherwise
            // the value is given two decimals and the currency is appended, e.g. 12.5 with EUR
            // gives 12.50 EUR, with the decimal separator taken from the default locale.
            jsonReceipt.put("amount", new DecimalFormat("0.00").format(transactionData.getDouble("amount")) + " " + JsonHelper.getStringOrDefault(transactionData, "currency", ""));
            jsonReceipt.put("emvData", getEmvDataString(emvData, cardApplicationData));
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "PaymentDriverSumup.writeJsonReceipt: error while generating the json object: " + e.getClass().toString() + " " + e.getMessage());
            try {
                // Starts from a new object so no fields from the failed attempt remain next to
                // status error.
                jsonReceipt = new JSONObject();
                jsonReceipt.put("provider", PaymentMethodType.SUMUP.name().toLowerCase());
                jsonReceipt.put("status", "error");
                jsonReceipt.put("transactionID", transactionId);
                jsonReceipt.put("merchantID", merchantId);
            } catch (Exception ex) {
                AppLog.errorTagged("Speedy", "PaymentDriverSumup.writeJsonReceipt: error while generating replacement receipt text: " + ex.getClass().toString() + " " + ex.getMessage());
            }
        }
        return jsonReceipt;
    }


    /**
     * Joins the application id and every EMV value with slashes, in the order names() returns the
     * keys, e.g. aid A1 with values 5F and 9A gives A1/5F/9A. Without EMV data the result is empty
     * even when an application id exists, and a value that cannot be read is logged and skipped
     * with no slash added for it.
     */
    private String getEmvDataString(JSONObject emvData, JSONObject cardApplication) {
        String vals = "";
        if (emvData != null) {
            vals += JsonHelper.getStringOrDefault(cardApplication, "aid", "");
            for (int i = 0; i < emvData.length(); i++) {
                try {
                    vals += "/" + emvData.get(emvData.names().get(i).toString()).toString();
                } catch (Exception e) {
                    AppLog.errorTagged("Speedy", "PaymentDriverSumup.getAllJsonKeys: Error while accessing the JSON Object containing the emv data." + e.getClass().toString() + " " + e.getMessage());
                }
            }
        }
        return vals;
    }

    /**
     * Receives the payment app's result once the host activity forwards it; each call builds
     * exactly one result and reports it through executionListener when one is set, logging a
     * warning otherwise.
     */
    private ActivityResultListener activityResultListener = new ActivityResultListener() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            AppLog.debugTagged("Speedy", "PaymentDriverSumup.activityResultListener called with requestCode " + requestCode + ", resultCode " + resultCode);
            int errorCode = -1;
            PaymentDriverResult result = new PaymentDriverResult();
            try {
                switch (requestCode) {
                    case 9973:
                        // Result codes 1 and 0 are both treated as a completed payment, but only
                        // when the returned extras carry a non-empty transaction code; without one
                        // the call reports an internal error instead of success.
                        if (resultCode == 1 || resultCode == 0) {
                            if (intent == null || intent.getExtras() == null || intent.getExtras().getString("smp-tx-code") == null || intent.getExtras().getString("smp-tx-code").length() == 0) {
                                result.setResultCode(errorCode);
                                result.setMessage(ContextManager.getString(R.string.txt_internalError) + "\nNo transactionID received!");
                                // This break leaves the switch, so the success path is skipped and
                                // the error result goes straight to the listener.
                                break;
                            }
                            result.setResultCode(1);
                            result.setMessage(ContextManager.getString(R.string.txt_payment_result_success) + "\nResultcode " + resultCode);

                            // The result already counts as successful here; an exception while
                            // fetching or converting the receipt only leaves the receipt JSON null
                            // and is logged, so the success code stays.
                            try {
                                String transactionID = intent.getExtras().getString("smp-tx-code");
                                JSONObject jsonReceipt = fetchReceipt(transactionID);
                                JSONObject jsonReceiptHandled = writeJsonReceipt(transactionID, jsonReceipt);
                                result.setReceiptJson(jsonReceiptHandled);
                            } catch (Exception e) {
                                result.setReceiptJson(null);
                                AppLog.errorTagged("Speedy", "PaymentDriverSumup.activityResultListener: failed with " + e.getClass().getName() + " " + e.getMessage());
                            }

                        } else {
                            // Any other result code counts as aborted and is reported with that
                            // code in the message.
                            result.setResultCode(errorCode);
                            result.setMessage(ContextManager.getString(R.string.txt_payment_result_aborted) + "\nResultcode " + resultCode);
                            AppLog.errorTagged("Speedy", "PaymentDriverSumup.onActivityResult: the result transaction activity result was not successful. resultCode: " + resultCode + " data:" + (intent != null ? intent.getDataString() : ""));
                        }
                        break;
                    // Request codes other than the one execute starts the activity with are
                    // reported as aborted.
                    default:
                        result.setResultCode(errorCode);
                        result.setMessage(ContextManager.getString(R.string.txt_payment_result_aborted) + "\nUnknown request code " + requestCode);
                        AppLog.errorTagged("Speedy", "PaymentDriverSumup.onActivityResult: Error, this requestCode " + requestCode+ " is not implemented.");
                }
            } catch (Exception e) {
                // Any unexpected exception while reading the result still produces an error
                // result, so the listener below is called on every path.
                result.setResultCode(errorCode);
                result.setMessage(ContextManager.getString(R.string.txt_internalError) + "\n(2) " + e.getClass().toString() + " " + e.getMessage());
                AppLog.errorTagged("Speedy", "PaymentDriverSumup.activityResultListener: generally failed with " + e.getClass().getName() + " " + e.getMessage());
            }
            if (executionListener != null) {
                AppLog.debugTagged("Speedy", "PaymentDriverSumup.onActivityResult: call onExecutionFinished listener...");
                executionListener.onExecutionFinished(result);
            } else {
                AppLog.warnTagged("Speedy", "PaymentDriverSumup.onActivityResult: no onExecutionFinished listener registered!!");
            }
        }
    };

    /**
     * Reports failure right away for a non-positive amount, a payment app that cannot be resolved,
     * or any exception while preparing the intent; otherwise it returns after starting the payment
     * activity, and the outcome arrives later through activityResultListener.
     */
    @Override
    public void execute(final Context context, String configuration, final Receipt receipt, String paymentMethod) {
        PaymentDriverResult result;
        AppLog.debugTagged("Speedy", "PaymentDriverSumup.execute: called for receiptID=" + receipt.getId() + ", configuration='" + configuration + "', paymentMethod='" + paymentMethod + "'...");
        // Zero is rejected along with negative amounts, e.g. 0.0 or -5.0 both stop here before any
        // field is changed.
        if (receipt.getAmountGivenValue() <= 0) {
            AppLog.errorTagged("Speedy", "PaymentDriverSumup.execute: refunds are not supported by sumup. Receipt amount is " + receipt.getAmountGivenValue());
            result = new PaymentDriverResult();
            result.setResultCode(-1);
            result.setMessage(ContextManager.getString(R.string.txt_payment_negativeAmountsNotSupported));
            if (executionListener != null) {
                AppLog.debugTagged("Speedy", "PaymentDriverSumup.execute: call onExecutionFinished listener...");
                executionListener.onExecutionFinished(result);
            } else {
                AppLog.warnTagged("Speedy", "PaymentDriverSumup.execute: no onExecutionFinished listener registered!!");
            }
            return;
        }

        // Fields are stored only after the amount check, so a rejected call leaves merchantId from
        // the previous execute in place.
        initContext();
        merchantId = configuration;
        this.receipt = receipt;
        try {
            String isoCurrencyCode = CurrencyCodes.toIsoCurrency(Setting.CURRENCY.getValue(), true);
            // A new random id is sent as the foreign transaction id on each call; it is only
            // logged afterwards and not kept in any field.
            String txID = UUID.randomUUID().toString();
            // The title joins the cashbox name, the receipt label and number, and appends the user
            // name only when the logged-in user's id is not -1.
            String title = Setting.CASHBOX_NAME.getValue() + ", " + ContextManager.getString(R.string.lbl_receipt) + " " + receipt.getReceiptNumber() + (User.getLoggedIn().getId() != -1L ? ", " + User.getLoggedIn().getUserName() : "");

            Uri uri = Uri.parse("sumupmerchant://pay/1.0");
            Intent intent = new Intent("com.sumup.payment", uri);
            intent.putExtra("app-id", "com.example.cashbox");
            intent.putExtra("affiliate-key", "YOUR_SUMUP_AFFILIATE_KEY");
            // The receipt's amount is passed unchanged, the same value checked above to be
            // positive.
            intent.putExtra("amount", receipt.getAmountGivenValue());
            intent.putExtra("currency", isoCurrencyCode);
            intent.putExtra("foreign-tx-id", txID);
            intent.putExtra("title", title);
            intent.putExtra("receipt-email", "");
            intent.putExtra("addition-info", "");
            intent.putExtra("skip-screen-success", true);

            // Resolution uses the passed context, and the activity found from it must be a
            // BaseThemedActivity, or the cast throws and the catch below reports an internal
            // error. The listener is registered before the activity starts so the result can be
            // routed back, and 9973 must match the case in the listener.
            if (PaymentDriverSumup.isSumupInstalled(context)) {
                Activity activity = BaseActivity.findActivity(context);
                AppLog.debugTagged("Speedy", "PaymentDriverSumup.execute: call sumup activity. Amount=" + receipt.getAmountGivenValue() + ",  currency='" + isoCurrencyCode + "', txID='" + txID + "', title='" + title + "'");
                ((BaseThemedActivity) activity).setResultListener(activityResultListener);
                ((BaseThemedActivity) activity).startActivityForResult(intent, 9973);
            } else {
                result = new PaymentDriverResult();
                result.setResultCode(-1);
                result.setMessage(ContextManager.getString(R.string.txt_paymentMethodDriver_sumup_appNotInstalled));
                AppLog.warnTagged("Speedy", "PaymentDriverSumup.execute: sumup app is not installed!");
                if (executionListener != null) {
                    AppLog.debugTagged("Speedy", "PaymentDriverSumup.execute: call onExecutionFinished listener...");
                    executionListener.onExecutionFinished(result);
                } else {
                    AppLog.warnTagged("Speedy", "PaymentDriverSumup.execute: no onExecutionFinished listener registered!!");
                }
            }
        } catch (Exception e) {
            // The exception class and message are appended directly to the localized internal
            // error text.
            AppLog.errorTagged("Speedy", "PaymentDriverSumup.execute: catched " + e.getClass().toString() + " " + e.getMessage());
            result = new PaymentDriverResult();
            result.setResultCode(-1);
            result.setMessage(ContextManager.getString(R.string.txt_internalError) + e.getClass().toString() + " " + e.getMessage());
            if (executionListener != null) {
                AppLog.debugTagged("Speedy", "PaymentDriverSumup.execute: call onExecutionFinished listener...");
                executionListener.onExecutionFinished(result);
            } else {
                AppLog.warnTagged("Speedy", "PaymentDriverSumup.execute: no onExecutionFinished listener registered!!");
            }
        }
    }


    /**
     * Renders the stored receipt JSON as printer markup: empty input gives an empty string,
     * unparsable input or a missing status gives an ERROR line, status success gives the full
     * block, status error a short block, and any other status only the closing rule.
     */
    @Override
    public String getPrintableText(String transactionDataJSON) {
        if (transactionDataJSON.length() == 0) {
            return "";
        }
        String receiptText = "";
        ContextManager.getContext();

        JSONObject jsonReceipt;
        String status = "";
        try{
            jsonReceipt = new JSONObject(transactionDataJSON);
            status = jsonReceipt.get("status").toString();
        }catch(Exception e){
            AppLog.errorTagged("Speedy", "PaymentDriverSumup.getPrintableText: error JSON does not contain any information on the transaction status or " + e.getClass().toString() + " " + e.getMessage());
            // The exception message is included only when it is non-null.
            return ("ERROR " + e.getClass().getName() + ((e.getMessage() != null) ? (" " + e.getMessage()) : ""));
        }

        // Lines use the justify tag with label and value split by the pipe marker; the date is
        // parsed from the ISO timestamp and reformatted. If any step throws, the exception name is
        // appended to the text built so far and the remaining lines are left out.
        if(status.equals("success")){
            try {
                //generate header
                receiptText += "<hr>";
                receiptText += "<center><bold>" + ContextManager.getString(R.string.txt_payment_result_success) + "</bold><br></center>";
                receiptText += "<center>" + ContextManager.getString(R.string.txt_payment_transactionFooter_success) + "<br></center>";
                receiptText += "<br>";
                receiptText += "<justify>" + ContextManager.getString(R.string.lbl_payment_transactionID) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt, "transactionID", "") + "</justify><br>";
                receiptText += "<justify>" + ContextManager.getString(R.string.lbl_payment_merchantID) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt, "merchantID", "") + "</justify><br>";
                receiptText += "<justify>" + ContextManager.getString(R.string.lbl_payment_terminalID) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt, "terminalID", "") + "</justify><br>";
                receiptText += "<justify>" + ContextManager.getString(R.string.lbl_date) + "<|>" + Utility.parseIsoDateTime(JsonHelper.getStringOrDefault(jsonReceipt, "timestamp", "")).toString(Utility.DATE_TIME_FORMAT)+ "</justify><br>";
                receiptText += "<justify>" + ContextManager.getString(R.string.lbl_payment_paymentType) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt, "paymentType", "") + "</justify><br>";
                receiptText += "<justify>" + ContextManager.getString(R.string.lbl_payment_cardType) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt, "cardType", "") + "</justify><br>";
                receiptText += "<justify>" + ContextManager.getString(R.string.lbl_payment_personalAccountNumber) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt, "PAN", "") + "</justify><br>";
                receiptText += "<justify>" + ContextManager.getString(R.string.lbl_payment_entryMode) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt, "entryMode", "") + "</justify><br>";
                receiptText += "<justify>" + ContextManager.getString(R.string.lbl_amount) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt, "amount", "") + "</justify><br>";
                receiptText += "<left>" + ContextManager.getString(R.string.lbl_payment_emvData) + " " + JsonHelper.getStringOrDefault(jsonReceipt, "emvData", "") + "</left><br>";
            }catch(Exception e){
                AppLog.errorTagged("Speedy", "PaymentDriverSumup.getPrintableText: error while generating the printable text" + e.getClass().toString() + " " + e.getMessage());
                receiptText = (receiptText + e.getClass().getName() + ((e.getMessage() != null) ? (" " + e.getMessage()) : "") + "<br>");
            }
        }
        else if(status.equals("error")){
            // Mirrors the fallback receipt from writeJsonReceipt, which holds only the transaction
            // id and the merchant id.
            try{
                receiptText += "<hr>";
                receiptText += "<center><bold>" + ContextManager.getString(R.string.txt_payment_result_aborted) + "</bold><br></center>";
                receiptText += "<center>" + ContextManager.getString(R.string.txt_payment_transactionFooter_error) + "<br></center>";
                receiptText += "<br>";
                receiptText += "<justify>" + ContextManager.getString(R.string.lbl_payment_transactionID) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt, "transactionID", "") + "</justify><br>";
                receiptText += "<justify>" + ContextManager.getString(R.string.lbl_payment_merchantID) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt, "merchantID", "") + "</justify><br>";
            }catch (Exception e){
                AppLog.errorTagged("Speedy", "PaymentDriverSumup.getPrintabeText: error could not generate the error transaction receipt." + e.getClass().toString() + " " + e.getMessage());
                receiptText = (receiptText + e.getClass().getName() + ((e.getMessage() != null) ? (" " + e.getMessage()) : "") + "<br>");
            }
        }
        // Appended on every path that parsed a status, so the success and error blocks each sit
        // between two rules.
        receiptText += "<hr>";
        return receiptText;
    }


    /**
     * Extracts terminal id, parsed timestamp and masked PAN from the stored receipt JSON and
     * passes fixed -1 values for the third and fifth arguments; any parse failure is logged and
     * the method returns null.
     */
    @Override
    public TransactionData getTransactionData(String transactionDataJSON) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(transactionDataJSON);
            String terminalID = JsonHelper.getStringOrDefault(jsonObject, "terminalID", "");
            DateTime transactionDateTime = Utility.parseIsoDateTime(JsonHelper.getStringOrDefault(jsonObject, "timestamp", ""));
            String cardnumber = JsonHelper.getStringOrDefault(jsonObject, "PAN", "");

            return new TransactionData(terminalID, transactionDateTime, -1L, cardnumber, "-1");
        } catch (Exception e) {
            AppLog.errorWithThrowable("Speedy", "PaymentDriverZVT.getTransactionData: Could not parse transactionDataJSON.", e);
        }
        return null;
    }


    @Override
    public boolean isInstant() {
        return true;
    }

    @Override
    public void setExecutionListener(ExecutionListener executionListener) {
        super.setExecutionListener(executionListener);
    }

    @Override
    public boolean isAutoCompleting() {
        // Returns false, unlike PaymentDriverGeneric, which reports true for the same flag.
        return false;
    }


    /**
     * Fetches receipt details synchronously for the transaction code and merchantId; it returns
     * the parsed body only on HTTP 200, and null for any other status, an unparsable body or any
     * exception, which writeJsonReceipt then turns into the error receipt. It is called from
     * activityResultListener, so the request runs on the thread that delivers the activity result.
     */
    public JSONObject fetchReceipt(String txID) {
        JSONObject resultJson = null;
        String url = "https://receipts-ng.sumup.com/v0.1/receipts/" + txID + "?mid=" + merchantId;
        try {
            // allow the network call on the calling thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            // The relaxed policy stays on this thread after the method returns, not only for this
            // request.
            StrictMode.setThreadPolicy(policy);
            NetworkRequest request = new NetworkRequest();
            // Trust for the receipts host is configured through NetworkManager before the request
            // is sent.
            NetworkManager.getInstance().configureTrust("receipts-ng.sumup.com",null, true);
            AppLog.debugTagged("Speedy", "PaymentDriverSumup: do network call...");
            String data = request.requestSync(url, null, null);
            AppLog.debugTagged("Speedy", "PaymentDriverSumup: network call done.");
            // Only 200 counts as success; any other response code is logged with the URL and
            // yields null.
            if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                resultJson = new JSONObject(data);
            } else {
                resultJson = null;
                AppLog.errorTagged("Speedy", "PaymentDriverSumup.requestReceiptData: http error " + request.getResponseCode() + " for url " + url);
            }
        } catch (Exception e) {
            resultJson = null;
            AppLog.errorTagged("Speedy", "PaymentDriverSumup.requestReceipt: error while performing the http request. " + e.getClass().toString() + e.getMessage());
        }
        return resultJson;
    }
}
