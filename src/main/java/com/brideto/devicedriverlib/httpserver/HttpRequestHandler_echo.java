/*
 * Echoes an incoming request back as an HTML page listing the method, each header and the payload,
 * all HTML-escaped. Startup and shutdown hand registration to HandlerUtils.
 */
package com.brideto.devicedriverlib.httpserver;

import android.content.Context;
import android.text.TextUtils;

import app.http.HandlerUtils;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.RequestHandler;
import app.network.NetworkManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Map;

public class HttpRequestHandler_echo implements RequestHandler {
    @Override
    public HttpResponse handleRequest(HttpRequest requestHeader, String headPayload, boolean secureConnection) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try(PrintWriter pw = new PrintWriter(os, false)) {
            pw.write("<html><body>");
            pw.write(TextUtils.htmlEncode(requestHeader.method));
            pw.write("<br>");
            for(Map.Entry<String, String> entry : requestHeader.headers.entrySet()) {
                pw.write(TextUtils.htmlEncode(entry.getKey()+": "+entry.getValue()));
                pw.write("<br>");
            }
            pw.write("<br>");
            // Escaping runs before newlines become <br>, so the inserted tags stay markup while
            // any tags in the payload show as text.
            pw.write(TextUtils.htmlEncode(headPayload).replace("\n", "<br>"));
            pw.write("</body></html>");
            // The writer does not autoflush, so this flush pushes all text into os before the
            // response wraps it.
            pw.flush();
        }
        return new HttpResponse(NetworkManager.MIME_HTML, os);
    }

    @Override
    public void startup(Context context) {
        HandlerUtils.startHandler(this,context);
    }

    @Override
    public void shutdown() {
        HandlerUtils.stopHandler(this);
    }

}
