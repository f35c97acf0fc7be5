/*
 * Serves one stored receipt as JSON over the local HTTP API. The caller passes user and password
 * as query parameters, which must match the configured API credentials. The request body must be a
 * JSON object whose data.receipt.receiptID names the receipt. A found, non-deleted receipt is
 * returned as a meta block (cashbox and app identity) plus a data.receipt object holding the
 * header fields and the non-deleted positions. Any other case gets a 400, and bad credentials get
 * a 401; startup and shutdown hand the handler's lifecycle to HandlerUtils.
 */
package com.brideto.cashbox.model.restapi;

import android.content.Context;

import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;

import app.devices.printing.ReceiptStatus;

import app.util.JsonHelper;
import app.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppLog;

import app.http.HandlerUtils;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.RequestHandler;

import app.network.NetworkManager;

public class HttpRequestHandler_receiptGet implements RequestHandler {
  @Override
  public HttpResponse handleRequest(HttpRequest httpRequest, String requestContent, boolean postMethodRequest) {
    AppLog.debug("HttpRequestHandler_receiptGet.handleRequest");
    HttpResponse httpResponse;

    // Credentials come from the URI query string, not from the body, so they are checked before
    // the body is parsed at all.
    Map<String, String> params = Utility.parseQueryString(httpRequest.uri.getQuery());
    String user = params.get("user");
    String password = params.get("password");

    // Both values must be present and equal to the stored settings; a missing or mismatched value
    // skips all parsing and yields 401.
    if(user != null && password != null && user.equals(Setting.API_USER.getValue()) && password.equals(Setting.API_PASSWORD.getValue())) {
      try {
        // getJSONObject throws when "data" or "receipt" is missing, which lands in the catch below
        // and becomes a 400 naming the exception class.
        JSONObject jsonRequest = new JSONObject(requestContent);
        JSONObject jsonData = jsonRequest.getJSONObject("data");
        JSONObject jsonReceiptFilter = jsonData.getJSONObject("receipt");
        // The id is read as a string and parsed with -1 as the fallback, so "receiptID": "42"
        // gives 42 and an unparsable value gives -1.
        long receiptId = Utility.parseLongOrDefault(JsonHelper.getStringOrDefault(jsonReceiptFilter, "receiptID", ""), -1L);

        Receipt receipt = Receipt.findById(receiptId);
        // A receipt is returned only when it exists, has an id other than -1 and is not marked
        // deleted; all three failures get the same 400 message.
        if(receipt != null && receipt.getId() != -1L && receipt.getStatusValue() != ReceiptStatus.DELETED) {
          JSONObject jsonResponse = new JSONObject();
          JSONObject jsonMeta = new JSONObject();
          JSONObject jsonDataResponse = new JSONObject();
          JSONObject jsonReceiptResponse = new JSONObject();

          jsonMeta.put("cashboxName", Setting.CASHBOX_NAME.getValue());
          jsonMeta.put("appName", Utility.getAppLabel());
          // Concatenating with "" turns the version name into a string, so a null name is sent as
          // "null".
          jsonMeta.put("appVersionName", "" + Utility.getVersionName());
          jsonMeta.put("appVersionCode", Utility.getVersionCode());
          jsonReceiptResponse.put("receiptID", receipt.getId());
          jsonReceiptResponse.put("receiptNumber", receipt.getReceiptNumber());
          // The date and time go out in the ISO format with milliseconds.
          jsonReceiptResponse.put("receiptDateTime", Utility.formatDateTime(receipt.getDateTime(), Utility.ISO_DATE_TIME_MILLIS_FORMAT));
          jsonReceiptResponse.put("receiptStatus", receipt.getStatusValue().getCode());
          // The closed state is sent as 1 or 0 rather than as a JSON boolean.
          jsonReceiptResponse.put("closingStatus", (receipt.isClosed() ? 1 : 0) );
          jsonReceiptResponse.put("cashboxName", receipt.getCashboxName());
          jsonReceiptResponse.put("customerID", receipt.getCustomerId());
          jsonReceiptResponse.put("customerNumber", receipt.getCustomerNumber());
          jsonReceiptResponse.put("memoText", receipt.getMemoText());
          // Header amounts are rounded to 2 decimals, so 12.3456 is sent as 12.35, while the
          // position amounts below keep 6 decimals.
          jsonReceiptResponse.put("amountSumNet", Utility.roundDouble(receipt.getAmountSumNet(), 2));
          jsonReceiptResponse.put("amountSumGross", Utility.roundDouble(receipt.getAmountSumNetValue(), 2));
          jsonReceiptResponse.put("amountGiven", Utility.roundDouble(receipt.getAmountGivenValue(), 2));
          jsonReceiptResponse.put("amountTip", Utility.roundDouble(receipt.getAmountTipValue(), 2));
          jsonReceiptResponse.put("currency", Setting.CURRENCY.getValue());
          jsonReceiptResponse.put("paymentMethod", receipt.getPaymentMethod());
          jsonReceiptResponse.put("signature", receipt.getCertificateSignature());
          jsonReceiptResponse.put("signatureStatus", receipt.getSignatureStatus());
          jsonReceiptResponse.put("receiptIDExternal", receipt.getExternalId());
          JSONArray positionsArray = new JSONArray();
          for(ReceiptPosition receiptPosition : receipt.getPositions()) {
            // Deleted positions are left out, so the array can hold fewer entries than the receipt
            // has positions.
            if (receiptPosition.getStatus() == ReceiptStatus.DELETED) {
              continue;
            }

            JSONObject jsonPositionObject = new JSONObject();
            jsonPositionObject.put("receiptPosID", receiptPosition.getId());
            jsonPositionObject.put("status", receiptPosition.getStatus().getCode());
            jsonPositionObject.put("productID", receiptPosition.getProductId());
            jsonPositionObject.put("quantity", Utility.roundDouble(receiptPosition.getQuantity(), 6));
            jsonPositionObject.put("quantityUnit", receiptPosition.getQuantityUnit());
            jsonPositionObject.put("posText", receiptPosition.getPosTextShort());
            jsonPositionObject.put("memoText", receiptPosition.getMemoText());
            jsonPositionObject.put("salesPriceNetPerUnit", Utility.roundDouble(receiptPosition.getSalesPrice(), 6));
            jsonPositionObject.put("salesPriceNetTotal", Utility.roundDouble(receiptPosition.getNetTotal(), 6));
            jsonPositionObject.put("salesPriceGrossPerUnit", Utility.roundDouble(receiptPosition.getSalesPriceGross(), 6));
            jsonPositionObject.put("salesPriceGrossTotal", Utility.roundDouble(receiptPosition.getTotalGross(), 6));
            jsonPositionObject.put("depositPriceNetPerUnit", Utility.roundDouble(receiptPosition.getDepositPricePerUnit(), 6));
            jsonPositionObject.put("depositPriceNetTotal", Utility.roundDouble(receiptPosition.getTotalNetPrice(), 6));
            jsonPositionObject.put("depositPriceGrossPerUnit", Utility.roundDouble(receiptPosition.getDepositPriceGross(), 6));
            jsonPositionObject.put("depositPriceGrossTotal", Utility.roundDouble(receiptPosition.getTotalGrossPrice(), 6));
            // The tax percentage is rounded to 2 decimals, unlike the other position values.
            jsonPositionObject.put("taxPercentage", Utility.roundDouble(receiptPosition.getTaxPercentage(), 2));
            jsonPositionObject.put("taxTotalAmount", Utility.roundDouble(receiptPosition.getTotalTax(), 6));
            positionsArray.put(jsonPositionObject);
          }
          jsonReceiptResponse.put("positions", positionsArray);
          jsonDataResponse.put("receipt", jsonReceiptResponse);
          jsonResponse.put("meta", jsonMeta);
          jsonResponse.put("data", jsonDataResponse);

          // The JSON text is written through a PrintWriter into an in-memory buffer, which
          // HttpResponse takes as the body; the flush moves the text into the buffer before the
          // writer closes.
          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          try(PrintWriter printWriter = new PrintWriter(byteArrayOutputStream, false)) {
            printWriter.write(jsonResponse.toString());
            printWriter.flush();
          }
          httpResponse = new HttpResponse(NetworkManager.MIME_JSON, byteArrayOutputStream);
        } else {
          httpResponse = new HttpResponse(400, "Invalid receiptID");
        }
      }
      catch(Exception e) {
        // Any parse, lookup or JSON error is logged and answered with 400, reporting only the
        // exception class name and not its message.
        AppLog.warnThrowable("HttpRequestHandler_receiptGet.handleRequest: unexpected exception.", e);
        httpResponse = new HttpResponse(400, "Error " + e.getClass().getName());
      }
    } else {
      httpResponse = new HttpResponse(401, "Unauthorized");
    }
    return httpResponse;
  }

  /**
   * The lifecycle hooks only pass this handler, and the Android context on startup, to
   * HandlerUtils.
   */
  @Override
  public void startup(Context context) {
    HandlerUtils.startHandler(this, context);
  }

  @Override
  public void shutdown() {
    HandlerUtils.stopHandler(this);
  }
}
