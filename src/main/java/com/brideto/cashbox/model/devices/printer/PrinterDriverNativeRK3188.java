/*
 * Drives a receipt printer on a fixed serial port at 9600 baud by sending ESC/POS bytes and
 * reading its status replies. connect opens the port on first use and starts a ReadThread, which
 * copies every received byte into dataReceiveBuffer. A status query clears that buffer under its
 * lock, sends DLE_EOT, and then calls readData, which polls until bytes arrive and drains them.
 * Every public operation calls connect(false) first. A write, read or connect failure is recorded
 * in deviceStatus, and a failed write or read clears isConnected so that the next call reopens the
 * port.
 */
package com.brideto.cashbox.model.devices.printer;

import android_serialport_api.SerialPort;

import app.core.AppLog;

import app.util.Message;
import app.util.Utility;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.PrintContext;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Port, streams and connection state live in instance fields that both the caller's thread and
 * ReadThread use, so the reader always sees the streams from the latest connect.
 */
public class PrinterDriverNativeRK3188 extends DeviceDriver implements DevicePrinter
{
  /**
   * Used as the polling bound in readData: 3 × 10 polls of 100 ms give about three seconds of
   * waiting.
   */
  private static final int   READ_TIMEOUT_SECS    = 3;
  // "dle eot", data link escape + end of transmission, n = 1: request printer status
  private static final byte[] DLE_EOT = new byte[] { 0x010, 0x04, 0x01 };
  /**
   * Static, so this one lock guards the receive buffer of every instance, both while ReadThread
   * appends and while a query clears or drains.
   */
  private static final Object dataReceiveBufferLockObject = new Object();
  /**
   * Time of the last spaced write in writeData, used to keep copies apart.
   */
  private long lastWriteMillis = 0;

  final private String          COM_PORT                  = "/dev/ttySAC1";
  final private int             COM_BAUD_RATE             = 9600;
  /**
   * Cleared on any write or read-thread failure so that connect(false) reopens the port on the
   * next call.
   */
  private boolean isConnected = false;
  private SerialPort            serialPort                = null;
  private                       OutputStream  serialOutStream           = null;
  private                       InputStream   serialInStream            = null;
  /**
   * Filled only by ReadThread and emptied by readData or by a query just before it sends its
   * request.
   */
  private ByteArrayOutputStream dataReceiveBuffer         = new ByteArrayOutputStream();
  protected ReadThread                        readThread   = null;

  public PrinterDriverNativeRK3188(String address)
  {
    super(address);
  }

  /**
   * Errors are not thrown to the caller; they replace deviceStatus with an error, and callers
   * check getDeviceStatus() afterwards. A null stream after a failed connect lands here as a
   * caught exception.
   */
  private void writeInternal(final byte arr[])
  {
    try
    {
      serialOutStream.write(arr);
    }
    catch(Throwable t)
    {
      deviceStatus = Message.newError().setText("PrinterDriverNativeRK3188: error when writing data. " + t.getClass().toString() + ". " + t.getMessage());
      isConnected = false;
      t.printStackTrace();
    }
  }

  @Override
  public void checkDeviceStatus(final PrintContext printContext)
  {
    // Resets to success first so that the error checks below reflect only this call's connect,
    // write and read.
    deviceStatus.markSuccess();

    connect(false);

    // Prüfe Drucker-Verfügbarkeit
    AppLog.infoTagged("Speedy", "checkDeviceStatus: DLE_EOT");
    // Discards stale bytes so the first byte read afterwards is the reply to this DLE_EOT.
    synchronized (dataReceiveBufferLockObject)
    {
      dataReceiveBuffer.reset();
    }
    writeInternal(DLE_EOT);
    if (getDeviceStatus().isError())
    {
      deviceStatus.markError().setText(R.string.txt_printerDeviceStatusUnknown);
      return;
    }

    // Gives the printer a short head start before readData begins its 100 ms polling.
    Utility.sleepQuietly(50);

    final byte result[] = readData(1).toByteArray();

    if (getDeviceStatus().isError())
    {
      deviceStatus.markError().setText(R.string.txt_printerDeviceStatusUnknown);
      return;
    }

    // The byte must match the fixed bit pattern (0x10 and 0x02 set, 0x80 and 0x01 clear) and have
    // 0x08 clear. For example, 0x12 gives ready, 0x1A gives offline, and an empty reply also gives
    // offline.
    if ((result != null) && (result.length > 0) && ((result[0] & 0x93) == 0x12) && ((result[0] & 0x08) == 0))
    {
      deviceStatus.markSuccess().setText(R.string.txt_printerDeviceStatusReady);
    }
    else
    {
      deviceStatus.markError().setText(R.string.txt_printerDeviceStatusOffline);
    }
  }

  @Override
  protected void connect(boolean forceRetry)
  {
    // Without forceRetry, an open connection is reused; when forced, a new SerialPort is opened
    // over the old one.
    if(!isConnected || forceRetry)
    {
      AppLog.infoTagged("Speedy", "PrinterDriverNativeRK3188: " + "connect...");
      try
      {
        serialPort = new SerialPort(new File(COM_PORT), COM_BAUD_RATE, 0, false);
        serialInStream = serialPort.getInputStream();
        serialOutStream = serialPort.getOutputStream();

        // A live reader keeps running and picks up the new serialInStream on its next loop,
        // because it reads the field on each pass; only a missing or finished thread is replaced.
        if(readThread == null || !readThread.isAlive() || readThread.isInterrupted())
        {
          AppLog.infoTagged("Speedy", "PrinterDriverNativeRK3188: " + "start read thread");
          if(readThread != null)
          {
            AppLog.infoTagged("Speedy", "PrinterDriverNativeRK3188: " + "interrupt old read thread");
            readThread.interrupt();
          }
          readThread = new ReadThread();
          readThread.start();
        }
      }
      catch(Throwable t)
      {
        AppLog.errorTagged("Speedy", "PrinterDriverNativeRK3188: " + "error when connecting printer. " + t.getClass().toString() + ". " + t.getMessage());
        deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Drucker: " + t.getClass().toString() + ". " + t.getMessage());
        t.printStackTrace();
        return;
      }

      // isConnected becomes true only when both streams exist, so a half-open port is retried on
      // the next call.
      if((serialInStream == null) || (serialOutStream == null))
      {
        deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Drucker.");
      }
      else
      {
        deviceStatus = Message.newSuccess();
        isConnected = true;
      }
    }
  }

  @Override
  public void disconnect()
  {
    AppLog.infoTagged("Speedy", "PrinterDriverNativeRK3188: " + "disconnect...");
    try
    {
      if(readThread != null)
      {
        // The interrupt is seen only between reads; closing the streams afterwards is what ends a
        // blocked read with an IOException.
        readThread.interrupt();
      }
      serialOutStream.close();
      serialInStream.close();
      serialPort.close();
    }
    catch(Throwable t)
    {
      deviceStatus = Message.newError().setText("Fehler beim Abmelden von Drucker: " + t.getClass().toString() + ". " + t.getMessage());
      t.printStackTrace();
      isConnected = false;
      return;
    }
    isConnected = false;
    deviceStatus = Message.newSuccess();
  }


  @Override
  public boolean isDrawerOpen(final PrintContext printContext)
  {
    connect(false);

    AppLog.infoTagged("Speedy", "isDrawerOpen: DLE_EOT");
    // Same DLE_EOT exchange as checkDeviceStatus, but any failure reports the drawer as open.
    synchronized (dataReceiveBufferLockObject)
    {
      dataReceiveBuffer.reset();
    }
    writeInternal(DLE_EOT);
    if (getDeviceStatus().isError())
    {
      return true;
    }

    Utility.sleepQuietly(50);

    final byte result[] = readData(1).toByteArray();

    if (getDeviceStatus().isError())
    {
      return true;
    }

    // Closed only when the status byte is valid and bit 0x04 is set. For example, 0x16 returns
    // false, while 0x12 or no reply returns true.
    if ((result != null) && (result.length > 0) && ((result[0] & 0x93) == 0x12) && ((result[0] & 0x04) == 0x04))
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  @Override
  public void kickoutDrawer(final PrintContext printContext)
  {
    connect(false);
    // ESC 'p' with pin 0 and on and off times of 50 each pulses the drawer output.
    byte command[] = new byte[]{(byte) 0x1b, 'p', 0, 50, 50};
    writeInternal(command);
  }

  @Override
  public ByteArrayOutputStream readData(final int timeoutSecs)
  {
    ByteArrayOutputStream answerBuffer = new ByteArrayOutputStream();
    try
    {
      connect(false);
      // Returns as soon as ReadThread has stored any byte, or after about three seconds with
      // whatever arrived, possibly nothing.
      for (int i = 0; i < READ_TIMEOUT_SECS * 10; i++)
      {
        if(dataReceiveBuffer.size() > 0)
        {
          break;
        }
        Utility.sleepQuietly(100);
      }
      // Copies and clears under the lock so that bytes arriving meanwhile are neither lost nor
      // returned twice.
      synchronized (dataReceiveBufferLockObject)
      {
        dataReceiveBuffer.writeTo(answerBuffer);
        dataReceiveBuffer.reset();
      }
    }
    catch (Throwable t)
    {
      deviceStatus = Message.newError().setText("PrinterDriverNativeRK3188: error when reading data. " + t.getClass().toString() + ". " + t.getMessage());
      t.printStackTrace();
    }
    return answerBuffer;
  }

  @Override
  public void writeData(final PrintContext printContext, final PrintDataMap printData, final String data)
  {
    writeData(printContext, printData, data, true);
  }

  public void writeData(final PrintContext printContext, final PrintDataMap printData, final String data, boolean sleep)
  {
    if (printContext != null && printContext.getCopies() > 0 && sleep)
    {
      // Keeps writes at least copies seconds apart. With 2 copies and the last write 500 ms ago,
      // 500 − 2000 = −1500, so the call sleeps 1500 ms.
      long millisToSleep = System.currentTimeMillis() - lastWriteMillis - (printContext.getCopies() * 1000);
      if (millisToSleep < 0)
      {
        Utility.sleepQuietly(-millisToSleep);
      }
      lastWriteMillis = System.currentTimeMillis();
    }

    // Formats through the shared EpsonFormatHelper instance and converts the text to ESC/POS bytes
    // before the port is touched.
    final byte escPosData[] = EpsonFormatHelper.getInstance().formatText(printContext, data).toByteArray();

    connect(false);
    writeInternal(escPosData);
  }

  @Override
  public boolean isLocalAccess()
  {
    return true;
  }

  private class ReadThread extends Thread
  {
    @Override
    public void run()
    {
      super.run();

      // Loops until interrupted, until no input stream exists, or until a read throws.
      while (!isInterrupted())
      {
        try
        {
          // A fresh 64-byte buffer on each pass; only the first readLength bytes are stored.
          byte[] readBuffer = new byte[64];
          if (serialInStream == null)
          {
            AppLog.errorTagged("Speedy", "PrinterDriverNativeRK3188: " + "read thread error! No input stream! Finish thread.");
            return;
          }
          int readLength = serialInStream.read(readBuffer);
          if (readLength > 0)
          {
            AppLog.infoTagged("Speedy", "PrinterDriverNativeRK3188 " + readLength + " bytes received: " + Utility.bytesToHex(readBuffer));
            synchronized (dataReceiveBufferLockObject)
            {
              dataReceiveBuffer.write(readBuffer, 0, readLength);
            }
          }

        } catch (IOException e)
        {
          AppLog.errorTagged("Speedy", "PrinterDriverNativeRK3188: " + "read thread error! " + e.getClass().toString() + " " + e.getMessage());
          // Marks the port as disconnected so the next public call reconnects and starts a new
          // reader.
          isConnected = false;
          e.printStackTrace();
          return;
        }
      }
      AppLog.infoTagged("Speedy", "PrinterDriverNativeRK3188: " + "read thread interrupted!");
    }
  }

}
