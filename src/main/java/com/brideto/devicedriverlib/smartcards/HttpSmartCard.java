/*
 * Provides the smart card operations by posting JSON requests over HTTP to a signing service at
 * the driver's device address. Each public method calls sendRequest with an action name and
 * optional input, then reads one field from the returned data object, falling back to an empty
 * string or stream. sendRequest builds and posts the request, checks the HTTP code, parses the
 * reply's meta section and records the outcome in deviceStatus. The meta section also supplies the
 * agent and version values that getDeviceStatus puts in front of the status text.
 */
package com.brideto.devicedriverlib.smartcards;

import android.os.StrictMode;

import app.network.NetworkManager;
import app.core.AppContext;
import resources.StringResources;
import app.util.Message;
import app.util.Utility;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpSmartCard implements SmartCard {
    /**
     * sendRequest sets this on every exit path, so after any request it describes that request.
     */
    protected Message deviceStatus = new Message();

    private SmartcardDriver device;

    /**
     * These are taken from the meta section of the latest parsed reply and are kept through later
     * failures.
     */
    private String agent = "";
    private String versionName = "";
    private int versionCode = 0;

    public HttpSmartCard(SmartcardDriver device) {
        this.device = device;
    }

    /**
     * Returns the reply's data object, or null on any failure with deviceStatus saying why; a
     * reply without a data object also returns null, but with a success status.
     */
    private JSONObject sendRequest(String action, JSONObject data) {
        String deviceAddress = ((DeviceDriver) device).getDeviceAddress();
        JSONObject result = new JSONObject();

        HttpURLConnection connection;

        try {
            // Permits network I/O on the calling thread under the StrictMode thread policy.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // The action goes into the query string, so action sign is posted to /sign?action=sign
            // on the device address.
            URL serviceUrl = new URL("http://" + deviceAddress + "/sign?action=" + action);
            connection = (HttpURLConnection)serviceUrl.openConnection();
            // Connecting and reading each wait at most 10 seconds.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setRequestProperty("connection", "close");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            // Every request carries a meta object with user and password fields; the data object
            // is added only when given.
            JSONObject meta = new JSONObject();
            meta.put("user", "");
            meta.put("password", "");

            result.put("meta", meta);
            if(data != null)
                result.put("data", data);
        } catch (Exception e) {
            deviceStatus = Message.newError().setText("Exception creating request! " + e.getClass().toString() + " " + e.getMessage());
            return null;
        }

        try {
            // Writing the body opens the connection: unreachable-host and timeout failures get the
            // localized network prefix, and other failures get a generic text.
            OutputStream out = connection.getOutputStream();
            out.write(result.toString().getBytes("UTF-8"));
            out.flush();
        } catch (ConnectException|SocketTimeoutException|NoRouteToHostException|UnknownHostException e) {
            deviceStatus= Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.NETWORK_ERROR_PREFIX) + "\n\n" + e.getClass().getSimpleName() + " " + e.getMessage());
            return null;
        } catch (Exception e) {
            deviceStatus = Message.newError().setText("Exception sending request! " + e.getClass().getSimpleName() + " " + e.getMessage());
            return null;
        }

        try {
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Only HTTP 200 counts as success; any other code becomes an error text built by
            // NetworkManager.
            if(responseCode != 200) {
                deviceStatus = Message.newError().setText("Error! " + NetworkManager.httpErrorMessage(responseCode, connection.getResponseMessage()));
                return null;
            }
        } catch (Exception e) {
            deviceStatus = Message.newError().setText(e.getClass().toString() + " " + e.getMessage());
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Exactly Content-Length bytes are read one at a time; a missing or zero length leaves
            // the body empty, which then fails JSON parsing below.
            int contentLen = connection.getContentLength();
            InputStream in = connection.getInputStream();
            if (contentLen > 0 && in != null) {
                for (int i = 0; i < contentLen; i++) {
                    baos.write(in.read());
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            deviceStatus = Message.newError().setText("Exception receiving response! " + e.getClass().toString() + " " + e.getMessage());
            return null;
        }

        try {
            result = new JSONObject(baos.toString("UTF-8"));
            JSONObject meta = result.optJSONObject("meta");
            // The data parameter is reused to hold the reply's data object, which becomes the
            // return value.
            data = result.optJSONObject("data");
            if (meta == null) {
                deviceStatus = Message.newError().setText("Error! Meta data missing in server response!");
                return null;
            }
            // These are stored before the msgType check, so even error replies update the prefix
            // shown by getDeviceStatus.
            agent = meta.optString("agent", "");
            versionName = meta.optString("versionName", "");
            versionCode = meta.optInt("versionCode", 0);

            // a non-empty message type signals an error reported by the server
            if (!meta.optString("msgType", "").equals("")) {
                deviceStatus = Message.newError().setText(meta.optString("msgText"));
                return null;
            }

        } catch (Exception e) {
            deviceStatus = Message.newError().setText("Exception processing response! " + e.getClass().toString() + " " + e.getMessage());
            return null;
        }

        // Success is set only after the reply has parsed and carries no server error.
        deviceStatus = Message.newSuccess();
        return data;
    }

    @Override
    public String getCardSerialNumber() {
        String result = "";

        JSONObject response = sendRequest("getCardSerialNumberHex", null);
        if(response != null) {
            // A failed request yields an empty string, so only getDeviceStatus tells a failure
            // apart from an empty value.
            result = response.optString("cardSerialNumberHex", "");
        }

        return result;
    }

    @Override
    public String getCertificationProviderText() {
        String result = "";

        JSONObject response = sendRequest("getCertificationProviderText", null);
        if(response != null) {
            result = response.optString("certificationProviderText", "");
        }

        return result;
    }

    @Override
    public String getCertificationProviderID() {
        String result = "";

        JSONObject response = sendRequest("getCertificationProviderID", null);
        if(response != null) {
            result = response.optString("certificationProviderID", "");
        }

        return result;
    }

    @Override
    public ByteArrayOutputStream createSignature(String signatureData, String pin) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        JSONObject inputData = new JSONObject();
        try {
            // The PIN travels in the request body next to the text to sign.
            inputData.put("signatureData", signatureData);
            inputData.put("pin", pin);
        } catch (JSONException e) {
            deviceStatus = Message.newError().setText("Error! " + e.getClass().toString() + " " + e.getMessage());
            // This path returns null, while a failed request further on returns an empty stream.
            return null;
        }

        JSONObject response = sendRequest("sign", inputData);
        if(response != null) {
            try {
                // The signature arrives base64-encoded and is decoded into raw bytes; a missing
                // field decodes an empty string.
                result.write(Utility.base64Decode(response.optString("signature", ""), false));
            } catch (IOException e) {
                deviceStatus = Message.newError().setText("Error! " + e.getClass().toString() + " " + e.getMessage());
                return null;
            }
        }

        return result;
    }

    @Override
    public ByteArrayOutputStream getCertificate() {
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        JSONObject response = sendRequest("getCertificate", null);
        if(response != null) {
            try {
                // The certificate is decoded from base64 the same way as the signature.
                result.write(Utility.base64Decode(response.optString("certificate", ""), false));
            } catch (IOException e) {
                deviceStatus = Message.newError().setText("Error! " + e.getClass().toString() + " " + e.getMessage());
                return null;
            }
        }

        return result;
    }

    @Override
    public Message getDeviceStatus() {
        // Agent and version from the last parsed reply are prepended; before any reply both are
        // empty.
        return deviceStatus.copy().prependText(agent + " " + versionName);
    }

    @Override
    public void shutdown() {
        // The null check lets shutdown run even if no driver was supplied.
        if(device != null) {
            device.shutdown();
        }
    }
}
