/*
 * Answers a filtered search over stored receipts with a JSON list of summary rows. It first
 * applies the same query-string credential check as the single-receipt handler. Optional fields in
 * the body's data.receipt object are joined with AND into a SQL WHERE clause, using bound
 * arguments where placeholders are used. data.selectLimit and data.selectOffset page the result,
 * capped at 100 rows. Unless thisCashboxOnly is false, rows are also limited to this cashbox's
 * receipt id range. Each cursor row becomes an object in data.receiptList, next to the same meta
 * block.
 */
package com.brideto.cashbox.model.restapi;

import android.content.Context;
import android.database.Cursor;

import app.db.DbOpenHelper;

import app.util.JsonHelper;
import app.util.Utility;

import app.model.Setting;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppLog;

import app.http.HandlerUtils;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.RequestHandler;

import app.network.NetworkManager;

public class HttpRequestHandler_receiptGetList implements RequestHandler {
  /**
   * Upper bound on rows per request; a missing, negative or larger limit is replaced by this
   * value.
   */
  private static final int MAX_SELECT_LIMIT = 100;

  @Override
  public HttpResponse handleRequest(HttpRequest httpRequest, String requestContent, boolean postMethodRequest) {
    AppLog.debug("HttpRequestHandler_receiptGetList.handleRequest");
    HttpResponse httpResponse;

    Map<String, String> params = Utility.parseQueryString(httpRequest.uri.getQuery());
    String user = params.get("user");
    String password = params.get("password");

    if(user != null && password != null && user.equals(Setting.API_USER.getValue()) && password.equals(Setting.API_PASSWORD.getValue())) {
      try {
        JSONObject jsonRequest = new JSONObject(requestContent);
        JSONObject jsonData = jsonRequest.getJSONObject("data");
        // optJSONObject lets "receipt" be absent, but then no filter is built and the request is
        // refused further down for having no criteria.
        JSONObject jsonReceiptFilter = jsonData.optJSONObject("receipt");
        String receiptFilterSql = "";
        List<String> receiptFilterArgs = new ArrayList<>();

        if(jsonReceiptFilter != null) {
          // Starts false because the clause is still empty here; each applied filter sets it so
          // that the next filter is prefixed with AND.
          boolean logicalOperatorNeeded = (receiptFilterSql.length() > 0);

          // isNull is true both for a missing key and for an explicit JSON null, so either case
          // skips this filter.
          if(!jsonReceiptFilter.isNull("receiptNumber")) {
            if(logicalOperatorNeeded) {
              receiptFilterSql += " AND ";
            }
            // LIKE with a bound argument lets the caller use SQL wildcards, e.g. "R-%" matches
            // every number beginning with "R-".
            receiptFilterSql += "ReceiptNumber like ?";
            receiptFilterArgs.add(JsonHelper.getStringOrDefault(jsonReceiptFilter, "receiptNumber", ""));
            logicalOperatorNeeded = true;
          }
          if(!jsonReceiptFilter.isNull("receiptDateTime")) {
            if(logicalOperatorNeeded) {
              receiptFilterSql += " AND ";
            }
            receiptFilterSql += "ReceiptDateTime like ?";
            receiptFilterArgs.add(JsonHelper.getStringOrDefault(jsonReceiptFilter, "receiptDateTime", ""));
            logicalOperatorNeeded = true;
          }
          if(!jsonReceiptFilter.isNull("receiptStatus")) {
            if(logicalOperatorNeeded) {
              receiptFilterSql += " AND ";
            }
            // The status is read with getInt and written into the SQL text rather than bound; a
            // non-numeric value throws and ends in the 400 catch.
            receiptFilterSql += "ReceiptStatusID = " + jsonReceiptFilter.getInt("receiptStatus");
            logicalOperatorNeeded = true;
          }
          if(!jsonReceiptFilter.isNull("memoText")) {
            if(logicalOperatorNeeded) {
              receiptFilterSql += " AND ";
            }
            receiptFilterSql += "MemoText like ?";
            receiptFilterArgs.add(JsonHelper.getStringOrDefault(jsonReceiptFilter, "memoText", ""));
            logicalOperatorNeeded = true;
          }
          if(!jsonReceiptFilter.isNull("customerID")) {
            if(logicalOperatorNeeded) {
              receiptFilterSql += " AND ";
            }
            // The customer id is compared by equality but passed as a string argument, like all
            // bound values here.
            receiptFilterSql += "CustomerID = ?";
            receiptFilterArgs.add(JsonHelper.getStringOrDefault(jsonReceiptFilter, "customerID", ""));
            logicalOperatorNeeded = true;
          }
          if(!jsonReceiptFilter.isNull("customerNumber")) {
            if(logicalOperatorNeeded) {
              receiptFilterSql += " AND ";
            }
            receiptFilterSql += "CustomerNumber like ?";
            receiptFilterArgs.add(JsonHelper.getStringOrDefault(jsonReceiptFilter, "customerNumber", ""));
            logicalOperatorNeeded = true;
          }
          if(!jsonReceiptFilter.isNull("receiptIDExternal")) {
            if(logicalOperatorNeeded) {
              receiptFilterSql += " AND ";
            }
            // This is the last filter, so the AND flag is not updated after it.
            receiptFilterSql += "ReceiptIDExternal = ?";
            receiptFilterArgs.add(JsonHelper.getStringOrDefault(jsonReceiptFilter, "receiptIDExternal", ""));
          }
        }
        // Traced through the check below: 50 stays 50, 0 stays 0, and 500, -3 or a missing value
        // become 100.
        int maxSelectLimit = jsonData.optInt("selectLimit", -1);
        if(maxSelectLimit < 0 || maxSelectLimit > MAX_SELECT_LIMIT) {
          maxSelectLimit = MAX_SELECT_LIMIT;
        }
        int selectOffset = jsonData.optInt("selectOffset", -1);
        String selectLimit;
        // With an offset, the limit string is "offset,count", e.g. offset 200 and limit 50 give
        // "200,50"; without one, it is just the count.
        if(selectOffset >= 0) {
          selectLimit = selectOffset + "," + maxSelectLimit;
        } else {
          selectLimit = Integer.toString(maxSelectLimit);
        }

        // A request with no filter field is refused with 400 before any query runs. Otherwise the
        // inclusive id range from the NUMBER_RANGE settings is ANDed on by default, and
        // thisCashboxOnly set to false drops it.
        if(receiptFilterSql.length() == 0) {
          return new HttpResponse(400, "No selection criteria given");
        } else if(jsonData.optBoolean("thisCashboxOnly", true)) {
          // select only receipts from one cashbox
          receiptFilterSql += " AND ReceiptID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() +
              " AND ReceiptID<=" + Setting.NUMBER_RANGE_MAX_ID.getLong();
        }

        JSONObject jsonResponse = new JSONObject();
        JSONObject jsonMeta = new JSONObject();
        JSONObject jsonDataResponse = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        jsonMeta.put("cashboxName", Setting.CASHBOX_NAME.getValue());
        jsonMeta.put("appName", Utility.getAppLabel());
        jsonMeta.put("appVersionName", "" + Utility.getVersionName());
        jsonMeta.put("appVersionCode", Utility.getVersionCode());

        // Column order matters because the cursor reads below use positions 0 to 10; reordering
        // here needs matching changes there.
        String[] FIELD_NAMES = {
            "ReceiptID",
            "ReceiptNumber",
            "ReceiptDateTime",
            "ReceiptStatusID",
            "MemoText",
            "CustomerID",
            "CustomerNumber",
            "ReceiptIDExternal",
            "PosCount",
            "AmountSumGross",
            "CashboxName"
        };
        // Filter arguments fill the ? placeholders in the order they were added. Ordering by
        // ReceiptID ascending keeps offset-based pages consistent between calls.
        Cursor receiptCursor = DbOpenHelper.getDB().query(
            "Receipts",
            FIELD_NAMES,
            receiptFilterSql,
            receiptFilterArgs.toArray(new String[0]), null, null,
            "ReceiptID ASC",
            selectLimit);

        JSONObject jsonReceiptObject;
        // moveToFirst returns false on an empty result, which leaves receiptList as an empty
        // array.
        if(receiptCursor.moveToFirst()) {
          while(!receiptCursor.isAfterLast()) {
            jsonReceiptObject = new JSONObject();
            jsonReceiptObject.put("receiptID", receiptCursor.getLong(0));
            jsonReceiptObject.put("receiptNumber", receiptCursor.getString(1));
            jsonReceiptObject.put("receiptDateTime", receiptCursor.getString(2));
            jsonReceiptObject.put("receiptStatus", receiptCursor.getInt(3));
            jsonReceiptObject.put("memoText", receiptCursor.getString(4));
            jsonReceiptObject.put("customerID", receiptCursor.getLong(5));
            jsonReceiptObject.put("customerNumber", receiptCursor.getString(6));
            jsonReceiptObject.put("receiptIDExternal", receiptCursor.getString(7));
            jsonReceiptObject.put("posCount", receiptCursor.getInt(8));
            // AmountSumGross is sent as stored, without the rounding the single-receipt handler
            // applies.
            jsonReceiptObject.put("amountSumGross", receiptCursor.getDouble(9));
            jsonReceiptObject.put("cashboxName", receiptCursor.getString(10));
            jsonArray.put(jsonReceiptObject);

            receiptCursor.moveToNext();
          }
        }
        // The cursor is closed once every row has been copied into the array.
        receiptCursor.close();

        jsonDataResponse.put("receiptList", jsonArray);
        jsonResponse.put("meta", jsonMeta);
        jsonResponse.put("data", jsonDataResponse);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try(PrintWriter printWriter = new PrintWriter(byteArrayOutputStream, false)) {
          printWriter.write(jsonResponse.toString());
          printWriter.flush();
        }
        httpResponse = new HttpResponse(NetworkManager.MIME_JSON, byteArrayOutputStream);
      }
      catch(Exception e) {
        AppLog.warnThrowable("HttpRequestHandler_receiptGetList.handleRequest: unexpected exception.", e);
        // Errors are logged and answered with 400, naming only the exception class.
        httpResponse = new HttpResponse(400, "Error: " + e.getClass().getName());
      }
    } else {
      httpResponse = new HttpResponse(401, "Unauthorized");
    }
    return httpResponse;
  }

  /**
   * Like the single-receipt handler, startup and shutdown only register and unregister this
   * handler through HandlerUtils.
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
