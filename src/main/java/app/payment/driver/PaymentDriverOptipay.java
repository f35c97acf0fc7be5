/*
 * Hands a card payment to an external addon app and turns the addon's answer into a
 * PaymentDriverResult for the registered execution listener. execute checks the receipt amount and
 * the "mid/secret" provider configuration, makes sure the addon package is installed and enabled,
 * registers activityResultListener on the hosting activity and then starts the addon activity. The
 * addon's reply comes back through that listener, which checks the success flag and the
 * transaction JSON before calling notifyExecutionFinished. getPrintableText and getTransactionData
 * later read a stored transaction JSON string to build receipt markup and a timestamp record.
 */
package app.payment.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.brideto.cashbox.samposone.R;

import app.model.AppConfig;
import app.model.CurrencyCodes;
import app.model.Receipt;
import app.model.Setting;
import app.model.User;

import app.core.AppLog;

import app.dialogs.BaseThemedActivity;

import app.ui2.ActivityResultListener;
import app.ui2.BaseActivity;

import app.devices.printing.ContextManager;

import app.util.JsonHelper;
import app.util.Utility;

import org.joda.time.DateTime;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentDriverOptipay  extends PaymentDriver {

    /**
     * Registered on the activity just before the addon is started, so every result the addon
     * returns arrives here. Each branch reports through notifyExecutionFinished with -1 for
     * failure or 1 for success; only the success branch passes the transaction JSON on.
     */
    private ActivityResultListener activityResultListener = new ActivityResultListener() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
            AppLog.debugTagged("Speedy","PaymentDriverOptipay.activityResultListener called with requestCode " + requestCode + ", resultCode "+resultCode);

            // Without intent data no extras can be read, so the outcome counts as aborted and the
            // message shows only the activity resultCode.
            if(intentData == null) {
                AppLog.errorTagged("Speedy","PaymentDriverOptipay.onActivityResult: the result transaction activity result was not successful. resultCode: "+resultCode+" intentData: NULL!");
                notifyExecutionFinished(-1,ContextManager.getString(R.string.txt_payment_result_aborted)+"\nResultcode "+resultCode+", no intent data!", null);
                return;
            }
            PaymentDriverResult paymentResult = new PaymentDriverResult();
            try {

                JSONObject receiptJSON = null;
                boolean paymentSuccess = false;

                switch (requestCode) {
                    // Must match the request code passed to startActivityForResult in execute, or
                    // every result from the addon falls through to the default branch.
                    case 555503:
                        // A missing "paymentSuccess" extra defaults to false, so an answer without
                        // the flag is handled as a failed payment.
                        paymentSuccess = intentData.getBooleanExtra("paymentSuccess", false);
                        // Read before the branch but used only on the failure path; if the extra
                        // is absent, string concatenation puts the text "null" into the message.
                        String errorMsg = intentData.getStringExtra("messageText");
                        String transactionDataJSONString = intentData.getStringExtra("transactionData");
                        if (paymentSuccess) {
                            if (transactionDataJSONString == null || transactionDataJSONString.length() == 0) {
                                AppLog.errorTagged("Speedy","PaymentDriverOptipay.onActivityResult: no transaction data received!!");
                                notifyExecutionFinished(-1,ContextManager.getString(R.string.txt_internalError)+"\nNo transaction data received!", null);
                                return;
                            } else {
                                // Malformed JSON throws here and lands in the outer catch, which
                                // reports an internal error tagged "(2)".
                                receiptJSON = new JSONObject(transactionDataJSONString);
                                // A missing key yields null, so an absent transactionID is
                                // rejected the same way as an empty one, even though the addon
                                // reported success.
                                String transactionId = JsonHelper.getStringOrDefault(receiptJSON, "transactionID", null);
                                if (transactionId == null || transactionId.length() == 0) {
                                    AppLog.errorTagged("Speedy","PaymentDriverOptipay.onActivityResult: no transactionID received!!");
                                    notifyExecutionFinished(-1,ContextManager.getString(R.string.txt_internalError)+"\nNo transactionID received!", null);
                                    return;
                                }
                                // Tags the JSON with the lower-cased enum name of the payment
                                // method type before it goes to the listener.
                                receiptJSON.put("provider", PaymentMethodType.OPTIPAY.name().toLowerCase());
                                notifyExecutionFinished(1,ContextManager.getString(R.string.txt_payment_result_success), receiptJSON);
                                return;
                            }
                        } else {
                            // A declined or cancelled payment: the addon's messageText is appended
                            // after the resultCode so the cashier sees its reason.
                            AppLog.errorTagged("Speedy","PaymentDriverOptipay.onActivityResult: the result transaction activity result was not successful. resultCode: "+resultCode+" data:"+intentData.getDataString());
                            notifyExecutionFinished(-1,ContextManager.getString(R.string.txt_payment_result_aborted)+"\nResultcode "+resultCode+"\n"+errorMsg, null);
                            //return too!
                        }
                        break;
                    default:
                        // Any other request code is reported as aborted rather than ignored, so
                        // the caller still gets an answer.
                        AppLog.errorTagged("Speedy","PaymentDriverOptipay.onActivityResult: Error, this requestCode "+requestCode+" is not implemented.");
                        notifyExecutionFinished(-1,ContextManager.getString(R.string.txt_payment_result_aborted)+"\nUnexpected request code "+requestCode, null);
                }
            } catch (Exception e) {
                // Catches parse errors and anything thrown while building results, so the listener
                // hears of the failure.
                AppLog.errorTagged("Speedy","PaymentDriverOptipay.activityResultListener: generally failed with " + e.getClass().getName() + " " + e.getMessage());
                notifyExecutionFinished(-1,ContextManager.getString(R.string.txt_internalError)+"\n(2) "+e.getClass().toString()+" "+e.getMessage(), null);
            }
        }
    };

    /**
     * Returns true only when the package name is non-empty, the package is installed and its
     * ApplicationInfo is marked enabled; any exception from the lookup, such as an unknown
     * package, gives false.
     */
    public static boolean isAppEnabled(Context context, String packageName) {
        try {
            if(packageName == null || packageName.length() == 0)
                return false;
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            return appInfo.enabled;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Wraps the outcome into a new PaymentDriverResult; receipt is null on every failure path in
     * this class. If no listener is set, the result is only logged and then dropped.
     */
    private void notifyExecutionFinished(int resultCode, String message, JSONObject receipt) {
        PaymentDriverResult resultData = new PaymentDriverResult();
        resultData.setResultCode(resultCode);
        resultData.setMessage(message);
        resultData.setReceiptJson(receipt);
        if (executionListener != null) {
            AppLog.debugTagged("Speedy","PaymentDriverOptipay.execute: call onExecutionFinished listener...");
            executionListener.onExecutionFinished(resultData);
        } else {
            AppLog.warnTagged("Speedy","PaymentDriverOptipay.execute: no onExecutionFinished listener registered!!");
        }

    }

    @Override
    public void execute(Context context, String providerConfig, Receipt receipt, String paymentMethodName) {
        AppLog.debugTagged("Speedy","PaymentDriverOptipay.execute called...");

        // Zero and negative amounts are both rejected before the configuration is read, so refunds
        // never reach the addon.
        if (receipt.getAmountGivenValue() <= 0) {
            AppLog.errorTagged("Speedy","PaymentDriverOptipay.execute: refunds are not supported by optipay. Receipt amount is "+receipt.getAmountGivenValue());
            PaymentDriverResult resultData = new PaymentDriverResult();
            resultData.setResultCode(-1);
            resultData.setMessage(ContextManager.getString(R.string.txt_payment_negativeAmountsNotSupported));
            if (executionListener != null) {
                AppLog.debugTagged("Speedy","PaymentDriverOptipay.execute: call onExecutionFinished listener...");
                executionListener.onExecutionFinished(resultData);
            } else {
                AppLog.warnTagged("Speedy","PaymentDriverOptipay.execute: no onExecutionFinished listener registered!!");
            }
            return;
        }

        try {
            String providerConfigStr = providerConfig;
            String packageName = AppConfig.getAddonPackage();
            // The configuration is split on "/" and each part trimmed: "M123 / abc" gives mid
            // "M123" and key "abc", while "M123" alone gives a null key and a configuration error.
            // Parts after the second are ignored; a null configuration throws and ends in the
            // catch below.
            String[] confs = providerConfigStr.split("/");
            String mid = null;
            if (confs != null && confs.length > 0) {
                mid = confs[0].trim();
            }
            String merchantSecretKey = null;
            if (confs != null && confs.length > 1) {
                merchantSecretKey = confs[1].trim();
            }
            // Both parts must be non-empty after trimming. paymentMethodName fills the "$1" placeholder
            // in the error text.
            if (mid == null || mid.length() == 0 || merchantSecretKey == null || merchantSecretKey.length() == 0) {
                // Example: a name "Card" turns "$1" in the message into "Card", telling the
                // cashier which payment method is misconfigured.
                notifyExecutionFinished(-1, ContextManager.getString(R.string.txt_payment_wrong_configuration).replace("$1", paymentMethodName), null);
                return;
            }
            // The addon package comes from AppConfig; if it is not installed or is disabled, the
            // same configuration message is shown as for a bad mid or key.
            if (!isAppEnabled(context, packageName)) {
                notifyExecutionFinished(-1, ContextManager.getString(R.string.txt_payment_wrong_configuration).replace("$1", paymentMethodName), null);
                return;
            }

            // addon can do the work:
            Intent intent = new Intent();
            // An explicit component is set, so only that activity class inside the addon package
            // can receive the payment request.
            intent.setClassName(packageName, "com.brideto.cashbox.addon.optipay.PaymentActivity");

            // Mode and card reader type are fixed here and not taken from the provider
            // configuration.
            String providerInUseMode = "LIVE";
            String cardReaderInUseType = "MIURA_BT";

            intent.putExtra("providerMode", providerInUseMode);
            intent.putExtra("cardReaderType", cardReaderInUseType);

            intent.putExtra("merchantID", mid);
            intent.putExtra("merchantSecretKey", merchantSecretKey);

            intent.putExtra("amount", receipt.getAmountGivenValue());
            // The currency setting is mapped to an ISO code by CurrencyCodes before it is passed.
            intent.putExtra("currency", CurrencyCodes.toIsoCurrency(Setting.CURRENCY.getValue(), true));
            // Builds e.g. "<cashbox name>, <receipt label> 42 <dated label> <date and time to the
            // minute>" and appends ", <user name>" only when the logged-in user's id is not -1.
            intent.putExtra("subjectText", Setting.CASHBOX_NAME.getValue()+", "+ContextManager.getString(R.string.lbl_receipt)+" "+receipt.getReceiptNumber()+" "+ContextManager.getString(R.string.lbl_dated)+" "
                    +Utility.formatDateTime(receipt.getDateTime(), Utility.DATE_TIME_MINUTES_FORMAT)+(User.getLoggedIn().getId()!=-1 ? ", "+User.getLoggedIn().getUserName() : ""));
            intent.putExtra("referenceText", "");

            AppLog.debugTagged("Speedy","PaymentDriverOptipay.execute: call addon activity...");
            // The cast throws if the found activity is not a BaseThemedActivity; the catch then
            // reports an internal error. The result listener must be set before the activity
            // starts, or the answer would not reach activityResultListener.
            Activity activity = BaseActivity.findActivity(context);
            ((BaseThemedActivity) activity).setResultListener(activityResultListener);
            ((BaseThemedActivity) activity).startActivityForResult(intent, 555503);

        } catch (Exception e) {
            // Failures while building or starting the intent are logged with the stack trace and
            // reported as an internal error with the exception class and message.
            AppLog.errorTagged("Speedy","PaymentDriverOptipay.execute: catched "+e.getClass().toString()+" "+e.getMessage());
            e.printStackTrace();
            notifyExecutionFinished(-1, ContextManager.getString(R.string.txt_internalError)+e.getClass().toString()+" "+e.getMessage(), null);
        }
    }

    @Override
    public boolean isInstant() {
        // Fixed capability flags: this driver reports itself as instant and as not
        // auto-completing.
        return true;
    }

    @Override
    public boolean isAutoCompleting() {
        return false;
    }

    @Override
    public String getPrintableText(String transactionDataJSON) {
        if(transactionDataJSON.length() == 0)
            return "";

        ContextManager.getContext();

        JSONObject paymentResultJSON = null;
        String transactionStatus = "";
        try {
            paymentResultJSON = new JSONObject(transactionDataJSON);
            // A missing "status" key throws here, and the method returns a bare "ERROR ..." line
            // without the closing rule.
            transactionStatus = paymentResultJSON.get("status").toString();

        } catch (Exception e) {
            AppLog.errorTagged("Speedy","PaymentDriverOptipay.getPrintableText: error JSON does not contain any information on the transaction status or " + e.getClass().toString()+" "+e.getMessage());
            return "ERROR "+e.getClass().getName()+(e.getMessage()!=null ? " "+e.getMessage() : "");
        }

        String result = "";

        try {
            if (transactionStatus.equals("success")) {
                result+="<hr>";
                result+="<center><bold>" + ContextManager.getString(R.string.txt_payment_result_success) + "</bold><br></center>";
                result+="<center>"+ JsonHelper.getStringOrDefault(paymentResultJSON,"receiptType","")+" "+JsonHelper.getStringOrDefault(paymentResultJSON,"transactionType","")+"<br></center>";
                result+="<br>";
                result+="<justify>"+ContextManager.getString(R.string.lbl_payment_transactionID)+"<|>"+JsonHelper.getStringOrDefault(paymentResultJSON,"transactionID","")+"</justify><br>";
                // The ISO timestamp is parsed and reprinted in the app's date-time format; a
                // failure here stops the success block partway, and the outer catch appends the
                // exception text after the lines already built.
                result+="<justify>"+ContextManager.getString(R.string.lbl_date)+"<|>"+Utility.parseDateTime(JsonHelper.getStringOrDefault(paymentResultJSON,"timestamp",""),Utility.ISO_DATE_TIME_FORMAT,false).toString(Utility.DATE_TIME_FORMAT)+"</justify><br>";
                // getJSONArray throws when the key is absent, so both "paymentDetails" and
                // "clearingDetails" must be present for the lines that follow them to print.
                JSONArray paymentDetails = paymentResultJSON.getJSONArray("paymentDetails");
                for(int i=0;i<paymentDetails.length();i++ ) {
                    JSONObject paymentDetail = paymentDetails.getJSONObject(i);
                    result+="<justify>"+JsonHelper.getStringOrDefault(paymentDetail,"label","")+"<|>"+JsonHelper.getStringOrDefault(paymentDetail,"value","")+"</justify><br>";
                }
                result+="<br>";
                JSONArray clearingDetails = paymentResultJSON.getJSONArray("clearingDetails");
                for(int i=0;i<clearingDetails.length();i++ ) {
                    JSONObject clearingDetail = clearingDetails.getJSONObject(i);
                    result+="<justify>"+JsonHelper.getStringOrDefault(clearingDetail,"label","")+"<|>"+JsonHelper.getStringOrDefault(clearingDetail,"value","")+"</justify><br>";
                }
                result+="<justify>"+ContextManager.getString(R.string.lbl_amount)+"<|>"+JsonHelper.getStringOrDefault(paymentResultJSON,"amount","")+"</justify><br>";
                result+="<center>"+ JsonHelper.getStringOrDefault(paymentResultJSON,"paymentStatusText","")+"<br></center>";
                // getBoolean throws if "isSignatureLineRequired" is missing; otherwise a true
                // value adds blank lines, a rule and the signature hint.
                if(paymentResultJSON.getBoolean("isSignatureLineRequired")) {
                    result+="<br>";
                    result+="<br>";
                    result+="<hr><br>";
                    result+="<center>" + ContextManager.getString(R.string.lbl_paymentMethodDriver_signature_info) + "<br></center>";
                }
            } else if (transactionStatus.equals("error")) {
                // The error block has its own catch, so a failure there appends the exception text
                // and still reaches the closing rule.
                try {
                    result+="<hr>";
                    result+="<center><bold>" + ContextManager.getString(R.string.txt_payment_result_aborted) + "</bold><br></center>";
                    result+="<center>" + ContextManager.getString(R.string.txt_payment_transactionFooter_error) + "<br></center>";
                    result+="<br>";
                    result+="<justify>"+ContextManager.getString(R.string.lbl_payment_transactionID)+"<|>"+JsonHelper.getStringOrDefault(paymentResultJSON,"transactionID","")+"</justify><br>";
                } catch(Exception e) {
                    AppLog.errorTagged("Speedy","PaymentDriverOptipay.getPrintabeText: error could not generate the error transaction receipt." + e.getClass().toString()+" "+e.getMessage());
                    result+=e.getClass().getName()+(e.getMessage()!=null ? " "+e.getMessage() : "")+"<br>";
                }
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy","PaymentDriverOptipay.getPrintableText: error while generating the printable text" + e.getClass().toString()+" "+e.getMessage());
            result+=e.getClass().getName()+(e.getMessage()!=null ? " "+e.getMessage() : "")+"<br>";
        }
        // Appended after success, error, unknown status and caught failures alike, so the printout
        // ends with a rule.
        result+="<hr>";
        return result;
    }

    @Override
    public TransactionData getTransactionData(String transactionDataString) {
        // Only the timestamp is taken from the JSON; the other fields are filled with the
        // placeholders "-1" and -1L. Unparseable input is logged and the method returns null.
        try {
            JSONObject transactionDataJSON = new JSONObject(transactionDataString);
            DateTime transactionDateTime = Utility.parseDateTime(JsonHelper.getStringOrDefault(transactionDataJSON,"timestamp",""),Utility.ISO_DATE_TIME_FORMAT,false);
            return new TransactionData("-1", transactionDateTime,-1L,"-1","-1");
        } catch(Exception e) {
            AppLog.errorWithThrowable("Speedy", "PaymentDriverZVT.getTransactionData: Could not parse transactionDataJSON.", e);
        }
        return null;
    }

    @Override
    public void setExecutionListener(ExecutionListener listener) {
        // Delegates to PaymentDriver, which holds the executionListener that
        // notifyExecutionFinished and execute call.
        super.setExecutionListener(listener);
    }
}
