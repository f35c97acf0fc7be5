/*
 * Drives a printer over a local serial port, sending bytes built by an EpsonFormatHelper and
 * reading replies through a background thread. connect opens the port and starts ReadThread, which
 * appends every received byte to dataReceiveBuffer under a shared lock; readData later drains that
 * buffer. checkDeviceStatus and isDrawerOpen both clear the buffer, send DLE_EOT, wait, drain the
 * reply and test bits of its first byte. Writes go byte by byte through writeInternal, which
 * pauses after each block, and a failure there or in the read thread clears isConnected so the
 * next call reopens the port.
 */
package com.brideto.cashbox.model.devices.printer;

import android_serialport_api.SerialPort;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.FormatHelper;
import com.brideto.devicedriverlib.printer.PrintContext;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.core.AppLog;

import app.util.Message;
import app.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the {@link com.brideto.devicedriverlib.printer.DevicePrinter} interface for
 * printing data using a local serial connection.
 */
public class PrinterDriverNativeH14 extends DeviceDriver implements DevicePrinter
{
  /**
   * The pause comes once the per-block counter exceeds this value, that is after every 3001 bytes.
   */
  private final static int              BYTE_COUNT_LIMIT              = 3000;                    // don't write more than 3000 bytes without a sleep!
  private final static int              STREAM_WRITE_SLEEP_MILLIS     = 800;

  /**
   * readData polls every 100 ms, so 3 seconds gives 30 polls before it returns whatever is
   * buffered.
   */
  private final static int              READ_TIMEOUT_SECS             = 3;
  private static final byte []          DLE_EOT                       = new byte[] {0x10, 0x04, 0x01}; // DLE EOT 1: printer status

  /**
   * Time of the last throttled writeData; starting at 0 means the first print never waits.
   */
  private long                          lastWriteMillis               = 0L;

  private final String                  COM_PORT                      = "";
  private final int                     COM_BAUD_RATE                 = 115200;

  /**
   * Set only by a successful connect; cleared by a write failure or a read-thread IOException,
   * which makes the next connect(false) reopen the port.
   */
  private boolean                       isConnected                   = false;

  private SerialPort                    serialPort;
  private OutputStream                  serialOutStream;
  private InputStream                   serialInStream;
  /**
   * Static, so one lock is shared by every instance of this driver, while each instance keeps its
   * own buffer.
   */
  private static final Object           dataReceiveBufferLockObject   = new Object();
  /**
   * Filled by ReadThread and emptied by readData and by the status queries before they send a
   * command; every write or reset of it holds dataReceiveBufferLockObject.
   */
  private ByteArrayOutputStream         dataReceiveBuffer             = new ByteArrayOutputStream();

  protected ReadThread                  readThread                    = null;

  private FormatHelper                  formatter                     = null;

  public PrinterDriverNativeH14(String connectionParams)
  {
    super(connectionParams);
    // The formatter is created once per driver and gets the byte mappings before any text is
    // formatted.
    formatter = new EpsonFormatHelper();
    formatter.putAllCharCommands(initCharMap());
  }

  /**
   * Builds the table from Unicode characters outside plain ASCII to single printer bytes; '|' is
   * given an empty byte array.
   */
  private static Map<Character, byte[]> initCharMap()
  {
    // bytes of code page 858, which the Epson helper selects (ESC t 19)
    Map<Character, byte[]> map = new HashMap<Character, byte[]>();
    map.put(Character.valueOf((char)0x20AC), new byte[]{(byte) 0xD5}); // €
    map.put(Character.valueOf((char)0x00E0), new byte[]{(byte) 0x85}); // à
    map.put(Character.valueOf((char)0x00E1), new byte[]{(byte) 0xA0}); // á
    map.put(Character.valueOf((char)0x00E8), new byte[]{(byte) 0x8A}); // è
    map.put(Character.valueOf((char)0x00E9), new byte[]{(byte) 0x82}); // é
    map.put(Character.valueOf((char)0x00EC), new byte[]{(byte) 0x8D}); // ì
    map.put(Character.valueOf((char)0x00ED), new byte[]{(byte) 0xA1}); // í
    map.put(Character.valueOf((char)0x00F2), new byte[]{(byte) 0x95}); // ò
    map.put(Character.valueOf((char)0x00F3), new byte[]{(byte) 0xA2}); // ó
    map.put(Character.valueOf((char)0x00F9), new byte[]{(byte) 0x97}); // ù
    map.put(Character.valueOf((char)0x00FA), new byte[]{(byte) 0xA3}); // ú
    map.put(Character.valueOf((char)0x00A7), new byte[]{(byte) 0xF5}); // §
    map.put(Character.valueOf((char)0x00C4), new byte[]{(byte) 0x8E}); // Ä
    map.put(Character.valueOf((char)0x00D6), new byte[]{(byte) 0x99}); // Ö
    map.put(Character.valueOf((char)0x00DC), new byte[]{(byte) 0x9A}); // Ü
    map.put(Character.valueOf((char)0x00E4), new byte[]{(byte) 0x84}); // ä
    map.put(Character.valueOf((char)0x00F6), new byte[]{(byte) 0x94}); // ö
    map.put(Character.valueOf((char)0x00FC), new byte[]{(byte) 0x81}); // ü
    map.put(Character.valueOf((char)0x00DF), new byte[]{(byte) 0xE1}); // ß
    map.put(Character.valueOf('|'), new byte[]{}); // |
    return map;

  }


  /**
   * Sends data one byte at a time and pauses STREAM_WRITE_SLEEP_MILLIS whenever the counter passes
   * BYTE_COUNT_LIMIT; for 7000 bytes the pauses fall after bytes 3001 and 6002, adding 1.6
   * seconds. On any Throwable it stores an error Message in deviceStatus and marks the driver
   * disconnected; nothing is thrown, so callers must check the device status.
   */
  private void writeInternal(byte[] data)
  {
    int offset = 0;
    int counter = 0;
    try
    {
      while (offset < data.length)
      {
        serialOutStream.write(data[offset]);
        offset++;
        counter++;
        if (counter > BYTE_COUNT_LIMIT)
        {
          // wait for a bit after some data written
          Utility.sleepQuietly(STREAM_WRITE_SLEEP_MILLIS);
          counter = 0;
        }
      }
    }
    catch (Throwable t)
    {
      deviceStatus = Message.newError().setText("PrinterDriverNativeH14: error when writing data. " + t.getClass().toString() + ". " + t.getMessage());
      isConnected = false;
      t.printStackTrace();
    }
  }

  /**
   * Queries the printer with DLE EOT 1 and leaves deviceStatus as ready, offline or unknown; it
   * starts from success so only errors raised during this call count.
   */
  @Override
  public void checkDeviceStatus(PrintContext context)
  {
    deviceStatus.markSuccess();

    // 1. write a DLE EOT command
    connect(false);
    AppLog.infoTagged("Speedy", "PrinterDriverNativeH14.checkDeviceStatus: " + "DLE_EOT");
    synchronized (dataReceiveBufferLockObject)
    {
      // Drops stale bytes so the first byte read afterwards is the reply to this command.
      dataReceiveBuffer.reset();
    }
    writeInternal(DLE_EOT);
    if (getDeviceStatus().isError())
    {
      deviceStatus.markError().setText(R.string.txt_printerDeviceStatusUnknown);
      return;
    }

    // 2. read the result
    Utility.sleepQuietly(50);
    // After a short pause, readData waits up to three seconds for at least one byte and returns
    // everything buffered.
    byte[] data = readData(+1).toByteArray();
    if (getDeviceStatus().isError())
    {
      deviceStatus.markError().setText(R.string.txt_printerDeviceStatusUnknown);
      return;
    }

    // 3. analyze the result -> check whether bit 3 is not set
    if (data != null && data.length > 0)
    {
      // data[0] is sign-extended to int, but the masks only test the low eight bits. Example: 0x16
      // masks to 0x12 with bit 3 clear, giving ready; 0x1E also masks to 0x12 but has bit 3 set,
      // so it falls through to offline, as does an empty reply.
      int byteValue = data[0];
      // bits 1 and 4 set, bits 0 and 7 not set, bit 3 not set -> printer is online.
      if ((byteValue & (0x01 | 0x02 | 0x10 | 0x80)) == 0x12 && (byteValue & 0x08) == 0)
      {
        deviceStatus.markSuccess().setText(R.string.txt_printerDeviceStatusReady);
        return;
      }
    }
    // printer must be offline
    deviceStatus.markError().setText(R.string.txt_printerDeviceStatusOffline);
  }

  /**
   * Returns at once while connected unless forceReconnect is set; otherwise opens the serial port
   * at COM_BAUD_RATE and takes its streams.
   */
  @Override
  protected void connect(boolean forceReconnect)
  {
    if (isConnected && !forceReconnect)
    {
      return;
    }

    AppLog.infoTagged("Speedy", "PrinterDriverNativeH14: " + "connect...");
    try
    {
      File serialFile = new File(COM_PORT);
      serialPort = new SerialPort(serialFile, COM_BAUD_RATE, 0, true);
      serialInStream = serialPort.getInputStream();
      serialOutStream = serialPort.getOutputStream();

      // start a read thread
      if (readThread == null || !readThread.isAlive() || readThread.isInterrupted())
      {
        AppLog.infoTagged("Speedy", "PrinterDriverNativeH14: " + "start read thread");
        if (readThread != null)
        {
          AppLog.infoTagged("Speedy", "PrinterDriverNativeH14: " + "interrupt old read thread");
          readThread.interrupt();
        }
        readThread = new ReadThread();
        readThread.start();
      }
    }
    catch (Throwable t)
    {
      // On failure deviceStatus carries the error and isConnected keeps its previous value.
      AppLog.errorTagged("Speedy", "PrinterDriverNativeH14: error when connecting printer. " + t.getClass().toString() + ". " + t.getMessage());
      deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Drucker: " + t.getClass().toString() + ". " + t.getMessage());
      t.printStackTrace();
      return;
    }

    // isConnected is set only when both streams were obtained.
    if (serialInStream == null || serialOutStream == null)
    {
      deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Drucker.");
    }
    else
    {
      deviceStatus = Message.newSuccess();
      isConnected = true;
    }
  }

  /**
   * Does nothing: the port and read thread stay open and are reused by later calls.
   */
  @Override
  public void disconnect()
  {
    return;
  }

  /**
   * Returns false only when a reply arrives whose first byte passes the same framing mask as the
   * status check and has bit 2 set; a write or read error, no reply, or any other byte yields
   * true. Example: 0x16 gives false, 0x12 gives true.
   */
  @Override
  public boolean isDrawerOpen(PrintContext context)
  {
    // 1. write a DLE EOT command
    connect(false);
    AppLog.infoTagged("Speedy", "");
    synchronized (dataReceiveBufferLockObject)
    {
      // Clearing before the write keeps earlier replies from being read as this one.
      dataReceiveBuffer.reset();
    }
    writeInternal(DLE_EOT);
    if (getDeviceStatus().isError())
    {
      return true;
    }

    // 2. read the result
    Utility.sleepQuietly(50);
    byte[] data = readData(+1).toByteArray();

    if (getDeviceStatus().isError())
    {
      return true;
    }

    // 3. analyze the result -> check bit 2
    if (data != null && data.length > 0)
    {
      int value = data[0];
      if ((value & (0x01 | 0x02 | 0x10 | 0x80)) == 0x12 && (value & 0x04) == 0x04)
      {
        // bit 2 set -> drawer reported as closed
        return false;
      }
      else
      {
        return true;
      }
    }
    return true;
  }

  @Override
  public boolean isLocalAccess()
  {
    return true;
  }

  @Override
  public void kickoutDrawer(PrintContext printContext)
  {
    // Connects first, then sends the drawer pulse; errors show only in deviceStatus.
    connect(false);
    writeInternal(new byte[]{0x1b, 0x70, 0x00, 0x19, (byte) 0xfa}); // ESC p 0 t1 t2: drawer pulse on pin 2
  }

  /**
   * Polls every 100 ms, for up to READ_TIMEOUT_SECS, until ReadThread has buffered at least one
   * byte, then moves all buffered bytes into a new stream and empties the receive buffer in one
   * locked step, so no byte is returned twice. An empty result means nothing arrived in time; an
   * exception sets an error status and the stream is still returned.
   */
  @Override
  public ByteArrayOutputStream readData(int byteCount)
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try
    {
      connect(false);

      // If not enough data is available, wait up to READ_TIMEOUT_SECS seconds for new data bytes
      int delay = READ_TIMEOUT_SECS * 10;
      for (int i = 0; i < delay && dataReceiveBuffer.size() <= 0; i++)
      {
        Utility.sleepQuietly(100);
      }

      // now copy the data from the receive buffer to the result buffer
      synchronized (dataReceiveBufferLockObject)
      {
        dataReceiveBuffer.writeTo(buffer);
        dataReceiveBuffer.reset();
      }
    }
    catch (Throwable t)
    {
      deviceStatus = Message.newError().setText("PrinterDriverNativeH14: error when reading data. " + t.getClass().toString() + ". " + t.getMessage());
      t.printStackTrace();
    }
    return buffer;
  }

  @Override
  public void writeData(PrintContext context, PrintDataMap printData, String text)
  {
    this.writeData(context, printData, text, true);
  }

  /**
   * Spaces throttled prints at least copies × 1000 ms apart, then formats and writes. Example:
   * copies 2 and the last print 500 ms ago gives timeDelta 500 − 2000 = −1500, so it sleeps 1.5 s.
   * The timestamp is updated only when throttling applies.
   */
  public void writeData(PrintContext context, PrintDataMap printData, String text, boolean addThrottleDelay)
  {
    // try limiting the number of prints to one print command within one second per copy
    if (context != null && context.getCopies() > 0 && addThrottleDelay)
    {
      long copyTimeDelta = context.getCopies() * 1000;
      long timeDelta = System.currentTimeMillis() - lastWriteMillis - copyTimeDelta;
      if (timeDelta < 0)
      {
        Utility.sleepQuietly(-timeDelta);
      }
      lastWriteMillis = System.currentTimeMillis();
    }

    // now replace all in <>-tags specified commands and add text formatting commands as necessary
    ByteArrayOutputStream data = formatter.formatText(context, text);
    connect(false);
    writeInternal(data.toByteArray());
  }



  /**
   * The read thread waits until new input stream data is available from serialInStream and fills
   * the buffer dataReceiveBuffer.
   */
  private class ReadThread extends Thread
  {
    @Override
    public void run()
    {
      super.run();
      // Blocks in read for up to 64 bytes at a time and appends only the bytes actually read,
      // under the shared lock. The loop ends on interrupt, on an IOException, which also clears
      // isConnected, or when no input stream exists.
      while (!isInterrupted())
      {
        try
        {
          // A fresh buffer each pass, so the logged hex shows zeros past readResult.
          byte[] buffer = new byte[64];

          if (serialInStream != null)
          {
            int readResult = serialInStream.read(buffer);
            if (readResult > 0)
            {
              AppLog.infoTagged("Speedy", "PrinterDriverNativeH14 " + readResult + " bytes received: " + Utility.bytesToHex(buffer));
              synchronized (dataReceiveBufferLockObject)
              {
                dataReceiveBuffer.write(buffer, 0, readResult);
              }
            }
          }
          else
          {
            AppLog.errorTagged("Speedy", "PrinterDriverNativeH14: read thread error! No input stream! Finish thread.");
            return;
          }
        }
        catch (IOException t)
        {
          AppLog.errorTagged("Speedy", "PrinterDriverNativeH14: read thread error! " + t.getClass().toString() + " " + t.getMessage());
          isConnected = false;
          t.printStackTrace();
          return;
        }
      }
      AppLog.infoTagged("Speedy", "PrinterDriverNativeH14: read thread interrupted!");
    }
  }

}
