/*
 * An Android started service that serves HTTP-style requests over a Bluetooth RFCOMM socket.
 * onStartCommand reads the service name, UUID and path-to-handler-class extras from the intent,
 * instantiates each RequestHandler by reflection, calls its startup, and launches a ServerThread
 * that listens and passes each accepted socket to a ConnectionHandler on a thread pool. onDestroy
 * closes the listening socket, which ends the accept loop, then shuts down every handler and
 * clears the started flag. The started flag and the socket are guarded by one static lock, so a
 * stop that arrives while the thread is still opening the socket is honoured and a second start
 * while running is ignored.
 */
package com.brideto.devicedriverlib.bluetoothhttpserver;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.IBinder;

import app.core.AppLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.http.RequestHandler;
import app.http.ConnectionHandler;

public class BluetoothHttpServerService extends Service
{
  /**
   * Static, so every instance of this service class synchronizes on the same monitor.
   */
  private static final Object lock = new Object();

  /**
   * Volatile because the server thread polls it outside the lock while onDestroy closes and clears
   * it under the lock.
   */
  private volatile BluetoothServerSocket serverSocket;
  /**
   * Set in onStartCommand and cleared on a bad UUID or in onDestroy; the server thread checks it
   * under the lock before publishing its socket.
   */
  private boolean started = false;

  private String serviceName = "";
  private UUID serviceUuid = null;
  /**
   * Maps a path key such as "/status" to the RequestHandler instance created for it; rebuilt on
   * each successful start.
   */
  private Map listeners;
  private class ServerThread extends Thread
  {
    ThreadPoolExecutor executor;
    public ServerThread()
    {
      super();
      // With a core of one thread and a bounded queue of 50, ThreadPoolExecutor adds threads (up
      // to 10) only once the queue is full, and rejects work when both are exhausted.
      executor = new ThreadPoolExecutor(
          1,
          10,
          120L, TimeUnit.SECONDS,
          new ArrayBlockingQueue<>(50));
    }

    @Override
    public void run()
    {
      try
      {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;

        if(adapter == null)
        {
          AppLog.errorTagged("Speedy", "BluetoothHttpServerService.ServerThread.run: couldn't get bluetooth adapter!");
          return;
        }

        if(getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
        {
          AppLog.errorTagged("Speedy", "BluetoothHttpServerService.ServerThread.run: user has revoked bluetooth permission!");
          return;
        }

        // The socket is opened before taking the lock so the blocking call does not hold it; the
        // started check below then decides whether to keep it.
        BluetoothServerSocket listening = adapter.listenUsingRfcommWithServiceRecord(serviceName, serviceUuid);
        synchronized (lock)
        {
          // onDestroy may already have run while the socket was opening; closing it here prevents
          // a listener that nothing would ever close.
          if (!started)
          {
            listening.close();
            return;
          }
          serverSocket = listening;
        }
        AppLog.infoTagged("Speedy",
            "BluetoothHttpServerService.ServerThread.run: Bluetooth Server service started for serviceName '" + serviceName + "', UUID " + serviceUuid);

        // The loop ends when onDestroy nulls the field, which also makes the pending accept fail
        // with an IOException.
        while (serverSocket != null)
        {
          try
          {
            // The 5000 ms timeout makes accept throw an IOException regularly, logged below as a
            // heartbeat, so the loop re-checks serverSocket at least that often.
            BluetoothSocket socket = serverSocket.accept(5000);
            AppLog.infoTagged("Speedy", "BluetoothHttpServerService.ServerThread.run: Bluetooth request received!");
            ConnectionHandler connectionHandler = ConnectionHandler.ofBluetooth(socket, listeners);
            try
            {
              executor.execute(connectionHandler);
            }
            catch (RejectedExecutionException ree)
            {
              // A rejected connection is closed before rethrowing, so the client is not left
              // hanging; the rethrow lands in the generic catch below and the loop continues.
              try { socket.close(); } catch (IOException ignored) { }
              throw ree;
            }
          }
          catch(IOException ioe)
          {
            AppLog.debugTagged("Speedy", "BluetoothHttpServerService.ServerThread.run: Bluetooth server heartbeat...");
          }
          catch(Exception e)
          {
            AppLog.errorTagged("Speedy", "BluetoothHttpServerService.ServerThread.run: Exception during bluetooth accept: " + e.getClass().toString() + " " + e.getMessage());
            e.printStackTrace();
          }
        }

        // Lets in-flight connections finish for up to 30 seconds after the listener stops; queued
        // handlers still run.
        executor.shutdown();
        if(!executor.awaitTermination(30, TimeUnit.SECONDS))
        {
          AppLog.warn("BluetoothHttpServerService.ServerThread.run: terminating executor timed out. Some request seems to be stuck.");
        }
      }
      catch (Exception e)
      {
        AppLog.errorTagged("Speedy", "BluetoothHttpServerService.ServerThread.run: " + e.getClass().toString() + " " + e.getMessage());
        e.printStackTrace();
      }
      AppLog.infoTagged("Speedy", "BluetoothHttpServerService.ServerThread.run: Bluetooth server service stopped!");
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Returning null means the service can only be started, not bound.
    return null;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    AppLog.infoTagged("Speedy", "BluetoothHttpServerService.onDestroy: Stopping server service...");
    super.onDestroy();

    // Held so that closing the socket and clearing started cannot interleave with the server
    // thread's start-up check or a concurrent onStartCommand.
    synchronized (lock)
    {
      if (serverSocket != null)
      {
        try
        {
          serverSocket.close();
          serverSocket = null;
        }
        catch (IOException e)
        {
          AppLog.errorTagged("Speedy", "BluetoothHttpServerService.onDestroy: Error " + e.getClass().toString() + " " + e.getMessage());
          e.printStackTrace();
        }
      }
      // listeners is null if the service was never successfully started, in which case there is
      // nothing to shut down.
      if (listeners != null)
      {
        Set<Map.Entry<String, RequestHandler>> entries = listeners.entrySet();
        for(Map.Entry<String, RequestHandler> entry : entries)
        {
          AppLog.infoTagged("Speedy", "BluetoothHttpServerService.onDestroy: Shutdown " + entry.getKey() + "...");
          entry.getValue().shutdown();
        }
      }
      started = false;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no configuration, so nothing is started.
    if(intent == null) {
      return super.onStartCommand(intent, flags, startId);
    }

    synchronized (lock)
    {
      // A repeated start while running keeps the existing thread and handlers.
      if (started)
      {
        return super.onStartCommand(intent, flags, startId);
      }
      started = true;
      serviceName = intent.getStringExtra("serviceName");

      try
      {
        // A missing extra gives fromString a null and an invalid string a malformed UUID; either
        // exception resets started so a later start can retry.
        serviceUuid = UUID.fromString(intent.getStringExtra("serviceUUID"));
      }
      catch (Exception e)
      {
        AppLog.errorTagged("Speedy", "BluetoothHttpServerService.onStartCommand: started with invalid service UUID! " + e.getClass().toString() + " " + e.getMessage());
        started = false;
        return super.onStartCommand(intent, flags, startId);
      }

      AppLog.infoTagged("Speedy", "BluetoothHttpServerService.onStartCommand: Register listener...");
      listeners = new HashMap<String, RequestHandler>();
      BaseBundle extras = intent.getExtras();
      if (extras != null)
      {
        Set<String> keys = extras.keySet();
        for (String key : keys)
        {
          // Extras keyed by a path name the handler class for that path
          if (key.startsWith("/"))
          {
            String listenerClassName = extras.getString(key);
            try
            {
              @SuppressWarnings("unchecked")
              Class<RequestHandler> listenerClass = (Class<RequestHandler>)
                  Class.forName(listenerClassName);
              RequestHandler listener = listenerClass.newInstance();
              listeners.put(key, listener);
              AppLog.infoTagged("Speedy", "BluetoothHttpServerService.onStartCommand: Successfully registered listener " + listenerClassName + " for " + key);
            }
            catch (ClassNotFoundException cnfe)
            {
              // A failing key is logged and skipped, so the service still starts with the
              // remaining handlers.
              AppLog.errorTagged("Speedy", "BluetoothHttpServerService.onStartCommand: Cannot register listener for " + key + ". Class " + listenerClassName + " does not exist!");
            }
            catch (Exception e)
            {
              AppLog.errorTagged("Speedy", "BluetoothHttpServerService.onStartCommand: Cannot register listener for " + key + ". Class " + listenerClassName + " cannot be instantiated!");
            }
          }
        }
      }
      if (listeners != null)
      {
        Set<Map.Entry<String, RequestHandler>> entries = listeners.entrySet();
        for (Map.Entry<String, RequestHandler> entry : entries)
        {
          AppLog.infoTagged("Speedy", "BluetoothHttpServerService: Startup " + entry.getKey() + "...");
          // Every registered handler is started up before the server thread exists, so none
          // receives a request before its startup call.
          entry.getValue().startup(getApplicationContext());
        }
      }

      AppLog.infoTagged("Speedy", "BluetoothHttpServerService: Starting bluetooth server thread...");
      // Started while still holding the lock; its own started check therefore sees true unless
      // onDestroy intervenes later.
      ServerThread serverThread = new ServerThread();
      serverThread.start();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
