/*
 * Server thread that accepts connections on one port, using plain sockets or TLS depending on
 * whether keystore bytes were given. Each connection goes to a bounded thread pool that runs a
 * ConnectionHandler against the shared path-to-handler map. run holds the wake lock for the
 * thread's whole life and loops in acceptConnections until requestStop clears the running flag. It
 * then shuts the pool down and waits up to 30 seconds for in-flight requests.
 */
package com.brideto.devicedriverlib.httpserver;

import android.os.PowerManager;

import app.core.AppLog;
import app.http.ConnectionHandler;
import app.http.RequestHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

class HttpServerThread extends Thread {
    /**
     * Starts true and is cleared only by requestStop; the accept loop checks it once per accepted
     * connection or timeout.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final int port;
    private final byte[] keyStoreBytes;
    private final char[] keyStorePassword;
    private final Map<String, RequestHandler> handlers;
    private final PowerManager.WakeLock wakeLock;

    /**
     * One core thread, up to ten in all, and a queue of 50. Extra threads start only once the
     * queue is full, so with ten busy threads and 50 queued the 61st connection is rejected.
     * Threads beyond the core exit after 120 s idle.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 10, 120, TimeUnit.SECONDS, new ArrayBlockingQueue<>(50));

    public HttpServerThread(Map<String, RequestHandler> handlers, byte[] keyStoreBytes, char[] keyStorePassword, int port, PowerManager.WakeLock wakeLock) {
        this.handlers = handlers;
        this.keyStoreBytes = keyStoreBytes;
        this.keyStorePassword = keyStorePassword;
        this.port = port;
        this.wakeLock = wakeLock;
    }

    private static ServerSocket createSslServerSocket(int port, byte[] keyStoreBytes, char[] keyStorePword) throws IOException {
        try(ByteArrayInputStream keyStoreBytesStream = new ByteArrayInputStream(keyStoreBytes)) {
            // The keystore must be in BKS format. It serves as both trust store and key store, and
            // the same password unlocks the store and its keys.
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(keyStoreBytesStream, keyStorePword);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, keyStorePword);

            // init SSLServerSocket factory
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
            SSLServerSocketFactory ssf = sslContext.getServerSocketFactory();

            return ssf.createServerSocket(port);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException | CertificateException e) {
            // Key and certificate errors are wrapped in IOException so callers handle a single
            // failure type.
            throw new IOException("Could not create secure socket (" + e.getMessage() + ").", e);
        }
    }

    private static ServerSocket createServerSocket(int port, byte[] sslKeySetup, char[] sslKeyPassword) throws IOException {
        // If either value is missing the server uses plain HTTP.
        if (sslKeySetup == null || sslKeyPassword == null) {
            return new ServerSocket(port);
        } else {
            return createSslServerSocket(port, sslKeySetup, sslKeyPassword);
        }
    }

    private void acceptConnections(ServerSocket serverSocket) {
        while (running.get()) {
            try {
                // accept request connection from server socket
                Socket socket = serverSocket.accept();
                // This 2 s timeout applies to reads on the accepted connection, not to accept,
                // which uses the 5 s server timeout set in run.
                socket.setSoTimeout(2000);
                AppLog.debug("HttpServerThread.run: request received on port " + port + ".");

                AppLog.debug("HttpServerThread.run: create and start HttpRequestHandlingThread.");
                ConnectionHandler request = ConnectionHandler.ofSocket(
                        socket,
                        handlers,
                        (keyStoreBytes != null)
                );
                try {
                    executor.execute(request);
                } catch (RejectedExecutionException rejected) {
                    // A rejected connection is closed here so the socket is not left open. It is
                    // then rethrown to be logged below, and the loop keeps accepting.
                    socket.close();
                    throw rejected;
                }
            } catch (SocketTimeoutException timeout) {
                AppLog.debug("HttpServerThread.run: no new conncetions for 5000 ms, continue waiting.");
                // continue waiting
            } catch (Exception requestException) {
                AppLog.errorThrowable("HttpServerThread.run: exception during accept.", requestException);
            }
        }
    }

    /**
     * A plain ServerSocket accept is not broken by the interrupt, so the loop can take up to the 5
     * s accept timeout to notice the flag.
     */
    public void requestStop() {
        running.set(false);
        interrupt();
    }

    @Override
    public void run() {
        AppLog.debug("HttpServerThread.run: " + (keyStoreBytes == null ? "HTTP" : "HTTPS") + " server thread started on port " + port + ".");
        // Acquired before anything can fail, so the finally block always has a matching release.
        // With a reference-counted lock shared by two server threads, each thread holds one count.
        wakeLock.acquire();
        try (ServerSocket serverSocket = createServerSocket(port, keyStoreBytes, keyStorePassword)) {
            // wait for client connection
            serverSocket.setSoTimeout(5000);
            acceptConnections(serverSocket);
            // Reached only after the loop ends: queued and running requests may still finish, but
            // no new ones are accepted.
            executor.shutdown();
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                AppLog.warn("HttpServerThread.run: terminating executor timed out. Some request seems to be stuck.");
            }
        } catch (InterruptedException interrupted) {
            // stop thread
        } catch (Exception serverSocketException) {
            AppLog.errorThrowable("HttpServerThread.run: setting up server socket failed.", serverSocketException);
        } finally {
            wakeLock.release();
            AppLog.debug("HttpServerThread.run: server thread stopping.");
        }
    }
}
