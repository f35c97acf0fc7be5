/*
 * Talks to a Bluetooth device over an RFCOMM socket and builds the address lists the selection
 * dialogs show. readData and writeReadData each take lockObject and call connect(false), which
 * opens the socket or reuses an open one. They then go through the private read and write helpers,
 * which keep the outcome in the shared deviceStatus. An error status makes the helpers skip I/O
 * and makes the next connect reopen the socket, and writeReadData can retry a failed write once
 * after reconnecting. BluetoothConnectionHelper holds the socket and its streams between calls.
 */
package com.brideto.devicedriverlib.drivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.core.AppLog;
import app.util.Message;
import app.util.Utility;
import resources.StringResources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Serial (RFCOMM) connection to a Bluetooth device. The address is the device's MAC address,
 * optionally followed by "/" and the device name, as the address lists deliver it.
 */
public class DeviceDriverBluetooth extends DeviceDriver {
  /**
   * Serial port profile, used unless a service UUID is set.
   */
  protected static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
  /**
   * How long readDataFromDevice waits for the next bytes before it gives up with -1, which ends a
   * readData loop.
   */
  static final protected int BLUETOOTH_TIMEOUT_MILLIS = 3000;
  /**
   * How long an LE scan runs before it is stopped and its results are delivered.
   */
  static final protected int BLE_SCAN_MILLIS = 5000;

  /**
   * The same helper object is reused across reconnects, because close() only clears its socket and
   * streams.
   */
  protected BluetoothConnectionHelper bluetoothConnectionHelper;
  /**
   * Parsed with UUID.fromString on every connect, so a malformed value fails there and not in the
   * setter.
   */
  protected String bluetoothServiceUUID = SPP_UUID;
  /**
   * Monitor shared by connect, disconnect, readData and writeReadData. Java monitors are
   * reentrant, so these methods can call each other while holding it.
   */
  protected final Object lockObject;

  public DeviceDriverBluetooth(String deviceAddress) {
    super(deviceAddress);
    bluetoothConnectionHelper = new BluetoothConnectionHelper();
    lockObject = new Object();
  }

  public void setBluetoothServiceUUID(String bluetoothServiceUUID) {
    this.bluetoothServiceUUID = bluetoothServiceUUID;
  }

  /**
   * Lists the paired devices as "MAC/name".
   */
  public static void setAddressListListener(Context context, Consumer<List<String>> addressListListener) {
    // Without a consumer there is nowhere to deliver the list, so the adapter is not queried.
    if (addressListListener == null) {
      return;
    }
    // Stays empty when there is no adapter, and keeps the entries gathered so far if the loop
    // throws.
    List<String> addresses = new ArrayList<String>();
    try {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter != null) {
        for (BluetoothDevice device : adapter.getBondedDevices()) {
          // Entries look like "00:11:22:33:44:55/Printer", and connect later keeps only the part
          // before "/".
          addresses.add(device.getAddress() + "/" + device.getName());
        }
      }
    } catch (Exception e) {
      AppLog.warnThrowable("DeviceDriverBluetooth.setAddressListListener: Could not obtain device list.", e);
    }
    // Delivered synchronously on the calling thread, unlike the LE variant.
    addressListListener.accept(addresses);
  }

  /**
   * Scans for Bluetooth LE devices for a few seconds and then passes the found devices as
   * "MAC/name" on the main thread. With a name prefix only devices whose name starts with it are
   * listed.
   */
  public static void setBleAddressListListener(Context context, final Consumer<List<String>> addressListListener, final String namePrefix) {
    if (addressListListener == null) {
      return;
    }
    final List<String> addresses = new ArrayList<String>();
    // The delayed stop and delivery run on the main looper, whatever thread calls this method.
    final Handler handler = new Handler(Looper.getMainLooper());
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
    // With no adapter or no LE scanner, the consumer gets an empty list at once.
    if (scanner == null) {
      addressListListener.accept(addresses);
      return;
    }
    final ScanCallback callback = new ScanCallback() {
      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String name = device.getName();
        // With a prefix, unnamed devices are dropped. Without one, an unnamed device is listed as
        // its MAC followed by "/null".
        if (namePrefix != null && (name == null || !name.startsWith(namePrefix))) {
          return;
        }
        String address = device.getAddress() + "/" + name;
        // A device reports many times during a scan, and the contains() check keeps one entry per
        // "MAC/name" string. List access shares one monitor with the delivery step.
        synchronized (addresses) {
          if (!addresses.contains(address)) {
            addresses.add(address);
          }
        }
      }
    };
    // If starting the scan throws, the consumer is still called, with the empty list.
    try {
      scanner.startScan(callback);
    } catch (Exception e) {
      AppLog.warnThrowable("DeviceDriverBluetooth.setBleAddressListListener: scan failed.", e);
      addressListListener.accept(addresses);
      return;
    }
    // After BLE_SCAN_MILLIS (5000 ms) the scan is stopped and a copy of the list is delivered, so
    // late results cannot change what the consumer received. Delivery happens even if stopScan
    // throws.
    handler.postDelayed(() -> {
      try {
        scanner.stopScan(callback);
      } catch (Exception e) {
        AppLog.warnThrowable("DeviceDriverBluetooth.setBleAddressListListener: stop scan failed.", e);
      }
      synchronized (addresses) {
        addressListListener.accept(new ArrayList<String>(addresses));
      }
    }, BLE_SCAN_MILLIS);
  }

  /**
   * Reads up to maxLength bytes or until the device stays silent.
   *
   * @return number of read bytes, -1 at end of stream, -2 on error
   */
  private int readDataFromDevice(byte[] buffer) {
    // No I/O happens while an error status is set or the socket is closed, and -2 makes the
    // readData loop stop.
    if (deviceStatus.isError() || !bluetoothConnectionHelper.isConnected()) {
      return -2;
    }
    try {
      long start = System.currentTimeMillis();
      InputStream iStream = bluetoothConnectionHelper.getInputStream();
      // Polls every 20 ms. If nothing arrives for more than 3000 ms the result is -1, which
      // readData treats the same as the end of the data.
      while (iStream.available() <= 0) {
        if (System.currentTimeMillis() - start > BLUETOOTH_TIMEOUT_MILLIS) {
          return -1;
        }
        Utility.sleepQuietly(20L);
      }
      // Reads only what is already buffered, so the call does not block. For example, 30 bytes
      // available with a 100-byte buffer reads 30.
      return iStream.read(buffer, 0, Math.min(buffer.length, iStream.available()));
    } catch (IOException e) {
      // The error status makes later reads and writes skip I/O until a connect succeeds.
      deviceStatus = Message.newError().setText("Fehler beim Lesen vom Bluetooth-Gerät. ");
      AppLog.errorTagged("Speedy", "DeviceDriverBluetooth: error reading data. " +
          e.getClass().toString() + ". " + e.getMessage());
      return -2;
    }
  }

  private boolean writeDataToDevice(byte[] data) {
    // After a failed connect or write, the write is skipped and reported as false.
    if (deviceStatus.isError()) {
      return false;
    }
    // Nothing to send counts as success and leaves deviceStatus unchanged.
    if (data == null || data.length == 0) {
      return true;
    }
    try {
      OutputStream oStream = bluetoothConnectionHelper.getOutputStream();
      oStream.write(data);
      oStream.flush();
      AppLog.infoTagged("Speedy", "DeviceDriverBluetooth: successfully written and flushed data.");
    } catch (IOException e) {
      deviceStatus = Message.newError().setText("Fehler beim Schreiben auf Bluetooth-Gerät. " + e.getMessage());
      AppLog.errorTagged("Speedy", "DeviceDriverBluetooth: error writing data.  " +
          e.getClass().toString() + ". " + e.getMessage());
      return false;
    }
    // A successful write replaces any earlier status with success.
    deviceStatus = Message.newSuccess();
    return true;
  }

  @Override
  protected void connect(boolean force) {
    synchronized (lockObject) {
      // Reuses the open socket unless a reconnect is forced or the last status was an error.
      if (deviceStatus.isSuccess() && !force && bluetoothConnectionHelper.isConnected()) {
        return;
      }
      // The old socket is closed first, so only one connection is held at a time.
      if (bluetoothConnectionHelper.isConnected()) {
        disconnect();
      }
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter == null) {
        deviceStatus = Message.newError().setText(StringResources.bluetoothNotSupported);
        return;
      }
      if (!adapter.isEnabled()) {
        deviceStatus = Message.newError().setText(StringResources.bluetoothNotEnabled);
        return;
      }
      if (deviceAddress == null || deviceAddress.trim().length() == 0) {
        deviceStatus = Message.newError().setText(StringResources.invalidDeviceAddress);
        return;
      }
      // Keeps the MAC before "/", so "00:11:22:33:44:55/Printer" gives "00:11:22:33:44:55". An
      // address without "/" is used whole.
      String mac = deviceAddress.split("/")[0].trim();
      try {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        bluetoothConnectionHelper.connect(device, UUID.fromString(bluetoothServiceUUID));
      } catch (IllegalArgumentException e) {
        deviceStatus = Message.newError().setText(StringResources.invalidDeviceAddress);
        AppLog.errorTagged("Speedy", "DeviceDriverBluetooth: invalid address '" + mac + "'. " + e.getMessage());
        return;
      } catch (Exception e) {
        deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Bluetooth-Gerät " + mac + ".\n" + e.getMessage());
        AppLog.errorTagged("Speedy", "DeviceDriverBluetooth: error when connecting to '" + mac + "'. " +
            e.getClass().toString() + ". " + e.getMessage());
        // Releases a half-opened socket, so isConnected is false and the next call tries again.
        bluetoothConnectionHelper.close();
        return;
      }
      deviceStatus = Message.newSuccess();
      AppLog.infoTagged("Speedy", "DeviceDriverBluetooth: successfully connected to " + mac);
    }
  }

  @Override
  public void disconnect() {
    synchronized (lockObject) {
      bluetoothConnectionHelper.close();
      // An error status is kept, so a failure stays visible after the socket is closed.
      if (!deviceStatus.isError()) {
        deviceStatus = Message.newSuccess();
      }
      AppLog.infoTagged("Speedy", "DeviceDriverBluetooth: disconnected");
    }
  }

  @Override
  public ByteArrayOutputStream readData(int maxLength) {
    synchronized (lockObject) {
      byte[] buffer = new byte[100];
      int nBytes;
      int iBytesRead = 0;
      ByteArrayOutputStream bytesRead = new ByteArrayOutputStream();
      // Opens the connection if needed, so readData also works when called on its own.
      connect(false);
      // Reads in chunks of at most 100 bytes until maxLength is reached or the helper returns -1
      // or -2. For example, maxLength 250 asks for up to 100, 100, then 50 bytes. Bytes read
      // before a timeout are still returned.
      while (iBytesRead < maxLength
          && (nBytes = readDataFromDevice(buffer = new byte[Math.min(100, maxLength - iBytesRead)])) >= 0) {
        iBytesRead += nBytes;
        bytesRead.write(buffer, 0, nBytes);
      }
      AppLog.infoTagged("Speedy", "DeviceDriverBluetooth: data read: " + Utility.bytesToHex(bytesRead.toByteArray()));
      return bytesRead;
    }
  }

  /**
   * Write data and optionally read data. The connection stays open for the next call.
   *
   * @param data          The data to be written
   * @param readLen       &gt;0, if data shall be read, 0 for writing only.
   * @param retryOnError  If true, a failed write is retried once after reconnecting.
   * @return The read data (if any).
   */
  @Override
  public ByteArrayOutputStream writeReadData(byte[] data, int readLen, boolean retryOnError) {
    synchronized (lockObject) {
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      connect(false);
      writeDataToDevice(data);
      if (deviceStatus.isError() && retryOnError) {
        AppLog.errorTagged("Speedy", "DeviceDriverBluetooth: error writing data. Disconnect and try again...");
        // The status is reset first because writeDataToDevice skips while an error is set, and
        // this also lets disconnect record success.
        deviceStatus = Message.newSuccess();
        disconnect();
        // Short pause between closing the socket and forcing a fresh one.
        Utility.sleepQuietly(200L);
        connect(true);
        writeDataToDevice(data);
      }
      if (deviceStatus.isError()) {
        AppLog.errorTagged("Speedy", "DeviceDriverBluetooth: error writing data. Give up!");
      } else if (readLen > 0) {
        // readData takes the lock again, which the reentrant monitor allows. It may stop early on
        // silence, so the result can be shorter than readLen.
        result = readData(readLen);
      }
      return result;
    }
  }

  /**
   * Holds the RFCOMM socket of one connection.
   */
  public static class BluetoothConnectionHelper {
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    public void connect(BluetoothDevice device, UUID serviceUuid) throws IOException {
      // Discovery is cancelled first, because a running discovery slows down connection attempts.
      BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
      socket = device.createRfcommSocketToServiceRecord(serviceUuid);
      // Blocks until the socket connects or throws IOException, which connect() reports as a
      // connection error.
      socket.connect();
      inputStream = socket.getInputStream();
      outputStream = socket.getOutputStream();
    }

    public boolean isConnected() {
      // False after close(), which sets the socket to null.
      return socket != null && socket.isConnected();
    }

    public InputStream getInputStream() {
      return inputStream;
    }

    public OutputStream getOutputStream() {
      return outputStream;
    }

    public void close() {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          AppLog.infoTagged("Speedy", "DeviceDriverBluetooth: error when closing socket. " + e.getMessage());
        }
      }
      // The fields are cleared even if closing failed, so the helper counts as disconnected
      // afterwards.
      socket = null;
      inputStream = null;
      outputStream = null;
    }
  }
}
