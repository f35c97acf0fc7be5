/*
 * Reports order status changes to the external provider's HTTP API. updateStatus formats the
 * confirmation time. If a still-unconfirmed order has not been confirmed, it first sends CONFIRMED
 * and chains the follow-up through ExternalOrderStatusCallback; otherwise it sends one update.
 * patchOrderState builds a PATCH to the base address with the order's external id.
 * handleHttpResponse turns the reply into a Message for the callback. acceptResult and
 * sendUpdateIfSucceeded send the second update only when the first reply is a success.
 */
package app.externalorder;

import android.net.Uri;

import com.brideto.cashbox.samposone.R;

import app.model.Receipt;
import app.model.ReceiptConfirmation;
import app.model.Setting;

import app.core.AppLog;
import app.network.NetworkManager;
import app.network.NetworkRequest;
import app.util.JsonHelper;
import app.util.Message;
import app.util.Utility;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

class MergeportExternalOrderProvider implements ExternalOrderProvider {
    /**
     * Maps statuses to the state names the API expects. The seven statuses other than UNCONFIRMED
     * have an entry, so a lookup for UNCONFIRMED yields null.
     */
    private static final Map STATUS_NAMES = new EnumMap(ExternalOrderStatus.class);

    static {
        STATUS_NAMES.put(ExternalOrderStatus.CONFIRMED, "acceptedByPOS");
        STATUS_NAMES.put(ExternalOrderStatus.CANCELED, "canceledByPOS");
        STATUS_NAMES.put(ExternalOrderStatus.PREPARING, "preparing");
        STATUS_NAMES.put(ExternalOrderStatus.READY, "ready");
        STATUS_NAMES.put(ExternalOrderStatus.IN_DELIVERY, "inDelivery");
        STATUS_NAMES.put(ExternalOrderStatus.DELIVERED, "delivered");
        STATUS_NAMES.put(ExternalOrderStatus.PICKED_UP, "pickedUp");
    }

    MergeportExternalOrderProvider() {
        // Passes the host of the configured base address to NetworkManager.configureTrust each
        // time a provider is created.
        NetworkManager.getInstance().configureTrust(Uri.parse(Setting.EXTERNAL_ORDER_BASEURL.getValue()).getHost(), null, true);
    }

    private static void handleHttpResponse(Consumer callback, int httpCode, String httpMessage, String data) {
        Message message;
        try {
            // For 200 the body must be JSON with a "success" string. If that key is missing or the
            // body is not JSON, the catch below reports an internal error.
            if (httpCode == 200) {
                JSONObject response = new JSONObject(data);
                AppLog.debug("ExternalOrderProvider_Mergeport.updateOrderStatus: request finished successfully with message '" + response.getString("success") + "'.");
                message = Message.empty();
            } else if (httpCode == 400) {
                JSONObject response = new JSONObject(data);
                String errorMessage = response.getJSONObject("error").getString("message");
                AppLog.error("ExternalOrderProvider_Mergeport.updateOrderStatus: request failed with status " + httpCode + " and message '" + errorMessage + "'.");
                message = Message.newError().setText(errorMessage);
            } else if (httpCode == 401 || httpCode == 403) {
                AppLog.error("ExternalOrderProvider_Mergeport.updateOrderStatus: request failed with status " + httpCode + ".");
                message = Message.newError().setText(httpMessage);
            } else {
                AppLog.error("ExternalOrderProvider_Mergeport.updateOrderStatus: unknown error with status " + httpCode + " and message '" + data + "'.");
                message = Message.newError().setText(R.string.txt_internalError);
            }
        } catch (JSONException e) {
            AppLog.errorThrowable("ExternalOrderProvider_Mergeport.updateOrderStatus: error parsing response with message '" + data + "'.", e);
            message = Message.newError().setText(R.string.txt_internalError);
        }
        // With no callback the outcome is only logged.
        if (callback != null) {
            callback.accept(message);
        }
    }

    private static void sendUpdateIfSucceeded(Receipt receipt, ExternalOrderData externalOrderData, ReceiptConfirmation receiptConfirmation, String timeChange, Consumer consumer, Message message) {
        // A failed confirm stops the chain: the second PATCH is never sent and the error goes to
        // the original callback.
        if (message.isSuccess()) {
            // The second request sends the status stored in the confirmation, with the same
            // timeChange as the confirm.
            patchOrderState(receipt.getExternalId(), externalOrderData.providerApiKey, receiptConfirmation.getConfirmationStatus(), timeChange, consumer);
        } else if (consumer != null) {
            consumer.accept(message);
        }
    }

    private static void patchOrderState(String externalId, String apiKey, ExternalOrderStatus orderStatus, String timeChange, Consumer callback) {
        // The external id is appended as the last path segment of the configured base address.
        Uri uri = Uri.parse(Setting.EXTERNAL_ORDER_BASEURL.getValue()).buildUpon().appendPath(externalId).build();
        Map headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // The API key is sent as the whole Authorization value, with no scheme prefix.
        headers.put("Authorization", apiKey);
        JSONObject json = new JSONObject();
        // The body is {"state": name, "timeChange": time}, e.g. state "ready" for READY.
        JsonHelper.putString(json, "state", (String) STATUS_NAMES.get(orderStatus));
        JsonHelper.putString(json, "timeChange", timeChange);
        NetworkRequest request = new NetworkRequest();
        // The listener passes the HTTP code, reason phrase and body to handleHttpResponse, which
        // completes the callback.
        request.setListener((httpCode, httpMessage, data) -> handleHttpResponse(callback, httpCode, httpMessage, data));
        request.requestAsyncFull(uri.toString(), StandardCharsets.UTF_8.name(), json.toString(), headers, false, "PATCH");
    }

    @Override
    public void updateStatus(Receipt posOrder, ReceiptConfirmation orderInfo, ExternalOrderData externalOrderData, ExternalOrderStatus orderStatus, Consumer callback) {
        ExternalOrderStatus confirmationStatus = orderInfo.getConfirmationStatus();
        // Formats the confirmation time as ISO 8601 without milliseconds, with the device's
        // default zone offset, e.g. 12:30:05+01:00 after the date.
        String timeChange = Utility.formatDateTime(orderInfo.getConfirmedDateTime(), ISODateTimeFormat.dateTimeNoMillis().withZone(DateTimeZone.getDefault()));

        // an unconfirmed order is confirmed first; the current status follows once that succeeded
        if (orderStatus == ExternalOrderStatus.UNCONFIRMED && confirmationStatus != ExternalOrderStatus.CONFIRMED) {
            patchOrderState(posOrder.getExternalId(), externalOrderData.providerApiKey, ExternalOrderStatus.CONFIRMED, timeChange,
                    new ExternalOrderStatusCallback(posOrder, externalOrderData, orderInfo, timeChange, callback));
        } else {
            // In this branch the status stored in orderInfo is sent, not the orderStatus argument.
            patchOrderState(posOrder.getExternalId(), externalOrderData.providerApiKey, orderInfo.getConfirmationStatus(), timeChange, callback);
        }
    }

    /**
     * The entry point used by ExternalOrderStatusCallback once the confirm request returns.
     */
    public static void acceptResult(Receipt receipt, ExternalOrderData externalOrderData, ReceiptConfirmation receiptConfirmation, String timeChange, Consumer consumer, Message message) {
        sendUpdateIfSucceeded(receipt, externalOrderData, receiptConfirmation, timeChange, consumer, message);
    }
}
