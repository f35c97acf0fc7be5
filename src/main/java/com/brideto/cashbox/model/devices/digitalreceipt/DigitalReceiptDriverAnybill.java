package com.brideto.cashbox.model.devices.digitalreceipt;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.model.devices.printer.PrinterDriverPDF;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.core.AppLog;
import app.core.Notification2;
import app.core.NotificationManager2;
import app.devices.printing.ContextManager;
import app.devices.printing.EditionFlags;
import app.devices.printing.ReceiptStatus;
import app.codec2.ReceiptRecord;
import app.model.Certificate;
import app.model.Country;
import app.model.CurrencyCodes;
import app.model.PaymentMethod;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.ReceiptPositionDiscount;
import app.model.Setting;
import app.payment.driver.PaymentDriver;
import app.payment.driver.PaymentMethodType;
import app.util.BooleanCheck;
import app.util.FileHelper;
import app.util.ImageHelper;
import app.util.JsonHelper;
import app.util.Message;
import app.util.Utility;
import app.network.NetworkManager;
import app.network.NetworkRequest;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Digital receipt driver for the anybill vendor API.
 * Requests are processed asynchronously by a background worker thread.
 */
public class DigitalReceiptDriverAnybill extends DeviceDriver implements DigitalReceiptProvider {
    /**
     * Checks whether this driver is licensed.
     */
    public static final BooleanCheck AVAILABILITY = EditionFlags.networkFeatureCheck;

    /**
     * Key for the user name in the configuration.
     */
    public static final String CONFIG_KEY_USERNAME = "anybill:userName";

    /**
     * Key for the user's password in the configuration.
     */
    public static final String CONFIG_KEY_USERPASSWORD = "anybill:userPassword";

    /**
     * Key used to store and retrieve the store ID in the configuration.
     */
    public static final String CONFIG_KEY_STOREID = "anybill:storeId";

    private static final boolean SKIP_SERVER_FINGERPRINT_CHECKING = true;

    /**
     * Selects between the two client ids below. Being a compile-time constant, switching
     * environments needs a rebuild; the addresses of the environment are the settings
     * DIGITAL_RECEIPT_API_BASEURL, DIGITAL_RECEIPT_RECEIPT_BASEURL and DIGITAL_RECEIPT_TOKEN_URL.
     */
    private static final boolean useSandboxApi = false;

    private static final String API_URL_SANDBOX = "https://vendor.stg.anybill.de/api";
    private static final String CLIENT_ID_SANDBOX = "98fa92d6-c999-48ab-b57e-1caed880ce5b";
    private static final String GET_RECEIPT_URL_SANDBOX = "https://getmy.stg.anybill.de";
    private static final String CLIENT_ID_PRODUCTIVE = "ea0b6f71-f04e-4c3d-85eb-fd95f2b25a90";

    private static final String CLIENT_ID = useSandboxApi ? CLIENT_ID_SANDBOX : CLIENT_ID_PRODUCTIVE;
    /**
     * Only the bill scope also requests offline_access. The customer and store scopes are used
     * only by the self test.
     */
    private static final String OAUTH_SCOPE_BILL = "https://ad.anybill.de/vendor/bill offline_access";
    private static final String OAUTH_SCOPE_CUSTOMER = "https://ad.anybill.de/vendor/customer";
    private static final String OAUTH_SCOPE_STORE = "https://ad.anybill.de/vendor/store";
    private static final String BILL_ENDPOINT = "/v3/bill";
    private static final String CUSTOMER_ENDPOINT = "/v3/customer/activated";
    private static final String STORE_ENDPOINT = "/v3/store/";

    private final String userName;
    private final String userPassword;
    private final String storeId;
    /**
     * An AtomicReference lets concurrent callers create at most one running worker. shutdown()
     * clears it, so the next request starts a fresh thread.
     */
    private final AtomicReference<NetworkWorkerThread> workerThread = new AtomicReference<>(null);

    /**
     * A concurrent collection, because entries are added from worker-thread callbacks as well as
     * from the calling thread, and cleared from the notification callback.
     */
    private final Collection<String> failedReceipts = new ConcurrentLinkedDeque<>();
    /**
     * A fixed id per driver instance makes replace() update one notification instead of stacking a
     * new one per failed receipt.
     */
    private final String failedReceiptsNotificationUUID = UUID.randomUUID().toString();


    /**
     * Constructs and initializes a new {@code DigitalReceiptDriverAnybill} instance.
     * <p>
     *     This constructor parses the provided JSON configuration to initialize
     *     user credentials and store information.
     * </p>
     *
     * @param driverConfig the JSON configuration string containing the necessary
     *                     parameters (e.g., user name, password, store ID). If the
     *                     provided configuration is
     *                     invalid, default empty values are assigned.
     */
    public DigitalReceiptDriverAnybill(String driverConfig) {
        // If driverConfig does not parse as JSON, all three values fall back to empty strings. An
        // empty storeId then makes every request fail with the user-not-found error.
        super(driverConfig);
        String userNameIX = "";
        String userPasswordIX = "";
        // Left unassigned on purpose: both the try path and the catch path assign it before use.
        String storeIdIX;
        try {
            JSONObject configJ = new JSONObject(driverConfig);
            userNameIX = configJ.optString(CONFIG_KEY_USERNAME, "");
            userPasswordIX = configJ.optString(CONFIG_KEY_USERPASSWORD, "");
            storeIdIX = configJ.optString(CONFIG_KEY_STOREID, "");
        } catch (Exception e) {
            // the configuration holds the password, so it is not logged
            AppLog.warnTagged("Speedy",
                    "DigitalReceiptDriverAnybill.ctor: configuration invalid or no storeId set.");
            userNameIX = "";
            userPasswordIX = "";
            storeIdIX = "";
        }

        userName = userNameIX;
        userPassword = userPasswordIX;
        storeId = storeIdIX;
    }

    /**
     * Ensures that all prerequisites for processing a receipt are met.
     * <p>
     *     This includes validating the availability of the service, the presence of a store ID,
     *     and the ID, UUID and type of the provided receipt. If all are met, the worker thread is started.
     * </p>
     *
     * @param receipt the receipt to be processed; this object is used to validate the ID and UUID
     * @return a {@code Message} object with the status to report if the request must not be sent
     *         (an error, a warning for a missing UUID or an empty status for receipts of another type);
     *         null if the request can be sent.
     */
    private Message ensureRequestPrerequisites(Receipt receipt) {
        // The checks run in a fixed order: license, store id, receipt id and UUID, receipt type.
        // The first failing check decides the status. Only a receipt passing all four starts the
        // worker thread.
        if (!AVAILABILITY.check()) {
            AppLog.errorTagged("Speedy", "DigitalReceiptDriverAnybill.ensureRequestPrerequisites: not available.");
            return Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorNotLicensed);
        }

        if (storeId.isEmpty()) {
            AppLog.errorTagged("Speedy", "DigitalReceiptDriverAnybill.ensureRequestPrerequisites: no storeId set.");
            return Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorUserNotFound);
        }

        // An id of -1 or an empty UUID gives a warning without text rather than an error, so
        // pushReceipt() posts no notification for it.
        if (receipt.getId() == -1 || receipt.getReceiptUuid().isEmpty()) {
            AppLog.errorTagged("Speedy", "DigitalReceiptDriverAnybill.ensureRequestPrerequisites: no UUID set on receipt ID '" + receipt.getId() + "'.");
            return Message.newWarning();
        }
        // Receipts of any type other than 0 are not sent. They get an empty status, which callers
        // treat as "nothing to do", not as a failure.
        if (receipt.getReceiptType() != 0) {
            return Message.empty();
        }

        ensureWorkerThreadRunning();

        return null;
    }

    /**
     * Ensures that the worker thread is running.
     * If the worker thread is not initialized, it creates and starts a new instance
     * of {@link NetworkWorkerThread}. This method ensures that the thread
     * handles network requests using the provided user credentials and store ID.
     * The thread is started as a daemon to avoid blocking application termination.
     */
    private void ensureWorkerThreadRunning() {
        // Two callers may both see null and each build a thread. Only the compareAndSet winner
        // starts its thread, and the loser's instance is discarded unstarted.
        if (workerThread.get() == null) {
            NetworkWorkerThread t = new NetworkWorkerThread(userName, userPassword, storeId);
            if (workerThread.compareAndSet(null, t)) {
                // setDaemon() must come before start(). Thread rejects it on a started thread with
                // IllegalThreadStateException.
                t.setDaemon(true);
                t.start();
            }
        }
    }

    /**
     * Constructs the URL for a GetMyBill service endpoint based on the provided receipt UUID.
     * The constructed URL includes the base URL, the receipt UUID, and the predefined query parameter.
     *
     * @param receiptUuidParam the unique identifier (UUID) of the receipt for which the URL will be generated
     * @return the constructed URL string for the GetMyBill service
     */
    private static String getReceiptUrlInternal(String receiptUuidParam) {
        return Setting.DIGITAL_RECEIPT_RECEIPT_BASEURL.getValue() + "/" + receiptUuidParam + "?IsSGId=true";
    }

    /**
     * Posts an error notification if the provided status indicates an error.
     * Adds the error status and receipt number to a collection of failed receipts
     * and generates a notification containing the errors.
     *
     * This method checks whether the status represents an error, and if so, it updates
     * the notification list to reflect the failures.
     *
     * @param status      The {@code Message} object containing the status of the operation.
     *                    If the status indicates an error, the notification will be posted.
     * @param receiptNumberParam The receipt number associated with the failure, used to create a unique notification entry.
     */
    private void postPushErrorNotification(Message status, String receiptNumberParam) {
        // Only errors are collected. Warnings and empty statuses leave the notification unchanged.
        // Entries accumulate until the notification's callback clears the collection.
        if (status.isError()) {
            failedReceipts.add(receiptNumberParam + " - " + status.getText());
            StringBuilder sb = new StringBuilder();
            for (String s : failedReceipts) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(s);
            }
            // All failures since the last clear are joined by line breaks into the "$1"
            // placeholder. For example, failures of receipts 12 and 13 give two lines, "12 - text"
            // and "13 - text".
            String textIX = ContextManager.getString(R.string.lbl_digitalReceiptCreatedErrorNotification).replace("$1", sb.toString());
            Notification2 notification = new Notification2(
                    failedReceiptsNotificationUUID,
                    30,
                    false,
                    DateTime.now(),
                    R.drawable.report,
                    ContextManager.getString(R.string.lbl_digitalReceipt) + " " + getProviderName(ContextManager.getContext()),
                    textIX,
                    null,
                    0,
                    s -> failedReceipts.clear());
            NotificationManager2.getInstance().replace(notification);
        }
    }

    /**
     * Locale.equals() needs an exact match of language and country, so de_AT or fr_CA fall back to
     * the English logo.
     */
    public Bitmap getProviderLogo(Context context) {
        Locale loc = Locale.getDefault();
        String path;
        if (Locale.GERMANY.equals(loc)) {
            path = "file:///android_asset/digital_receipts/powered-by-anybill_de.png";
        } else if (Locale.FRANCE.equals(loc)) {
            path = "file:///android_asset/digital_receipts/powered-by-anybill_fr.png";
        } else {
            path = "file:///android_asset/digital_receipts/powered-by-anybill_en.png";
        }
        return ImageHelper.loadImage(context, path, -1, -1);
    }

    public CharSequence getProviderName(Context context) {
        return context.getText(R.string.lbl_digitalReceiptsProviderAnybill);
    }

    /**
     * Returns an empty string whenever the prerequisites fail and stores their status in
     * deviceStatus. On success it also starts the worker thread as a side effect.
     */
    @Override
    public String getReceiptUrl(Receipt receipt) {
        // Here the request URL is derived without contacting the server. For a UUID "u" it is the
        // receipt base URL followed by "/u?IsSGId=true".
        Message status = ensureRequestPrerequisites(receipt);
        if (status != null) {
            deviceStatus = status;
            return "";
        } else {
            return getReceiptUrlInternal(receipt.getReceiptUuid());
        }
    }

    public Bitmap getSmallProviderLogo(Context context) {
        return ImageHelper.loadImage(context, "file:///android_asset/digital_receipts/anybill_small.png", -1, -1);
    }

    /**
     * The result arrives later on the worker thread, which then overwrites deviceStatus. Problems
     * are logged but not shown as notifications.
     */
    @Override
    public void markPushedReceiptAsPrinted(Receipt receipt) {
        Message status = ensureRequestPrerequisites(receipt);
        if (status != null) {
            deviceStatus = status;
        } else {
            NetworkWorkerThread t = workerThread.get();
            if (t != null) {
                ResultCallback resultCallback = (s, receiptUuid) -> {
                    deviceStatus = s;
                    if (s.isProblem()) {
                        AppLog.errorTagged("Speedy", "DigitalReceiptDriverAnybill.markPushedReceiptAsPrinted: " + s.getText());
                    }
                };

                // addRequest() returns false when the worker is not running or its queue is full.
                // In both cases the request is dropped with a connection error.
                if (!t.addRequest(new Request(Request.OPERATION_MARK_PRINTED, receipt.getId(), false, resultCallback))) {
                    deviceStatus = Message.newError().setText(R.string.lbl_connection_error);
                }
            } else {
                AppLog.errorTagged("Speedy", "DigitalReceiptDriverAnybill.markPushedReceiptAsPrinted: " +
                        "failed to send request, worker thread was null.");
                deviceStatus = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
            }
        }
    }

    @Override
    public void markReceiptAsCanceled(Receipt receipt) {
        Message status = ensureRequestPrerequisites(receipt);
        if (status != null) {
            deviceStatus = status;
        } else {
            NetworkWorkerThread t = workerThread.get();
            if (t != null) {
                ResultCallback resultCallback = (s, receiptUuid) -> deviceStatus = s;

                if (!t.addRequest(new Request(Request.OPERATION_MARK_CANCELED, receipt.getId(), false, resultCallback))) {
                    deviceStatus = Message.newError().setText(R.string.lbl_connection_error);
                }
            } else {
                AppLog.errorTagged("Speedy", "DigitalReceiptDriverAnybill.markPushedReceiptAsPrinted: failed to send request, worker thread was null.");
                deviceStatus = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
            }
        }
    }

    /**
     * There is no receipt here, so the license and store id checks of ensureRequestPrerequisites()
     * are repeated inline. Every branch calls the callback exactly once, either synchronously or
     * later from the worker thread.
     */
    @Override
    public void performSelfTest(ResultCallback callbackParam) {
        if (!AVAILABILITY.check()) {
            AppLog.errorTagged("Speedy", "DigitalReceiptDriverAnybill.ensureRequestPrerequisites: not available.");
            deviceStatus = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorNotLicensed);
            callbackParam.onResult(deviceStatus, "");
        } else if (storeId.isEmpty()) {
            AppLog.errorTagged("Speedy", "DigitalReceiptDriverAnybill.performSelfTest: no storeId set.");
            deviceStatus = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorUserNotFound);
            callbackParam.onResult(deviceStatus, "");
        } else {
            ensureWorkerThreadRunning();
            NetworkWorkerThread t = workerThread.get();
            if (t != null) {
                ResultCallback resultCallback = (s, r) -> {
                    deviceStatus = s;
                    callbackParam.onResult(s, r);
                };
                // A self test carries no receipt. The id -1 is still looked up by run(), but
                // doSelfTestRequest() ignores the result.
                if (!t.addRequest(new Request(Request.OPERATION_SELF_TEST, -1, false, resultCallback))) {
                    deviceStatus = Message.newError().setText(R.string.lbl_connection_error);
                    callbackParam.onResult(deviceStatus, "");
                }
            } else {
                AppLog.errorTagged("Speedy", "DigitalReceiptDriverAnybill.performSelfTest: failed self test, worker thread was null.");
                deviceStatus = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
                callbackParam.onResult(deviceStatus, "");
            }
        }
    }

    /**
     * When prerequisites fail, the callback runs synchronously on the caller's thread. Otherwise
     * it runs later on the worker thread. A rejected enqueue reports through the callback but adds
     * no notification entry.
     */
    @Override
    public void pushReceipt(Receipt receipt, boolean isHospitalityBill, ResultCallback callbackParam) {
        Message status = ensureRequestPrerequisites(receipt);
        if (status != null) {
            deviceStatus = status;
            callbackParam.onResult(deviceStatus, receipt.getReceiptUuid());
            postPushErrorNotification(status, receipt.getReceiptNumber());
        } else {
            NetworkWorkerThread t = workerThread.get();
            if (t != null) {
                // The receipt number is captured now so that the callback can label a failure
                // without holding the receipt object.
                final String receiptNumberParam = receipt.getReceiptNumber();
                ResultCallback resultCallback = (s, r) -> {
                    deviceStatus = s;
                    callbackParam.onResult(s, r);
                    postPushErrorNotification(s, receiptNumberParam);
                };
                if (!t.addRequest(new Request(Request.OPERATION_SEND_PUSH, receipt.getId(), isHospitalityBill, resultCallback))) {
                    deviceStatus = Message.newError().setText(R.string.lbl_connection_error);
                    callbackParam.onResult(deviceStatus, receipt.getReceiptUuid());
                }
            } else {
                AppLog.errorTagged("Speedy", "DigitalReceiptDriverAnybill.pushReceipt: " +
                        "failed to push receipt with receiptUUid '" + receipt.getReceiptUuid() + "', worker thread was null.");
                deviceStatus = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
                callbackParam.onResult(deviceStatus, receipt.getReceiptUuid());
            }

        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // getAndSet(null) hands the thread to exactly one caller, so repeated or concurrent
        // shutdowns terminate it only once.
        NetworkWorkerThread t = workerThread.getAndSet(null);
        if (t != null) {
            t.terminate();
        }
    }

    /**
     * Holds the receipt id rather than the receipt, so the worker reloads it when the request is
     * processed. Instances are immutable once queued.
     */
    private static class Request {
        public static final int OPERATION_SEND_PUSH = 1;
        public static final int OPERATION_MARK_CANCELED = 2;
        public static final int OPERATION_MARK_PRINTED = 3;
        public static final int OPERATION_SELF_TEST = 10;

        public final int operation;
        public final long receiptId;
        public final boolean hospitalityBill;
        public final ResultCallback callback;

        private Request(int operationParam, long receiptIdParam, boolean isHospitalityBill, ResultCallback callbackParam) {
            operation = operationParam;
            receiptId = receiptIdParam;
            hospitalityBill = isHospitalityBill;
            callback = callbackParam;
        }
    }


    private static class NetworkWorkerThread extends Thread {
        private final BlockingQueue requestQueue;
        private final AtomicBoolean running;
        /**
         * Tokens are cached per OAuth scope. This map is touched only through getAccessToken(),
         * which runs only from run() on this thread, so a plain HashMap is used.
         */
        private final Map<String, OAuth2Helper.Token> accessTokens;

        private final String userName;
        private final String userPassword;
        private final String storeId;

        private NetworkWorkerThread(String userName, String userPassword, String storeId) {
            // Bounded to 20 pending requests. When it is full, offer() fails immediately instead
            // of blocking the caller.
            requestQueue = new LinkedBlockingQueue(20);
            // Starts false so that addRequest() rejects requests until start() has run.
            running = new AtomicBoolean(false);
            accessTokens = new java.util.HashMap<>();

            this.userName = userName;
            this.userPassword = userPassword;
            this.storeId = storeId;
        }

        /**
         * Builds a JSON object representing a bill based on the provided receipt and associated parameters.
         * <p>
         * This method constructs a comprehensive bill JSON structure, including:
         * <ul>
         *   <li>Store information where the receipt was printed.</li>
         *   <li>Basic metadata about the receipt.</li>
         *   <li>Cash register details with unique identifiers and version.</li>
         *   <li>Header information containing receipt identification and dates.</li>
         *   <li>Financial data, including payment types, VAT amounts, and line items.</li>
         *   <li>Security details about fiscalization as per the receipt signature.</li>
         *   <li>Optional additional receipts, such as a PDF version of the receipt.</li>
         *   <li>An extension containing metadata about the bill itself.</li>
         * </ul>
         *
         * @param r          The {@link Receipt} object containing all the transaction data.
         * @param hospitalityBill Whether the bill is sent as a hospitality bill.
         * @param storeId    The unique identifier of the store where the receipt was printed.
         * @return A JSON object in the {@code JSONObject} format representing the constructed bill.
         * @throws JSONException If an error occurs while creating the JSON structure.
         */
        private static JSONObject buildBillJson(Receipt r, boolean hospitalityBill, String storeId) throws JSONException {
            JSONObject req = new JSONObject();
            // Every value passed through truncate() must be non-null, or building the bill throws
            // and the push ends as an internal error.
            req.put("storeId", truncate(36, storeId));

            JSONObject bill = new JSONObject();

            Country country = Country.fromCode(Setting.COUNTRY.getValue());
            // An unrecognized country is sent as "DE".
            bill.put("countryCode", country == Country.OTHER ? "DE" : country.getCode());
            // The receipt UUID is the bill id on the server. The cancel, printed and receipt URL
            // paths address the bill by the same UUID, and a second push of it returns 409.
            bill.put("id", r.getReceiptUuid());

            JSONObject cashRegister = new JSONObject();
            cashRegister.put("serialNumber", truncate(256, Setting.APP_UUID.getValue()));
            cashRegister.put("number", Setting.CASHBOX_ID.getValue());
            cashRegister.put("version", "4.3.40");
            bill.put("cashRegister", cashRegister);

            JSONObject head = new JSONObject();
            // The head id is the local database id written as a decimal string.
            head.put("id", truncate(128, Long.toString(r.getId())));
            head.put("number", truncate(128, r.getReceiptNumber()));
            head.put("date", Utility.formatDateTime(r.getDateTime(), ISODateTimeFormat.dateTimeNoMillis()));
            bill.put("head", head);

            JSONObject data = new JSONObject();
            data.put("currency", CurrencyCodes.toIsoCurrency(Setting.CURRENCY.getValue(), true));
            // Rounded to 2 decimals, while the discount extension below keeps 5. For example,
            // 12.345678 becomes 12.35 here and 12.34568 there.
            data.put("fullAmountInclVat", Utility.roundDouble(r.getAmountSumNetValue(), 2));

            // The payment driver is chosen from the receipt signature, and the same string is then
            // parsed for transaction data. A null result leads to the Miscellaneous payment type.
            PaymentDriver.TransactionData tData = PaymentMethodType.fromConfig(r.getSignature()).getDriver().getTransactionData(r.getSignature());
            data.put("paymentTypes", buildPaymentTypesJson(r, tData));
            data.put("vatAmounts", buildVatAmountsJson(r));
            data.put("lines", buildLinesJson(r));

            JSONObject discountExt = new JSONObject();
            discountExt.put("discounts", buildDiscountsJson(r));
            // Computed as the sum of the two getters. For example, 18.00 and 2.00 give 20.00.
            discountExt.put("fullAmountInclVatBeforeDiscounts", Utility.roundDouble(r.getAmountSumNetValue() + r.getAmountSumGross(), 5));
            discountExt.put("tip", Utility.roundDouble(r.getAmountTipValue(), 5));
            data.put("extension:anybill", discountExt);
            bill.put("data", data);

            JSONObject security = buildSecurityJson(r);
            bill.put("security", security);

            JSONObject misc = new JSONObject();
            misc.put("footerText", truncate(4096, Setting.FOOTER_TEXT.getValue()));
            // The PDF is rendered synchronously on the worker thread. If rendering fails, an empty
            // additionalReceipts array is still sent.
            String receiptPDF = createReceiptPdf(r);
            JSONArray additionalReceipts = new JSONArray();
            if (!receiptPDF.isEmpty()) {
                JSONObject pdfReceiptContainer = new JSONObject();
                pdfReceiptContainer.put("type", "BasicReceipt");
                pdfReceiptContainer.put("contentType", truncate(40, "application/pdf"));
                pdfReceiptContainer.put("content", receiptPDF);
                pdfReceiptContainer.put("isPrimaryReceipt", true);
                pdfReceiptContainer.put("isPrintBuffer", false);
                additionalReceipts.put(pdfReceiptContainer);
            }
            misc.put("additionalReceipts", additionalReceipts);
            JSONObject extension = new JSONObject();
            extension.put("isHospitalityBill", hospitalityBill);
            misc.put("extension:anybill", extension);
            bill.put("misc", misc);

            req.put("bill", bill);
            return req;
        }

        /**
         * Builds a JSON array representing discounts applied to the given receipt's positions.
         * <p>
         * This method collects discounts from all {@link ReceiptPosition} entries in the specified {@link Receipt},
         * filters them uniquely by their IDs, and formats them into a JSON array. Each discount entry includes:
         * - Discount ID and name.
         * - Discount value and type (percentage).
         * - VAT details, including the percentage, gross, net, and VAT amounts.
         * - Total amount inclusive of VAT.
         * </p>
         *
         * @param r the {@link Receipt} object containing the positions and their associated discounts
         * @return a {@link JSONArray} containing the formatted JSON representation of all discounts
         * @throws JSONException if an error occurs during the creation or manipulation of the JSON objects/arrays
         */
        private static JSONArray buildDiscountsJson(Receipt r) throws JSONException {
            // Keyed by discount id, so a discount shared by several positions appears once, and
            // the last one seen wins. HashMap order makes the array order unspecified. Positions
            // of every status are included, unlike buildLinesJson().
            Map<Long, ReceiptPositionDiscount> discounts = new HashMap<>();
            for (ReceiptPosition p : r.getPositions()) {
                for (ReceiptPositionDiscount d : p.getDiscounts()) {
                    discounts.put(d.getId(), d);
                }
            }
            JSONArray discountLines = new JSONArray();
            for (ReceiptPositionDiscount d : discounts.values()) {
                JSONObject discountJ = new JSONObject();
                discountJ.put("id", truncate(64, Long.toString(d.getId())));
                discountJ.put("name", truncate(64, d.getText()));
                discountJ.put("value", Utility.roundDouble(d.getPercentage(), 2));
                discountJ.put("type", "Percentage");

                JSONArray vatAmounts = new JSONArray();
                JSONObject vatAmount = new JSONObject();
                vatAmount.put("percentage", Utility.roundDouble(d.getTaxPercentage(), 2));
                vatAmount.put("inclVat", Utility.roundDouble(d.getGrossAmount(), 5));
                vatAmount.put("exclVat", Utility.roundDouble(d.getBaseAmount(), 5));
                // VAT is derived as gross minus base. For example, 11.90 - 10.00 = 1.90.
                vatAmount.put("vat", Utility.roundDouble(d.getGrossAmount() - d.getBaseAmount(), 5));
                vatAmounts.put(vatAmount);

                discountJ.put("vatAmounts", vatAmounts);
                discountJ.put("fullAmountInclVat", Utility.roundDouble(d.getGrossAmount(), 2));
                discountLines.put(discountJ);
            }
            return discountLines;
        }

        /**
         * Constructs a JSON object representing a receipt line item based on the given {@link ReceiptPosition}.
         * <p>
         * This method assembles a detailed JSON structure for a receipt line item, including its text, additional
         * information, vat amounts, item details, and extension properties. The structure includes values for
         * vat percentages, gross and net totals, discount details, and product-specific metadata.
         * </p>
         *
         * @param p the {@link ReceiptPosition} containing the data to build the JSON object
         * @return a JSON object representing the receipt line item
         * @throws JSONException if an error occurs during the creation of the JSON object
         */
        private static JSONObject buildLineJson(ReceiptPosition p) throws JSONException {
            JSONObject lineJ = new JSONObject();
            lineJ.put("text", truncate(100, p.getPosTextShort()));
            // The memo limit here is 1028 characters, while text lines use 512.
            lineJ.put("additionalText", truncate(1028, p.getMemoText()));

            JSONArray vatAmounts = new JSONArray();
            JSONObject vatAmount = new JSONObject();
            vatAmount.put("percentage", Utility.roundDouble(p.getTaxPercentage(), 2));
            vatAmount.put("inclVat", Utility.roundDouble(p.getTotalGross(), 5));
            vatAmount.put("exclVat", Utility.roundDouble(p.getNetTotal(), 5));
            vatAmount.put("vat", Utility.roundDouble(p.getTotalTax(), 5));
            vatAmounts.put(vatAmount);

            lineJ.put("vatAmounts", vatAmounts);
            lineJ.put("fullAmountInclVat", Utility.roundDouble(p.getTotalGross(), 5));

            Product product = p.getProduct();
            JSONObject itemJ = new JSONObject();
            // Without a product number, the product's database id is sent instead. Otherwise only
            // the first line is used, so a non-empty number must yield at least one line.
            if (product.getProductNumber().isEmpty()) {
                itemJ.put("number", truncate(50, Long.toString(product.getId())));
            } else {
                itemJ.put("number", truncate(50, product.getProductNumberLines()[0]));
            }
            itemJ.put("quantity", Utility.roundDouble(p.getQuantity(), 5));
            itemJ.put("pricePerUnit", Utility.roundDouble(p.getSalesPriceGross(), 5));

            JSONObject itemExtJ = new JSONObject();
            itemExtJ.put("customQuantityMeasure", p.getQuantityUnit());
            itemJ.put("extension:anybill", itemExtJ);

            lineJ.put("item", itemJ);

            JSONObject extensionJ = new JSONObject();
            extensionJ.put("sequenceNumber", p.getId());
            extensionJ.put("fullAmountInclVatBeforeDiscounts", Utility.roundDouble(p.getGrossAfterDiscount(false), 5));
            JSONArray discounts = new JSONArray();
            for (ReceiptPositionDiscount discount : p.getDiscounts()) {
                JSONObject discountJ = new JSONObject();
                discountJ.put("discountId", discount.getId());

                JSONArray discountVatAmounts = new JSONArray();
                JSONObject discountVatAmount = new JSONObject();
                discountVatAmount.put("percentage", Utility.roundDouble(discount.getTaxPercentage(), 2));
                discountVatAmount.put("inclVat", Utility.roundDouble(discount.getGrossAmount(), 5));
                discountVatAmount.put("exclVat", Utility.roundDouble(discount.getBaseAmount(), 5));
                discountVatAmount.put("vat", Utility.roundDouble(discount.getGrossAmount() - discount.getBaseAmount(), 5));
                discountVatAmounts.put(discountVatAmount);

                discountJ.put("vatAmounts", discountVatAmounts);
                discountJ.put("fullAmountInclVat", Utility.roundDouble(discount.getGrossAmount(), 5));
                discounts.put(discountJ);
            }

            extensionJ.put("discounts", discounts);
            // The key is added only for negative quantities. Other lines omit it rather than
            // sending false.
            if(p.getQuantity() < 0) {
                extensionJ.put("isReturn", true);
            }
            extensionJ.put("type", "Default");
            lineJ.put("extension:anybill", extensionJ);

            return lineJ;
        }

        /**
         * Builds a JSON array representing all valid line items from the given receipt.
         * <p>
         * This method iterates through all positions in the provided receipt and skips those
         * that are canceled or deleted. Positions of type 3 are converted using
         * {@link #buildTextLineJson(ReceiptPosition)}, all others using {@link #buildLineJson(ReceiptPosition)}.
         * </p>
         *
         * @param r the {@link Receipt} object containing the positions to process
         * @return a {@link JSONArray} containing the JSON representations of all valid receipt line items
         * @throws JSONException if an error occurs during JSON construction
         * @see #buildLineJson(ReceiptPosition)
         */
        private static JSONArray buildLinesJson(Receipt r) throws JSONException {
            JSONArray lines = new JSONArray();
            for (ReceiptPosition p : r.getPositions()) {
                // Canceled and deleted positions are left out of the lines, but
                // buildVatAmountsJson() and buildDiscountsJson() still iterate them.
                if (p.getStatus() != ReceiptStatus.CANCELED && p.getStatus() != ReceiptStatus.DELETED) { //if item is not canceled/ deleted
                    // Position type 3 is sent as a text line without amounts or item data.
                    if (p.getPosType() != 3) { //if it is not a text line
                        lines.put(buildLineJson(p));
                    } else {
                        lines.put(buildTextLineJson(p));
                    }
                }
            }
            return lines;
        }

        /**
         * Builds a JSON array representing payment types for a given {@link Receipt}.
         * <p>
         * This method creates a structured JSON object to represent the payment details of a receipt, including:
         * <ul>
         *   <li>Name of the payment method.</li>
         *   <li>Amount given for the payment.</li>
         *   <li>Payment type, which can be cash, card payment, or miscellaneous, with relevant details specific to the type.</li>
         * </ul>
         * If the payment method is not a cash method and transaction data is provided, the payment details will include the terminal information,
         * timestamp, trace number, PAN, and card sequence number.
         * </p>
         *
         * @param r         the {@link Receipt} containing the payment information
         * @param tData the {@link PaymentDriver.TransactionData} containing the transaction details of the payment, if applicable
         * @return a {@link JSONArray} containing the JSON representation of the payment type(s)
         * @throws JSONException if an error occurs during the creation of the JSON objects
         */
        private static JSONArray buildPaymentTypesJson(Receipt r, PaymentDriver.TransactionData tData) throws JSONException {
            JSONArray paymentTypes = new JSONArray();
            JSONObject paymentType = new JSONObject();
            // Exactly one payment entry is always built, carrying the receipt's single payment
            // method.
            paymentType.put("name", truncate(50, r.getPaymentMethodOrDefault(true)));
            paymentType.put("amount", Utility.roundDouble(r.getAmountGivenValue(), 2));
            JSONObject paymentTypeEx = new JSONObject();
            String paymentTypeEnum;
            // The cash check comes first, so a cash method is sent as Cash even when transaction
            // data exists.
            if (PaymentMethod.findByName(r.getPaymentMethod(), false).isCashMethod()) {
                JSONObject paymentDetails = new JSONObject();
                // Unlike "amount" above, these values are not rounded.
                paymentDetails.put("amountGiven", r.getAmountGivenValue());
                paymentDetails.put("amountReturned", r.getAmountChange());
                paymentTypeEx.put("paymentDetails", paymentDetails);
                paymentTypeEnum = "Cash";
            } else if (tData != null) {
                JSONObject paymentDetails = new JSONObject();
                paymentDetails.put("terminalId", truncate(30, tData.getTerminalId()));
                paymentDetails.put("terminalDateTime", Utility.formatDateTime(tData.getTimestamp(), ISODateTimeFormat.dateTimeNoMillis()));
                paymentDetails.put("traceNumber", tData.getIndex());
                paymentDetails.put("cardPan", truncate(23, tData.getPan()));
                paymentDetails.put("cardSequenceNumber", tData.getExtra());
                paymentTypeEx.put("paymentDetails", paymentDetails);
                paymentTypeEnum = "CardPayment";
            } else {
                paymentTypeEnum = "Miscellaneous";
            }
            paymentTypeEx.put("type", paymentTypeEnum);
            paymentType.put("extension:anybill", paymentTypeEx);
            paymentTypes.put(paymentType);
            return paymentTypes;
        }

        /**
         * Generates a PDF representation of the provided receipt and encodes it into a Base64 string.
         * <p>
         * This method creates a local PDF file in the application's cache directory for the given receipt,
         * converts it to a Base64-encoded string, and returns the result. If any errors occur during the process,
         * an empty string is returned.
         * </p>
         *
         * @param receipt the {@link Receipt} object containing the data to be rendered into the PDF
         * @return a Base64-encoded string of the generated PDF or an empty string if an error occurs
         */
        private static String createReceiptPdf(Receipt receipt) {
            // The file name depends only on the receipt id, so repeated pushes of one receipt
            // reuse it. This method does not delete it.
            File tempFile = new File(ContextManager.getApplicationContext().getCacheDir(), FileHelper.sanitizeFileName("receipt_" + receipt.getId()) + ".pdf");
            PrinterDriverPDF.PrintConfig printConfig = new PrinterDriverPDF.PrintConfig();
            printConfig.type = "file";
            printConfig.directory = tempFile.getParent();
            printConfig.fileName = tempFile.getName();

            // An open receipt is printed with the open-sales flag.
            boolean printOpenSalesReceipt = receipt.getStatusValue() == ReceiptStatus.OPEN;
            PrintManager.printToPdf(receipt, printOpenSalesReceipt, printConfig, false);

            // Success is read from the manager's last status, which must belong to the printToPdf
            // call just made.
            Message status = PrintManager.getLastStatus();
            if (status.isSuccess()) {
                try (FileInputStream fis = new FileInputStream(tempFile)) {
                    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        int nRead;
                        byte[] data = new byte[1024];
                        while ((nRead = fis.read(data, 0, data.length)) != -1) {
                            bos.write(data, 0, nRead);
                        }

                        bos.flush();
                        return Utility.base64Encode(bos.toByteArray(), false);
                    }
                } catch (Exception ex) {
                    AppLog.errorTagged("Speedy", "DigitalReceiptDriverAnybill.NetworkWorkerThread.createReceiptPdf: " +
                            "Could not create PDF file. " + ex.getClass() + " " + ex.getMessage());
                }
            } else {
                AppLog.errorTagged("Speedy", "DigitalReceiptDriverAnybill.NetworkWorkerThread.createReceiptPdf: " +
                        "Could not create PDF file. " + status.getText());
            }
            return "";
        }

        /**
         * Builds a JSON object representing the security details of a given receipt.
         * <p>
         * This method creates a {@link JSONObject} containing fiscalization details based on the country code
         * and additional metadata. The constructed object includes:
         * <ul>
         *   <li>Failure status and required properties.</li>
         *   <li>Fiscalization details for Germany (Tse type) and Austria (Rksv type).</li>
         *   <li>Additional information such as serial number, signatures, certificates, and timestamps.</li>
         *   <li>Encoded QR data for point of sale inspection.</li>
         * </ul>
         * </p>
         * <p>
         * In cases of exceptions during the assembly of the fiscalization information, a logging message is
         * recorded, and the {@code failure} boolean is set to {@code true}.
         * </p>
         *
         * @param receipt the {@link Receipt} object containing all necessary data for the security JSON
         * @return a {@link JSONObject} representing the security details
         * @throws JSONException if there is an issue creating the JSON structure
         */
        private static JSONObject buildSecurityJson(Receipt receipt) throws JSONException {
            // A signature status of 101 marks failure from the start, so no German TSE data is
            // assembled.
            boolean failure = receipt.getSignatureStatus() == 101;
            boolean required = false;

            Country country = Country.fromCode(Setting.COUNTRY.getValue());
            JSONObject security = new JSONObject();

            JSONObject fiscalization = new JSONObject();
            // For Germany, fiscalization is always required. If any signature field is missing,
            // getString() throws, failure is set, and the partly filled object is still sent.
            if (country == Country.GERMANY) {
                required = true;
                fiscalization.put("type", "Tse");

                if (!failure) {
                    try {
                        Certificate c = receipt.getCertificate();
                        JSONObject certificateSignature = new JSONObject(receipt.getCertificateSignature());
                        JSONObject tseCertJ = new JSONObject(c.getCertificate());

                        String serialNumber = c.getCardSerialNumber();
                        String signatureAlgorithm = certificateSignature.getString("signatureAlgorithm");
                        String certificateStr = tseCertJ.getString("certificateBase64");
                        String timestampStart = certificateSignature.getString("startTimestamp");
                        String timestampEnd = certificateSignature.getString("finishTimestamp");
                        String transactionNumber = certificateSignature.getString("transactionNumber");
                        String signatureNumber = certificateSignature.getString("signatureCounter");
                        String signature = certificateSignature.getString("signature");

                        fiscalization.put("serialNumber", truncate(64, serialNumber));
                        fiscalization.put("signatureAlgorithm", signatureAlgorithm);
                        fiscalization.put("logTimeFormat", truncate(100, "unixTime"));
                        fiscalization.put("certificate", truncate(10000, certificateStr));
                        fiscalization.put("timestampStart", timestampStart);
                        fiscalization.put("timestampEnd", timestampEnd);
                        fiscalization.put("transactionNumber", transactionNumber);
                        fiscalization.put("signatureNumber", signatureNumber);
                        fiscalization.put("signature", signature);

                        JSONObject extJ = new JSONObject();
                        extJ.put("posInspectionQrData", receipt.getCodeText(Receipt.ReceiptCodeType.QRCODE));
                        fiscalization.put("extension:anybill", extJ);
                    } catch (Exception ex) {
                        AppLog.errorTagged("Speedy",
                                "DigitalReceiptDriverAnybill.NetworkWorkerThread.createSecurityObject: " +
                                "Could not assemble TSE information. " + ex.getClass() + " " + ex.getMessage());
                        failure = true;
                    }
                } else {
                    failure = true;
                }
            } else if (country == Country.AUSTRIA) {
                // For Austria, fiscalization is required unless the signature status is -1. Other
                // countries send no fiscalization object, and required is false.
                required = receipt.getSignatureStatus() != -1;
                fiscalization.put("type", "Rksv");

                if (!failure && required) {
                    try {
                        fiscalization.put("posInspectionQrData", truncate(1024, receipt.getCodeText(Receipt.ReceiptCodeType.QRCODE)));
                        ReceiptRecord record = ReceiptRecord.parse(receipt.getCertificateSignature());
                        // The transaction number is omitted when the signature record cannot be
                        // parsed.
                        if (record != null) {
                            fiscalization.put("transactionNumber", record.sequenceNumber);
                        }

                        JSONObject kassenId = new JSONObject();
                        kassenId.put("displayName", "Kassen-ID");
                        kassenId.put("value", receipt.getCashboxId());
                        JSONObject additionalData = new JSONObject();
                        additionalData.put("kassen-ID", kassenId);

                        fiscalization.put("additionalData", additionalData);
                    } catch (Exception ex) {
                        AppLog.errorTagged("Speedy",
                                "DigitalReceiptDriverAnybill.NetworkWorkerThread.createSecurityObject: " +
                                "Could not assemble RKSV information. " + ex.getClass() + " " + ex.getMessage());
                        failure = true;
                    }
                }
            }
            // The extension always carries both flags, even when no fiscalization object is
            // attached.
            if (required) {
                security.put("fiscalization", fiscalization);
            }

            JSONObject securityExt = new JSONObject();
            securityExt.put("failure", failure);
            securityExt.put("required", required);
            security.put("extension:anybill", securityExt);
            return security;
        }

        /**
         * Builds a JSON object representing a text line for a receipt based on the given {@link ReceiptPosition}.
         * <p>
         * This method creates a structured JSON object with the following fields:
         * <ul>
         *   <li>Text description (truncated to 100 characters).</li>
         *   <li>Additional text memo (truncated to 512 characters).</li>
         *   <li>Sequence number from the provided position.</li>
         *   <li>Type, always set to "Text".</li>
         * </ul>
         * </p>
         *
         * @param p the {@link ReceiptPosition} from which data is used to construct the JSON
         * @return a {@link JSONObject} representing the text line
         * @throws JSONException if an error occurs during the construction of the JSON object
         */
        private static JSONObject buildTextLineJson(ReceiptPosition p) throws JSONException {
            JSONObject lineJ = new JSONObject();
            lineJ.put("text", truncate(100, p.getPosTextShort()));
            lineJ.put("additionalText", truncate(512, p.getMemoText()));

            JSONObject extensionJ = new JSONObject();
            extensionJ.put("sequenceNumber", p.getId());
            extensionJ.put("type", "Text");
            lineJ.put("extension:anybill", extensionJ);
            return lineJ;
        }

        /**
         * Builds a JSON array representing the VAT amounts for a given receipt.
         * <p>
         * The method groups VAT amounts by the VAT percentage, aggregates gross, net, and VAT amounts for each group,
         * and returns a structured JSON array with the following details for each VAT percentage:
         * <ul>
         *   <li>VAT percentage (e.g., 19%, 7%).</li>
         *   <li>Total amount including VAT (inclVat).</li>
         *   <li>Total amount excluding VAT (exclVat).</li>
         *   <li>Total VAT (vat).</li>
         * </ul>
         *
         * @param r the {@link Receipt} containing the positions and their VAT details
         * @return a {@link JSONArray} containing JSON objects for each VAT percentage and its associated amounts
         * @throws JSONException if an error occurs during the creation of the JSON objects
         */
        private static JSONArray buildVatAmountsJson(Receipt r) throws JSONException {
            // The three maps are always filled with the same keys in the same loop.
            Map<Double, Double> grossByVat = new HashMap<>();
            Map<Double, Double> netByVat = new HashMap<>();
            Map<Double, Double> vatByVat = new HashMap<>();

            JSONArray vatAmounts = new JSONArray();

            for (ReceiptPosition p : r.getPositions()) {
                // Positions are grouped by the percentage rounded to 2 decimals, so 19.0 and
                // 19.001 share one entry. Sums are rounded only at the end, so gross values of
                // 11.90 and 5.95 at 19% give inclVat 17.85. Text lines and canceled positions are
                // included too.
                double vatPerc = Utility.roundDouble(p.getTaxPercentage(), 2);

                Double grossAggregate = grossByVat.get(vatPerc);
                if (grossAggregate == null) {
                    grossAggregate = 0d;
                }
                grossAggregate += p.getTotalGross();
                grossByVat.put(vatPerc, grossAggregate);

                Double netAggregate = netByVat.get(vatPerc);
                if (netAggregate == null) {
                    netAggregate = 0d;
                }
                netAggregate += p.getNetTotal();
                netByVat.put(vatPerc, netAggregate);

                Double vatAggregate = vatByVat.get(vatPerc);
                if (vatAggregate == null) {
                    vatAggregate = 0d;
                }
                vatAggregate += p.getTotalTax();
                vatByVat.put(vatPerc, vatAggregate);
            }

            for (Map.Entry<Double, Double> entry : vatByVat.entrySet()) {
                Double vat = entry.getKey();
                JSONObject vatAmount = new JSONObject();
                vatAmount.put("percentage", vat);

                Double grossAggregate = grossByVat.get(vat);
                if (grossAggregate == null) {
                    grossAggregate = 0d;
                }
                vatAmount.put("inclVat", Utility.roundDouble(grossAggregate, 2));

                Double netAggregate = netByVat.get(vat);
                if (netAggregate == null) {
                    netAggregate = 0d;
                }
                vatAmount.put("exclVat", Utility.roundDouble(netAggregate, 2));

                Double vatAggregate = entry.getValue();
                if (vatAggregate == null) {
                    vatAggregate = 0d;
                }
                vatAmount.put("vat", Utility.roundDouble(vatAggregate, 2));
                vatAmounts.put(vatAmount);
            }

            return vatAmounts;
        }

        /**
         * Performs a mark-as-canceled request to the server for a specified receipt.
         * <p>
         * This method obtains an access token, constructs the appropriate HTTP DELETE request,
         * and sends it to the server to mark the receipt as canceled. It handles various response codes
         * and errors during the process, invoking the callback with the appropriate status.
         * </p>
         *
         * @param receipt  the {@link Receipt} to be marked as canceled; this method uses its UUID to build the request
         * @param cb the {@link DigitalReceiptProvider.ResultCallback} to handle the result of the request; it will be invoked
         *                  with a status message indicating success or failure and the receipt UUID
         */
        private void doMarkCanceledRequest(Receipt receipt, DigitalReceiptProvider.ResultCallback cb) {
            // Every path of this method invokes the callback exactly once: with the mapped HTTP
            // status, an internal error on exception, or the token failure status.
            OAuth2Helper.Result tRes = getAccessToken(OAUTH_SCOPE_BILL);
            if (tRes.statusCode == 0 && tRes.token != null) {
                try {
                    String receiptUuid = receipt.getReceiptUuid();
                    Uri uri = Uri.parse(Setting.DIGITAL_RECEIPT_API_BASEURL.getValue() + BILL_ENDPOINT + "/" + receiptUuid);

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", OAuth2Helper.formatToken(tRes.token));
                    // Trust for the host is configured before each request, with no fingerprint
                    // supplied.
                    NetworkManager.getInstance().configureTrust(uri.getHost(), null, SKIP_SERVER_FINGERPRINT_CHECKING);

                    String responseBody;
                    Message status;

                    NetworkRequest req = new NetworkRequest();
                    //Send request
                    responseBody = req.requestSyncFull(uri.toString(), StandardCharsets.UTF_8.name(), "",
                            headers, false, "DELETE");

                    int result = req.getResponseCode();
                    // Only 204 counts as success for the DELETE. Any other 2xx code falls through
                    // to the generic error branch.
                    if (result == 204) {
                        status = Message.empty();
                    } else if (result == java.net.HttpURLConnection.HTTP_UNAUTHORIZED || result == java.net.HttpURLConnection.HTTP_FORBIDDEN) {
                        AppLog.errorTagged("Speedy",
                                "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkCanceledRequest: " +
                                        "request failed, access token or vendor API user not authorized. " + responseBody);
                        status = Message.newError().setText(R.string.txt_oAuthErrorUnauthorized);
                    } else if (result == 404) {
                        AppLog.errorTagged("Speedy",
                                "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkCanceledRequest: " +
                                        "request failed, receipt UUID was not found on server. " + responseBody);
                        status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorReceiptNotFound);
                    } else if (result == 444) {
                        status = Message.newError().setText(R.string.lbl_services_http_444);
                    } else if (result == 503) {
                        AppLog.errorTagged("Speedy",
                                "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkCanceledRequest: " +
                                        "request failed with code 503, probably due to incorrect certificate fingerprint.");
                        status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
                    } else {
                        AppLog.errorTagged("Speedy",
                                "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkCanceledRequest: " +
                                        "request failed with status " + result + ". " + responseBody);
                        status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal).appendNewline().
                                appendText(result + " " + responseBody);
                    }

                    cb.onResult(status, receiptUuid);
                } catch (Exception ex) {
                    AppLog.errorTagged("Speedy",
                            "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkCanceledRequest: " +
                                    "error sending DELETE request. " + ex.getClass() + " " + ex.getMessage());
                    cb.onResult(Message.newError().appendResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal), receipt.getReceiptUuid());
                }
            } else {
                cb.onResult(tRes.status, receipt.getReceiptUuid());
            }
        }

        /**
         * Executes a request to mark the specified receipt as "printed" via the remote vendor API.
         * This method handles authentication, constructs the request, and processes the response.
         * Returns the result defined by an instance of {@link DigitalReceiptProvider.ResultCallback}.
         *
         * @param receiptParam The receipt to be marked as printed.
         * @param callback The callback that gets invoked with the result status, providing information
         *                 about the operation's success or failure.
         */
        private void doMarkPrintedRequest(Receipt receiptParam, DigitalReceiptProvider.ResultCallback callback) {
            OAuth2Helper.Result tRes = getAccessToken(OAUTH_SCOPE_BILL);
            if (tRes.statusCode == 0 && tRes.token != null) {
                try {
                    String receiptUuid = receiptParam.getReceiptUuid();
                    Uri uri = Uri.parse(Setting.DIGITAL_RECEIPT_API_BASEURL.getValue() + BILL_ENDPOINT + "/" + receiptUuid + "/printed");

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", OAuth2Helper.formatToken(tRes.token));
                    NetworkManager.getInstance().configureTrust(uri.getHost(), null, SKIP_SERVER_FINGERPRINT_CHECKING);

                    String responseBody;
                    Message status;

                    NetworkRequest req = new NetworkRequest();
                    //Send request
                    responseBody = req.requestSyncFull(uri.toString(), StandardCharsets.UTF_8.name(), "",
                            headers, false, "POST");

                    int result = req.getResponseCode();
                    // Only 200 counts as success for the printed request. A 204 would be reported
                    // as an error with its code appended.
                    if (result == java.net.HttpURLConnection.HTTP_OK) {
                        status = Message.empty();
                    } else if (result == java.net.HttpURLConnection.HTTP_UNAUTHORIZED || result == java.net.HttpURLConnection.HTTP_FORBIDDEN) {
                        AppLog.errorTagged("Speedy",
                                "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkPrintedRequest: " +
                                        "request failed, access token or vendor API user not authorized. " + responseBody);
                        status = Message.newError().setText(R.string.txt_oAuthErrorUnauthorized);
                    } else if (result == 404) {
                        AppLog.errorTagged("Speedy",
                                "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkPrintedRequest: " +
                                        "request failed, receipt UUID was not found on server. " + responseBody);
                        status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorReceiptNotFound);
                    } else if (result == 444) {
                        status = Message.newError().setText(R.string.lbl_services_http_444);
                    } else if (result == 503) {
                        AppLog.errorTagged("Speedy",
                                "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkPrintedRequest: " +
                                        "request failed with code 503, probably due to incorrect certificate fingerprint.");
                        status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
                    } else {
                        AppLog.errorTagged("Speedy",
                                "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkPrintedRequest: " +
                                        "request failed with status " + result + ". " + responseBody);
                        status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal).appendNewline().
                                appendText(result + " " + responseBody);
                    }

                    callback.onResult(status, receiptUuid);
                } catch (Exception ex) {
                    AppLog.errorTagged("Speedy",
                            "DigitalReceiptDriverAnybill.NetworkWorkerThread.doMarkPrintedRequest: " +
                                    "error sending POST request. " + ex.getClass() + " " + ex.getMessage());
                    callback.onResult(Message.newError().appendResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal), receiptParam.getReceiptUuid());
                }
            } else {
                callback.onResult(tRes.status, receiptParam.getReceiptUuid());
            }
        }

        /**
         * Pushes the receipt to the anybill vendor API and reports the result to the callback.
         * This method obtains an access token, prepares the necessary JSON payload
         * and posts it.
         *
         * @param r The receipt to be pushed.
         * @param hospitalityBill A flag indicating whether the bill is a hospitality bill.
         * @param cb The callback to be executed with the result.
         */
        private void doPushRequest(Receipt r, boolean hospitalityBill, ResultCallback cb) {
            // The token is fetched before the bill is built. A failure while building the JSON or
            // the PDF, including a null receipt field reaching truncate(), ends in the catch block
            // as an internal error.
            OAuth2Helper.Result tRes = getAccessToken(OAUTH_SCOPE_BILL);
            String receiptUuid = r.getReceiptUuid();
            if (tRes.statusCode == 0 && tRes.token != null) {
                try {
                    JSONObject billJ = buildBillJson(r, hospitalityBill, storeId);
                    Message status = postBill(tRes.token, billJ.toString());
                    cb.onResult(status, receiptUuid);
                } catch (Exception ex) {
                    AppLog.errorTagged("Speedy",
                            "DigitalReceiptDriverAnybill.NetworkWorkerThread.doPushRequest: " +
                                    "error sending POST request. " + ex.getClass() + " " + ex.getMessage());
                    cb.onResult(Message.newError().appendResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal), receiptUuid);
                }
            } else {
                cb.onResult(tRes.status, receiptUuid);
            }
        }

        /**
         * Executes self-test requests to ensure the API connection and configuration are operational.
         * <p>
         * This method first checks with the anybill API that the vendor customer is activated.
         * If so, it checks that the configured store ID exists on the server.
         * Results are captured through a callback.
         * </p>
         *
         * @param cb the {@link ResultCallback} used to store the final result and notify upon completion
         */
        private void doSelfTestRequest(ResultCallback cb) {
            // The self test needs two tokens with different scopes. The store lookup runs only if
            // the customer check did not return an error. The receipt UUID passed to the callback
            // is always empty.
            try {
                OAuth2Helper.Result tRes = getAccessToken(OAUTH_SCOPE_CUSTOMER);
                if (tRes.statusCode == 0 && tRes.token != null) {
                    String responseBody;
                    Message status;

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Accept", "application/json");
                    headers.put("Authorization", OAuth2Helper.formatToken(tRes.token));
                    Uri uri = Uri.parse(Setting.DIGITAL_RECEIPT_API_BASEURL.getValue() + CUSTOMER_ENDPOINT);
                    NetworkManager.getInstance().configureTrust(uri.getHost(), null, SKIP_SERVER_FINGERPRINT_CHECKING);

                    NetworkRequest req = new NetworkRequest();
                    //Send request
                    responseBody = req.requestSyncFull(uri.toString(), StandardCharsets.UTF_8.name(), "", headers, false, "GET");

                    int result = req.getResponseCode();
                    if (result == java.net.HttpURLConnection.HTTP_OK) {
                        JSONObject responseJ = new JSONObject(responseBody);
                        // Only a "type" of exactly "activated" passes. A missing field reads as
                        // empty and fails. A 200 body that is not JSON throws and ends as an
                        // internal error.
                        if ("activated".equals(JsonHelper.getStringOrDefault(responseJ, "type", ""))) {
                            status = Message.newSuccess().setText(R.string.txt_transmissionSuccess);
                        } else {
                            status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorUserNotActivated);
                        }
                    } else if (result == java.net.HttpURLConnection.HTTP_UNAUTHORIZED || result == java.net.HttpURLConnection.HTTP_FORBIDDEN) {
                        AppLog.errorTagged("Speedy",
                                "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: " +
                                        "request failed, access token or vendor API user not authorized. " + responseBody);
                        status = Message.newError().setText(R.string.txt_oAuthErrorUnauthorized);
                    } else if (result == 444) {
                        status = Message.newError().setText(R.string.lbl_services_http_444);
                    } else if (result == 503) {
                        AppLog.errorTagged("Speedy",
                                "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: " +
                                        "request failed with code 503, probably due to incorrect certificate fingerprint.");
                        status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
                    } else {
                        AppLog.errorTagged("Speedy",
                                "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: " +
                                        "request failed with status " + result + ". " + responseBody);
                        status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal).
                                appendNewline().appendText(result + " " + responseBody);
                    }

                    if (status.isError()) {
                        cb.onResult(status, "");
                    } else {
                        tRes = getAccessToken(OAUTH_SCOPE_STORE);
                        if (tRes.statusCode == 0 && tRes.token != null) {
                            headers = new HashMap<>();
                            headers.put("Content-Type", "application/json");
                            headers.put("Accept", "application/json");
                            headers.put("Authorization", OAuth2Helper.formatToken(tRes.token));
                            // storeId is appended unencoded to the path. A 404 here means the
                            // configured store id is unknown to the server.
                            uri = Uri.parse(Setting.DIGITAL_RECEIPT_API_BASEURL.getValue() + STORE_ENDPOINT + storeId);
                            NetworkManager.getInstance().configureTrust(uri.getHost(), null, SKIP_SERVER_FINGERPRINT_CHECKING);

                            req = new NetworkRequest();
                            //Send request
                            responseBody = req.requestSyncFull(uri.toString(), StandardCharsets.UTF_8.name(), "", headers, false, "GET");

                            result = req.getResponseCode();
                            if (result == java.net.HttpURLConnection.HTTP_OK) {
                                status = Message.newSuccess().setText(R.string.txt_transmissionSuccess);
                            } else if (result == java.net.HttpURLConnection.HTTP_UNAUTHORIZED || result == java.net.HttpURLConnection.HTTP_FORBIDDEN) {
                                AppLog.errorTagged("Speedy",
                                        "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: " +
                                                "request failed, access token or vendor API user not authorized. " + responseBody);
                                status = Message.newError().setText(R.string.txt_oAuthErrorUnauthorized);
                            } else if (result == 404) {
                                AppLog.errorTagged("Speedy",
                                        "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: " +
                                                "request failed, storeId was not found on server. " + responseBody);
                                status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorUserNotFound);
                            } else if (result == 444) {
                                status = Message.newError().setText(R.string.lbl_services_http_444);
                            } else if (result == 503) {
                                AppLog.errorTagged("Speedy",
                                        "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: " +
                                                "request failed with code 503, probably due to incorrect certificate fingerprint.");
                                status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
                            } else {
                                AppLog.errorTagged("Speedy",
                                        "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: " +
                                                "request failed with status " + result + ". " + responseBody);
                                status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal).
                                        appendNewline().appendText(result + " " + responseBody);
                            }

                            cb.onResult(status, "");
                        } else {
                            cb.onResult(tRes.status, "");
                        }
                    }
                } else {
                    cb.onResult(tRes.status, "");
                }
            } catch (Exception ex) {
                AppLog.errorTagged("Speedy",
                        "DigitalReceiptDriverAnybill.NetworkWorkerThread.doSelfTestRequest: " +
                                "error sending POST request. " + ex.getClass() + " " + ex.getMessage());
                cb.onResult(Message.newError().appendResource(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal), "");
            }
        }

        /**
         * Retrieves an OAuth2 access token for the given scope, passing the cached token of that scope
         * to the authentication helper.
         * Caches the returned token for future use.
         *
         * @param scope The OAuth2 scope for which the access token is requested.
         * @return The result of the token retrieval process containing the access token or error details.
         */
        private OAuth2Helper.Result getAccessToken(String scope) {
            // The cached token of this scope, null on first use, is passed to the helper, which
            // decides whether it can be reused.
            OAuth2Helper.Token t = accessTokens.get(scope);

            OAuth2Helper.Result result = OAuth2Helper.getToken(Setting.DIGITAL_RECEIPT_TOKEN_URL.getValue(), null, scope, CLIENT_ID, t, userName, userPassword);
            // The returned token is stored even when the call failed. A failed request therefore
            // replaces the cached token of that scope, possibly with null, and the next call
            // starts without one.
            accessTokens.put(scope, result.token);
            if (result.statusCode != 0) {
                AppLog.errorTagged("Speedy",
                        "DigitalReceiptDriverAnybill.NetworkWorkerThread.getAccessToken: failed with result " + result.statusCode + " " + result.status.getText());
            }
            return result;
        }

        /**
         * Processes the result of an operation and returns a corresponding status message.
         * This method handles different HTTP status codes and logs errors or success messages
         * based on the input.
         *
         * @param result The HTTP status code indicating the result of the operation.
         * @param data   Additional data or response body associated with the result.
         * @return A {@link Message} object encapsulating the operation's status or error message.
         */
        public static Message handleResult(int result, String data) {
            // Used only for bill pushes. Both 200 and 204 count as success here, unlike the cancel
            // and printed requests, which each accept a single code.
            Message status;
            if (result == java.net.HttpURLConnection.HTTP_OK || result == 204) {
                status = Message.empty();
            } else if (result == java.net.HttpURLConnection.HTTP_BAD_REQUEST) {
                AppLog.errorTagged("Speedy",
                        "DigitalReceiptDriverAnybill.NetworkWorkerThread.handleResult: " +
                                "request failed, data invalid.\n" + data);
                status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
            } else if (result == java.net.HttpURLConnection.HTTP_UNAUTHORIZED || result == java.net.HttpURLConnection.HTTP_FORBIDDEN) {
                AppLog.errorTagged("Speedy",
                        "DigitalReceiptDriverAnybill.NetworkWorkerThread.handleResult: " +
                                "request failed, access token or vendor API user not authorized. " + data);
                status = Message.newError().setText(R.string.txt_oAuthErrorUnauthorized);
            } else if (result == java.net.HttpURLConnection.HTTP_NOT_FOUND) {
                // A 404 whose body mentions PreGeneratedBill is reported as POS-generated ids
                // being disabled. Any other 404 is reported as user or store not found.
                if (Utility.containsIgnoreCase(data, "PreGeneratedBill")) {
                    AppLog.errorTagged("Speedy",
                            "DigitalReceiptDriverAnybill.NetworkWorkerThread.handleResult: " +
                                    "request failed, POS generated IDs not enabled for this user. " + data);
                    status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorPosGeneratedIdsDisabled);
                } else {
                    AppLog.errorTagged("Speedy",
                            "DigitalReceiptDriverAnybill.NetworkWorkerThread.handleResult: " +
                            "request failed, user or store not found. " + data);
                    status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorUserNotFound);
                }
            } else if (result == java.net.HttpURLConnection.HTTP_CONFLICT) {
                AppLog.warnTagged("Speedy",
                        "DigitalReceiptDriverAnybill.NetworkWorkerThread.handleResult: " +
                                "UUID already exists. " + data);
                status = Message.newWarning().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorDuplicate);
            } else if (result == 444) {
                status = Message.newError().setText(R.string.lbl_services_http_444);
            } else if (result == 503) {
                AppLog.errorTagged("Speedy",
                        "DigitalReceiptDriverAnybill.NetworkWorkerThread.handleResult: " +
                                "request failed with code 503, probably due to incorrect certificate fingerprint.");
                status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal);
            } else {
                AppLog.errorTagged("Speedy",
                        "DigitalReceiptDriverAnybill.NetworkWorkerThread.handleResult: " +
                                "request failed with status " + result + ". " + data);
                status = Message.newError().setText(R.string.lbl_digitalReceiptsProviderAnybillErrorInternal).appendNewline().appendText(result + " " + data);
            }
            return status;
        }

        /**
         * Truncates the provided string to a maximum length.
         * <p>
         *     If the specified maximum length is greater than the length of the
         *     provided string, the original string is returned unmodified.
         *     Otherwise, the string is truncated at the specified maximum length.
         * </p>
         *
         * @param maxLength the maximum number of characters allowed. Must not be negative.
         * @param s the string to be truncated. Cannot be null.
         * @return the truncated string containing only the first {@code maxLength} characters.
         *         If {@code maxLength} is greater than the length of {@code s}, the original
         *         string is returned unmodified.
         */
        private static String truncate(int maxLength, String s) {
            // A null string throws NullPointerException and a negative length throws
            // StringIndexOutOfBoundsException. For example, truncate(3, "abcdef") gives "abc", and
            // truncate(6, "abcdef") returns the whole string via substring.
            return maxLength > s.length() ? s : s.substring(0, maxLength);
        }

        /**
         * Sends a POST request to the Anybill API to submit a bill.
         * This method handles authentication using the provided access token,
         * sends the request with the given JSON string in the body,
         * and processes the response using {@code handleResult}.
         *
         * @param tok The access token used for authentication.
         * @param json The JSON string representing the bill payload.
         * @return A {@code Message} object containing the operation's status or error message.
         */
        private static Message postBill(OAuth2Helper.Token tok, String json) {
            // Every push adds the DisplayTarget=PosDisplay query parameter to the bill endpoint.
            Uri uri = Uri.parse(Setting.DIGITAL_RECEIPT_API_BASEURL.getValue() + BILL_ENDPOINT + "?DisplayTarget=PosDisplay");

            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", OAuth2Helper.formatToken(tok));
            NetworkManager.getInstance().configureTrust(uri.getHost(), null, SKIP_SERVER_FINGERPRINT_CHECKING);

            String responseBody;

            NetworkRequest req = new NetworkRequest();
            //Send request
            responseBody = req.requestSyncFull(uri.toString(), StandardCharsets.UTF_8.name(), json, headers, false, "POST");

            int result = req.getResponseCode();
            return handleResult(result, responseBody);
        }


        public boolean addRequest(Request r) {
            if (running.get()) {
                // offer() never blocks the caller. It returns false when the queue already holds
                // 20 requests, and callers turn that into a connection error status.
                return requestQueue.offer(r);
            } else {
                AppLog.errorTagged("Speedy", "DigitalReceiptDriverAnybill.NetworkWorkerThread.addRequest: " +
                        "thread is not running.");
                return false;
            }
        }

        @Override
        public void run() {
            // The loop ends only when running is false. A request already taken from the queue is
            // still processed to completion after terminate().
            while (running.get()) {
                try {
                    // Blocks until a request arrives. The receipt is reloaded by id at processing
                    // time, so the worker sees the receipt as stored then, not as it was when
                    // queued.
                    Request r = (Request) requestQueue.take();
                    Receipt receipt = Receipt.findById(r.receiptId);

                    switch (r.operation) {
                        case Request.OPERATION_SEND_PUSH:
                            doPushRequest(receipt, r.hospitalityBill, r.callback);
                            break;
                        case Request.OPERATION_MARK_CANCELED:
                            doMarkCanceledRequest(receipt, r.callback);
                            break;
                        case Request.OPERATION_MARK_PRINTED:
                            doMarkPrintedRequest(receipt, r.callback);
                            break;
                        case Request.OPERATION_SELF_TEST:
                            doSelfTestRequest(r.callback);
                            break;
                        default:
                            AppLog.errorTagged("Speedy",
                                    "DigitalReceiptDriverAnybill.NetworkWorkerThread.run: unknown operation '" + r.operation + "'.");
                            break;
                    }
                } catch (InterruptedException ex) {
                    continue;
                } catch (RuntimeException ex) {
                    AppLog.errorTagged("Speedy", "DigitalReceiptDriverAnybill.NetworkWorkerThread.run: " +
                            "request failed. " + ex.getClass() + " " + ex.getMessage());
                }
            }
        }

        /**
         * Order matters here. Clearing the flag first makes addRequest() reject new work. Clearing
         * the queue then drops pending requests, and their callbacks are never invoked. The
         * interrupt wakes a thread blocked in take() so that it sees the flag and exits.
         */
        public void terminate() {
            running.set(false);
            requestQueue.clear();
            interrupt();
        }

        @Override
        public synchronized void start() {
            // The flag is set before the thread starts so that run() does not leave its loop at
            // once and addRequest() accepts requests as soon as start() returns. The method stays
            // synchronized like the Thread.start() it overrides.
            running.set(true);
            super.start();
        }
    }
}
