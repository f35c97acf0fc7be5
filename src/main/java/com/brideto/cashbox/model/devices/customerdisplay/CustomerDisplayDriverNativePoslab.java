/*
 * Drives a serial customer display on a fixed device path at 9600 baud, 8 data bits, parity 0, one
 * stop bit and flow control 0, drawing welcome, exit, receipt-total, line-item and test screens as
 * text. Each screen method first sends the reset/codepage bytes, then builds up to two rows sized
 * to DISPLAY_LINE_SIZE and passes them to the string writer, which expands newlines and encodes in
 * Cp1252. The byte writer calls connect(false) before every write, so the port opens lazily and
 * callers need no separate connect. isConnected, serialOutStream and the inherited deviceStatus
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

public class CustomerDisplayDriverNativePoslab extends DeviceDriver implements CustomerDisplay {
  private static final int COM_BAUD_RATE            = 9600;
  private static final int COM_DATA_BITS            = 8;
  private static final int COM_PARITY               = 0;
  private static final int COM_STOP_BITS            = 1;
  private static final int COM_FLOW_CONTROL         = 0;
  private static final String COM_PORT              = "/dev/com4";
  private static final String CODEPAGE              = "Cp1252";
  /**
   * Sent before every screen, so each one starts from a reset display set to the same codepage
   * that CODEPAGE uses to encode the text.
   */
  private static final byte[] INIT_DISPLAY_WITH_CP1252 =
      new byte[] {
          (byte) 0x1B, (byte) 0x40 /* reset */,
          (byte) 0x1B, (byte) 0x74, 7 /* codepage 1252 */};
  /**
   * Row width in characters: line-item text and the cashbox name are cut to it, and amounts are
   * justified to it.
   */
  private static int DISPLAY_LINE_SIZE              = 20;
  private static String NEW_LINE                    = "\n";

  /**
   * Set only after connect gets a non-null stream and cleared when a write throws, so the next
   * connect(false) reopens the port.
   */
  private boolean isConnected                       = false;
  private SerialPort serialPort                     = null;
  private OutputStream serialOutStream              = null;

  public CustomerDisplayDriverNativePoslab(String params) {
    super(params);
  }

  /**
   * The reset in this sequence serves as the clear step before each screen.
   */
  private void initAndClearDisplay() {
    writeToSerialInterface(INIT_DISPLAY_WITH_CP1252);
  }

  /**
   * Empty text is skipped entirely, so it never triggers a connect attempt. Every \n is expanded
   * to CR LF, including one already preceded by \r. The byte overload handles its own write
   * errors, so this catch mainly sees encoding failures or null text.
   */
  private void writeToSerialInterface(String text) {
    try {
      if (text.length() > 0) {
        text = text.replace("\n", "\r\n");
        writeToSerialInterface(text.getBytes(CODEPAGE));
      }
    } catch (Throwable t) {
      AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativePoslab " + t.getClass()
          .toString() + " " + t.getMessage());
    }

  }

  @Override
  public void clearDisplay() {
    initAndClearDisplay();
  }

  @Override
  protected void connect(boolean hardReset) {
    if ((isConnected && !hardReset)) {
      return;
    }
    AppLog.infoTagged("Speedy", "CustomerDisplayDriverNativePoslab: connect...");
    try {
      serialPort =
          new SerialPort(new File(COM_PORT), COM_BAUD_RATE, COM_DATA_BITS, COM_PARITY, COM_STOP_BITS, COM_FLOW_CONTROL);
      serialOutStream =
          serialPort.getOutputStream();
    } catch (Throwable t) {
      AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativePoslab: error when connecting. " + t.getClass()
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
    initAndClearDisplay();
    // A null or empty configured text falls back to the localized thanks label.
    String text = Setting.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
    if (text == null || text.length() == 0) {
      text = ContextManager.getString(R.string.lbl_thanks);
    }
    writeToSerialInterface(text);
  }

  @Override
  public void showReceiptTotal(Receipt receipt) {
    initAndClearDisplay();
    // A receipt not in PAYED_READONLY shows the total label on row one and the net sum with
    // currency, justified to the row width, on row two.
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
      writeToSerialInterface(displayText);
    }
    else {
      // A paid receipt shows the amount given, with the label extended by
      // getPaymentMethodOrDefault(true), and then the change. Unlike the unpaid branch, no
      // NEW_LINE is placed between the two justified parts.
      String displayText =
          PrintFormBase.justify(
              ContextManager.getString(R.string.lbl_receiptCashAmountGiven) + " " +
                  receipt.getPaymentMethodOrDefault(true),
              " " + Utility.formatRounded(
                  receipt.getAmountGivenValue(),
                  2,
                  Utility.TWO_DECIMAL_FORMAT),
              DISPLAY_LINE_SIZE,
              true,
              false) +
              PrintFormBase.justify(
                  ContextManager.getString(R.string.lbl_receiptCashAmountDrawback),
                  " " + Utility.formatRounded(
                      receipt.getAmountChange(),
                      2,
                      Utility.TWO_DECIMAL_FORMAT),
                  DISPLAY_LINE_SIZE,
                  true,
                  false)
              + "";
      writeToSerialInterface(displayText);

    }
  }

  @Override
  public void showWelcomeScreen() {
    initAndClearDisplay();
    String text = Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
    if (text == null || text.length() == 0) {
      text = ContextManager.getString(R.string.lbl_welcome);
    }
    writeToSerialInterface(text);
  }

  public void write(String text) {
    initAndClearDisplay();
    writeToSerialInterface(text);
  }

  @Override
  public void writeReceiptPosition(ReceiptPosition rp) {
    initAndClearDisplay();
    Product product = rp.getProduct();

    // The quantity prefix (formatted with the product's rounding places and decimal format, plus
    // unit) is added only when the quantity is not exactly 1.0. For example, quantity 1.0 with
    // short text "Coffee" gives just "Coffee".
    String displayText =
        (rp.getQuantity() != 1.0 ? Utility.formatRounded(
            rp.getQuantity(),
            product.getRoundedPlaces(rp.getQuantity()),
            product.getDecimalFormat())
            + " " + rp.getQuantityUnit()
            + " " : "") +
            rp.getPosTextShort();
    // Row one keeps only the first DISPLAY_LINE_SIZE characters, so a 26-character text keeps its
    // first 20. Newlines are replaced with spaces after the cut, which leaves the length
    // unchanged.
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

    writeToSerialInterface(displayText);
  }

  @Override
  public void writeTestMessage() {
    initAndClearDisplay();
    // The cashbox name, cut to the row width, goes on row one and the client time on row two. This
    // is sent through write(), which sends the init sequence again before the text.
    String displayText =
        (Setting.CASHBOX_NAME.getValue().length() > DISPLAY_LINE_SIZE ? Setting.CASHBOX_NAME.getValue()
            .substring(0, DISPLAY_LINE_SIZE) : Setting.CASHBOX_NAME.getValue())
            + NEW_LINE
            + Utility.formatDateTime(
                ServerTimeSync.getClientTime(),
                Utility.DATE_TIME_FORMAT);
    write(displayText);
  }

  /**
   * Each call first makes sure a connection exists and drops the bytes silently if connect left an
   * error status. A successful reconnect overwrites deviceStatus with success, so an earlier write
   * error does not block later writes.
   */
  private void writeToSerialInterface(byte[] bytes) {
    connect(false);
    if (getDeviceStatus().isError()) {
      return;
    }
    try {
      serialOutStream.write(bytes);
    } catch (Throwable t) {
      AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativePoslab " + t.getClass()
          .toString() + " " + t.getMessage());
      isConnected = false;
      deviceStatus = Message.newError().setText("Fehler beim Schreiben auf Kundendisplay: " + t.getClass().toString() + ". " + t.getMessage());
    }
  }
}
