package app.http;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.core.AppLog;

import com.brideto.devicedriverlib.httpserver.HttpServerService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class HttpServerManager {

    /**
     * This is a shared static registry mapping path to handler class. Changes here, and port
     * changes, take effect only on the next start.
     */
    private static final Map handlers = new HashMap();
    private static int port = 8080;
    private static int httpsPort = 0;

    /**
     * Registrieren eines Event-Handlers für einen Request-Pfad.
     *
     * @param requestPath   z.B. "/" oder "/articles"
     * @param handlerClass z.B. Subklasse von RequestHandler
     */
    public static void registerHandler(String requestPath, Class handlerClass) {
        // For example, "articles" becomes "/articles", and null or "" becomes "/". Registering the
        // same path again replaces its class.
        if (requestPath == null || requestPath.length() == 0) {
            requestPath = "/";
        }
        if (!requestPath.startsWith("/")) {
            requestPath = "/" + requestPath;
        }
        handlers.put(requestPath, handlerClass);
    }

    /**
     * Abfragen der zu verwendenden Tcp-Server-Port-Nummer.
     *
     * @return z.B. 8080
     */
    public static int getPort() {
        return port;
    }

    /**
     * Setzen der zu verwendenden Tcp-Server-Port-Nummer, default ist 8080.
     *
     * @param port z.B. 8080
     */
    public static void setPort(int port) {
        HttpServerManager.port = port;
    }

    public static void setHttpsPort(int portHttps) {
        HttpServerManager.httpsPort = portHttps;
    }

    /**
     * Starten des Http-Servers.
     * Verwendet den HttpServerService. Muss im AndroidManifest eingetragen sein.
     *
     * @param context der Context
     */
    public static void start(Context context) {
        if (handlers.size() == 0) {
            AppLog.debug("Do not start HTTP server, no handler registered!");
            return;
        }
        Intent intent = new Intent(context, HttpServerService.class);
        intent.putExtra("portnumber", port);
        intent.putExtra("portnumberHttps", httpsPort);

        // Each path becomes an extra key with the class name as its value. Paths always start with
        // "/", so they cannot clash with the port extras.
        Set<Map.Entry> entries = handlers.entrySet();
        for (Map.Entry entry : entries) {
            intent.putExtra((String) entry.getKey(), ((Class) entry.getValue()).getName());
        }

        // From API 26 on, Android restricts background service starts, so the foreground variant
        // is used there.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Stoppen des Http-Servers.
     *
     * @param context der Context
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, HttpServerService.class);
        context.stopService(intent);
    }

}
