/*
 * Handles a request that creates a receipt from the data.receipt object of a JSON body. The flow
 * checks the query credentials against the API settings, parses the body and validates the
 * external id. It then creates the receipt, sets customer, memo and external id, adds positions,
 * applies the requested status with payment amounts and sets the changing user. Finally it prints,
 * releases the lock if it was granted, runs database post-processing and answers with the stored
 * receipt. Problems with single positions or with the status do not fail the request; they come
 * back as messages, while invalid JSON gives 400 and other exceptions 500.
 */
package com.brideto.cashbox.model.restapi;

import android.content.Context;

import app.payment.ReceiptPositionUtils;

import app.model.LockManager;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;

import app.core.AppLog;

import app.db.DbManager;

import app.util.JsonHelper;
import app.util.Message;
import app.util.Utility;

import java.util.Map;

import app.devices.printing.AppContext;
import app.devices.printing.ReceiptStatus;
import app.http.HandlerUtils;
import app.http.HttpRequest;
import app.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestHandler_receiptCreate extends HttpRequestHandler_receiptAbstract {

    /**
     * Adds one position per array element and returns messages for elements that failed or needed
     * a fallback. Each element has its own try, so a bad element is logged and reported with its
     * index and code 500, and the loop continues with the next one. quantity is required because
     * getDouble throws when it is absent; productID defaults to -1.
     */
    private static JSONArray createReceiptPositions(AppContext appContext, JSONArray jsonPositions, Receipt receipt, long userId) {
        JSONArray jsonPositionsError = new JSONArray();
        for(int index=0; index<jsonPositions.length(); index++) {
            try {
                JSONObject jsonPosition = jsonPositions.getJSONObject(index);
                ReceiptPosition receiptPosition = receipt.createPosition(appContext,
                        0,
                        JsonHelper.getLong(jsonPosition, KEY_POSITION_PRODUCT_ID, -1),
                        jsonPosition.getDouble(KEY_POSITION_QUANTITY),
                        null,
                        false);
                // Optional fields are applied only when present and not JSON null, since isNull is
                // true for missing keys; absent keys keep what createPosition set.
                if(!jsonPosition.isNull(KEY_POSITION_QUANTITY_UNIT)) {
                    receiptPosition.setQuantityUnit(JsonHelper.getStringOrDefault(jsonPosition, KEY_POSITION_QUANTITY_UNIT, ""));
                }

                if(!jsonPosition.isNull(KEY_POSITION_PRICE_NET_PER_UNIT_SALES)) {
                    ReceiptPositionUtils.setManualSalesPrice(receiptPosition, jsonPosition.getDouble(KEY_POSITION_PRICE_NET_PER_UNIT_SALES));
                }
                if(!jsonPosition.isNull(KEY_POSITION_PRICE_NET_PER_UNIT_DEPOSIT)) {
                    ReceiptPositionUtils.setDepositPrice(receiptPosition, jsonPosition.getDouble(KEY_POSITION_PRICE_NET_PER_UNIT_DEPOSIT));
                }
                if(!jsonPosition.isNull(KEY_POSITION_TAX_PERCENTAGE)) {
                    ReceiptPositionUtils.setDiscountPercent(receiptPosition, jsonPosition.getDouble(KEY_POSITION_TAX_PERCENTAGE));
                }
                if(!jsonPosition.isNull(KEY_POSITION_TEXT_POS)) {
                    ReceiptPositionUtils.setPositionName(receiptPosition, JsonHelper.getStringOrDefault(jsonPosition, KEY_POSITION_TEXT_POS, ""));
                }
                if(!jsonPosition.isNull(KEY_POSITION_TEXT_MEMO)) {
                    ReceiptPositionUtils.setMemoText(receiptPosition, JsonHelper.getStringOrDefault(jsonPosition, KEY_POSITION_TEXT_MEMO, ""));
                }

                // A missing status means PAYED_READONLY; only OPEN and PAYED_READONLY are
                // accepted, and any other code is reported as message 111 and replaced by
                // PAYED_READONLY.
                ReceiptStatus receiptPositionStatus = ReceiptStatus.fromCode(jsonPosition.optInt(KEY_POSITION_STATUS, ReceiptStatus.PAYED_READONLY.getCode()));
                switch(receiptPositionStatus) {
                case OPEN:
                case PAYED_READONLY:
                    ReceiptPositionUtils.changeStatus(receiptPosition, receiptPositionStatus);
                    break;
                default:
                    jsonPositionsError.put(createMessageObject(111, "Status not allowed for position. Using default of PAYED_READONLY.", index, receipt.getId(), -1));
                    AppLog.warn("HttpRequestHandler_receiptCreate.createReceiptPositions: reject to set receipt position status "+receiptPositionStatus+". Fallback to PAYED_READONLY");
                    ReceiptPositionUtils.changeStatus(receiptPosition, ReceiptStatus.PAYED_READONLY);
                }

                // -1 means no user was given, and the position's changed user is left untouched.
                if(userId != -1) {
                    receiptPosition.setChangedUserIdRaw(userId);
                }
            } catch(Exception exception) {
                jsonPositionsError.put(createMessageObject(500, exception.getClass().getName(), index, receipt.getId(), -1));
                AppLog.errorThrowable("HttpRequestHandler_receiptCreate.createReceiptPositions: cannot process receipt position with index "+index+", ignore position.", exception);
            }
        }

        return jsonPositionsError;
    }

    @Override
    public HttpResponse handleRequest(HttpRequest httpRequest, String body, boolean isAuthenticated) {
        AppLog.debug("HttpRequestHandler_receiptCreate.handleRequest");

        // Credentials come from the query string, not the body; a missing or differing user or
        // password gives 401 before the body is parsed.
        Map<String, String> parameters = Utility.parseQueryString(httpRequest.uri.getQuery());
        String user = parameters.get("user");
        String password = parameters.get("password");

        if(user == null || password == null || !user.equals(Setting.API_USER.getValue()) || !password.equals(Setting.API_PASSWORD.getValue())) {
            return new HttpResponse(401, "Unauthorized");
        }

        try {
            JSONObject jsonRequest = new JSONObject(body);
            // A missing data or data.receipt object throws JSONException and ends in a 400
            // response.
            JSONObject jsonReceiptObj = jsonRequest.getJSONObject("data").getJSONObject(KEY_RECEIPT);

            String externalId = JsonHelper.getStringOrDefault(jsonReceiptObj, KEY_RECEIPT_ID_EXTERNAL, null);
            if(externalId != null) {
                // More than 40 characters is rejected. Blank ids skip the uniqueness check and are
                // still stored below, so several receipts can share a blank id.
                if(externalId.length() > 40) {
                    return new HttpResponse(400, "receiptIDExternal too long.");
                }
                if(!externalId.isBlank() && Receipt.countByExternalId(externalId) > 0) {
                    return new HttpResponse(400, "receiptIDExternal is not unique.");
                }
            }


            // The receipt exists before positions are read, so messages about positions can carry
            // its id.
            Receipt receipt = Receipt.create(0);

            if(!jsonReceiptObj.isNull(KEY_RECEIPT_CUSTOMER_ID)) {
                receipt.setCustomer(JsonHelper.getLong(jsonReceiptObj, KEY_RECEIPT_CUSTOMER_ID, -1));
            }
            if(!jsonReceiptObj.isNull(KEY_RECEIPT_CUSTOMER_NUMBER)) {
                receipt.setCustomerNumber(JsonHelper.getStringOrDefault(jsonReceiptObj, KEY_RECEIPT_CUSTOMER_NUMBER, ""));
            }
            if(!jsonReceiptObj.isNull(KEY_RECEIPT_TEXT_MEMO)) {
                receipt.setMemoText(JsonHelper.getStringOrDefault(jsonReceiptObj, KEY_RECEIPT_TEXT_MEMO, ""));
            }
            if(externalId != null) {
                receipt.setExternalId(externalId);
            }

            // -1 stands for no user; neither the receipt nor its positions get a changed user set
            // here.
            long userId = -1;
            if(!jsonReceiptObj.isNull(KEY_RECEIPT_USER_ID)) {
                userId = JsonHelper.getLong(jsonReceiptObj, KEY_RECEIPT_USER_ID, -1);
            }

            JSONArray jsonErrorMessages;
            // Without a positions array the receipt stays empty and the message list starts empty.
            if(!jsonReceiptObj.isNull(KEY_RECEIPT_POSITIONS_ARRAY)) {
                JSONArray jsonReceiptPositionsArray = jsonReceiptObj.getJSONArray(KEY_RECEIPT_POSITIONS_ARRAY);
                AppContext appContext = AppContext.create();
                jsonErrorMessages = createReceiptPositions(appContext, jsonReceiptPositionsArray, receipt, userId);
            } else {
                jsonErrorMessages = new JSONArray();
            }

            // A missing status leaves the receipt as created; a value that is not an integer is
            // read as the code of UNKNOWN.
            if(!jsonReceiptObj.isNull(KEY_RECEIPT_STATUS)) {
                ReceiptStatus rs = ReceiptStatus.fromCode(jsonReceiptObj.optInt(KEY_RECEIPT_STATUS, ReceiptStatus.UNKNOWN.getCode()));
                switch(rs) {
                case OPEN:
                    // a new receipt is already open
                    break;
                case PAYED_READONLY:
                    if(!jsonReceiptObj.isNull(KEY_RECEIPT_PAYMENT_METHOD)) {
                        receipt.setPaymentMethod(JsonHelper.getStringOrDefault(jsonReceiptObj, KEY_RECEIPT_PAYMENT_METHOD, ""));
                    }
                    if(!jsonReceiptObj.isNull(KEY_RECEIPT_AMOUNT_GIVEN)) {
                        double amount = jsonReceiptObj.getDouble(KEY_RECEIPT_AMOUNT_GIVEN);

                        // The amount given is compared with the net sum rounded to two places. A
                        // smaller amount is replaced by the unrounded sum; a larger one is kept
                        // and the excess is booked as tip. Example: sum 12.345 rounds to 12.35;
                        // given 15 gives tip 2.65, given 10 gives amountGiven 12.345.
                        if(Math.abs(amount) < Math.abs(Utility.roundDouble(receipt.getAmountSumNetValue(), 2))) {
                            receipt.setAmountGiven(receipt.getAmountSumNetValue());
                        } else {
                            receipt.setAmountGiven(amount);

                            if(Math.abs(amount) - Math.abs(Utility.roundDouble(receipt.getAmountSumNetValue(), 2)) > 0) {
                                receipt.setAmountTip(Math.abs(amount) - Math.abs(Utility.roundDouble(receipt.getAmountSumNetValue(), 2)));
                            }
                        }
                        // Change is always zero here, since any excess is booked as tip.
                        receipt.setAmountChange(0);
                    } else {
                        // Without amountGiven the receipt is treated as paid with exactly the net
                        // sum.
                        receipt.setAmountGiven(receipt.getAmountSumNetValue());
                        receipt.setAmountChange(0);
                    }
                    //fall through
                case CANCELED:
                    // PAYED_READONLY reaches this point after its payment data is set, CANCELED
                    // directly. A failed status change only adds a message, and the receipt is
                    // still returned as a success.
                    Message m = receipt.setStatus(rs);
                    if(m.isProblem()) {
                        jsonErrorMessages.put(createMessageObject(500, "Receipt status could not be set: "+m.getText(), -1, receipt.getId(), -1));
                        AppLog.error("HttpRequestHandler_receiptCreate.handleRequest: Receipt.setStatus failed for receiptID "+receipt.getId()+": "+m.getText());
                    }
                    break;
                // Any other status, including UNKNOWN, leaves the receipt status unchanged and is
                // only reported.
                default:
                    jsonErrorMessages.put(createMessageObject(500, "Receipt status not allowed. Status was not changed.", -1, receipt.getId(), -1));
                    AppLog.warn("HttpRequestHandler_receiptCreate.handleRequest: invalid/disallowed receiptStatus "+rs.name()+" for receiptID "+receipt.getId());
                }
            }

            // Applied after positions and status, as the last change to the receipt before
            // printing.
            if(userId != -1) {
                receipt.setChangedUser(userId);
            }

            // Printing runs while the receipt may still hold its lock; the lock is released
            // afterwards only if getChangeInfo reports it was granted.
            handleVoucherPrint(jsonReceiptObj, receipt);
            if(receipt.getChangeInfo() == LockManager.LockResult.LOCK_GRANTED) {
                receipt.releaseLock();
            }

            // Runs after every change and the lock release, before the response is built.
            DbManager.postProcessData();

            return createSuccessResponse(receipt, jsonErrorMessages);
        } catch (JSONException jsonException) {
            // Missing keys, wrong types and unparsable bodies all end here; an empty or
            // whitespace-only body gets its own message.
            AppLog.errorThrowable("HttpRequestHandler_receiptUpdate.handleRequest: exception parsing body.", jsonException);

            if(body.isBlank()) {
                return new HttpResponse(400, "Body can not be empty.");
            }
            return new HttpResponse(400, "Body contains no valid JSON.");
        } catch (Exception exception) {
            AppLog.errorThrowable("HttpRequestHandler_receiptUpdate.handleRequest: unexpected exception.", exception);
        }
        // Reached only after an unexpected exception; the cause is logged but not sent to the
        // client.
        return new HttpResponse(500, "Internal error.");
    }

    /**
     * Does the same as the base class, handing registration and removal to HandlerUtils.
     */
    @Override
    public void shutdown() {
        HandlerUtils.stopHandler(this);
    }

    @Override
    public void startup(Context context) {
        HandlerUtils.startHandler(this, context);
    }

}
