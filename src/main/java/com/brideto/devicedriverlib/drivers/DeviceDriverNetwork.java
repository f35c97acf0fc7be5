package com.brideto.devicedriverlib.drivers;

import android.os.StrictMode;

import app.core.AppLog;
import app.util.Message;
import app.util.Utility;
import resources.StringResources;
import app.network.NetworkManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class DeviceDriverNetwork extends DeviceDriver {
  /**
   * Used as both the connect timeout and the read timeout, so a device that stays silent ends a
   * read after 3 s with an error.
   */
  static final protected int NETWORK_TIMEOUT_MILLIS = 3000;
  /**
   * Shared by all instances; counts sockets whose connect succeeded and that disconnect has not
   * yet closed.
   */
  static protected int socketCount = 0;
  protected static final int STANDARD_PORT = 9100;

  protected Socket socket;
  protected InetSocketAddress socketAddress;
  protected DataOutputStream oStream;
  protected DataInputStream iStream;
  /**
   * One lock per instance; Java monitors are reentrant, so writeReadData can call readData,
   * connect and disconnect while holding it.
   */
  protected final Object lockObject;

  public DeviceDriverNetwork(String deviceAddressT) {
    super(deviceAddressT);
    socket = null;
    socketAddress = null;
    oStream = null;
    iStream = null;
    lockObject = new Object();
  }

  /**
   * Reads data from the network connection
   *
   * @param buffer The buffer to read into.
   * @return number of read bytes, -1 at end of stream, -2 on error
   */
  private int readDataFromNetwork(byte[] buffer) {
    // A failed connect leaves iStream null and the status in error, so this check returns before
    // the stream is touched.
    if (deviceStatus.isError()) {
      return -2;
    }

    try {
      // The buffer holds 100 bytes, so this never returns 0; a read timeout arrives as an
      // IOException and becomes -2.
      return iStream.read(buffer);
    } catch (IOException e) {
      deviceStatus = Message.newError().setText("Fehler beim Lesen von Drucker. ");
      AppLog.errorTagged("Speedy", "DeviceDriverNetwork: error reading data. " +
          e.getClass().toString() + ". " + e.getMessage());
      return -2;
    }
  }


  /**
   * Writes data to the network connection
   *
   * @param data The data to write.
   * @return true if no error occured.
   */
  private boolean writeDataToNetwork(byte[] data) {
    if (deviceStatus.isError()) {
      return false;
    }

    // Null or empty data counts as success and leaves the status as it was.
    if (data == null || data.length == 0) {
      return true;
    }

    try {
      oStream.write(data);
      oStream.flush();
      AppLog.infoTagged("Speedy", "DeviceDriverNetwork: successfully written and flushed data.");
    } catch (IOException e) {
      deviceStatus = Message.newError().setText("Fehler beim Schreiben auf Drucker. " + e.getMessage());
      AppLog.errorTagged("Speedy", "DeviceDriverNetwork: error writing data.  " +
          e.getClass().toString() + ". " + e.getMessage());
      return false;
    }

    deviceStatus = Message.newSuccess().setText(StringResources.EMPTY);
    return true;
  }

  /**
   * Opens a socket connection to the given device (with timeout)
   * <p>
   * Valid addresses are:
   * -  <IP>
   * -  <IP>:<Port>
   * -  //<IP>:<Port>
   * <p>
   * Standard port is 9100!
   */
  @Override
  protected void connect(boolean force) {
    synchronized (lockObject) {
      // This check runs before the reuse test, so an open socket is not reused while the network
      // is down.
      if (!NetworkManager.getInstance().isNetworkConnected()) {
        deviceStatus = Message.newError().setText(StringResources.noNetwork);
        return;
      }

      // if there is an open connection, continue writing on it
      if (deviceStatus.isSuccess() && !force && socket != null) {
        return;
      }

      String ip;
      if (deviceAddress.length() == 0) {
        deviceStatus = Message.newError().setText("Keine Druckeradresse konfiguriert!");
        return;
      }
      ip = deviceAddress.trim();
      if (!ip.startsWith("//")) {
        ip = "//" + ip;
      }

      URI uri;
      try {
        uri = new URI(ip);
      } catch (Exception e) {
        deviceStatus = Message.newError().setText("Ung\u00fcltige Adresse '" + ip + "'! " + e.getMessage());
        AppLog.errorTagged("Speedy", "DeviceDriverNetwork: error when connecting. Invalid address '" + ip + "'. " +
            e.getClass().toString() + ". " + e.getMessage());
        return;
      }

      try {
        // Permits the blocking socket calls below on any calling thread, including the main
        // thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        socket = new Socket();
        socketAddress = new InetSocketAddress(uri.getHost(), uri.getPort() >= 0 ? uri.getPort() : STANDARD_PORT);
        socket.connect(socketAddress, NETWORK_TIMEOUT_MILLIS);
        // The count changes only after connect returned, so a timed-out attempt leaves it
        // unchanged.
        synchronized (DeviceDriverNetwork.class) {
          socketCount++;
          AppLog.infoTagged("Speedy", "DeviceDriverNetwork: socket opened. Now open sockets: " + socketCount);
        }
        socket.setSoTimeout(NETWORK_TIMEOUT_MILLIS);
        iStream = new DataInputStream(socket.getInputStream());
        oStream = new DataOutputStream(socket.getOutputStream());
      } catch (Exception e) {
        deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Drucker " + uri.toString() + ".\n" + e.getMessage());
        AppLog.errorTagged("Speedy", "DeviceDriverNetwork: error when connecting to '" + uri.toString() + "'. " +
            e.getClass().toString() + ". " + e.getMessage());
        return;
      }

      deviceStatus = Message.newSuccess().setText(StringResources.EMPTY);
      AppLog.infoTagged("Speedy", "DeviceDriverNetwork: successfully connected to " + uri.toString());
    }
  }

  /**
   * Closes an open socket connection.
   */
  @Override
  public void disconnect() {
    synchronized (lockObject) {
      try {
        // The fields below are cleared even if shutdown or close throws.
        if (socket != null) {
          if (socket.isConnected()) {
            socket.shutdownInput();
            socket.shutdownOutput();
            socket.close();
            synchronized (DeviceDriverNetwork.class) {
              socketCount--;
              AppLog.infoTagged("Speedy", "DeviceDriverNetwork: socket closed. Remaining open sockets: " + socketCount);
            }
          } else {
            socket.close();
          }
        }
      } catch (IOException e) {
        AppLog.infoTagged("Speedy", "DeviceDriverNetwork: error when closing socket. " +
            e.getClass().toString() + ". " + e.getMessage());
      }
      iStream = null;
      oStream = null;
      socket = null;
      // An earlier error is kept so callers can still see why the operation failed.
      if (!deviceStatus.isError()) {
        deviceStatus = Message.newSuccess().setText("Verbindung getrennt");
      }
      AppLog.infoTagged("Speedy", "DeviceDriverNetwork: successfully disconnected");
    }
  }


  /**
   * Opens a socket connection and reads the given number of bytes.
   *
   * @param maxLength The number of bytes to read.
   * @return The read data.
   */
  @Override
  public ByteArrayOutputStream readData(int maxLength) {
    synchronized (lockObject) {
      byte[] buffer = new byte[100];
      int nBytes = -1, iBytesRead = 0;

      ByteArrayOutputStream bytesRead = new ByteArrayOutputStream();


      connect(false);

      AppLog.infoTagged("Speedy", "DeviceDriverNetwork: try to read data...");
      // Stops at maxLength, end of stream (-1) or error (-2); the length is checked only between
      // reads, so maxLength 150 can return up to 200 bytes.
      while (iBytesRead < maxLength && (nBytes = readDataFromNetwork(buffer)) >= 0) {
        iBytesRead += nBytes;
        bytesRead.write(buffer, 0, nBytes);
      }

      // if an error occured, disconnect and connect a 2nd time for 2nd try to read...
      if (nBytes == -2) {
        AppLog.errorTagged("Speedy", "DeviceDriverNetwork: error reading data. Disconnect and try again...");
        disconnect();
        Utility.sleepQuietly(200L);
        connect(true);

        AppLog.infoTagged("Speedy", "DeviceDriverNetwork: try to read data (2nd try)...");
        // Bytes from the first attempt are dropped; only the second attempt's data is returned.
        bytesRead.reset();
        iBytesRead = 0;
        while (iBytesRead < maxLength && (nBytes = readDataFromNetwork(buffer)) >= 0) {
          iBytesRead += nBytes;
          bytesRead.write(buffer, 0, nBytes);
        }
      }

      AppLog.infoTagged("Speedy", "DeviceDriverNetwork: data read: " + Utility.bytesToHex(bytesRead.toByteArray()));
      // Every call ends with the socket closed, even after a successful read.
      disconnect();

      return bytesRead;
    }
  }

  /**
   * Write data and optionally read data
   *
   * @param data         The data to be written
   * @param readLen      &gt;0, if data shall be read, 0 for writing only.
   * @param logErrIncOut If true, a failed write is retried once after reconnecting.
   * @return The read data (if any).
   */
  @Override
  public ByteArrayOutputStream writeReadData(byte[] data, final int readLen, boolean logErrIncOut) {
    synchronized (lockObject) {
      ByteArrayOutputStream result = new ByteArrayOutputStream();

      connect(false);
      AppLog.infoTagged("Speedy", "DeviceDriverNetwork: try to write data...");
      writeDataToNetwork(data);

      // The retry happens only when logErrIncOut is true; otherwise the first error is final.
      if (deviceStatus.isError() && logErrIncOut) {
        // on error, disconnect and connect a 2nd time for 2nd try to write...
        AppLog.errorTagged("Speedy", "DeviceDriverNetwork: error writing data. Disconnect and try again...");
        disconnect();
        Utility.sleepQuietly(200L);
        connect(true);
        AppLog.infoTagged("Speedy", "DeviceDriverNetwork: try to write data (2nd try)...");
        writeDataToNetwork(data);
      }

      if (deviceStatus.isError()) {
        AppLog.errorTagged("Speedy", "DeviceDriverNetwork: error writing data. Give up!");
      } else if (readLen > 0) {
        // Short pause so the device can answer; readData reuses the open socket because
        // connect(false) sees a success status.
        Utility.sleepQuietly(100L);
        result = readData(readLen);
      }
      // After a read, readData has already closed the socket, so this call only clears the fields
      // and sets the status text.
      disconnect();

      return result;
    }
  }

  @Override
  public boolean isLocalAccess() {
    return false;
  }
}
