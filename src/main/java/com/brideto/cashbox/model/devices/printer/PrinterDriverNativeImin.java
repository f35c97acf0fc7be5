/*
 * Adapts the Bluetooth Epson driver to a device whose cash drawer is driven through CashDrawer
 * with the application context rather than by printer commands. Status queries send STATUS_CHECK
 * through the inherited writeReadData, and checkStatusResponse maps the first reply byte to a
 * status message. writeData forwards to the parent driver only on models whose name is non-empty
 * and does not start with "Swan"; on other models the output is dropped and success is reported.
 */
package com.brideto.cashbox.model.devices.printer;

import android.os.Build;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.PrintContext;
import com.brideto.devicedriverlib.printer.PrinterDriverBluetoothEpson;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.core.AppLog;

import app.util.Message;

import app.devices.printing.ContextManager;

import drawer.CashDrawer;

/**
 * Implementation of the {@link com.brideto.devicedriverlib.printer.DevicePrinter} interface
 * based on the Bluetooth Epson printer driver.
 */
public class PrinterDriverNativeImin extends PrinterDriverBluetoothEpson
{
  private final static byte[] STATUS_CHECK = {};

  public PrinterDriverNativeImin(String connectionParams)
  {
    // The parent driver always receives this fixed address and name, whatever connectionParams
    // holds.
    super("00:11:22:33:44:55 / BluetoothPrinter");
  }

  /**
   * Sets deviceStatus from the reply: no bytes keeps an error already raised by the query (as
   * unknown status plus its text) but otherwise counts as success; more than two bytes is unknown;
   * one or two bytes are judged by the first. Example: 0x12 gives ready, 0x56 and 0x76 both give
   * cover open, and an unlisted byte gives unknown.
   */
  private void checkStatusResponse(byte[] data)
  {
    // Saved before any new message replaces deviceStatus, so the query's error text can be
    // appended below.
    Message statusMessage = this.deviceStatus; // preserve the error detected, if any
    if (data.length == 0)
    {
      if (statusMessage.isError())
      {
        AppLog.errorTagged("Speedy", "PrinterDriverNativeImin.checkStatusResponse: Error getting status from printer. " + statusMessage.getText());
        this.deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusUnknown).appendNewline().appendText(statusMessage.getText());
      }
      else
      {
        AppLog.errorTagged("Speedy", "PrinterDriverNativeImin.checkStatusResponse: No response from printer.");
        this.deviceStatus = Message.newSuccess();
      }
      return;
    }
    else if (data.length > 2)
    {
      AppLog.errorTagged("Speedy", "PrinterDriverNativeImin.checkStatusResponse: Invalid response length '" + data.length + "'");
      this.deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusUnknown);
      return;
    }

    byte statusByte = data[0];
    AppLog.debugTagged("Speedy", "PrinterDriverNativeImin.checkStatusResponse: Printer status '" + statusByte + "'");
    switch (statusByte)
    {
      case 0x12: // normal case
        this.deviceStatus = Message.newSuccess().setText(R.string.txt_printerDeviceStatusReady);
        break;
      case 0x52:
        this.deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusOverheating);
        break;
      case 0x72:
        this.deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusPaperEnd);
        break;
      case 0x56:
      case 0x76:
        this.deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusCoverOpen);
        break;
      default:
        this.deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusUnknown);
        break;
    }
  }

  /**
   * Resets to success first, so an error seen by checkStatusResponse can only come from this
   * query; any exception yields unknown status.
   */
  @Override
  public void checkDeviceStatus(PrintContext context)
  {
    this.deviceStatus = Message.newSuccess();

    byte[] data;
    try
    {
      data = this.writeReadData(STATUS_CHECK, +1, true).toByteArray();
      checkStatusResponse(data);
    }
    catch (Exception e)
    {
      AppLog.errorTagged("Speedy", "PrinterDriverNativeImin.checkDeviceStatus: " + e.getClass() + " " + e.getMessage());
      this.deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusUnknown);
    }
  }

  /**
   * Any exception reports the drawer as closed.
   */
  @Override
  public boolean isDrawerOpen(PrintContext context)
  {
    try
    {
      return CashDrawer.isOpen(ContextManager.getApplicationContext());
    }
    catch (Exception e)
    {
      AppLog.errorWithThrowable("Speedy", "PrinterDriverNativeImin.isDrawerOpen: " + e.getClass() + ".", e);
      return false;
    }
  }

  /**
   * Failures are only logged; deviceStatus is left unchanged.
   */
  @Override
  public void kickoutDrawer(PrintContext printContext)
  {
    try
    {
      CashDrawer.kickout(ContextManager.getApplicationContext());
    }
    catch (Exception e)
    {
      AppLog.errorWithThrowable("Speedy", "PrinterDriverNativeImin.kickoutDrawer: " + e.getClass() + ".", e);
    }
    return;
  }

  @Override
  public void writeData(PrintContext context, PrintDataMap printData, String text)
  {
    this.writeData(context, printData, text, true);
  }

  @Override
  public void writeData(PrintContext context, PrintDataMap printData, String text, boolean addThrottleDelay)
  {
    // Print via the Bluetooth driver only if the model is neither a Swan device nor empty;
    // otherwise discard the output and report success.
    String model = Build.MODEL;
    if (!model.startsWith("Swan") && !"".equals(model))
    {
      super.writeData(context, printData, text, addThrottleDelay);
    }
    else
    {
      this.deviceStatus = Message.newSuccess();
    }
  }
}
