/*
 * Obtains OAuth2 tokens through password and refresh-token grants sent as form-encoded POST
 * requests. getToken chooses the grant from the expiry times of the token passed in, and falls
 * back to a password grant when a refresh is rejected as invalid_grant. Both request methods
 * configure certificate trust for the URL's host, send the body and pass the response code and
 * body to parseTokenResponse. That method maps them to a Result with statusCode 0 for success, 1
 * for unauthorized, 2 for an invalid grant and 10 for anything else. Token and Result are
 * immutable holders, and formatToken builds an authorization value from a token.
 */
package com.brideto.cashbox.model.devices.digitalreceipt;

import android.net.Uri;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;

import app.util.Message;

import java.net.URLEncoder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.NetworkManager;
import app.network.NetworkRequest;

public abstract class OAuth2Helper {
    private static final String TAG = "Speedy";

    /**
     * Example: with now=1000, accessExpiry=900 and refreshExpiry=5000, the access token has lapsed
     * but the refresh token hasn't, so a refresh grant is tried.
     */
    public static Result getToken(String url, String certFingerprint, String scopeUri, String clientIdUri, Token token, String username, String password) {
        if (token == null) {
            return requestPasswordToken(url, certFingerprint, scopeUri, clientIdUri, username, password);
        }

        final long now = System.currentTimeMillis();
        // Comparisons are strict, so at now equal to accessExpiry the access token already counts
        // as expired.
        if (now < token.accessExpiry) {
            return new Result(0, Message.empty(), token);
        } else if (now < token.refreshExpiry) {
            Result refreshed = requestRefreshedToken(url, certFingerprint, scopeUri, clientIdUri, token);
            if (refreshed.statusCode == 2) {
                return requestPasswordToken(url, certFingerprint, scopeUri, clientIdUri, username, password);
            }
            // Refresh failures with status 1 or 10 are returned without retrying a password grant.
            return refreshed;
        } else {
            return requestPasswordToken(url, certFingerprint, scopeUri, clientIdUri, username, password);
        }
    }

    public static String formatToken(Token token) {
        // For example, type "Bearer" and token "abc" give "Bearer abc". A response without
        // token_type gives an empty type, so the result starts with a space.
        return token.tokenType + " " + token.accessToken;
    }

    /*
     * Evaluate the token endpoint's response and return the received token on success
     * */
    private static Result parseTokenResponse(String url, int responseCode, String responseString) {
        try {
            // Only a 200 with a body can produce a token.
            if (responseCode == 200 && responseString != null) {
                try {
                    JSONObject responseJSON = new JSONObject(responseString);
                    String tokenType = responseJSON.optString("token_type", "");
                    String accessToken = responseJSON.optString("access_token", "");
                    String refreshToken = responseJSON.optString("refresh_token", "");
                    // Reading through optString accepts JSON numbers and numeric strings alike. A
                    // missing value gives 0, so the access token expires at once, and a decimal
                    // such as "3600.5" throws and ends in the generic status 10.
                    long expiresInSeconds = Long.parseLong(responseJSON.optString("expires_in", "0"));
                    long refreshExpiresInSeconds = Long.parseLong(responseJSON.optString("refresh_token_expires_in", "-1"));

                    long now = System.currentTimeMillis();
                    long accessExpiry = now + expiresInSeconds * 1000;
                    // -1 marks an absent refresh lifetime and is replaced by 31536000000 ms, which
                    // is 365 days. For example, expires_in 3600 gives accessExpiry = now +
                    // 3600000.
                    long refreshExpiry = now + (refreshExpiresInSeconds == -1 ? 31536000000L : (refreshExpiresInSeconds * 1000));

                    return new Result(0, Message.empty(), new Token(tokenType, accessToken, refreshToken, accessExpiry, refreshExpiry));
                } catch (JSONException | NumberFormatException e) {
                    // After logging, control falls through to the generic status 10 result at the
                    // end.
                    AppLog.errorTagged(TAG, "OAuth2Helper.handleResponse: Error parsing server response from '" + url + "' for code " + responseCode + ".");
                }
            } else if (responseCode == 400 && responseString != null) {
                String error;
                String errorDescription;
                try {
                    JSONObject responseJSON = new JSONObject(responseString);
                    error = responseJSON.optString("error", "");
                    errorDescription = responseJSON.optString("error_description", "");
                } catch (JSONException e) {
                    // An unparsable body makes error this text, which reaches the default branch
                    // and gives status 10.
                    error = "could not parse response";
                    errorDescription = e.getMessage();
                }
                AppLog.errorTagged(TAG, "OAuth2Helper.handleResponse: '" + url + "' " + responseCode + " " + error + "\n" + errorDescription);

                // status code 2 makes getToken fall back to a new password grant
                int statusCode;
                Message statusText;
                // access_denied and invalid_client map to 1; the listed request errors and any
                // unknown code map to 10.
                switch (error) {
                    case "invalid_grant":
                        statusCode = 2;
                        // No text is set here, because getToken replaces this result with a
                        // password grant.
                        statusText = Message.newError();
                        break;
                    case "access_denied":
                    case "invalid_client":
                        statusCode = 1;
                        statusText = Message.newError().setText(R.string.txt_oAuthErrorUnauthorized);
                        break;
                    case "invalid_request":
                    case "unauthorized_client":
                    case "unsupported_grant_type":
                    case "invalid_scope":
                    default:
                        statusCode = 10;
                        statusText = Message.newError().setText(R.string.txt_oAuthErrorUnknown);
                        break;
                }

                return new Result(statusCode, statusText, null);
            } else if (responseCode == 401) {
                // A 401 counts as unauthorized whatever the body contains.
                return new Result(1, Message.newError().setText(R.string.txt_oAuthErrorUnauthorized), null);
            } else if (responseCode == 444) {
                return new Result(10, Message.newError().setText(R.string.lbl_services_http_444), null);
            } else if (responseCode == 503) {
                // Only logged; control falls through to the generic status 10 result.
                AppLog.errorTagged(TAG, "OAuth2Helper.handleResponse: access token request to '" + url + "' failed with code 503, probably due to incorrect certificate fingerprint.");
            } else {
                AppLog.errorTagged(TAG, "OAuth2Helper.handleResponse: error while getting access token from '" + url + "'. " + responseCode + "\n" + responseString);
            }
        } catch (Exception e) {
            AppLog.errorTagged(TAG, "OAuth2Helper.handleResponse: Invalid response while getting access token from '" + url + "'. " + e.getClass() + " " + e.getMessage());
        }

        return new Result(10, Message.newError().setText(R.string.txt_oAuthErrorUnknown), null);
    }

    private static Result requestPasswordToken(String url, String certFingerprint, String scopeUri, String clientIdUri, String username, String password) {
        try {
            // Each value is URL-encoded, so a password such as "a&b" is sent as "a%26b" and can't
            // split the form fields.
            String data = "grant_type=password"
                    + "&username=" +
                    URLEncoder.encode(username, StandardCharsets.UTF_8)
                    + "&password=" +
                    URLEncoder.encode(password, StandardCharsets.UTF_8)
                    + "&client_id=" +
                    URLEncoder.encode(clientIdUri, StandardCharsets.UTF_8)
                    + "&scope=" +
                    URLEncoder.encode(scopeUri, StandardCharsets.UTF_8)
                    + "&response_type=token";

            Map<String, String> customHeaders = new HashMap<>();
            customHeaders.put("Content-Type", "application/x-www-form-urlencoded");

            // Set before each request for the URL's host; the third argument is true exactly when
            // no fingerprint is given.
            NetworkManager.getInstance().configureTrust(
                    Uri.parse(url).getHost(),
                    certFingerprint,
                    certFingerprint == null);

            NetworkRequest networkRequest = new NetworkRequest();
            // The response code is read later from this same NetworkRequest, so each request uses
            // its own instance.
            String responseString = networkRequest.requestSyncFull(url, StandardCharsets.UTF_8.name(), data, customHeaders, false, "POST");

            return parseTokenResponse(
                    url,
                    networkRequest.getResponseCode(),
                    responseString);
        } catch (Exception e) {
            AppLog.errorTagged(TAG, "OAuth2Helper.requestNewAccessTokenGrantTypePassword: Failed to create request for access token from '" + url + "'. " + e.getClass() + " " + e.getMessage());
        }

        // Any exception while building or sending the request ends here with status 10.
        return new Result(10, Message.newError().setText(R.string.txt_oAuthErrorUnknown), null);
    }

    private static Result requestRefreshedToken(String url, String certFingerprint, String scopeUri, String clientIdUri, Token token) {
        try {
            // Needs a non-null token; getToken only calls this method with one.
            String data = "refresh_token=" +
                    URLEncoder.encode(token.refreshToken, StandardCharsets.UTF_8)
                    + "&grant_type=refresh_token"
                    + "&client_id=" +
                    URLEncoder.encode(clientIdUri, StandardCharsets.UTF_8)
                    + "&scope=" +
                    URLEncoder.encode(scopeUri, StandardCharsets.UTF_8)
                    + "&response_type=token";

            Map<String, String> customHeaders = new HashMap<>();
            customHeaders.put("Content-Type", "application/x-www-form-urlencoded");

            NetworkManager.getInstance().configureTrust(
                    Uri.parse(url).getHost(),
                    certFingerprint,
                    certFingerprint == null);

            NetworkRequest networkRequest = new NetworkRequest();
            String responseString = networkRequest.requestSyncFull(url, StandardCharsets.UTF_8.name(), data, customHeaders, false, "POST");
            return parseTokenResponse(
                    url,
                    networkRequest.getResponseCode(),
                    responseString);
        } catch (Exception e) {
            AppLog.errorTagged(TAG, "OAuth2Helper.requestRefreshedAccessTokenGrantTypePassword: Failed to create request for access token from '" + url + "'. " + e.getClass() + " " + e.getMessage());
        }

        return new Result(10, Message.newError().setText(R.string.txt_oAuthErrorUnknown), null);
    }

    /**
     * Expiry fields are absolute epoch milliseconds that getToken compares with
     * System.currentTimeMillis. The constructor is private, so only parseTokenResponse creates
     * tokens.
     */
    public static class Token {
        public final String tokenType;
        public final String accessToken;
        public final String refreshToken;
        public final long accessExpiry;
        public final long refreshExpiry;

        private Token(String tokenType, String accessToken, String refreshToken, long accessExpiry, long refreshExpiry) {
            this.tokenType = tokenType;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.accessExpiry = accessExpiry;
            this.refreshExpiry = refreshExpiry;
        }
    }

    /**
     * token is non-null only when statusCode is 0, and that holds for every Result built in this
     * class.
     */
    public static class Result {
        public final int statusCode;
        public final Message status;
        public final Token token;

        private Result(int statusCode, Message status, Token token) {
            this.statusCode = statusCode;
            this.status = status;
            this.token = token;
        }
    }
}
