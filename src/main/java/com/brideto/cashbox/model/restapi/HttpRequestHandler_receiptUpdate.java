/*
 * Handles an authenticated POST that edits one open receipt. It checks API credentials from the
 * query string, validates the JSON receipt object, locks the receipt, applies header fields and
 * position changes, optionally settles or cancels it, then releases the lock and returns a success
 * response with per-position messages. handleRequest drives the flow. updateReceiptPositions sends
 * each positions entry to updatePosition when it has an ID, or to createReceiptPosition when it
 * does not, and gathers their message objects into one array. The lock is tracked in lockedBon so
 * the finally block can release it after any early return or exception.
 */
package com.brideto.cashbox.model.restapi;

import android.content.Context;

import app.core.AppLog;
import app.db.DbManager;
import app.devices.printing.AppContext;
import app.devices.printing.ReceiptStatus;
import app.http.HandlerUtils;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.LockManager;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.payment.ReceiptPositionUtils;
import app.util.JsonHelper;
import app.util.Message;
import app.util.Utility;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestHandler_receiptUpdate extends HttpRequestHandler_receiptAbstract {
    /**
     * Requester key passed to every LockManager call; the request, status polls and revokes must
     * all use this same key to refer to the same lock.
     */
    private final static String LOCK_REQUESTER = "HttpRequestHandler_receiptUpdate";

    @Override
    public void startup(Context context) {
        HandlerUtils.startHandler(this, context);
    }

    @Override
    public void shutdown() {
        HandlerUtils.stopHandler(this);
    }


    @Override
    public HttpResponse handleRequest(HttpRequest request, String postString, boolean postStringTruncated) {
        AppLog.debug("HttpRequestHandler_receiptUpdate.handleRequest");
        // Credentials are read from the URI query string, not the body; a missing user or password
        // comes back as null and is rejected below.
        Map<String, String> params = Utility.parseQueryString(request.uri.getQuery());

        String user = params.get("user");
        String password = params.get("password");
        // Both values must equal the configured API settings exactly; any absence or mismatch
        // returns 401 before the body is parsed at all.
        if ((user == null) || (password == null) || (!user.equals(Setting.API_USER.getValue())) || (!password.equals(Setting.API_PASSWORD.getValue()))) {
            return new HttpResponse(401, "Unauthorized");
        }

        // Holds the receipt whose lock was requested. It stays null until the request is issued
        // and is reset after the explicit revoke on the success path, so finally revokes only a
        // lock that is still outstanding.
        Receipt lockedBon = null;
        try {
            JSONObject postData = new JSONObject(postString);
            JSONObject bonObj = postData.getJSONObject("data").getJSONObject("receipt");
            // A missing receiptID becomes -1, and the lookup result is then rejected by the check
            // below.
            Receipt bon = Receipt.findById(JsonHelper.getLong(bonObj, "receiptID", -1));

            // receipt not found or deleted
            if ((bon == null) || (bon.getId() == -1) || (bon.getStatusValue() == ReceiptStatus.DELETED)) {
                return new HttpResponse(400, "receiptID invalid or does not exist.");
            }
            // receipt is closed or not open
            if ((bon.getStatusValue() != ReceiptStatus.OPEN) || (bon.isClosed())) {
                return new HttpResponse(400, "Receipt is not editable");
            }

            // UNKNOWN means no status change was requested; it stays so when receiptStatus is
            // absent or null, and the payment switch further down is then skipped.
            ReceiptStatus newStatus = ReceiptStatus.UNKNOWN;
            if (!bonObj.isNull("receiptStatus")) {
                // A non-integer value falls back to the UNKNOWN code, which then fails the OPEN,
                // PAYED_READONLY or CANCELED check and is rejected.
                newStatus = ReceiptStatus.fromCode(bonObj.optInt("receiptStatus", newStatus.getCode()));
                // check for invalid new status
                if ((newStatus != ReceiptStatus.OPEN) && (newStatus != ReceiptStatus.PAYED_READONLY) && (newStatus != ReceiptStatus.CANCELED)) {
                    return new HttpResponse(400, "Invalid receiptStatus on receipt.");
                }
                // check if amountGiven is present and large enough
                if (newStatus == ReceiptStatus.PAYED_READONLY) {
                    if (!bonObj.isNull("amountGiven")) {
                        // Compares magnitudes against the net sum rounded to two decimals, using
                        // the sum before any position changes in this request; e.g. 10.00 given on
                        // a sum of 12.50 returns 400. Without amountGiven no check is made, and
                        // the full net sum is booked later.
                        if (Math.abs(bonObj.getDouble("amountGiven")) < Math.abs(Utility.roundDouble(bon.getAmountSumNetValue(), 2))) {
                            return new HttpResponse(400, "amountGiven is too small");
                        }
                    }
                }
            }

            // Null means the key is absent. An unchanged value skips both checks, and a blank one
            // skips the uniqueness check, so several receipts may share a blank external ID.
            String newExternalId = JsonHelper.getStringOrDefault(bonObj, "receiptIDExternal", null);
            if (newExternalId != null) {
                if (!bon.getExternalId().equals(newExternalId)) {
                    if (newExternalId.length() > 40) {
                        return new HttpResponse(400, "receiptIDExternal too long.");
                    }
                    if (!newExternalId.isBlank()) {
                        if (Receipt.countByExternalId(newExternalId) > 0) {
                            return new HttpResponse(400, "receiptIDExternal is not unique.");
                        }
                    }
                }
            }

            // first, try to get a lock
            LockManager.getInstance().requestLock(LOCK_REQUESTER, bon.getEntityType(), bon.getId(), bon.getLabel(), false, false, true);
            // Set right after the lock request so that every later return or exception path
            // revokes it in finally.
            lockedBon = bon;

            // Polls at most 10 times, sleeping 500 ms on each wait result, so a pending lock gets
            // about 5 seconds; setting i to 10 ends the loop on grant. Denied, foreign-held or any
            // other state returns 423 at once.
            for (int i = 0; i < 10; i++) {
                LockManager.LockResult lockStatus = LockManager.getInstance().getLockStatus(LOCK_REQUESTER, bon.getEntityType(), bon.getId());
                switch (lockStatus) {
                    case LOCK_GRANTED:
                        i = 10;
                        break;
                    case LOCK_DENIED:
                        return new HttpResponse(423, "Could not lock receipt (denied)");
                    case LOCK_REQUESTED_WAIT_FOR_CALLBACK:
                        AppLog.debug("HttpRequestHandler_receiptUpdate.handleRequest: we must wait for lock of receiptID " + bon.getId() + " ...");
                        Utility.sleepQuietly(500);
                        break;
                    case LOCKED_FOREIGN:
                        return new HttpResponse(423, "Could not lock receipt (locked by '" + LockManager.getInstance().getLockHolder(bon) + "')");
                    default:
                        return new HttpResponse(423, "Could not lock receipt (internal error)");
                }
            }

            // Reached after ten waits without a grant, or after a grant; only the former ends here
            // with a timeout 423.
            if (LockManager.getInstance().getLockStatus(LOCK_REQUESTER, bon.getEntityType(), bon.getId()) != LockManager.LockResult.LOCK_GRANTED) {
                return new HttpResponse(423, "Could not lock receipt (timeout)");
            }
            // Captured before any edits so that, when the body has no userID, the receipt's
            // changed user is written back to this earlier value at the end.
            long changeUserId = bon.getChangedUserId();

            // check if we must generate a payCopy (in case the POST is addressed to a receipt that
            // is foreign to this device)
            if (bon.isOfflineNumberRange()) {
                // use this bon as it is
            } else {
                // For receipts outside the offline number range all edits go to the object
                // returned by payCopy, while the lock stays on the original; that is why the
                // revokes use lockedBon rather than bon.
                try {
                    bon = bon.payCopy();
                } catch (Exception e) {
                    AppLog.warnThrowable("HttpRequestHandler_receiptUpdate.handleRequest: failed to copy foreign receipt " + bon.getId() + ".", e);
                    return new HttpResponse(500, "Internal error");
                }
            }

            if (!bonObj.isNull("customerID")) {
                bon.setCustomer(JsonHelper.getLong(bonObj, "customerID", -1));
            }
            if (!bonObj.isNull("customerNumber")) {
                bon.setCustomerNumber(JsonHelper.getStringOrDefault(bonObj, "customerNumber", ""));
            }
            if (!bonObj.isNull("memoText")) {
                // Memo text is appended to the existing memo after a space, not replaced; trim
                // drops the leading space when the old memo is empty.
                bon.setMemoText((bon.getMemoText() + " " + JsonHelper.getStringOrDefault(bonObj, "memoText", "")).trim());
            }
            if (newExternalId != null) {
                // Compared again against bon, which may now be the copy rather than the receipt
                // validated earlier.
                if (!bon.getExternalId().equals(newExternalId)) {
                    bon.setExternalId(newExternalId);
                }
            }

            JSONArray positionResults;
            if (!bonObj.isNull("positions")) {
                JSONArray posList = bonObj.getJSONArray("positions");
                // Positions are applied before payment, so the tip and the default amountGiven
                // below use the net sum including this request's position changes.
                positionResults = updateReceiptPositions(AppContext.create(), posList, bon);
            } else {
                positionResults = new JSONArray();
            }

            // calculate payment
            if (newStatus != ReceiptStatus.UNKNOWN) {
                // PAYED_READONLY sets payment fields and falls through to CANCELED so both reach
                // setStatus; OPEN lands in default and leaves the status untouched.
                switch (newStatus) {
                    case PAYED_READONLY:
                        if (!bonObj.isNull("paymentMethod")) {
                            bon.setPaymentMethod(JsonHelper.getStringOrDefault(bonObj, "paymentMethod", ""));
                        }
                        if (!bonObj.isNull("amountGiven")) {
                            double amountGiven = bonObj.getDouble("amountGiven");
                            bon.setAmountGiven(amountGiven);
                            // if amount given is too big, set tip
                            if ((Math.abs(amountGiven) - Math.abs(Utility.roundDouble(bon.getAmountSumNetValue(), 2)) > 0.0d)) {
                                bon.setAmountTip(Math.abs(amountGiven) - Math.abs(Utility.roundDouble(bon.getAmountSumNetValue(), 2)));
                            }
                        } else {
                            bon.setAmountGiven(bon.getAmountSumNetValue());
                        }
                        bon.setAmountChange(0d);
                        // fall through
                    case CANCELED:
                        // A warning still succeeds but is added to the returned list as message
                        // code 110; an error clears payment method and amount given and returns
                        // 500, with finally releasing the lock.
                        Message setStatusResult = bon.setStatus(newStatus);
                        if (setStatusResult.isWarning()) {
                            positionResults.put(HttpRequestHandler_receiptAbstract.createMessageObject(110, "Warning while setting receipt status: " + setStatusResult.getText(), -1, bon.getId(), -1));
                            AppLog.warn("HttpRequestHandler_receiptUpdate.handleRequest: Receipt.setStatus(" + newStatus.name() + ") returned a warning for receiptID " + bon.getId() + ": " + setStatusResult.getText());
                        } else if (setStatusResult.isError()) {
                            AppLog.error("HttpRequestHandler_receiptUpdate.handleRequest: Receipt.setStatus(" + newStatus.name() + ") returned an error for receiptID " + bon.getId() + ": " + setStatusResult.getText());
                            // clean up
                            bon.setPaymentMethod("");
                            bon.setAmountGiven(0d);
                            return new HttpResponse(500, "Could not set receiptStatus");
                        }
                        break;

                    default:
                        // do nothing
                }
            }

            // A userID in the body wins; otherwise the user captured before the edits is restored.
            if (!bonObj.isNull("userID")) {
                bon.setChangedUser(JsonHelper.getLong(bonObj, "userID", -1));
            } else {
                bon.setChangedUser(changeUserId);
            }

            HttpRequestHandler_receiptAbstract.handleVoucherPrint(bonObj, bon);

            // Explicit revoke on the success path; nulling lockedBon afterwards stops finally from
            // revoking a second time.
            LockManager.getInstance().revokeLock(LOCK_REQUESTER, lockedBon.getEntityType(), lockedBon.getId(), lockedBon.getLabel());
            lockedBon = null;
            // Runs only on the success path, after the lock has been released.
            DbManager.postProcessData();
            return HttpRequestHandler_receiptAbstract.createSuccessResponse(bon, positionResults);
        } catch (JSONException e) {
            AppLog.errorThrowable("HttpRequestHandler_receiptUpdate.handleRequest: exception parsing body.", e);
            // Missing data or receipt objects also raise JSONException and are reported as invalid
            // JSON unless the body is blank.
            if (postString.isBlank()) {
                return new HttpResponse(400, "Body can not be empty.");
            } else {
                return new HttpResponse(400, "Body contains no valid JSON.");
            }
        } catch (Exception e) {
            AppLog.errorThrowable("HttpRequestHandler_receiptUpdate.handleRequest: unexpected exception.", e);
            return new HttpResponse(500, "Internal error.");
        } finally {
            if (lockedBon != null) {
                LockManager.getInstance().revokeLock(LOCK_REQUESTER, lockedBon.getEntityType(), lockedBon.getId(), lockedBon.getLabel());
            }
        }
    }

    /**
     * Each entry is handled on its own: an exception adds a 500 message with the entry index and
     * the exception class name, and the loop continues with the next entry. Handlers return null
     * on success, so only failures and notices end up in the returned array.
     */
    private static JSONArray updateReceiptPositions(AppContext ctx, JSONArray inPosList, Receipt inBon) {
        JSONArray returnList = new JSONArray();
        long bonId = inBon.getId();

        for (int i = 0; i < inPosList.length(); i++) {
            try {
                JSONObject inPosObj = inPosList.getJSONObject(i);
                if (!inPosObj.isNull("receiptPosID")) {
                    // try to load existing position and edit it
                    long posId = JsonHelper.getLong(inPosObj, "receiptPosID", -1);
                    ReceiptPosition operationPos = ReceiptPosition.findPosition(bonId, posId);
                    // findPosition signals absence with ID -1 rather than null, reported as code
                    // 410 with the requested ID.
                    if (operationPos.getId() == -1) {
                        returnList.put(HttpRequestHandler_receiptAbstract.createMessageObject(410, "Receipt position with ID \'" + posId + "\' does not exist.", i, bonId, posId));
                    } else {
                        JSONObject result = updatePosition(inPosObj, operationPos, i, bonId);
                        if (result != null) {
                            returnList.put(result);
                        }
                    }
                } else {
                    // new position
                    JSONObject result = createReceiptPosition(ctx, inPosObj, inBon, i, bonId);
                    if (result != null) {
                        returnList.put(result);
                    }
                }
            } catch (Exception e) {
                returnList.put(HttpRequestHandler_receiptAbstract.createMessageObject(500, e.getClass().getName(), i, bonId, -1));
                AppLog.errorThrowable("HttpRequestHandler_receiptUpdate.updateReceiptPositions: unexpected error processing receipt position.", e);
            }
        }

        return returnList;
    }

    /**
     * Returns null when the position was created, otherwise a 411 message for the first failed
     * check: missing quantity or productID, a status other than OPEN or PAYED_READONLY, a receipt
     * type other than 0, or an unknown product.
     */
    private static JSONObject createReceiptPosition(AppContext ctx, JSONObject inPosObj, Receipt inBon, int posIndex, long bonId) throws JSONException {
        JSONObject result = null;

        if ((inPosObj.isNull("quantity")) || (inPosObj.isNull("productID"))) {
            result = HttpRequestHandler_receiptAbstract.createMessageObject(411, "Missing required fields on position.", posIndex, bonId, -1);
        } else {
            // a new position may only be open (default when not present) or payed
            ReceiptStatus targetStatus = ReceiptStatus.OPEN;
            // A missing status keeps OPEN through the optInt default.
            targetStatus = ReceiptStatus.fromCode(inPosObj.optInt("status", targetStatus.getCode()));
            if ((targetStatus != ReceiptStatus.OPEN) && (targetStatus != ReceiptStatus.PAYED_READONLY)) {
                result = HttpRequestHandler_receiptAbstract.createMessageObject(411, "Invalid status on new position.", posIndex, bonId, -1);
            } else {
                if (inBon.getReceiptType() != 0) {
                    result = HttpRequestHandler_receiptAbstract.createMessageObject(411, "Sales positions can only be created on sales receipts.", posIndex, bonId, -1);
                } else {
                    long productId = JsonHelper.getLong(inPosObj, "productID", -1);
                    Product prod = Product.getById(productId);
                    if (prod.getId() == -1L) {
                        result = HttpRequestHandler_receiptAbstract.createMessageObject(411, "productID invalid or does not exist.", posIndex, bonId, -1);
                    } else {
                        Double manualSalesPrice = null;
                        if (!inPosObj.isNull("salesPriceNetPerUnit")) {
                            manualSalesPrice = inPosObj.getDouble("salesPriceNetPerUnit");
                        }
                        // A null manualSalesPrice leaves pricing to createPosition; the optional
                        // fields below are applied only after the position exists.
                        ReceiptPosition newPos = inBon.createPosition(ctx, 0, productId, inPosObj.getDouble("quantity"), manualSalesPrice, false);
                        if (!inPosObj.isNull("quantityUnit")) {
                            newPos.setQuantityUnit(inPosObj.getString("quantityUnit"));
                        }
                        if (!inPosObj.isNull("depositPriceNetPerUnit")) {
                            ReceiptPositionUtils.setDepositPrice(newPos, inPosObj.getDouble("depositPriceNetPerUnit"));
                        }
                        if (!inPosObj.isNull("taxPercentage")) {
                            ReceiptPositionUtils.setDiscountPercent(newPos, inPosObj.getDouble("taxPercentage"));
                        }
                        if (!inPosObj.isNull("posText")) {
                            ReceiptPositionUtils.setPositionNameChecked(newPos, inPosObj.getString("posText"), false);
                        }
                        if (!inPosObj.isNull("memoText")) {
                            ReceiptPositionUtils.setMemoTextChecked(newPos, inPosObj.getString("memoText"), false);
                        }
                        // Status is applied after all field changes.
                        ReceiptPositionUtils.changeStatus(newPos, targetStatus);
                        // The new position takes the receipt's current changed user.
                        newPos.setChangedUserIdRaw(inBon.getChangedUserId());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null on success, 420 when the position is no longer OPEN, or 411 when a status is
     * given that is not CANCELED; otherwise each present field is applied.
     */
    private static JSONObject updatePosition(JSONObject inPosObj, ReceiptPosition operationPosition, int posIndex, long bonId) throws JSONException {
        JSONObject result = null;
        long posId = operationPosition.getId();

        if (operationPosition.getStatus() != ReceiptStatus.OPEN) {
            // not editable anymore
            result = HttpRequestHandler_receiptAbstract.createMessageObject(420, "Position " + posId + " is not editable.", posIndex, bonId, posId);
        } else {
            ReceiptStatus targetStatus = ReceiptStatus.UNKNOWN;
            if (!inPosObj.isNull("status")) {
                // getInt throws for a non-integer value; the caller turns that into a 500 message
                // for this entry.
                targetStatus = ReceiptStatus.fromCode(inPosObj.getInt("status"));
                // the only status that can be set is CANCELED
                if (targetStatus != ReceiptStatus.CANCELED) {
                    result = HttpRequestHandler_receiptAbstract.createMessageObject(411, "Invalid status on position " + posId + ".", posIndex, bonId, posId);
                }
            }
            if (result == null) {
                // now update position
                long changeUserId = operationPosition.getChangedUserId();
                if ((inPosObj.isNull("quantity"))) {
                    // quantity stays unchanged
                } else {
                    double quantity = inPosObj.getDouble("quantity");
                    ReceiptPositionUtils.changeQuantity(operationPosition, quantity, false);
                }

                if (!inPosObj.isNull("salesPriceNetPerUnit")) {
                    ReceiptPositionUtils.setManualSalesPrice(operationPosition, inPosObj.getDouble("salesPriceNetPerUnit"));
                }
                if (!inPosObj.isNull("depositPriceNetPerUnit")) {
                    ReceiptPositionUtils.setDepositPrice(operationPosition, inPosObj.getDouble("depositPriceNetPerUnit"));
                }
                if (!inPosObj.isNull("posText")) {
                    ReceiptPositionUtils.setPositionNameChecked(operationPosition, inPosObj.getString("posText"), false);
                }
                if (!inPosObj.isNull("memoText")) {
                    ReceiptPositionUtils.setMemoTextChecked(operationPosition, inPosObj.getString("memoText"), false);
                }

                // Cancelling comes last, after the field changes, which are made while the
                // position is still OPEN.
                if (targetStatus != ReceiptStatus.UNKNOWN) {
                    ReceiptPositionUtils.changeStatus(operationPosition, targetStatus);
                }
                operationPosition.setChangedUserIdRaw(changeUserId);
            }
        }

        return result;
    }
}
