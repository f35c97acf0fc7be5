/*
 * Drives a USB-attached serial device, such as a printer, through Android's USB host API. connect
 * finds the device from an address of the form ID/vendor/product, or takes the first device of a
 * listed vendor. It then obtains permission, opens the device, claims interfaces with bulk or
 * interrupt endpoints, sizes the buffers to the endpoints' packet sizes and initializes Prolific,
 * FTDI or CP210x chips. readData and writeReadData call connect(false) first, move data through
 * chunking and retrying helpers, and reconnect once on error. A broadcast receiver, registered per
 * instance, reconnects when permission is granted and disconnects on detach, while deviceStatus
 * carries each outcome back to callers.
 */
package com.brideto.devicedriverlib.drivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.AppContext;
import resources.StringResources;
import app.core.AppLog;
import app.util.Message;
import app.util.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

public class DeviceDriverUSB extends DeviceDriver {
  /**
   * Action of the permission PendingIntent; mUsbReceiver listens for it to learn whether the user
   * granted access.
   */
  protected static final String ACTION_USB_PERMISSION = "com.brideto.devicedriverlib.USB_PERMISSION";
  /**
   * getUsbDeviceAddresses joins the ID prefix, vendor and product with this delimiter, and connect
   * splits on it. So "ID/1659/8963 / Maker Model" yields the parts "ID", "1659", "8963 " and "
   * Maker Model", and only the first three are used.
   */
  public static final String ADDRESS_DELIMITER = "/";
  public static final String ADDRESS_PREFIX_ID = "ID";
  /**
   * Serves as the per-transfer timeout for bulk and most control transfers, and as the polling
   * budget in readDataFromDevice.
   */
  protected static final int TIMEOUT_MILLIS = 1000;
  /**
   * Resolved once at class load from the application context and shared by all instances;
   * getUsbDeviceAddresses instead looks up its own manager from the context it is given.
   */
  protected static UsbManager usbManager =
      (UsbManager) AppContext.getInstance().getContext().getSystemService(Context.USB_SERVICE);
  /**
   * This flag belongs to one instance. While it is true, registerEventReceiver registers nothing
   * for this instance's mUsbReceiver.
   */
  protected boolean mEventReceiverRegistered = false;
  /**
   * readBufferLock serializes whole device reads; writeBufferLock guards the shared writeBuffer
   * while a chunk is copied into it and sent.
   */
  protected final Object readBufferLock = new Object();
  protected final Object writeBufferLock = new Object();
  /**
   * Both buffers stay null until connect allocates them at the endpoints' max packet size, so
   * reads and writes depend on a completed connect.
   */
  protected byte[] readBuffer = null;
  protected byte[] writeBuffer = null;
  /**
   * Connection, device and endpoints are set by connect and cleared together by disconnect;
   * connect(false) treats a null usbConnection as not connected.
   */
  protected UsbDeviceConnection usbConnection;
  protected UsbDevice usbDevice;
  /**
   * Created in registerEventReceiver and handed to requestPermission so that the user's answer
   * arrives at mUsbReceiver.
   */
  protected PendingIntent mPermissionIntent;
  protected UsbEndpoint writeEndpoint;
  protected UsbEndpoint readEndpoint;

  /**
   * Registering at construction lets permission and detach broadcasts reach this instance before
   * the first connect.
   */
  public DeviceDriverUSB(final @NonNull String deviceAddress) {
    super(deviceAddress);
    registerEventReceiver();
  }

  /**
   * Joins manufacturer and product name with a space; StringBuilder appends a null name as the
   * text "null".
   */
  public static String getUSBDeviceDesc(final @NonNull UsbDevice usbDevice) {
    StringBuilder b = new StringBuilder();
    // manufacturer
    String s = usbDevice.getManufacturerName();
    b.append(s);
    b.append(" ");
    b.append(usbDevice.getProductName());
    return b.toString();
  }

  /**
   * Builds one entry per attached device; for example, vendor 1659 and product 8963 give
   * "ID/1659/8963 / " followed by the description. A null filter accepts every device, otherwise
   * the vendor ID must match. Any exception is logged and the entries collected so far are
   * returned, so the list may be empty but is not null.
   */
  public static List<String> getUsbDeviceAddresses(
          final @NonNull Context context, final @Nullable Integer vendorIdFilter) {
    List<String> addresses = new ArrayList<>();
    try {
      UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
      final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
      for (UsbDevice usbDevice : deviceList.values()) {
        if (vendorIdFilter == null || usbDevice.getVendorId() == vendorIdFilter) {
          addresses.add(
                  DeviceDriverUSB.ADDRESS_PREFIX_ID
                          + DeviceDriverUSB.ADDRESS_DELIMITER
                          + usbDevice.getVendorId()
                          + DeviceDriverUSB.ADDRESS_DELIMITER
                          + usbDevice.getProductId()
                          + " / "
                          + getUSBDeviceDesc(usbDevice));
        } else {
          AppLog.info("DeviceDriverUSB.setAddressListListener: USB device "
                  + usbDevice.getVendorId() + "/" + usbDevice.getProductId()
                  + " ignored due to filter.");
        }
      }
    } catch (Exception e) {
      AppLog.warnThrowable("DeviceDriverUSB.setAddressListListener: Could not obtain device list.", e);
    }
    return addresses;
  }

  /**
   * readDataFromDevice
   *
   * @param readData das Byte-Array, das gefüllt werden soll. Die Länge des Arrays legt die maximal
   *                 zu lesende Datenmenge fest. Es werden der Länge des Arrays entsprechende Daten
   *                 gelesen, ggf. auch mit Verzögerung (Timeout).
   * @return tatsächlich gelesene Bytemenge, -1 bei Fehler oder Timeout, -2 wenn der Gerätestatus
   *     bereits fehlerhaft ist.
   */
  private int readDataFromDevice(final byte[] readData) {
    // An error status is reported as -2 so that readData can tell a dropped connection from a
    // plain timeout and reconnect.
    if (deviceStatus.isError()) {
      return -2;
    }
    // No buffer or no IN endpoint means connect has not completed or found no read endpoint.
    if (this.readBuffer == null || readEndpoint == null) {
      return -1;
    }
    // Transfers land in a fresh packet-sized array, and only the payload is copied into readData.
    byte[] readBuffer = new byte[this.readBuffer.length];
    synchronized (readBufferLock) {
      // Each transfer requests at most one packet, or less if readData is smaller.
      int copyBytes = Math.min(readData.length, readBuffer.length);
      int timeout = 0;
      // The budget counts only the 100 ms sleeps, so up to 11 attempts are made, and each may
      // itself block up to TIMEOUT_MILLIS inside bulkTransfer.
      while (timeout <= TIMEOUT_MILLIS) {
        int numberBytesRead =
            usbConnection.bulkTransfer(readEndpoint, readBuffer, copyBytes, TIMEOUT_MILLIS);
        // A zero or negative result counts as no data and is retried after a short sleep.
        if (numberBytesRead > 0) {
          if (usbDevice.getProductId() == 0x2303 || usbDevice.getProductId() == 0x6001) {
            // Prolific / FTDI: the first two bytes are status info that must be removed
            if (numberBytesRead > 2) {
              // For example, with 10 bytes received, 8 payload bytes are copied from offset 2; a
              // packet holding only the two status bytes counts as a failed read.
              numberBytesRead -= 2;
              System.arraycopy(readBuffer, 2, readData, 0, numberBytesRead);
            } else {
              numberBytesRead = -1;
            }
          } else if (numberBytesRead < 0) {
            numberBytesRead = -1;
          } else {
            System.arraycopy(readBuffer, 0, readData, 0, numberBytesRead);
          }
          return numberBytesRead;
        }
        timeout += 100;
        Utility.sleepQuietly(100L);
      }
      // Reached when every attempt returned no data.
      AppLog.infoTagged(
          "Speedy",
          "DeviceDriverUSB ("
              + deviceStatus.getType()
              + "): readDataFromDevice timed out. No data available!");
      return -1;
    }
  }

  /**
   * Returns the first line of filepath/filename, or the empty string when the file cannot be
   * opened or has nothing ready to read.
   */
  private static String readFileLine(final @NonNull File filepath, final @NonNull String filename) {
    String result = "";
    try {
      // read single line, no matter how long it is
      BufferedReader reader =
          new BufferedReader(
              new FileReader(
                  filepath.getCanonicalPath()
                      + File.separatorChar
                      + filename));
      if (reader.ready()) {
        result = reader.readLine();
      }
      reader.close();
    } catch (Exception ex) {
      // ignore as the file does not exist on all devices, those who fail to have no matter
    }
    return result;
  }

  /**
   * Parses that line as hexadecimal: Integer.decode treats the "#" prefix as a radix-16 marker, so
   * "067b" gives 1659. An empty line gives 0, and an unparsable one is logged and also gives 0.
   */
  private static int readFileHex(final @NonNull File filepath, final @NonNull String filename) {
    int r = 0;
    String line = readFileLine(filepath, filename);
    if (line.length() > 0) {
      try {
        r = Integer.decode("#" + line);
      } catch (NumberFormatException e) {
        AppLog.errorTagged("Speedy", e.getMessage());
      }
    }
    return r;
  }

  /**
   * Delivers the address list to the listener synchronously on the caller's thread; a null
   * listener skips the device scan entirely.
   */
  public static void setAddressListListener(
          final @NonNull Context context,
          final @Nullable Consumer<List<String>> addressListListener, final @Nullable Integer vendorIdFilter) {
    if (addressListListener == null) {
      return;
    }
    List<String> addresses = getUsbDeviceAddresses(context, vendorIdFilter);
    addressListListener.accept(addresses);
  }

  /**
   * setConfigSingle: vendor control transfer without data
   *
   * @param connection connection to the device
   * @param req        request code
   * @param value      request value
   * @return result of the control transfer, negative on error
   */
  private int setConfigSingle(
      final @NonNull UsbDeviceConnection connection, final int req, final int value) {
    // 0x41: vendor request, host to device, recipient interface
    return connection.controlTransfer(0x41, req, value, 0, null, 0, 5000);
  }

  /**
   * Reads index bytes with a vendor device-to-host request (0xc0), so the parameter named index is
   * the expected length. A short or failed transfer is logged and yields null.
   */
  private byte[] vendorControlTransferIn(
          final @NonNull UsbDeviceConnection connection, final int req, final int value, final int index) {
    byte[] buffer = new byte[index];
    int res = connection.controlTransfer(0xc0, 1, req, value, buffer, index, TIMEOUT_MILLIS);
    if (res != index) {
      AppLog.errorTagged(
          "Speedy",
          "DeviceDriverUSB controlTransferIn for " + deviceAddress + " failed!");
      return null;
    }
    return buffer;
  }

  /**
   * Host-to-device counterpart: a null data array sends nothing and expects a result of 0.
   * Failures are only logged, so callers carry on regardless.
   */
  private void vendorControlTransferOut(
          final @NonNull UsbDeviceConnection connection, final int request, final int value, final byte[] data) {
    int dataLength = 0;
    if (data != null) {
      dataLength = data.length;
    }
    int res = connection.controlTransfer(0x40, 1, request, value, data, dataLength, TIMEOUT_MILLIS);
    if (res != dataLength) {
      AppLog.errorTagged(
          "Speedy",
          "DeviceDriverUSB controlTransferOut for " + deviceAddress + " failed!");
    }
  }

  /**
   * Returns false without sending when the status is already an error or no connection is open,
   * and treats null or empty data as success.
   */
  private boolean writeDataToDevice(final byte[] writeData) {
    if (deviceStatus.isError()) {
      return false;
    }
    if (usbConnection == null) {
      return false;
    }
    int writeErrorDelayMillis = 200;
    if (writeData == null || writeData.length == 0) {
      // aktuell nichts zu senden
      return true;
    }

    // i is the offset of the next unsent byte and advances by what bulkTransfer reports, so after
    // a short write the remainder goes out in the next round. For example, 150 bytes with a
    // 64-byte packet size go out as 64, 64 and 22.
    int i = 0;
    int written = 0;
    while (i < writeData.length) {
      int n = -1; // written data for bulkTransfer()
      synchronized (writeBufferLock) {
        try {
          byte[] writeBuffer;
          int numberBytes = Math.min(writeData.length - i, this.writeBuffer.length);
          // The first chunk is sent straight from writeData because bulkTransfer reads from offset
          // 0. Later chunks must be copied to the start of the shared buffer, which is why the
          // copy runs under writeBufferLock.
          if (i == 0) {
            // first time, use data as is
            writeBuffer = writeData;
          } else {
            // rest - copy data (payload) into our write buffer
            System.arraycopy(writeData, i, this.writeBuffer, 0, numberBytes);
            writeBuffer = this.writeBuffer;
          }
          // try max. 5 times
          for (int retry = 0; retry < 5; retry++) {
            // Up to 5 attempts 200 ms apart; n keeps the last result, so five failures leave it
            // negative.
            n = usbConnection.bulkTransfer(writeEndpoint, writeBuffer, numberBytes, TIMEOUT_MILLIS);
            if (n >= 0) {
              // bulkTransfer is ok, continue sending
              break;
            }
            // bulkTransfer returns error, wait some time, than retry sending
            AppLog.warnTagged(
                "Speedy",
                "DeviceDriverUSB ("
                    + deviceStatus.getType()
                    + "): error writing USB data! Wait a bit and try again...");
            Utility.sleepQuietly(writeErrorDelayMillis);
          }
        } catch (Exception e) {
          // Any exception puts the device into error, which later calls see and which
          // writeReadData uses to decide on a reconnect.
          deviceStatus =
              Message.newError().setText("Fehler beim Schreiben der Daten. " + e.getMessage());
          AppLog.errorTagged(
              "Speedy",
              "DeviceDriverUSB ("
                  + deviceStatus.getType()
                  + "): error writing USB data! "
                  + e.getMessage());
          return false;
        }
      }
      if (n > 0) {
        // sum up written data if positive number of bytes
        written += n;
      }
      // Still negative after the retries: the error status set here is what readData and
      // writeReadData check before reconnecting.
      if (n < 0) {
        // unable to send data, give up
        deviceStatus = Message.newError().setText("Allg. Fehler beim Schreiben der Daten.");
        AppLog.errorTagged(
            "Speedy",
            "DeviceDriverUSB ("
                + deviceStatus.getType()
                + "): general error writing USB data! "
                + written
                + " of "
                + writeData.length
                + " Bytes could be written.");
        return false;
      }
      i += n;
    }
    return true;
  }

  @Override
  protected void connect(final boolean forceReconnect) {
    // connect(false) does nothing while a connection exists and no error is recorded;
    // forceReconnect or an error status rebuilds the connection from scratch.
    if (!deviceStatus.isError() && !forceReconnect && usbConnection != null) {
      // already connected
      return;
    }
    // The status is reset first so that errors from the old connection do not linger. disconnect
    // also unregisters the receiver, and registerEventReceiver then restores it.
    deviceStatus = Message.newSuccess();
    disconnect();
    registerEventReceiver();

    if (deviceAddress.length() == 0) {
      deviceStatus = Message.newError().setText("Keine Druckeradresse konfiguriert!");
      AppLog.errorTagged(
          "Speedy",
          "DeviceDriverUSB ("
              + deviceStatus.getType()
              + "): error when connecting. No address configured.");
      return;
    }
    // Only an address that starts with ID and has at least three parts is parsed. Any other
    // address, or non-numeric IDs, leaves both IDs at -1 and falls back to vendor matching below.
    String[] addr = deviceAddress.split(ADDRESS_DELIMITER);
    int vendorID = -1;
    int productID = -1;
    boolean addressIsVendorProduct =
        addr[0].equals(ADDRESS_PREFIX_ID)
            && addr.length >= 3;
    if (addressIsVendorProduct) {
      try {
        // trim removes the space before the " / " description separator, so "8963 " parses to
        // 8963.
        vendorID = Integer.parseInt(addr[1].trim());
        productID = Integer.parseInt(addr[2].trim());
      } catch (NumberFormatException e) {
        vendorID = -1;
        productID = -1;
      }
    }

    // check if device is connected
    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
    if (deviceList.size() == 0) {
      deviceStatus = Message.newError().setText("Keine USB-Geräte angeschlossen");
      AppLog.errorTagged(
          "Speedy",
          "DeviceDriverUSB ("
              + deviceStatus.getType()
              + "): error when connecting to "
              + deviceAddress
              + ". No device connected.");
      return;
    }

    // Iterieren, bis Gerät gefunden wurde
    usbDevice = null;
    // When both IDs are positive an exact vendor and product match is required, with no fallback
    // if that device is absent.
    if (vendorID > 0 && productID > 0) {
      for (UsbDevice device : deviceList.values()) {
        if (device.getVendorId() == vendorID
            && device.getProductId() == productID) {
          usbDevice = device;
          break;
        }
      }
    } else {
      // first available, known vendor device
      for (UsbDevice device : deviceList.values()) {
        // Picks the first device, in the device map's iteration order, whose vendor ID is in this
        // list.
        if (device.getVendorId() == 0x067b // Prolific
            || device.getVendorId() == 0x0403 // FTDI
            || device.getVendorId() == 0x067b // Prolific
            || device.getVendorId() == 0x04b8) { // Epson
          usbDevice = device;
          break;
        }
      }
    }
    if (usbDevice == null) {
      deviceStatus = Message.newError().setText("Kein geeigneter USB-Drucker erkannt");
      AppLog.errorTagged(
          "Speedy",
          "DeviceDriverUSB ("
              + deviceStatus.getType()
              + "): error when connecting to "
              + deviceAddress
              + ". No device found.");
      return;
    }
    // Permission is requested asynchronously: the status is set to error and connect returns after
    // a 5 s pause. When the user grants access, mUsbReceiver calls connect(true); until then each
    // connect(false) repeats the request because the status is an error.
    if (!usbManager.hasPermission(usbDevice)) {
      // User um Erlaubnis zur Verbindung mit einem USB-Port fragen
      deviceStatus =
          Message.newError()
              .setText("Keine USB-Zugriffsberechtigung auf das angeschlossene USB-Gerät");
      AppLog.infoTagged(
          "Speedy",
          "DeviceDriverUSB (" + deviceStatus.getType() + "): request USB permission from user...");
      usbManager.requestPermission(usbDevice, mPermissionIntent);
      Utility.sleepQuietly(5000L);
      return;
    }

    // open device
    try {
      // openDevice may throw or return null, and both outcomes are handled below.
      usbConnection = usbManager.openDevice(usbDevice);
    } catch (Exception ex) {
      deviceStatus =
          Message.newError()
              .setText("Öffnen der USB-Verbindung fehlgeschlagen")
              .appendText(ex.getClass().toString());
      AppLog.errorTagged(
          "Speedy",
          "DeviceDriverUSB ("
              + deviceStatus.getType()
              + "): error when connecting to "
              + deviceAddress
              + ". openDevice() failed with "
              + ex.getClass().toString()
              + " "
              + ex.getMessage());
      return;
    }
    if (usbConnection == null) {
      deviceStatus = Message.newError().setText("Öffnen der USB-Verbindung fehlgeschlagen");
      AppLog.errorTagged(
          "Speedy",
          "DeviceDriverUSB ("
              + deviceStatus.getType()
              + "): error when connecting to "
              + deviceAddress
              + ". Open failed.");
      return;
    }
    if (usbDevice.getInterfaceCount() == 0) {
      deviceStatus = Message.newError().setText("Interner Fehler: USB-Interface fehlerhaft");
      AppLog.errorTagged(
          "Speedy",
          "DeviceDriverUSB ("
              + deviceStatus.getType()
              + "): error when connecting to "
              + deviceAddress
              + ". No interface.");
      return;
    }

    // claim interface, get endpoints
    writeEndpoint = findEndpoint(usbDevice, UsbConstants.USB_ENDPOINT_XFER_BULK, 0);
    readEndpoint =
        findEndpoint(usbDevice, UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_IN);
    // Interrupt endpoints are the fallback for devices without bulk ones. A missing read endpoint
    // is tolerated and makes reads return -1, but a missing write endpoint aborts.
    if (writeEndpoint == null) {
      // alternative suchen
      writeEndpoint = findEndpoint(usbDevice, UsbConstants.USB_ENDPOINT_XFER_INT, 0);
    }
    if (readEndpoint == null) {
      readEndpoint = findEndpoint(usbDevice, UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_IN);
    }
    if (writeEndpoint == null) {
      deviceStatus =
          Message.newError()
              .setText(
                  "Interner Fehler: Verbindung kann nicht hergestellt werden. Kein geeigneter Endpoint gefunden.");
      AppLog.errorTagged(
          "Speedy",
          "DeviceDriverUSB ("
              + deviceStatus.getType()
              + "): error when connecting to "
              + deviceAddress
              + ". No suitable endpoint.");
      return;
    }

    // allocate data buffer
    if (writeEndpoint != null) {
      // Each buffer holds one packet, so no read and no write chunk exceeds the endpoint's max
      // packet size.
      writeBuffer = new byte[writeEndpoint.getMaxPacketSize()];
    }
    if (readEndpoint != null) {
      readBuffer = new byte[readEndpoint.getMaxPacketSize()];
    }

    // set baud rate
    boolean ok = true;
    // Chip setup is chosen by product ID, and by vendor as well for CP210x; other devices skip it
    // and ok stays true.
    if (usbDevice.getProductId() == 0x2303) {
      ok = setBaudRateProlific(usbConnection);
    }
    if (usbDevice.getProductId() == 0x6001) {
      ok = setBaudRateFTDI(usbConnection);
    }
    if (usbDevice.getVendorId() == 0x10c4 && usbDevice.getProductId() == 0xea60) {
      // CP210x
      ok = setBaudRateCP21xx(usbConnection);
    }
    if (!ok) {
      deviceStatus =
          Message.newError()
              .setText(
                  "Interner Fehler: Verbindung kann nicht hergestellt werden. Fehler beim Setzen der Baudrate.");
      AppLog.errorTagged(
          "Speedy",
          "DeviceDriverUSB ("
              + deviceStatus.getType()
              + "): error when connecting to "
              + deviceAddress
              + " when setting baud rate.");
      return;
    }
    // Reached only after every step above has succeeded.
    deviceStatus = Message.newSuccess().setText(StringResources.deviceConnected);
    AppLog.infoTagged(
        "Speedy",
        "DeviceDriverUSB ("
            + deviceStatus.getType()
            + "): successfully connected to "
            + deviceAddress);
  }

  @Override
  public void disconnect() {
    // Can be called when nothing is open. It clears all connection state and unregisters the
    // receiver, so no broadcasts are handled until registerEventReceiver runs again, as connect
    // does.
    if (usbConnection != null) {
      usbConnection.close();
    }
    usbConnection = null;
    usbDevice = null;
    writeEndpoint = null;
    readEndpoint = null;
    if (mEventReceiverRegistered) {
      // unregisterReceiver throws if the receiver is not registered; the exception is logged and
      // the flag is cleared either way.
      try {
        AppContext.getInstance().getContext().getApplicationContext().unregisterReceiver(mUsbReceiver);
      } catch (Exception ex) {
        AppLog.warnTagged(
                "Speedy", "DeviceDriverUSB: Error beim unregisterReceiver. " + ex.getMessage());
      }
      mEventReceiverRegistered = false;
    }
    AppLog.infoTagged("Speedy", "DeviceDriverUSB " + deviceAddress + " successfully disconnected");
  }

  /**
   * Scans every interface for the first endpoint with the given transfer type and direction and
   * claims its interface with force set to true, which detaches any kernel driver. A failed claim
   * sets an error status and returns null at once; null also means no match. It uses
   * usbConnection, so it must run after openDevice.
   */
  protected UsbEndpoint findEndpoint(
      final @NonNull UsbDevice device, final int type, final int direction) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface localIf = device.getInterface(i);
      if (localIf == null) {
        AppLog.warnTagged(
            "Speedy",
            "DeviceDriverUSB ("
                + deviceStatus.getType()
                + "): error when iterating interfaces. Could not get interface "
                + i
                + " of device address "
                + deviceAddress);
        continue;
      }
      // Iterate through all the endpoints of the interface
      for (int j = 0; j < localIf.getEndpointCount(); j++) {
        UsbEndpoint localEp = localIf.getEndpoint(j);
        if (localEp.getType() == type && localEp.getDirection() == direction) {
          if (!usbConnection.claimInterface(localIf, true)) {
            deviceStatus =
                Message.newError()
                    .setText(
                        "USB-Gerät ist bereits durch eine andere Anwendung belegt. Bitte beenden Sie die andere Anwendung.");
            AppLog.errorTagged(
                "Speedy",
                "DeviceDriverUSB ("
                    + deviceStatus.getType()
                    + "): error when connecting to "
                    + deviceAddress
                    + ". Interface blocked.");
            return null;
          }
          return localEp;
        }
      }
    }
    return null;
  }

  @Override
  public ByteArrayOutputStream readData(final int expectedLength) {
    // Reads packet-sized pieces until at least expectedLength bytes are collected or a read fails,
    // so the last piece may overshoot. readDataFromDevice fills readBuffer in place, and bos
    // copies from it before the next read.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    connect(false);
    int readBytes = -1;
    int n = 0;
    while (n < expectedLength) {
      readBytes = readDataFromDevice(readBuffer);
      if (readBytes < 0) {
        break;
      }
      bos.write(readBuffer, 0, readBytes);
      n += readBytes;
    }
    // -2 means the status was already an error when reading began, so the connection is rebuilt
    // and the read repeated once; reset discards partial data from the first attempt.
    if (readBytes == -2) {
      // Fehler, Verbindung war wieder weg
      AppLog.errorTagged(
          "Speedy",
          "DeviceDriverUSB ("
              + deviceStatus.getType()
              + "): error reading data. Disconnect and try again...");
      disconnect();
      Utility.sleepQuietly(100L);
      connect(true);
      AppLog.infoTagged(
          "Speedy",
          "DeviceDriverUSB ("
              + deviceStatus.getType()
              + "): try to read data (2nd try)...");
      bos.reset();
      while (n < expectedLength) {
        readBytes = readDataFromDevice(readBuffer);
        if (readBytes < 0) {
          break;
        }
        bos.write(readBuffer, 0, readBytes);
        n += readBytes;
      }
    }
    return bos;
  }

  /**
   * Handles permission replies to connect's request as well as detach events; synchronized(this)
   * locks the receiver object, not the driver.
   */
  protected final BroadcastReceiver mUsbReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
          String action = intent.getAction();
          if (ACTION_USB_PERMISSION.equals(action)) {
            synchronized (this) {
              UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
              if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                // permission granted
                if (device != null) {
                  // A grant triggers a full reconnect, finishing the connect that stopped at the
                  // permission check.
                  connect(true);
                }
              } else {
                deviceStatus =
                        Message.newError().setText("Keine Berechtigung vom Benutzer erhalten");
              }
            }
          }
          // Any detach broadcast carrying a device disconnects this driver, whether or not it is
          // the connected device.
          if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            // USB device disconnected
            UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
              disconnect();
            }
          }
        }
      };

  /**
   * The flag keeps one registration per instance. The PendingIntent is mutable so the system can
   * add the device and grant extras, and setPackage limits the broadcast to this app.
   */
  protected void registerEventReceiver() {
    if (!mEventReceiverRegistered) {
      // UsbDevice erfragen für ACTION_USB_PERMISSION
      Context context = AppContext.getInstance().getContext().getApplicationContext();
      mPermissionIntent =
          PendingIntent.getBroadcast(
              context,
              0,
              new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
              PendingIntent.FLAG_MUTABLE);
      IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
      filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
      Utility.registerExportedReceiver(context, mUsbReceiver, filter);
      mEventReceiverRegistered = true;
    }
  }

  //--- init ---

  protected boolean setBaudRateCP21xx(final @NonNull UsbDeviceConnection connector) {
    // Sends three vendor requests via setConfigSingle, and the first negative result aborts with
    // false.
    AppLog.debugTagged("Speedy", "DeviceDriverUSB: init CP21xx chip...");

    // Enable interface
    int ret = setConfigSingle(connector, 0x0, 0x0001);
    if (ret < 0) {
      return false;
    }
    ret = setConfigSingle(connector, 0x07, 0x0303);
    if (ret < 0) {
      return false;
    }
    // Baudrate
    ret = setConfigSingle(connector, 0x01, 0x0180);
    if (ret < 0) {
      return false;
    }
    return true;
  }

  protected boolean setBaudRateFTDI(final UsbDeviceConnection connector) {
    AppLog.debugTagged("Speedy", "DeviceDriverUSB: init FTDI chip...");
    // A null connection or any negative control-transfer result yields false; both requests use
    // index 0.
    if (connector == null) {
      return false;
    }
    int res;
    int divisor = 0x00004138;

    res =
        connector.controlTransfer(
            0x40, 0x03, divisor, 0x00, null, 0, TIMEOUT_MILLIS); // set baudrate
    if (res < 0) {
      return false;
    }

    res =
        connector.controlTransfer(
            0x40, 0x04, 0x0008, 0x00, null, 0, TIMEOUT_MILLIS); // 8N1
    if (res < 0) {
      return false;
    }

    return true;
  }

  /**
   * Only the class request carrying the 7-byte line coding (0x21, request 0x20) decides the
   * result. The vendor reads and writes after it log failures but never make this method return
   * false.
   */
  protected boolean setBaudRateProlific(final UsbDeviceConnection connector) {
    AppLog.debugTagged("Speedy", "DeviceDriverUSB: init Prolific chip...");
    if (connector == null) {
      return false;
    } else {
      int res;
      // set line coding: init array for the baud rate
      res =
          connector.controlTransfer(
              0x21,
              0x20,
              0,
              0,
              new byte[] {(byte) 0x80, (byte) 0x25, 0x00, 0x00, 0x01, 0x00, 0x08},
              7,
              TIMEOUT_MILLIS);
      if (res < 0) {
        return false;
      }

      // Werte zur Initialisierung
      vendorControlTransferIn(connector, 0x8484, 0x00, 1);
      vendorControlTransferOut(connector, 0x0404, 0x00, null);
      vendorControlTransferIn(connector, 0x8484, 0x00, 1);
      vendorControlTransferIn(connector, 0x8383, 0x00, 1);
      vendorControlTransferIn(connector, 0x8484, 0x00, 1);
      vendorControlTransferOut(connector, 0x0404, 0x01, null);
      vendorControlTransferIn(connector, 0x8484, 0x00, 1);
      vendorControlTransferIn(connector, 0x8383, 0x00, 1);
      vendorControlTransferOut(connector, 0x0000, 0x01, null);
      vendorControlTransferOut(connector, 0x0001, 0x00, null);
      vendorControlTransferOut(connector, 0x0002, 0x44, null);
    }
    return true;
  }

  @Override
  public ByteArrayOutputStream writeReadData(
      final @NonNull byte[] writeData,
      final int expectedReadCount,
      final boolean reconnectOnErrorAndRetry) {
    // Stays empty when writing fails or when no reply is expected.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    connect(false);
    writeDataToDevice(writeData);
    // Retries once: disconnect, a 50 ms pause, a forced reconnect, then the whole message is
    // written again from the start.
    if (deviceStatus.isError() && reconnectOnErrorAndRetry) {
      AppLog.errorTagged(
          "Speedy",
          "DeviceDriverUSB ("
              + deviceStatus.getType()
              + "): error writing data. Disconnect and try again...");
      disconnect();
      Utility.sleepQuietly(50L);
      connect(true);
      writeDataToDevice(writeData);
    }
    if (deviceStatus.isError()) {
      AppLog.errorTagged(
          "Speedy",
          "DeviceDriverUSB ("
              + deviceStatus.getType()
              + "): error writing data. Give up!");
    } else if (expectedReadCount > 0) {
      // Gives the device 100 ms to answer before reading; readData's connect(false) does nothing
      // here because the status is not an error.
      Utility.sleepQuietly(100L);
      bos = readData(expectedReadCount);
    }
    return bos;
  }

  @Override
  public boolean isLocalAccess() {
    return true;
  }
}
