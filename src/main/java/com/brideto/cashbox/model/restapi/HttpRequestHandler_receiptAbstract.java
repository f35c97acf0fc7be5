/*
 * Shared base for the REST handlers that work on receipts: it holds the JSON field names of the
 * receipt and position payload, builds message objects and the success response, and triggers
 * printing after a receipt is stored. Subclasses implement handleRequest;
 * HttpRequestHandler_receiptCreate collects problems with single items through createMessageObject
 * into a JSONArray, which createSuccessResponse places under meta.messages. startup and shutdown
 * hand registration and removal of the handler to HandlerUtils.
 */
package com.brideto.cashbox.model.restapi;

import android.content.Context;

import com.brideto.cashbox.model.devices.printer.PrintManager;

import app.devices.printing.ReceiptStatus;
import app.http.HandlerUtils;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.RequestHandler;
import app.model.Printer;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.network.NetworkManager;
import app.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;

public abstract class HttpRequestHandler_receiptAbstract implements RequestHandler {

    /**
     * Key of the receipt object inside "data", used both when reading request bodies and when
     * writing the response.
     */
    public static final String KEY_RECEIPT                         = "receipt";
    public static final String KEY_MESSAGE_REFERENCE_INDEX         = "arrayIndex";

    public static final String KEY_RECEIPT_ID                      = "receiptID";
    public static final String KEY_RECEIPT_ID_EXTERNAL             = "receiptIDExternal";
    public static final String KEY_RECEIPT_NUMBER                  = "receiptNumber";
    public static final String KEY_RECEIPT_STATUS                  = "receiptStatus";
    public static final String KEY_RECEIPT_DATE_TIME               = "receiptDateTime";
    /**
     * Same JSON key as KEY_POSITION_TEXT_MEMO; the two differ only in the object level, receipt or
     * position, they are read from.
     */
    public static final String KEY_RECEIPT_TEXT_MEMO               = "memoText";
    public static final String KEY_RECEIPT_POSITIONS_ARRAY         = "positions";
    public static final String KEY_RECEIPT_AMOUNT_GIVEN            = "amountGiven";
    public static final String KEY_RECEIPT_PRINT_INVOICE           = "printInvoice";
    public static final String KEY_RECEIPT_PRINT_VOUCHERS          = "printVouchers";
    public static final String KEY_RECEIPT_CUSTOMER_ID             = "customerID";
    public static final String KEY_RECEIPT_USER_ID                 = "userID";
    public static final String KEY_RECEIPT_PAYMENT_METHOD          = "paymentMethod";
    public static final String KEY_RECEIPT_CUSTOMER_NUMBER         = "customerNumber";

    public static final String KEY_POSITION_ID                     = "receiptPosID";
    public static final String KEY_POSITION_PRODUCT_ID             = "productID";
    public static final String KEY_POSITION_QUANTITY               = "quantity";
    public static final String KEY_POSITION_QUANTITY_UNIT          = "quantityUnit";
    public static final String KEY_POSITION_PRICE_NET_PER_UNIT_SALES   = "salesPriceNetPerUnit";
    public static final String KEY_POSITION_PRICE_NET_PER_UNIT_DEPOSIT = "depositPriceNetPerUnit";
    public static final String KEY_POSITION_TAX_PERCENTAGE         = "taxPercentage";
    public static final String KEY_POSITION_TEXT_POS               = "posText";
    public static final String KEY_POSITION_STATUS                 = "status";
    public static final String KEY_POSITION_TEXT_MEMO              = "memoText";

    /**
     * Builds an object with messageCode, messageText and messageReference; passing -1 for
     * arrayIndex, receiptID or positionID leaves that reference field out. Ids are written as
     * strings, the index as a number. Example: (111, text, 2, 15, -1) gives a reference with
     * entityType Receipt, arrayIndex 2 and receiptID "15".
     */
    protected static JSONObject createMessageObject(int code, final String text, int arrayIndex, long receiptID , long positionID) {
        JSONObject jsonMessage = new JSONObject();

        try {
            JSONObject jsonMessageReference = new JSONObject();
            jsonMessageReference.put("entityType", "Receipt");
            if(arrayIndex != -1) {
                jsonMessageReference.put(KEY_MESSAGE_REFERENCE_INDEX, arrayIndex);
            }
            if(receiptID != -1) {
                jsonMessageReference.put(KEY_RECEIPT_ID, Long.toString(receiptID));
            }
            if(positionID != -1) {
                jsonMessageReference.put(KEY_POSITION_ID, Long.toString(positionID));
            }

            jsonMessage.put("messageCode", code);
            jsonMessage.put("messageText", text);
            jsonMessage.put("messageReference", jsonMessageReference);
        } catch(JSONException jsonException) {
        }

        // Returned even if a put failed, so callers always get an object, possibly with fewer
        // fields.
        return jsonMessage;
    }


    /**
     * Builds a response with meta (cashbox name, app label, version and the given messages) and
     * data.receipt (id, number, timestamp in ISO format with milliseconds, status, memo, external
     * id and positions). Each position carries only its id, product id and status. Any
     * JSONException goes to the caller.
     */
    protected static HttpResponse createSuccessResponse(Receipt receipt, JSONArray jsonMessages) throws JSONException {

        JSONObject jsonMeta = new JSONObject();
        jsonMeta.put("cashboxName", Setting.CASHBOX_NAME.getValue());
        jsonMeta.put("appName", Utility.getAppLabel());
        // The concatenation forces a String value; a null version name becomes the text "null".
        jsonMeta.put("appVersionName", Utility.getVersionName()+"");
        jsonMeta.put("appVersionCode", Utility.getVersionCode());
        jsonMeta.put("messages", jsonMessages);

        JSONArray jsonReceiptPositionArray = new JSONArray();
        for(ReceiptPosition receiptPosition: receipt.getPositions()) {
            JSONObject jsonPosition = new JSONObject();
            jsonPosition.put(KEY_POSITION_ID, receiptPosition.getId());
            jsonPosition.put(KEY_POSITION_PRODUCT_ID, receiptPosition.getProductId());
            jsonPosition.put(KEY_POSITION_STATUS, receiptPosition.getStatus());
            jsonReceiptPositionArray.put(jsonPosition);
        }

        JSONObject jsonReceiptObj = new JSONObject();
        jsonReceiptObj.put(KEY_RECEIPT_ID, receipt.getId());
        jsonReceiptObj.put(KEY_RECEIPT_NUMBER, receipt.getReceiptNumber());
        jsonReceiptObj.put(KEY_RECEIPT_DATE_TIME, Utility.formatDateTime(receipt.getDateTime(), Utility.ISO_DATE_TIME_MILLIS_FORMAT));
        jsonReceiptObj.put(KEY_RECEIPT_STATUS, receipt.getStatusValue());
        jsonReceiptObj.put(KEY_RECEIPT_TEXT_MEMO, receipt.getMemoText());
        jsonReceiptObj.put(KEY_RECEIPT_ID_EXTERNAL, receipt.getExternalId());
        jsonReceiptObj.put(KEY_RECEIPT_POSITIONS_ARRAY, jsonReceiptPositionArray);

        JSONObject jsonData = new JSONObject();
        jsonData.put(KEY_RECEIPT, jsonReceiptObj);

        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("meta", jsonMeta);
        jsonResponse.put("data", jsonData);

        // The writer has no autoflush; the explicit flush and the close at the end of the try move
        // the JSON text into the byte buffer that becomes the response body.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try(PrintWriter printWriter = new PrintWriter(byteArrayOutputStream, false)) {
            printWriter.write(jsonResponse.toString());
            printWriter.flush();
        }

        return new HttpResponse(NetworkManager.MIME_JSON, byteArrayOutputStream);
    }

    /**
     * Vouchers print unless the request sets printVouchers to false. The invoice prints unless
     * printInvoice is false, and only for receipts that are paid or canceled; the flags passed to
     * PrintManager are fixed here and not taken from the request.
     */
    protected static void handleVoucherPrint(JSONObject jsonReceiptObj, Receipt receipt) {
        AppLog.debug("HttpRequestHandler_receiptAbstract.handleVoucherPrint");
        if(jsonReceiptObj.optBoolean(KEY_RECEIPT_PRINT_VOUCHERS, true)) {
            PrintManager.printVouchersWithLockCheck(receipt, false);
        }
        if(jsonReceiptObj.optBoolean(KEY_RECEIPT_PRINT_INVOICE, true) &&
                (receipt.getStatusValue() == ReceiptStatus.PAYED_READONLY ||
                        receipt.getStatusValue() == ReceiptStatus.CANCELED)) {
            List<Printer> printer = new ArrayList<>();
            for(Printer p: Printer.getActive()) {
                if(p.isInvoicePrintEnabled()) {
                    printer.add(p);
                    // Stops at the first match, so at most one printer gets the invoice; with no
                    // enabled printer nothing is printed.
                    break;
                }
            }
            if(printer.size() > 0) {
                PrintManager.printInvoiceWithLockCheck(receipt, false, false, printer, false);
            }
        }
    }


    /**
     * Registration and removal of the handler are delegated to HandlerUtils.
     */
    @Override
    public void startup(Context context) {
        HandlerUtils.startHandler(this, context);
    }

    @Override
    public void shutdown() {
        HandlerUtils.stopHandler(this);
    }

    /**
     * isAuthenticated comes from the caller; HttpRequestHandler_receiptCreate checks query
     * credentials itself and does not read this flag.
     */
    @Override
	public abstract HttpResponse handleRequest(HttpRequest request, String body, boolean isAuthenticated);

}
