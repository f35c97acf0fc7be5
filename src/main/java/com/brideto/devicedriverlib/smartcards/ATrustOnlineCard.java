/*
 * Gets a signing certificate and signatures from a remote HTTPS signing service instead of card
 * hardware; the driver supplies only a device address and a shutdown hook. The constructor allows
 * network calls on the calling thread and registers the two service base URLs with NetworkManager.
 * getCardSerialNumber and getCertificate share one lazily fetched result: the first call to either
 * fetches the certificate and its hex serial number, and later calls reuse them once a fetch has
 * succeeded. createSignature posts the password and data as JSON, decodes the base64 signature
 * from the reply, and on failure records an error in deviceStatus and returns null.
 */
package com.brideto.devicedriverlib.smartcards;

import android.os.StrictMode;

import app.network.NetworkManager;
import app.util.Message;
import app.util.Utility;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ATrustOnlineCard implements SmartCard {
    private SmartcardDriver card;
    /**
     * Set only after a successful fetch, so a failed fetch is tried again on the next call to
     * getCardSerialNumber or getCertificate.
     */
    private boolean certificateLoaded = false;
    /**
     * Stays null until a fetch succeeds, so getCertificate returns null after a failed fetch.
     */
    private ByteArrayOutputStream certificateStream = null;
    /**
     * Holds the hex serial number from the service reply; stays empty until a fetch succeeds.
     */
    private String serialNumber = "";

    /**
     * Status of the last network call; it is only set on failure here, so after a success it keeps
     * whatever value it had before.
     */
    protected Message deviceStatus = new Message();

    public ATrustOnlineCard(SmartcardDriver card) {
        this.card = card;

        // Permits every operation on the current thread, which lets the blocking HTTP calls below
        // run from whichever thread calls these methods.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        NetworkManager.getInstance().configureTrust(
                "https://hs-abnahme.a-trust.at/asignrkonline/v2\n" +
                "https://rksv.a-trust.at/asignrkonline/v2",
                null, true);
    }

    /**
     * The base URL depends only on the device address: the single address u123456789 maps to the
     * first host, and every other address maps to the second.
     */
    private String getServiceUrl(String deviceAddress) {
        if (deviceAddress.equals("u123456789")) {
            return "https://hs-abnahme.a-trust.at/asignrkonline/v2";
        }
        else {
            return "https://rksv.a-trust.at/asignrkonline/v2";
        }
    }

    private void loadCertificate() {
        String deviceAddress = ((DeviceDriver)card).getDeviceAddress();
        try {
            // GET-Anfrage senden.
            String urlString = getServiceUrl(deviceAddress)+ "/" + deviceAddress + "/Certificate";
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("connection", "close");
            urlConnection.setAllowUserInteraction(false);

            // Any status other than 200 becomes an IOException carrying the response message,
            // which the catch below turns into an error in deviceStatus.
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader dataLoadReader = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));

                StringBuilder builder = new StringBuilder();
                String responseLine;
                // Lines are joined without separators, which is enough for the JSON parser that
                // follows.
                while((responseLine = dataLoadReader.readLine()) != null)
                {
                    builder.append(responseLine);
                }
                dataLoadReader.close();
                urlConnection.disconnect();
                String xmlFileContent = builder.toString();

                // The body is parsed as JSON: the certificate is read base64-encoded from
                // "Signaturzertifikat" and the serial number from "ZertifikatsseriennummerHex",
                // and a missing key throws into the catch below.
                JSONObject jsonObject = new JSONObject(xmlFileContent);
                certificateStream = new ByteArrayOutputStream();
                certificateStream.write(Utility.base64Decode(jsonObject.getString("Signaturzertifikat"), true));
                serialNumber = jsonObject.getString("ZertifikatsseriennummerHex");
                urlConnection.disconnect();
                certificateLoaded = true;
            }
            else {
                throw new IOException(urlConnection.getResponseMessage());
            }
        } catch (Exception e) {
            deviceStatus = Message.newError().setText("Fehler bei der Abfrage des A-Trust Onlinezertifikats. " + e.getMessage());
        }
    }

    @Override
    public String getCardSerialNumber() {
        if(!certificateLoaded) {
            loadCertificate();
        }
        return serialNumber;
    }

    @Override
    public String getCertificationProviderText() {
        return "A-Trust Online";
    }

    @Override
    public String getCertificationProviderID() {
        return "";
    }

    @Override
    public ByteArrayOutputStream createSignature(String data, String password) {
        ByteArrayOutputStream signatureByteArrayOutputStream = new ByteArrayOutputStream();

        String deviceAddress = ((DeviceDriver)card).getDeviceAddress();
        try {
            String urlString = getServiceUrl(deviceAddress)+ "/" + deviceAddress + "/Sign/Plain";
            // JSONObject.quote escapes both values, so a quote or backslash in the password or
            // data cannot break the JSON body; data a"b is sent as "a\"b".
            String jsonData = "{\"password\":" + JSONObject.quote(password) + ",\"to_be_signed\":" + JSONObject.quote(data) + "}";

            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setAllowUserInteraction(false);
            // Connect and read each time out after 7000 ms, so an unreachable service fails the
            // signature through the catch below instead of waiting indefinitely.
            urlConnection.setConnectTimeout(7000);
            urlConnection.setReadTimeout(7000);
            urlConnection.setRequestProperty("connection", "close");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            OutputStream out = urlConnection.getOutputStream();

            Writer writer = new OutputStreamWriter(out, "UTF-8");
            writer.write(jsonData);
            // Closing the writer flushes the UTF-8 body; the response code is requested only after
            // the whole body has been written.
            writer.close();
            out.close();

            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader dataLoadReader = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));

                StringBuilder builder = new StringBuilder();
                String responseLine;
                while((responseLine = dataLoadReader.readLine()) != null)
                {
                    builder.append(responseLine);
                }
                dataLoadReader.close();
                urlConnection.disconnect();
                String response = builder.toString();

                JSONObject jsonObject = new JSONObject(response);
                // The decoded "signature" field becomes the entire returned stream; deviceStatus
                // is not changed on success.
                signatureByteArrayOutputStream.write(Utility.base64Decode(jsonObject.optString("signature"), true));
            }
            else {
                deviceStatus = Message.newError().setText("Fehler bei der A-Trust Onlinesignatur. " + urlConnection.getResponseMessage());
                return null;
            }
        } catch (Exception e) {
            deviceStatus = Message.newError().setText("Fehler bei der A-Trust Onlinesignatur. " + e.getMessage());
            return null;
        }
        return signatureByteArrayOutputStream;
    }

    @Override
    public ByteArrayOutputStream getCertificate() {
        // The first call fetches the certificate over the network; after a failed fetch this
        // returns null.
        if(!certificateLoaded) {
            loadCertificate();
        }
        return certificateStream;
    }

    @Override
    public Message getDeviceStatus() {
        return deviceStatus;
    }

    @Override
    public void shutdown() {
        // Only the driver is shut down; the HTTP connections are already closed after each
        // request.
        if(card != null) {
            card.shutdown();
        }
    }
}
