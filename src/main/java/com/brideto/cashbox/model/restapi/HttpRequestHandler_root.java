/*
 * Serves a small HTML info page showing the configured cashbox name, the app label, version name
 * and code, and the device's local IP address combined with the HTTP server port. The request,
 * body and truncation flag are ignored, so every call returns the same page.
 */
package com.brideto.cashbox.model.restapi;

import android.content.Context;

import app.core.AppLog;
import app.http.HandlerUtils;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.HttpServerManager;
import app.http.RequestHandler;
import app.model.Setting;
import app.network.NetworkManager;
import app.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class HttpRequestHandler_root implements RequestHandler {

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
        AppLog.debug("HttpRequestHandler_root.handleRequest");
        // Output Page
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // try-with-resources closes the writer after the explicit flush has pushed the text into
        // the byte buffer.
        try (PrintWriter pw = new PrintWriter(response, false)) {
            pw.write("<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'></head>" +
                    "<body><h1>" + Setting.CASHBOX_NAME.getValue() + "</h1>" + Utility.getAppLabel() + "<br>Version " + Utility.getVersionName() + " (" + Utility.getVersionCode() + ")<br>Copyright by Sample Vendor GmbH<br>www.sample-vendor.example<br><br><br>IP-Adresse: " +
                    NetworkManager.getInstance().getLocalIpAddressString(HttpServerManager.getPort()) + "<br>" +
                    "</body></html>"
            );
            pw.flush();
        }
        // The buffered bytes are returned with the HTML MIME type.
        return new HttpResponse(NetworkManager.MIME_HTML, response);
    }
}
