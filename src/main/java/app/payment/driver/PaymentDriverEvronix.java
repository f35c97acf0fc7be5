/*
 * Runs card purchases, tip purchases and refunds through a TecsClient terminal connection and
 * turns the outcome into a PaymentDriverResult with a JSON receipt. execute shows a progress
 * dialog unless the configuration points to the local machine, then starts PaymentTask. Its
 * compute parses the configuration through getEvronixClient into the shared client, host and port
 * fields, sends the transaction and hands the result to executionListener, mostly by posting to
 * the main thread. A TerminalException also starts cancelLastTransaction on its own thread. The
 * stored JSON receipt is later read back by getPrintableText for printing and by
 * getTransactionData.
 */
package app.payment.driver;

import android.content.Context;
import android.os.Looper;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;
import app.model.LicenseManager;
import app.model.ProtocolEntry;
import app.model.Receipt;
import app.model.RecordType;
import services.AppServiceLocator;
import app.elteren.TecsClient;
import org.joda.time.DateTime;
import app.ui2.DefaultActionDialog;
import app.util.JsonHelper;
import app.util.Utility;

import evronix.transaction.TerminalException;
import evronix.transaction.TransactionResponse;
import evronix.transaction.TransactionType;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class PaymentDriverEvronix extends PaymentDriver {
    
    /**
     * Shared with PaymentTask: getEvronixClient clears and rebuilds it, and compute reads this
     * field rather than that method's return value.
     */
    private TecsClient client;
    /**
     * Last host and port passed to the client; getEvronixClient compares them with the newly
     * parsed values and clears the client when either differs.
     */
    private int port;
    private String host;

    public PaymentDriverEvronix() {
    }

    /**
     * Null when the configuration targets the local machine; set by execute and cleared by
     * dismissProgress, so status updates only reach a live dialog.
     */
    protected DefaultActionDialog progressDialog = null;

    /**
     * Background task that performs one payment for one receipt, reporting Status values as
     * progress and writing approved amounts back into the receipt.
     */
    protected class PaymentTask extends BaseAsyncTask {
        
        private final Receipt receipt;
        private final String configuration;

        public PaymentTask(Receipt receipt, String configuration) {
            this.receipt = receipt;
            this.configuration = configuration;
        }

        @Override
        protected Long compute() {
            TransactionResponse response;
            
            // Filled in by whichever branch runs below and then handed to executionListener,
            // mostly through a main-thread post.
            final PaymentDriverResult result = new PaymentDriverResult();
            try {
                publishProgress(Status.CREATING_CLIENT);

                AppLog.debugTagged("Speedy", "PaymentDriverEvronix.doInBackground: pre getEvronixClient");
                // On a construction failure this writes an error code and message into result and
                // leaves client null. The null branch below then reports that prefilled result.
                getEvronixClient(configuration, result);
                AppLog.debugTagged("Speedy", "PaymentDriverEvronix.doInBackground: post getEvronixClient");
                
                if (client != null) {
                    try {
                        // Amounts that round to zero at two decimals, such as 0.004, complete as a
                        // success without contacting the terminal, and the listener is called
                        // directly on this thread.
                        if(Utility.roundDouble( receipt.getAmountGivenValue(), 2 ) == 0.0) {
                            AppLog.debugTagged("Speedy", "PaymentDriverEvronix.doInBackground: detected 0 receipt, finish transaction without call to evronix.");
                            AppServiceLocator.getInstance().signalSuccess();
                            result.setResultCode(1);
                            result.setMessage(ContextManager.getString(R.string.txt_payment_result_success));
                            if (executionListener != null) {
                                executionListener.onExecutionFinished(result);
                            }
                            return 0L;
                        }

                        publishProgress(Status.EXECUTING_PAYMENT);
                        // A negative given amount is sent as a refund of its absolute value, e.g.
                        // -12.50 becomes refund(12.50, label plus receipt number).
                        if (receipt.getAmountGivenValue() < 0) {
                            AppLog.debugTagged("Speedy", "PaymentDriverEvronix.doInBackground: pre TecsClient.refund.");
                            response = client.refund(receipt.getAmountGivenValue() * -1d, ContextManager.getString(R.string.lbl_receipt) + " " + receipt.getReceiptNumber());
                            AppLog.debugTagged("Speedy", "PaymentDriverEvronix.doInBackground: post TecsClient.refund.");
                        } else if (receipt.getAmountTipValue() > 0.0) {
                            AppLog.debugTagged("Speedy", "PaymentDriverEvronix.doInBackground: pre TecsClient.purchase with tip from speedy.");
                            response = client.purchaseWithTip(receipt.getAmountSumNetValue(), receipt.getAmountTipValue(),
                                    ContextManager.getString(R.string.lbl_receipt) + " " + receipt.getReceiptNumber());
                            AppLog.debugTagged("Speedy", "PaymentDriverEvronix.doInBackground: post TecsClient.purchase with tip from speedy.");
                        } else {
                            AppLog.debugTagged("Speedy", "PaymentDriverEvronix.doInBackground: pre TecsClient.purchase without tip from speedy.");
                            response = client.purchase(receipt.getAmountGivenValue(),
                                    ContextManager.getString(R.string.lbl_receipt) + " " + receipt.getReceiptNumber());
                            AppLog.debugTagged("Speedy", "PaymentDriverEvronix.doInBackground: post TecsClient.purchase without tip from speedy.");
                        }

                        // A declined response is still stored as JSON, and its customer and
                        // merchant texts are appended to the abort message.
                        if (!response.isApproved()) {
                            AppLog.errorTagged("Speedy", "PaymentDriverEvronix.execute response isOK = false. Response code and message:"
                                    + response.getReceiptCustomer() + ", " + response.getReceiptMerchant());
                            result.setResultCode(-1);
                            result.setMessage(ContextManager.getString(R.string.txt_payment_result_aborted) + "! "
                                    + response.getReceiptCustomer() + " " + response.getReceiptMerchant());
                            result.setReceiptJson(writeJsonReceipt(response));

                            // Posting to the main looper runs the listener on the UI thread
                            // instead of this background thread.
                            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    executionListener.onExecutionFinished(result);
                                }
                            });

                        } else if (response.isApproved()) {
                            AppLog.debugTagged("Speedy", "PaymentDriverEvronix.execute response isOK = true. Response code and message:"
                                    + response.getReceiptCustomer() + ", " + response.getReceiptMerchant());
                            result.setResultCode(1);
                            result.setMessage(ContextManager.getString(R.string.txt_payment_result_success));
                            result.setReceiptJson(writeJsonReceipt(response));
                            // The terminal's amount becomes the receipt's change, negated for
                            // refunds: a refund of 12.50 stores -12.50.
                            if (response.getKind() == TransactionType.REFUND) {
                                receipt.setAmountChange(response.getAmount() * -1d);
                            } else {
                                receipt.setAmountChange(response.getAmount());
                                // A positive settled amount on a purchase overwrites the receipt's
                                // tip.
                                if (response.getSettledAmount() > 0) {
                                    receipt.setAmountTip(response.getSettledAmount());
                                }
                            }

                            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    executionListener.onExecutionFinished(result);
                                }
                            });
                        }
                    } catch (TerminalException tExc) {
                        AppLog.errorTagged("Speedy", "PaymentDriverEvronix.execute caught " + tExc.getClass() + " " + tExc.getMessage());
                        publishProgress(Status.PAYMENT_FAILED);
                        
                        result.setResultCode(-1);
                        result.setMessage(ContextManager.getString(R.string.txt_payment_result_aborted) + "! " + tExc.getClass() + " " + tExc.getMessage());
                        result.setReceiptJson(null);

                        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                executionListener.onExecutionFinished(result);
                            }
                        });

                        // After the failure is reported, a separate thread tries to cancel the
                        // transaction the terminal may have started.
                        cancelLastTransaction(client, receipt);
                    } catch (Exception exc) {
                        AppLog.errorWithThrowable("Speedy", "PaymentDriverEvronix.execute: failed.", exc);
                        result.setResultCode(-1);
                        
                        // Only this exact message text gets the connection-error text; any other
                        // exception shows its class and message.
                        if("java.net.ConnectException: Connection refused".equals(exc.getMessage())) {
                            result.setMessage(ContextManager.getString(R.string.lbl_connection_error));
                        } else {
                            result.setMessage(ContextManager.getString(R.string.txt_payment_result_aborted) + "! " + exc.getClass() + " " + exc.getMessage());
                        }
                        result.setReceiptJson(null);

                        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                executionListener.onExecutionFinished(result);
                            }
                        });
                    }
                } else {
                    AppLog.debugTagged("Speedy", "PaymentDriverEvronix.doInBackground: evronixClient is null");
                    // Called directly on this thread, not posted, with the result getEvronixClient
                    // prepared.
                    executionListener.onExecutionFinished(result);
                    return 0L;
                }
            } catch (Exception e) {
                AppLog.errorWithThrowable("Speedy", "PaymentDriverEvronix.execute: failed.", e);
                result.setResultCode(-1);
                
                result.setMessage(ContextManager.getString(R.string.txt_payment_result_aborted) + "! " + e.getClass() + " " + e.getMessage());
                result.setReceiptJson(null);

                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        executionListener.onExecutionFinished(result);
                    }
                });
            }
            return null;
        }
    }

    /**
     * Registered as the task callback in execute; closes the dialog and nulls the field so later
     * updateStatus calls do nothing.
     */
    private void dismissProgress(boolean wasCancelled, Long retryMillis) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected enum Status {
        CREATING_CLIENT,
        EXECUTING_PAYMENT,
        PAYMENT_FAILED,
        CANCEL_PAYMENT
    }

    /**
     * Receives progress from PaymentTask and maps each Status to a dialog message; both failure
     * states share the aborted text.
     */
    private void updateStatus(Status status) {
        if (progressDialog != null && progressDialog.isShowing()) {
            switch (status) {
                case CREATING_CLIENT:
                    progressDialog.setMessageRes(R.string.txt_paymentMethodDriver_evronix_checking_driver_settings);
                    break;
                case EXECUTING_PAYMENT:
                    progressDialog.setMessageRes(R.string.txt_transmitting);
                    break;
                case PAYMENT_FAILED:
                    progressDialog.setMessageRes(R.string.txt_payment_result_aborted);
                    break;
                case CANCEL_PAYMENT:
                    progressDialog.setMessageRes(R.string.txt_payment_result_aborted);
                    break;
                default:
                    progressDialog.setMessage("Unknown Status");
                    break;
            }
        }
    }

    // hides the password part of a "terminalID/password/host:port" configuration for logging
    private static String maskConfiguration(String configuration) {
        if (configuration == null) {
            return null;
        }
        int first = configuration.indexOf('/');
        if (first < 0) {
            return configuration;
        }
        int second = configuration.indexOf('/', first + 1);
        return configuration.substring(0, first + 1) + "****" + (second < 0 ? "" : configuration.substring(second));
    }

    private TecsClient getEvronixClient(String configuration, final PaymentDriverResult result) {
        client = null;

        // Defaults used when the configuration omits a part: empty terminal ID and password, local
        // host, port 9990.
        String terminalID = "";
        String password = "";
        int port = 9990;
        String host = "127.0.0.1";

        try {
            String key = configuration;

            // configuration format: terminalID/password/host:port
            String[] parts = key.split("/");
            
            if( parts.length > 0 ) {
                terminalID = parts[ 0 ].trim();
            }
            if( parts.length > 1 ) {
                password = parts[ 1 ].trim();
            }
            
            if(parts.length > 2) {
                // The limit of 2 keeps everything after the first colon in the port part.
                String[] hostPort = parts[ 2 ].split(":", 2 );
                if( hostPort.length > 0 && hostPort[ 0 ] != null ) {
                    host = hostPort[ 0 ].trim();
                }
                if( hostPort.length > 1 && hostPort[ 1 ] != null ) {
                	// A missing or non-numeric port falls back to 9990.
                	port = Utility.parseIntOrDefault(hostPort[ 1 ].trim(), 9990);
                }
            }
        } catch (Exception exc) {
            // Returning here leaves client null and result untouched, so compute reports the
            // result with its default values.
            AppLog.warnTagged("Speedy", "PaymentDriverEvronix.getEvronixClient: wrong config detected: '" + maskConfiguration(configuration) + "'. " + exc.getClass() + " " + exc.getMessage());
            return null;
        }

        try {
            
            // A changed endpoint drops the existing client and records the new host and port in
            // the fields.
            if (this.port != port || !this.host.equals(host)) {
                this.client = null;
                this.port = port;
                this.host = host;
            }
            // TLS is switched on only for two fixed host names; every other host connects without
            // it.
            boolean useTls = this.host.equals( "tca.evronix.at" ) || this.host.equals( "tecstest.evronix.at" );
            
            // client was cleared at the start of this method, so this branch builds a new
            // TecsClient with the freshly parsed credentials on each call.
            if (this.client == null) {
                AppLog.debugTagged("Speedy", "PaymentDriverEvronix.getEvronixClient: pre new TecsClient call");
                this.client = new TecsClient(terminalID, password, this.host, this.port, 180000, useTls, "DE", "EUR", null);
                AppLog.debugTagged("Speedy", "PaymentDriverEvronix.getEvronixClient: post new TecsClient call");
            }
        } catch (Exception e) {
            // If the constructor throws, client stays null and the message written here is what
            // compute reports.
            AppLog.debugTagged("Speedy", "PaymentDriverEvronix.getEvronixClient caught exception: " + e.getClass() + " with message: " + e.getMessage());
            result.setResultCode(-1);
            // Two exact constructor messages map to localized texts about the terminal ID and
            // password format; anything else fills $2 of a generic text with the exception.
            if (e.getMessage().equals("TID must be a number!")) {
                result.setMessage(ContextManager.getString(R.string.txt_paymentMethodDriver_evronix_tid_must_be_number));
            } else if (e.getMessage().equals("Password must not be 'null' and exactly 8 characters long!")) {
                result.setMessage(ContextManager.getString(R.string.txt_paymentMethodDriver_evronix_pw_not_fitting));
            } else {
                result.setMessage(ContextManager.getString(R.string.txt_receiptPaymentAborted)
                        .replace("$1", "")
                        .replace("$2", "Execute failed with " + e.getClass() + " " + e.getMessage()));
            }
        }
        return this.client;
    }

    /**
     * Builds the JSON stored with the result; getPrintableText and getTransactionData read the
     * same keys back.
     */
    private JSONObject writeJsonReceipt(TransactionResponse response) {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("provider", PaymentMethodType.EVRONIX.name().toLowerCase());
            jsonObj.put("status", "success");
            jsonObj.put("transactionDate", new DateTime(response.getTimestamp().getTime()).toString(Utility.ISO_DATE_TIME_FORMAT));
            DecimalFormat df = new DecimalFormat("0.00");
            // Formats the amount with two decimals plus a currency suffix, e.g. 12.5 becomes 12.50
            // EUR with a dot as the decimal separator.
            jsonObj.put("amount", df.format(response.getAmount()) + " EUR");
            jsonObj.put("terminalID", response.getTidText());
            jsonObj.put("receiptNumber", response.getPrintedText());
            jsonObj.put("transactionType", response.getKind());
            jsonObj.put("brand", response.getCardNumber());
            jsonObj.put("PAN", response.getCardHolderName());
            jsonObj.put("responseCode", response.getReceiptCustomer());
            jsonObj.put("signature", response.isOnline());
            jsonObj.put("clientID", response.getReceiptNumber());
        } catch (Exception exc) {
            AppLog.errorTagged("Speedy", "PaymentDriverEvronix.writeJsonReceipt: error while generating the json object: " + exc.getClass().toString() + " " + exc.getMessage());

            // If any put fails, the partial object is replaced by one holding only provider and
            // status "error", which getPrintableText turns into empty text.
            try {
                jsonObj = new JSONObject();
                jsonObj.put("provider", PaymentMethodType.EVRONIX.name().toLowerCase());
                jsonObj.put("status", "error");
            } catch (Exception exc2) {
                AppLog.errorTagged("Speedy", "PaymentDriverEvronix.writeJsonReceipt: error while generationg replacement receipt text: "
                        + exc2.getClass().toString() + " " + exc2.getMessage());
            }
        }
        return jsonObj;
    }

    @Override
    public void execute(final Context context, final String configuration, final Receipt receipt, final String paymentMethod) {

        AppLog.debugTagged("Speedy", "PaymentDriverEvronix.execute: called for receiptID=" + receipt.getId() + ", configuration='" + maskConfiguration(configuration) + "', paymentMethod='" + paymentMethod + "'...");

        if (configuration.toLowerCase().contains("localhost") || configuration.toLowerCase().contains("127.0.0.1")) {
            progressDialog = null;
        } else {
            // The dialog shows only a spinner and cannot be closed with OK or the back key; it
            // stays until the task callback dismisses it.
            progressDialog =  new DefaultActionDialog(context);
            progressDialog.setTitleText(paymentMethod);
            progressDialog.showSpinner(true);
            progressDialog.showOkButton(false);
            progressDialog.setBackKeyDismisses(false);
            progressDialog.show();
        }

        try {
            PaymentTask paymentTask = new PaymentTask(receipt, configuration);
            // The callback closes the dialog once the task ends.
            paymentTask.addCallback((wasCancelled, retryMillis) -> {
                dismissProgress(wasCancelled, (Long) retryMillis);
            });
            // Progress values arrive as Status constants published by compute.
            paymentTask.addProgressListener(status -> {
                updateStatus((Status) status);
            });
            paymentTask.execute();
        } catch (Exception exc) {
            AppLog.errorTagged("Speedy", "PaymentDriverEvronix.execute caught " + exc.getClass() + " " + exc.getMessage());
        }
    }

    @Override
    public void executeFunctionTest(Context context, String configuration, Receipt docIgnore, String paymentMethod) {
        AppLog.debugTagged("Speedy", "PaymentDriverEvronix.executeFunctionTest");
        // Runs the normal payment flow with a fixed receipt, so the test charges the terminal a
        // real 2.00 purchase without tip.
        execute(context, configuration, new DummyReceipt(), paymentMethod);
    }

    /**
     * Fixed-amount receipt for the function test: given and net amount 2.0 and no tip, which
     * routes compute to the plain purchase branch.
     */
    private static class DummyReceipt extends Receipt {
        public DummyReceipt() {
            super(-1L, 0, "", "", "", -1, new DateTime(0), "");
        }

        @Override
        public double getAmountGivenValue() {
            return 2.0d;
        };
        
        @Override
        public double getAmountSumNetValue() {
            return 2.0d;
        };
        
        @Override
        public double getAmountTipValue() {
            return 0.0d;
        };
    }

    @Override
    public String getPrintableText(String jsonObj) {
        String printableReceipt = "";
        JSONObject jsonReceipt;
        String status;
        String dateText;
        String amount;

        // Empty input yields an empty receipt text.
        if (jsonObj.length() == 0) {
            return printableReceipt;
        }

        try {
            jsonReceipt = new JSONObject(jsonObj);

            // Unparseable JSON or a missing status key returns an "ERROR" line with the exception
            // class and message instead of a receipt.
            status = jsonReceipt.get("status").toString();
        } catch (JSONException exc) {
            AppLog.errorTagged("Speedy", "PaymentDriverEvronix.getPrintableText: error JSON does not contain any information on the transaction status or " + exc.getClass().toString()
                    + " " + exc.getMessage());
            printableReceipt = "ERROR " + exc.getClass().getName() + (exc.getMessage() == null ? "" : (" " + exc.getMessage()));
            return printableReceipt;
        }

        // Only the "success" status produces text; any other status returns an empty string.
        if ("success".equals(status)) {
            try {
                printableReceipt += "<hr>";
                printableReceipt += "<center><bold>" + ContextManager.getString(R.string.txt_payment_result_success) + "</bold><br></center>";
                printableReceipt += "<center>" + ContextManager.getString(R.string.txt_payment_transactionFooter_success) + "<br></center>";

                printableReceipt += "<br>";
                dateText = JsonHelper.getStringOrDefault(jsonReceipt,"transactionDate", "");
                dateText = Utility.formatDateTime(Utility.parseDateTime(dateText, Utility.ISO_DATE_TIME_FORMAT, false), Utility.DATE_TIME_FORMAT);
                printableReceipt += "<justify>" + ContextManager.getString(R.string.lbl_date) + "<|>" + dateText + "</justify><br>";
                amount = JsonHelper.getStringOrDefault(jsonReceipt,"amount","");
                printableReceipt += "<justify>" + ContextManager.getString(R.string.lbl_amount) + "<|>" + amount + "</justify><br>";
                printableReceipt += "<justify>" + ContextManager.getString(R.string.lbl_payment_terminalID) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt,"terminalID","") + "</justify><br>";
                printableReceipt += "<justify>" + ContextManager.getString(R.string.txt_paymentMethodDriver_evronix)
                        + "-" + ContextManager.getString(R.string.lbl_receipt) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt,"receiptNumber","") + "</justify><br>";
                printableReceipt += "<justify>" + ContextManager.getString(R.string.lbl_payment_entryMode) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt,"transactionType","") + "</justify><br>";
                printableReceipt += "<justify>" + ContextManager.getString(R.string.lbl_payment_cardType) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt,"brand","") + "</justify><br>";
                printableReceipt += "<justify>" + ContextManager.getString(R.string.lbl_payment_personalAccountNumber) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt,"PAN","") + "</justify><br>";
                printableReceipt += "<justify>" + ContextManager.getString(R.string.lbl_responseCode) + "<|>" + JsonHelper.getStringOrDefault(jsonReceipt,"responseCode","") + "</justify><br>";

                // A "signature" value of true appends a signature notice after extra blank lines.
                if (JsonHelper.getStringOrDefault(jsonReceipt,"signature","false").equals("true")) {
                    printableReceipt += "<br><br><br>";
                    printableReceipt += "<hr3>";
                    printableReceipt += "<center><bold>" + ContextManager.getString(R.string.lbl_paymentMethodDriver_signature_info) + "</bold><br></center>";
                }

            } catch (Exception exc) {
                AppLog.errorTagged("Speedy", "PaymentDriverEvronix.getPrintableText: error while generating the printable text" + exc.getClass().toString() + " "
                        + exc.getMessage());
                // A failure partway through keeps the text built so far and appends the exception
                // class and message.
                printableReceipt += exc.getClass().getName() + (exc.getMessage() == null ? "" : (" " + exc.getMessage())) + "<br>";
            }
        }

        return printableReceipt;
    }

    @Override
    public boolean isInstant() {
        // Depends only on the licensed payment feature.
        return LicenseManager.hasFeature(LicenseManager.Feature.PAYMENT);
    }

    @Override
    public boolean isAutoCompleting() {
        return false;
    }

    @Override
    public TransactionData getTransactionData(String jsonInput) {
        try {
            JSONObject jsonObject = new JSONObject(jsonInput);
            
            // Reads the terminal ID, date and PAN keys written by writeJsonReceipt; the other two
            // fields are filled with -1 and "-1".
            String terminalId = JsonHelper.getStringOrDefault(jsonObject, "terminalID", "");
            DateTime date = Utility.parseDateTime(JsonHelper.getStringOrDefault(jsonObject, "transactionDate", ""), Utility.ISO_DATE_TIME_FORMAT, false);
            String pan = JsonHelper.getStringOrDefault(jsonObject, "PAN", "");

            return new TransactionData(terminalId, date, -1, pan, "-1");
        } catch (Exception exc) {
            AppLog.errorWithThrowable("Speedy", "PaymentDriverZVT.getTransactionData: Could not parse transactionDataJSON.", exc);
            // Unparseable JSON gives null rather than partial data.
            return null;
        }
    }

    /**
     * Starts a thread that retries cancelling the terminal's current transaction and records a
     * protocol entry if every attempt fails.
     */
    private static void cancelLastTransaction(final TecsClient client, final Receipt receipt) {
        new Thread(new Runnable() {
            public void run() {
                TransactionResponse response;

                AppLog.debugTagged("Speedy", "PaymentDriverEvronix.cancelLastTransaction: pre TecsClient.getLastTransactionId");
                // The transaction ID is read once before retrying, and each attempt cancels that
                // same ID with the receipt's given amount.
                String transactionId = client.getTransactionId();
                AppLog.debugTagged("Speedy", "PaymentDriverEvronix.cancelLastTransaction: post TecsClient.getLastTransactionId");

                boolean isSuccess = false;
                // Up to 20 attempts; an exception counts as a failed attempt rather than ending
                // the loop.
                for (int i = 0; !isSuccess && i < 20; ++i) {
                    try {
                        AppLog.debugTagged("Speedy", "PaymentDriverEvronix.cancelLastTransaction pre TecsClient.cancel");
                        response = client.cancelTransaction(receipt.getAmountGivenValue(), transactionId);
                        AppLog.debugTagged("Speedy", "PaymentDriverEvronix.cancelLastTransaction post TecsClient.cancel concluded with:"
                                + response.getReceiptCustomer() + " " + response.getReceiptMerchant());

                        // stop retrying on approval or on the response codes 9002 / 0000
                        if (response.isApproved() || "9002".equals(response.getReceiptCustomer()) || "0000".equals(response.getReceiptCustomer())) {
                            isSuccess = true;
                        }
                    } catch (Exception exc) {
                        AppLog.warnWithThrowable("Speedy", "PaymentDriverEvronix.cancelLastTransaction: Failed.", exc);
                    }
                    // Each failed attempt, including the last, is followed by a 60-second pause,
                    // so the thread can run for about 20 minutes.
                    if (!isSuccess) {
                        Utility.sleepQuietly(60000L);
                    }
                }
                
                if (!isSuccess) {
                    AppLog.warnTagged("Speedy", "PaymentDriverEvronix.cancelLastTransaction ended without success for transactionId: " + transactionId);
                    // The failure is recorded against the receipt with the transaction ID and
                    // payment method filled into the $1 and $2 placeholders.
                    ProtocolEntry.insert3(RecordType.RECEIPT, receipt.getId(), receipt.getLabel(),
                            ContextManager.getString(R.string.txt_payment_cancelFailed).replace("$1", transactionId)
                            .replace("$2", receipt.getPaymentMethod())
                        );
                }
            }
        }).start();
    }
}
