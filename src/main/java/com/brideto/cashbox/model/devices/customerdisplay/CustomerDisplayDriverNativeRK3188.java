/*
 * Drives a serial customer display on a fixed device path at 9600 baud with 16-character rows,
 * drawing the same set of screens as text. Each screen method sends INIT_AND_CLEAR_DISPLAY through
 * clearDisplay, then builds its text and hands it to the string writer, which expands newlines to
 * CR LF and encodes as CP1252. The byte writer calls connect(false) inside its try before every
 * write, so the port opens on first use. Any exception there marks the driver disconnected, so the
 * next write tries to connect again. isConnected, serialOutStream and the inherited deviceStatus
 * are shared by connect and the writer.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android_serialport_api.SerialPort;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.core.AppLog;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.util.Message;
import app.util.Utility;

import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class CustomerDisplayDriverNativeRK3188 extends DeviceDriver implements CustomerDisplay {
  private static final int COM_BAUD_RATE            = 9600;
  private static final String COM_PORT              = "/dev/ttySAC3";
  private static final String CODEPAGE              = "CP1252";
  /**
   * Sent by clearDisplay before every screen; the final byte blanks the display so each screen
   * starts empty.
   */
  private static final byte[] INIT_AND_CLEAR_DISPLAY =
      new byte[] {
          (byte) 0x1B, (byte) 0x52, 2,
          (byte) 0x1B, (byte) 0x74, 9,
          (byte) 12 /* clear */
      };
  /**
   * Row width used to cut line-item and cashbox-name text and as the justify width for amounts.
   */
  private static int DISPLAY_LINE_SIZE              = 16;
  private static String NEW_LINE                    = "\n";

  /**
   * Set only when connect obtains a non-null stream and cleared by a failed write, which makes the
   * next connect(false) reopen the port.
   */
  private boolean isConnected                       = false;
  private SerialPort serialPort                     = null;
  private OutputStream serialOutStream              = null;

  public CustomerDisplayDriverNativeRK3188(String params) {
    super(params);
  }

  /**
   * Empty text is not skipped: it encodes to zero bytes and still goes through connect(false).
   * Only encoding failures are caught here, because write failures are handled in the byte
   * overload.
   */
  private void writeToDevice(String text) {
    try {
      text = text.replace("\n", "\r\n");
      writeToDevice(text.getBytes(CODEPAGE));
    } catch (UnsupportedEncodingException e) {
      AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeRK3188: UnsupportedEncodingException");
    }

  }

  @Override
  public void clearDisplay() {
    writeToDevice(INIT_AND_CLEAR_DISPLAY);
  }

  @Override
  protected void connect(boolean hardReset) {
    if ((isConnected && !hardReset)) {
      return;
    }
    AppLog.infoTagged("Speedy", "CustomerDisplayDriverNativeRK3188: connect...");
    try {
      serialPort =
          new SerialPort(new File(COM_PORT), COM_BAUD_RATE, 0, false);
      serialOutStream =
          serialPort.getOutputStream();
    } catch (Throwable t) {
      AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeRK3188: error when connecting. " + t.getClass()
          .toString() + ". " + t.getMessage());
      deviceStatus =
          Message.newError()
              .setText(
                  "Fehler beim Verbinden mit Kundendisplay: " + t.getClass()
                      .toString() + ". " + t.getMessage());
      t.printStackTrace();
      return;
    }
    if (serialOutStream != null) {
      deviceStatus =
          Message.newSuccess();
      isConnected = true;
    }
    else {
      deviceStatus =
          Message.newError()
              .setText("Fehler beim Verbinden mit Kundendisplay.");
    }
  }

  @Override
  public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
    CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
  }

  @Override
  public void showExitScreen() {
    clearDisplay();
    // A null or empty configured exit text falls back to the localized thanks label.
    String text = Setting.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
    if (text == null || text.length() == 0) {
      text = ContextManager.getString(R.string.lbl_thanks);
    }
    writeToDevice(text);
  }

  @Override
  public void showReceiptTotal(Receipt receipt) {
    clearDisplay();
    // An unpaid receipt shows the total label, then the net sum with currency justified to 16
    // characters. A paid receipt shows the given amount and the change using the short change
    // label, with no payment method and no NEW_LINE between the two parts.
    if (receipt.getStatusValue() != ReceiptStatus.PAYED_READONLY) {
      String displayText =
          ContextManager.getString(R.string.lbl_receiptCashAmountTotal) + NEW_LINE + PrintFormBase.justify(
              "",
              Utility.formatRounded(
                  receipt.getAmountSumNetValue(),
                  2,
                  Utility.TWO_DECIMAL_FORMAT)
                  + " "
                  + Setting.CURRENCY.getValue(),
              DISPLAY_LINE_SIZE,
              true,
              false);
      writeToDevice(displayText);
    }
    else {
      String displayText =
          PrintFormBase.justify(
              ContextManager.getString(R.string.lbl_receiptCashAmountGiven),
              " " + Utility.formatRounded(
                  receipt.getAmountGivenValue(),
                  2,
                  Utility.TWO_DECIMAL_FORMAT),
              DISPLAY_LINE_SIZE,
              true,
              false) +
              PrintFormBase.justify(
                  ContextManager.getString(R.string.lbl_receiptCashAmountDrawbackShort),
                  " " + Utility.formatRounded(
                      receipt.getAmountChange(),
                      2,
                      Utility.TWO_DECIMAL_FORMAT),
                  DISPLAY_LINE_SIZE,
                  true,
                  false)
              + "";
      writeToDevice(displayText);

    }
  }

  @Override
  public void showWelcomeScreen() {
    clearDisplay();
    String text = Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
    if (text == null || text.length() == 0) {
      text = ContextManager.getString(R.string.lbl_welcome);
    }
    writeToDevice(text);
  }

  public void write(String text) {
    clearDisplay();
    writeToDevice(text);
  }

  @Override
  public void writeReceiptPosition(ReceiptPosition rp) {
    clearDisplay();
    Product product = rp.getProduct();

    // The quantity and unit prefix appears only when the quantity is not exactly 1.0.
    String displayText =
        (rp.getQuantity() != 1.0 ? Utility.formatRounded(
            rp.getQuantity(),
            product.getRoundedPlaces(rp.getQuantity()),
            product.getDecimalFormat())
            + " " + rp.getQuantityUnit()
            + " " : "") +
            rp.getPosTextShort();
    // Cut to 16 characters, so a 20-character text keeps its first 16. The newline replacement
    // comes after the cut and does not change the length.
    String line1 = displayText.length() > DISPLAY_LINE_SIZE ? displayText.substring(0, DISPLAY_LINE_SIZE) : displayText;
    String line2 =
        PrintFormBase.justify(
            "",
            Utility.formatRounded(
                rp.getTotalGross(),
                2,
                Utility.TWO_DECIMAL_FORMAT)
                + " "
                + Setting.CURRENCY.getValue(),
            DISPLAY_LINE_SIZE,
            true,
            false);
    line1 = line1.replace("\n", " ");
    displayText = line1 + NEW_LINE + line2;

    writeToDevice(displayText);
  }

  @Override
  public void writeTestMessage() {
    clearDisplay();
    // Row two uses the minutes-precision date-time format. The text goes through write(), which
    // clears the display again first.
    String displayText =
        (Setting.CASHBOX_NAME.getValue().length() > DISPLAY_LINE_SIZE ? Setting.CASHBOX_NAME.getValue()
            .substring(0, DISPLAY_LINE_SIZE) : Setting.CASHBOX_NAME.getValue())
            + NEW_LINE
            + Utility.formatDateTime(
                ServerTimeSync.getClientTime(),
                Utility.DATE_TIME_MINUTES_FORMAT);
    write(displayText);
  }

  /**
   * There is no status check before writing. If connect fails before any stream was ever obtained,
   * serialOutStream is null and the write throws. The catch then replaces the connect error with a
   * write error and clears isConnected.
   */
  private void writeToDevice(byte[] bytes) {
    try {
      connect(false);
      serialOutStream.write(bytes);
    } catch (Throwable t) {
      AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeRK3188 " + t.getClass()
          .toString() + " " + t.getMessage());
      isConnected = false;
      deviceStatus = Message.newError().setText("Fehler beim Schreiben auf Kundendisplay: " + t.getClass().toString() + ". " + t.getMessage());
    }
  }
}
