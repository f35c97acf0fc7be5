/*
 * An immutable description of an order that came from an outside ordering provider, read from the
 * "externalOrder" object inside a receipt's context JSON. fromContextData parses every field,
 * filling in defaults for optional ones, and returns null when the object is absent or cannot be
 * parsed. getProviderName reads only the provider name, without building the object or throwing,
 * e.g. so a provider can be chosen before a full parse.
 */
package app.externalorder;

import app.core.AppLog;
import app.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalOrderData {
    public final String provider;
    public final String providerApiKey;
    /**
     * Taken from the required key of the same name; providerSrcIdExt is optional and defaults to
     * "".
     */
    public final String providerSrcIdInt;
    public final String providerSrcIdExt;
    public final boolean paymentExternal;
    public final double paymentAmountGiven;
    public final double paymentAmountTip;
    public final String paymentMethod;
    public final String paymentInfo;
    public final boolean paymentAutoConfirm;
    public final boolean printVouchers;
    /**
     * Never null after parsing: a missing or unknown orderType string becomes UNDEFINED.
     */
    public final ExternalOrderType orderType;

    private ExternalOrderData(String provider, String providerApiKey, String providerSrcIdInt,
                              String providerSrcIdExt, boolean paymentExternal,
                              double paymentAmountGiven, double paymentAmountTip,
                              String paymentMethod, String paymentInfo, boolean paymentAutoConfirm,
                              boolean printVouchers, ExternalOrderType orderType) {
        this.provider = provider;
        this.providerApiKey = providerApiKey;
        this.providerSrcIdInt = providerSrcIdInt;
        this.providerSrcIdExt = providerSrcIdExt;
        this.paymentExternal = paymentExternal;
        this.paymentAmountGiven = paymentAmountGiven;
        this.paymentAmountTip = paymentAmountTip;
        this.paymentMethod = paymentMethod;
        this.paymentInfo = paymentInfo;
        this.paymentAutoConfirm = paymentAutoConfirm;
        this.printVouchers = printVouchers;
        this.orderType = orderType;
    }

    public static ExternalOrderData fromContextData(JSONObject contextData) {
        // isNull is true both for a missing key and for a JSON null, and either case returns null
        // without logging.
        if (contextData != null && !contextData.isNull("externalOrder")) {
            try {
                // getJSONObject throws if the value is not an object, which ends in the catch
                // below.
                JSONObject externalOrder = contextData.getJSONObject("externalOrder");
                // provider and providerSrcIdInt are read with getString and so are required. If
                // either is missing, parsing fails and null is returned.
                String provider = externalOrder.getString("provider");
                String providerApiKey = JsonHelper.getStringOrDefault(externalOrder, "providerApiKey", "");
                String providerSrcIdInt = externalOrder.getString("providerSrcIdInt");
                String providerSrcIdExt = JsonHelper.getStringOrDefault(externalOrder, "providerSrcIdExt", "");
                // The remaining payment and voucher fields use defaults: false for flags, 0.0 for
                // amounts and "" for strings.
                boolean paymentExternal = externalOrder.optBoolean("paymentExternal", false);
                double paymentAmountGiven = externalOrder.optDouble("paymentAmountGiven", 0.0);
                double paymentAmountTip = externalOrder.optDouble("paymentAmountTip", 0.0);
                String paymentMethod = JsonHelper.getStringOrDefault(externalOrder, "paymentMethod", "");
                String paymentInfo = JsonHelper.getStringOrDefault(externalOrder, "paymentInfo", "");
                boolean paymentAutoConfirm = externalOrder.optBoolean("paymentAutoConfirm", false);
                boolean printVouchers = externalOrder.optBoolean("printVouchers", false);
                String orderTypeString = JsonHelper.getStringOrDefault(externalOrder, "orderType", "");
                // Matches the exact, case-sensitive value, so "inHouse" gives IN_HOUSE while
                // "inhouse" or a missing key gives UNDEFINED.
                ExternalOrderType orderType = ExternalOrderType.fromValue(orderTypeString);
                return new ExternalOrderData(provider, providerApiKey, providerSrcIdInt, providerSrcIdExt,
                        paymentExternal, paymentAmountGiven, paymentAmountTip, paymentMethod,
                        paymentInfo, paymentAutoConfirm, printVouchers, orderType);
            } catch(JSONException e) {
                // Parse failures are logged and turned into null, so callers only have to check
                // for null.
                AppLog.errorThrowable("ExternalOrderData.fromContextData: failed to parse contextData.", e);
                return null;
            }
        } else {
            return null;
        }
    }

    public static String getProviderName(JSONObject contextData) {
        if (contextData != null && !contextData.isNull("externalOrder")) {
            // optJSONObject yields null when the value is not an object, so a malformed entry
            // gives null here instead of an exception.
            JSONObject externalOrder = contextData.optJSONObject("externalOrder");
            // Passes null as the fallback, so the result is the provider string or null.
            return externalOrder == null ? null : JsonHelper.getStringOrDefault(externalOrder,"provider", null);
        } else {
            return null;
        }
    }
}
