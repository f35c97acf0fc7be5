// Stand-in for the USB smart-card / NFC reader SDK. The reader has one slot, which stays empty on
// this machine. Powered on with a card it answers the standard "get data UID" command
// (FF CA 00 00 ..) with the card's UID; other commands are answered "instruction not supported" (6D 00).
package acs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

public class AcsReader {
  /** Bit of getState: a card is in the slot. */
  private static final int STATE_PRESENT = 2;
  private static final int STATE_ABSENT = 1;
  private static final byte[] ATR = {(byte) 0x3B, (byte) 0x80, (byte) 0x80, (byte) 0x01, (byte) 0x01};

  private static byte[] cardUid = null;

  private final UsbManager usbManager;
  private UsbDeviceConnection connection;
  private boolean powered;

  public AcsReader(UsbManager usbManager) {
    this.usbManager = usbManager;
  }

  public void open(UsbDevice device) {
    connection = usbManager.openDevice(device);
  }

  public boolean isOpened() {
    return connection != null;
  }

  public void close() {
    if (connection != null) {
      connection.close();
      connection = null;
    }
    powered = false;
  }

  public synchronized int getState(int slot) {
    return cardUid != null ? STATE_PRESENT : STATE_ABSENT;
  }

  public synchronized byte[] powerOn(int slot, int action) throws AcsReaderException {
    if (connection == null) throw new AcsReaderException("The reader is not opened.");
    if (cardUid == null) throw new AcsReaderException("No card in slot " + slot + ".");
    powered = true;
    return ATR.clone();
  }

  public int setProtocol(int slot, int preferredProtocols) throws AcsReaderException {
    if (!powered) throw new AcsReaderException("The card is not powered.");
    return preferredProtocols;
  }

  public synchronized int transmit(int slot, byte[] input, int inputLength, byte[] output, int outputLength) throws AcsReaderException {
    if (!powered || cardUid == null) throw new AcsReaderException("The card is not powered.");
    byte[] response;
    if (inputLength >= 4 && (input[0] & 0xff) == 0xFF && (input[1] & 0xff) == 0xCA && input[2] == 0) {
      response = Arrays.copyOf(cardUid, cardUid.length + 2);
      response[cardUid.length] = (byte) 0x90;
      response[cardUid.length + 1] = 0x00;
    } else {
      response = new byte[] {(byte) 0x6D, 0x00};
    }
    if (response.length > outputLength) throw new AcsReaderException("Response buffer too small.");
    System.arraycopy(response, 0, output, 0, response.length);
    return response.length;
  }
}
