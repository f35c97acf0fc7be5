/*
 * Drives an ACS USB smartcard reader through AcsReader: it finds the device by vendor and product
 * id from the address, obtains USB permission, opens the reader, powers up slot 0 and exchanges
 * APDUs. connect opens the session and caches the ATR with a timestamp; getATR and isCardInserted
 * reuse that cache for one second and otherwise reconnect or warm-reset. Results and errors are
 * reported through the inherited deviceStatus, which nearly every method resets to success first
 * and then overwrites on failure. A broadcast receiver, registered on the first connect and
 * removed by shutdown, reconnects when permission is granted and disconnects when a USB device is
 * detached.
 */
package com.brideto.devicedriverlib.smartcards;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;

import acs.AcsReader;
import acs.AcsReaderException;
import app.core.AppLog;
import app.core.AppContext;
import resources.StringResources;
import app.util.Message;
import app.util.Utility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public class SmartcardReaderDriver_USBAcs extends DeviceDriver implements SmartcardDriver {
  /**
   * Vendor id used only to filter the device listings and listeners; connect matches on the ids
   * parsed from the address instead.
   */
  private static final int ACS_VENDOR_ID = 0x072F;

  protected static final String ACTION_USB_PERMISSION = "com.brideto.devicedriverlib.USB_PERMISSION";
  protected static UsbManager usbManager = (UsbManager) AppContext.getInstance().getContext().getSystemService(Context.USB_SERVICE);
  /**
   * This flag is static and only records that some instance has registered its receiver. Each
   * instance registers its own receiver when it first connects.
   */
  protected static boolean mEventReceiverRegistered = false;


  /**
   * Status word returned by a card on success; also the value readApduReturnCode compares against.
   */
  private static int APDU_STATUS_SUCCESS = 0x9000;
  /**
   * Returned when the response is too short to hold a status word.
   */
  private static int APDU_STATUS_GENERAL_ERROR = 0;

  /**
   * Every power-up, state query, protocol setting and transmit in this driver targets this single
   * slot.
   */
  public static final int SLOT_NUMBER = 0;

  /**
   * Doubles as the per-instance marker that the receiver is registered; registerEventReceiver and
   * shutdown both test it.
   */
  protected PendingIntent mPermissionIntent;
  protected UsbDevice usbDevice;
  /**
   * Holds the last ATR together with lastAtrTimestamp; getATR reuses it while it is less than 1000
   * ms old.
   */
  protected byte[] lastAtr = null;
  protected long lastAtrTimestamp = 0;
  /**
   * Set by writeReadApdu from the last two response bytes; holds 0 if the last response was
   * shorter than two bytes.
   */
  private int lastApduStatusWord = 0;
  private AcsReader acsReader = null;
  /**
   * Limits getATR to one forced reconnect and recursive retry after a failed power-up; it is reset
   * to true on every exit path.
   */
  private boolean firstTry = true;


  public SmartcardReaderDriver_USBAcs(String deviceAddress) {
    super(deviceAddress);
  }

  /**
   * Verarbeitet die Antwort auf die USB-Berechtigungsanfrage und das Entfernen des USB-Geräts.
   */
  protected final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Both actions are checked independently because the filter delivers both to this same
      // receiver.
      if (ACTION_USB_PERMISSION.equals(action)) {
        synchronized (this) {
          UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

          if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            if (device != null) {
              // Any granted device triggers a forced reconnect; connect itself then searches for
              // the configured vendor and product ids.
              connect(true);
            }
          } else {
            deviceStatus = Message.newError().setText("Keine Berechtigung vom Benutzer erhalten");
          }
        }
      }

      // Any detached USB device closes this reader, even when it is not the configured one.
      if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device != null) {
          disconnect();
        }
      }
    }
  };


  public static List<String> getUsbDeviceAddresses(Context context) {
    return DeviceDriverUSB.getUsbDeviceAddresses(context, ACS_VENDOR_ID);
  }

  /**
   * Drops the two trailing status bytes; for 5 received bytes it returns bytes 0 to 2, and for
   * fewer than 2 an empty array.
   */
  private static byte[] readApduPayload(byte[] readBuffer, int transmitResults) {
    return Arrays.copyOfRange(readBuffer, 0, Math.max(0, transmitResults - 2));
  }

  private int readApduReturnCode(byte[] readBuffer, int transmitResults) {
    // Such a response has no status word, so the general error value 0 is returned.
    if (transmitResults < 2) {
      deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.apduErrorPrefix) + " APDU code 0");
      return APDU_STATUS_GENERAL_ERROR;
    }
    // The status word is big-endian: trailing bytes 0x6A 0x82 give 0x6A << 8 + 0x82 = 0x6A82.
    int result = (0xFF & readBuffer[transmitResults - 2]);
    result = result << 8;
    result = result + (0xFF & readBuffer[transmitResults - 1]);

    // Any other value is logged and set as an error status, but it is still returned to the
    // caller.
    if (result != APDU_STATUS_SUCCESS) {
      AppLog.errorTagged("Speedy", "Smartcard: smartcard error. Return code: 0x" + Utility.formatHex(result, 2));
      deviceStatus = Message.newError().setText(AppContext.getInstance().getContext().getString(StringResources.apduErrorPrefix) + " APDU code " + Utility.formatHex(result, 2));
      return result;
    } else {
      deviceStatus = Message.newSuccess();
      return APDU_STATUS_SUCCESS;
    }
  }


  public static void setAddressListListener(Context context, Consumer<List<String>> addressListListener) {
    DeviceDriverUSB.setAddressListListener(context, addressListListener, ACS_VENDOR_ID);
  }

  /**
   * Baut die Verbindung zum ACS-Reader auf und liest das ATR der eingelegten Karte.
   * Ohne force wird eine offene, fehlerfreie Verbindung weiterverwendet.
   */
  @Override
  protected void connect(boolean force) {
    // With force set, or after any problem, an open reader is closed and the whole sequence runs
    // again.
    if (!force && !deviceStatus.isProblem() && acsReader != null && acsReader.isOpened()) {
      return;
    }
    disconnect();

    // Registration must come before the permission request, because it creates mPermissionIntent,
    // which requestPermission needs.
    registerEventReceiver();

    if (deviceAddress.length() == 0) {
      deviceStatus = Message.newError().setText("Keine Adresse konfiguriert!");
      AppLog.errorTagged("Speedy", "SmartCardReaderDriverUSBAcs: error when connecting. No address configured.");

    } else {
      // Expects "ID/<vendor>/<product>" with decimal ids, for example "ID/1839/1234"; any other
      // form, or a parse failure, leaves the ids at -1 so no device matches.
      String[] addressSplitted = deviceAddress.split("/");

      int productId = -1;
      int vendorId = -1;
      if (addressSplitted[0].equals("ID") && addressSplitted.length >= 3) {
        try {
          vendorId = Integer.parseInt(addressSplitted[1].trim());
          productId = Integer.parseInt(addressSplitted[2].trim());
        } catch (NumberFormatException nfe) {
          // bei Fehlern in der Adress-Konfiguration wird kein Smartcardreader gefunden
        }
      }

      HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

      if (deviceList.isEmpty()) {
        deviceStatus = Message.newError().setText("Keine USB-Geräte angeschlossen");
        AppLog.errorTagged("Speedy", "SmartCardReaderDriverUSBAcs: error when connecting to " + deviceAddress + ". No device connected.");

      } else {
        usbDevice = null;
        if (vendorId > 0 && productId > 0) {
          Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
          while (deviceIterator.hasNext()) {
            UsbDevice dev = deviceIterator.next();
            if (dev.getVendorId() == vendorId && dev.getProductId() == productId) {
              usbDevice = dev;
              break;
            }
          }
        }
        if (usbDevice == null) {
          deviceStatus = Message.newError().setText("Kein geeigneter Smartcardreader erkannt");
          AppLog.errorTagged("Speedy", "DeviceDriverUSB: error when connecting to " + deviceAddress + ". No device found.");

        } else {
          // requestPermission only queues a system dialog; the answer arrives later in
          // mUsbReceiver, which calls connect(true).
          if (!usbManager.hasPermission(usbDevice)) {
            deviceStatus = Message.newError().setText("Keine USB-Zugriffsberechtigung auf den angeschlossenen Smartcardreader");
            usbManager.requestPermission(usbDevice, mPermissionIntent);
          }
          // Checked again because permission is not yet granted while the dialog is still open;
          // this attempt then ends with the error status.
          if (!usbManager.hasPermission(usbDevice)) {
            deviceStatus = Message.newError().setText("Keine USB-Zugriffsberechtigung auf den angeschlossenen Smartcardreader");

          } else {
            if (acsReader == null) {
              acsReader = new AcsReader(usbManager);
            }
            if (acsReader == null) {
              deviceStatus = Message.newError().setText("ACS Reader kann nicht gestartet werden!");
              AppLog.errorTagged("Speedy", "SmartCardReaderDriverUSBACS: error when creating ACS reader instance.");

            } else {
              try {
                if(!acsReader.isOpened()) {
                  acsReader.open(usbDevice);
                }
              } catch (Exception e) {
                deviceStatus = Message.newError().setText(e.getMessage());
                AppLog.errorTagged("Speedy", "SmartCardReaderDriverUSBACS: error when opening ACS reader connection. " + e.getMessage());
                return;
              }

              if (!acsReader.isOpened()) {
                deviceStatus = Message.newError().setText("ACS Reader-Verbindung kann nicht geöffnet werden!");
                AppLog.errorTagged("Speedy", "SmartCardReaderDriverUSBACS: error when opening ACS reader connection.");

              } else {
                // Waits 50 ms after opening before powering up the card.
                Utility.sleepQuietly(50);
                try {
                  // Powering up here caches a fresh ATR, which lets getATR skip a second power-up
                  // right after a reconnect.
                  lastAtr = acsReader.powerOn(SLOT_NUMBER, 2);
                  lastAtrTimestamp = System.currentTimeMillis();
                } catch (AcsReaderException e) {
                  deviceStatus = Message.newError().setText("Smartcard in ACS Reader kann nicht gebootet werden! " + e.getMessage());
                  AppLog.errorTagged("Speedy", "SmartCardReaderDriverUSBACS: error when powering-up ACS reader smartcard. " + e.getMessage());
                  return;
                }
                try {
                  acsReader.setProtocol(SLOT_NUMBER, 2);
                } catch (AcsReaderException e) {
                  deviceStatus = Message.newError().setText("ACS Reader-Protokoll kann nicht gesetzt werden! " + e.getMessage());
                  AppLog.errorTagged("Speedy", "SmartCardReaderDriverUSBACS: error when setting protocol to T1. " + e.getMessage());
                  return;
                }

                // Success is set only when the reader is open, the card is powered and the
                // protocol is set.
                deviceStatus = Message.newSuccess();
              }
            }
          }
        }
      }
    }
  }


  @Override
  public void disconnect() {
    // Also resets deviceStatus to success, so a new connect(false) call is not short-circuited by
    // a stale error, and the null reader forces a full reconnect.
    if (acsReader != null) {
      acsReader.close();
    }
    acsReader = null;
    deviceStatus = Message.newSuccess();
    AppLog.infoTagged("Speedy", "SmartCardReaderDriverUSBAcs: successfully disconnected");
  }

  /**
   * Liefert das ATR der eingelegten Karte; ein höchstens eine Sekunde altes ATR wird aus dem Puffer verwendet.
   */
  @Override
  public byte[] getATR() {
    deviceStatus = Message.newSuccess();

    // Cache window: with a timestamp of 10000, a call at 10800 reuses the ATR (10000 > 9800),
    // while a call at 11200 does not (10000 > 10200 is false).
    if (lastAtrTimestamp > System.currentTimeMillis() - 1000) {
      AppLog.infoTagged("Speedy", "SmartCardReaderDriverUSBAcs: buffered ATR used");
      return lastAtr;
    }
    // Cleared so the check below shows whether connect actually reconnected and read a new ATR or
    // only kept the open connection.
    lastAtr = null;
    connect(false);
    if (deviceStatus.isError()) {
      return null;
    }
    if (lastAtr != null) {
      AppLog.infoTagged("Speedy", "SmartCardReaderDriverUSBAcs: got fresh ATR by re-connecting.");
      return lastAtr;
    }

    // Bit value 2 of the slot state is what this code treats as card present; when it is clear, a
    // missing card is reported without powering up.
    int slotStatus = acsReader.getState(SLOT_NUMBER);
    if ((slotStatus & 2) == 0) {
      deviceStatus = Message.newError().setText(StringResources.noCardInserted);
    } else {
      try {
        lastAtr = acsReader.powerOn(SLOT_NUMBER, 2);
        lastAtrTimestamp = System.currentTimeMillis();
        AppLog.infoTagged("Speedy", "SmartCardReaderDriverUSBAcs: got fresh ATR by warm reset.");
      } catch (AcsReaderException e) {
        // First failure: force a reconnect and recurse once; the nested call usually returns the
        // ATR cached by that reconnect.
        if (firstTry) {
          firstTry = false;
          connect(true);
          byte[] retryAtr = getATR();
          firstTry = true;
          return retryAtr;
        } else {
          firstTry = true;
          deviceStatus = Message.newError().setText("Smartcard in ACS Reader kann nicht gebootet werden! " + e.getMessage());
          AppLog.errorTagged("Speedy", "SmartCardReaderDriverUSBACS: error when powering-up ACS reader smartcard. " + e.getMessage());
          return null;
        }
      }
      // Reached only after a successful power-up, so the next failure again gets its one retry.
      firstTry = true;
      try {
        acsReader.setProtocol(SLOT_NUMBER, 2);
      } catch (AcsReaderException e) {
        deviceStatus = Message.newError().setText("ACS Reader-Protokoll kann nicht gesetzt werden! " + e.getMessage());
        AppLog.errorTagged("Speedy", "SmartCardReaderDriverUSBACS: error when setting protocol to T1. " + e.getMessage());
        return null;
      }
    }
    return lastAtr;
  }

  @Override
  public boolean isCardInserted() {
    // Has the same side effects as getATR, so it may reconnect, power up the card and change
    // deviceStatus.
    byte[] atr = getATR();
    return (atr != null && atr.length > 0);
  }

  protected void registerEventReceiver() {
    // Runs once per instance until shutdown clears mPermissionIntent; the static flag below is
    // only ever set to true.
    if (mPermissionIntent == null) {
      Context context = AppContext.getInstance().getContext().getApplicationContext();

      // Newer Android versions reject a PendingIntent without a mutability flag. It must be mutable
      // so the system can add the device and grant extras.
      mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);

      IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
      filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
      Utility.registerExportedReceiver(context, mUsbReceiver, filter);
      mEventReceiverRegistered = true;
    }
  }

  @Override
  public void shutdown() {
    this.disconnect();
    // Unregisters only if this instance registered, and clears the intent so a later connect
    // registers again.
    if (mPermissionIntent != null) {
      AppContext.getInstance().getContext().getApplicationContext().unregisterReceiver(mUsbReceiver);
      mPermissionIntent = null;
    }
  }


  @Override
  public byte[] writeReadApdu(byte[] apdu) {
    // Reset first, so a stale error does not make connect(false) tear down a working connection.
    deviceStatus = Message.newSuccess();
    connect(false);
    if (acsReader == null || !acsReader.isOpened()) {
      deviceStatus = Message.newError().setText("Keine Verbindung zum Smartcardreader!");
      AppLog.errorTagged("Speedy", "SmartCardReaderDriverUSBAcs: writeReadApdu: reader connection not open!");
      return null;
    }

    int apduLength = apdu.length;
    byte[] sourceBuffer = apdu;
    // Responses are read into a fixed 300-byte buffer.
    int maxLength = 300;
    byte[] targetBuffer = new byte[maxLength];
    int transmitResults;
    try {
      transmitResults = acsReader.transmit(SLOT_NUMBER, sourceBuffer, apduLength, targetBuffer, maxLength);
    } catch (AcsReaderException e) {
      deviceStatus = Message.newError().setText("Fehler beim Schreiben auf den Smartcardreader! " + e.getMessage());
      AppLog.errorTagged("Speedy", "SmartCardReaderDriverUSBAcs: writeReadApdu: error when writing! " + e.getMessage());
      return null;
    }
    // A non-success status word sets an error deviceStatus, yet the payload is still returned;
    // callers should check getLastApduStatusWord.
    lastApduStatusWord = readApduReturnCode(targetBuffer, transmitResults);
    return readApduPayload(targetBuffer, transmitResults);
  }

  @Override
  public int getLastApduStatusWord() {
    return lastApduStatusWord;
  }


  /**
   * Reports this reader as attached locally, in contrast to the network-backed driver types.
   */
  @Override
  public boolean isLocalAccess() {
    return true;
  }
}
