/*
 * Android service that hosts the embedded HTTP and HTTPS servers. On the first start command it
 * reads ports and path-to-handler mappings from the intent extras, instantiates each handler by
 * reflection and starts it, then launches one HttpServerThread per enabled port. Both threads
 * share the same handler map and wake lock. An atomic running flag makes later start commands
 * no-ops until onDestroy stops the threads, shuts the handlers down and clears the flag. On
 * Android O and later the service runs in the foreground with a low-importance notification.
 */
package com.brideto.devicedriverlib.httpserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import app.core.AppContext;
import app.config.Config;
import resources.StringResources;
import app.core.AppLog;
import app.http.RequestHandler;
import app.support.NoOpHelper;
import app.support.NotificationChannelFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpServerService extends Service {
    /**
     * Created in onCreate but only acquired and released by the server threads in their run
     * methods.
     */
    private PowerManager.WakeLock wakeLock;
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Keyed by request path; the same map instance is handed to both server threads.
     */
    private final Map<String, RequestHandler> listeners = new HashMap<>();
    private HttpServerThread httpServer = null;
    private HttpServerThread httpsServer = null;

    /**
     * The same channel id is used for the channel and the builder. The channel is low importance,
     * with no sound and no badge, so the ongoing notification stays quiet.
     */
    private Notification buildNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NoOpHelper.doNothing();
        String serviceName = getString(StringResources.serviceName);
        NotificationChannel channel = NotificationChannelFactory.create(
                "ApiService",
                serviceName,
                NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);

        return new Notification.Builder(this, "ApiService")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentText(getText(StringResources.serviceName))
                .setPriority(Notification.PRIORITY_LOW)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Speedy:HttpServerServiceLock");
        // The foreground notification is built only on O and later, where the notification channel
        // API used by buildNotification exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Make this service run in the foreground, supplying the ongoing
            // notification to be shown to the user while in this state.
            startForeground(4568, buildNotification());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug("HttpServerService.onDestroy: stopping server service.");
        // Stopping is asynchronous: requestStop only flags and interrupts each thread. Each thread
        // then closes its socket, drains its executor and releases the wake lock on its own.
        if(httpServer != null) {
            httpServer.requestStop();
            httpServer = null;
        }
        if(httpsServer != null) {
            httpsServer.requestStop();
            httpsServer = null;
        }
        for(Map.Entry<String,RequestHandler> listenerEntry : listeners.entrySet()) {
            AppLog.debug("HttpServerService.onDestroy: shutdown listener "+listenerEntry.getKey()+".");
            listenerEntry.getValue().shutdown();
        }
        // Clearing the map and the flag lets a later start command register handlers and start
        // servers afresh.
        listeners.clear();
        running.set(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Without an application-wide context nothing is started; requireNonNull turns a null
            // context into an exception that lands in this catch.
            Objects.requireNonNull(AppContext.getInstance().getContext());
        } catch (Exception ex){
            AppLog.errorTagged("Speedy","HttpServerService.onStartCommand: exception, no context, cannot proceed!");
            return START_NOT_STICKY;
        }

        // A null intent carries no ports or handlers, so nothing is set up.
        if(intent == null) {
            AppLog.errorTagged("Speedy","HttpServerService.onStartCommand: no intent data, cannot proceed!");
            return START_NOT_STICKY;
        }
        // Only the first start command after creation or after onDestroy sets up servers; later
        // ones fall through to the return.
        if(running.compareAndSet(false, true)) {
            // HTTP defaults to port 8080 and HTTPS to 0. A port of 0 or less leaves that server
            // off.
            int portnumber = intent.getIntExtra("portnumber", 8080);
            int portnumberHttps = intent.getIntExtra("portnumberHttps", 0);
            Bundle serviceParams = intent.getExtras();
            if (serviceParams != null) {
                for(String key : serviceParams.keySet()) {
                        // keys starting with "/" map a request path to a handler class name
                        if(key.startsWith("/")) {
                            String listenerClassName = serviceParams.getString(key);
                            // The value must name a class with a public no-argument constructor
                            // that implements RequestHandler. A missing class or a failed
                            // construction is logged, and that path simply gets no handler.
                            try {
                                Class<?> listenerClass = Class.forName(listenerClassName);
                                Constructor<?> listenerConstructor = listenerClass.getConstructor();
                                RequestHandler listener = (RequestHandler)listenerConstructor.newInstance();
                                listeners.put(key, listener);
                                AppLog.debugTagged("Speedy","HttpServerService.onStartCommand: Successfully registered listener "+listenerClassName+" for "+key);
                            } catch(ClassNotFoundException ex){
                                AppLog.errorTagged("Speedy","HttpServerService.onStartCommand: Cannot register listener for "+key+". Class "+listenerClassName+" does not exist!");
                            } catch(Exception ex){
                                AppLog.errorTagged("Speedy","HttpServerService.onStartCommand: Cannot register listener for "+key+". Class "+listenerClassName+" cannot be instantiated!");
                            }
                        }
                    }
            }
            // Handlers are started before any server thread begins accepting, so they are ready
            // for the first request.
            for(Map.Entry<String,RequestHandler> listenerEntry : listeners.entrySet()) {
                AppLog.debugTagged("Speedy","HttpServerService.onStartCommand: Startup "+listenerEntry.getKey()+"...");
                listenerEntry.getValue().startup(getApplicationContext());
            }
            if(portnumber > 0) {
                AppLog.debugTagged("Speedy","HttpServerService.onStartCommand: Starting HTTP server service...");
                httpServer = new HttpServerThread(listeners, null, null, portnumber, wakeLock);
                httpServer.start();
            }
            if(portnumberHttps > 0) {
                AppLog.debugTagged("Speedy","HttpServerService.onStartCommand: Starting HTTPS server service...");
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The keystore is copied into memory in 1 KB chunks; read returns -1 at the end of
                // the stream, which ends the loop.
                try (InputStream inputStream = getResources().openRawResource(Config.KEYSTORE_RESOURCE)){
                    byte[] buffer = new byte[1024];
                    int read;
                    while((read = inputStream.read(buffer)) > 0 ) {
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                } catch(IOException ex) {
                    // An unreadable keystore aborts the start command with an unchecked exception.
                    // By then the HTTP server, if enabled, is already running.
                    throw new RuntimeException(ex);
                }
                httpsServer = new HttpServerThread(listeners, byteArrayOutputStream.toByteArray(), "<keystore-password>".toCharArray(), portnumberHttps, wakeLock);
                httpsServer.start();
            }
        }
        // START_NOT_STICKY: the system is not asked to recreate the service after killing it.
        return START_NOT_STICKY;
    }
}
