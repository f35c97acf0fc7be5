/*
 * Prints through the PrinterManager API instead of a raw port: text is turned into bytes by an
 * EpsonFormatHelper whose character and tag tables are set in the constructor, then passed to
 * printBytes. deviceStatus doubles as the connection flag, so connect(false) reconnects whenever
 * the last status was an error. Calls that talk to the printer answer a result of 100 by
 * reconnecting and retrying once, and writeData also waits between prints in proportion to the
 * copy count. shutdown releases the API.
 */
package com.brideto.cashbox.model.devices.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printform.PrintFormBase;
import com.brideto.devicedriverlib.printer.PrintContext;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.core.AppLog;

import app.util.Message;
import app.util.Utility;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import app.devices.printing.ContextManager;

import app.printer.PrinterManager;

/**
 * Implementation of the {@link com.brideto.devicedriverlib.printer.DevicePrinter} interface for
 * printing data using the native printer API.
 */
public class PrinterDriverNativePAT110 extends DeviceDriver implements DevicePrinter
{
  /**
   * Stays null if creating the PrinterManager fails, since the constructor returns before building
   * it.
   */
  private EpsonFormatHelper formatter         = null;
  private long              lastWriteMillis   = 0;
  private PrinterManager    printerApi;

  /**
   * Mode bits sent as a whole to printerApi.setPrintMode; each bit is one mode index toggled by
   * setPrintMode.
   */
  private int               currPrintMode     = 0;

  public PrinterDriverNativePAT110(String connectionParams)
  {
    super(connectionParams);

    // Construction errors are stored in deviceStatus instead of thrown, leaving the driver in an
    // error state.
    try
    {
      printerApi = new PrinterManager(ContextManager.getContext());
    }
    catch (Throwable t)
    {
      deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Drucker: " + t.getClass().toString() + ". " + t.getMessage());
      t.printStackTrace();
      return;
    }

    formatter = new EpsonFormatHelper();

    // the letters have the same bytes in code page 437 (setCharacterSet(0)) and 858 (the helper's ESC t 19); € and § have not
    Map<Character, byte[]> charMap = new HashMap<Character, byte[]>();
    charMap.put(Character.valueOf((char)0x20AC), new byte[] {}); // €
    charMap.put(Character.valueOf((char)0x00E0), new byte[] {(byte) 0x85}); // à
    charMap.put(Character.valueOf((char)0x00E1), new byte[] {(byte) 0xA0}); // á
    charMap.put(Character.valueOf((char)0x00E8), new byte[] {(byte) 0x8A}); // è
    charMap.put(Character.valueOf((char)0x00E9), new byte[] {(byte) 0x82}); // é
    charMap.put(Character.valueOf((char)0x00EB), new byte[] {(byte) 0x89}); // ë
    charMap.put(Character.valueOf((char)0x00EC), new byte[] {(byte) 0x8D}); // ì
    charMap.put(Character.valueOf((char)0x00ED), new byte[] {(byte) 0xA1}); // í
    charMap.put(Character.valueOf((char)0x00F2), new byte[] {(byte) 0x95}); // ò
    charMap.put(Character.valueOf((char)0x00F3), new byte[] {(byte) 0xA2}); // ó
    charMap.put(Character.valueOf((char)0x00F9), new byte[] {(byte) 0x97}); // ù
    charMap.put(Character.valueOf((char)0x00FA), new byte[] {(byte) 0xA3}); // ú
    charMap.put(Character.valueOf((char)0x00A7), new byte[] {}); // §
    charMap.put(Character.valueOf((char)0x00C4), new byte[] {(byte) 0x8E}); // Ä
    charMap.put(Character.valueOf((char)0x00D6), new byte[] {(byte) 0x99}); // Ö
    charMap.put(Character.valueOf((char)0x00DC), new byte[] {(byte) 0x9A}); // Ü
    charMap.put(Character.valueOf((char)0x00E4), new byte[] {(byte) 0x84}); // ä
    charMap.put(Character.valueOf((char)0x00F6), new byte[] {(byte) 0x94}); // ö
    charMap.put(Character.valueOf((char)0x00FC), new byte[] {(byte) 0x81}); // ü
    charMap.put(Character.valueOf((char)0x00DF), new byte[] {(byte) 0xE1}); // ß
    formatter.putAllCharCommands(charMap);

    // Tags given no printer bytes here: empty arrays for cut, size and center, null for "<beep>".
    Map<String, byte[]> tagMap = new HashMap<String, byte[]>();
    tagMap.put(PrintFormBase.CUT, new byte[] {});
    tagMap.put("<beep>", null);
    tagMap.put("<size21>", new byte[] {});
    tagMap.put("</size21>", new byte[] {});

    tagMap.put("<size31>", new byte[] {});
    tagMap.put("</size31>", new byte[] {});
    tagMap.put("<size12>", new byte[] {});
    tagMap.put("</size12>", new byte[] {});
    tagMap.put("<size22>", new byte[] {});
    tagMap.put("</size22>", new byte[] {});
    tagMap.put("<size32>", new byte[] {});
    tagMap.put("</size32>", new byte[] {});
    tagMap.put("<size13>", new byte[] {});
    tagMap.put("</size13>", new byte[] {});
    tagMap.put("<size23>", new byte[] {});
    tagMap.put("</size23>", new byte[] {});
    tagMap.put("<size33>", new byte[] {});
    tagMap.put("</size33>", new byte[] {});
    tagMap.put("<center>", new byte[] {});
    tagMap.put("</center>", new byte[] {});
    formatter.putAllTagCommands(tagMap);
  }

  private int setDoubleHeight(boolean enabled)
  {
    return setPrintMode(4, enabled);
  }

  private int setDoubleWidth(boolean enabled)
  {
    return setPrintMode(5, enabled);
  }

  private int setEmphasized(boolean enabled)
  {
    return setPrintMode(3, enabled);
  }

  /**
   * Sets or clears one bit of currPrintMode and sends the whole mask, so modes set earlier stay
   * on. Example: double height (bit 4) then emphasized (bit 3) gives 0x18; turning double height
   * off leaves 0x08. The API's result is returned unchanged.
   */
  private int setPrintMode(int mode, boolean enable)
  {
    if (enable)
    {
      currPrintMode |= (1 << mode);
    }
    else
    {
      currPrintMode &= ~(1 << mode);
    }
    return printerApi.setPrintMode((byte)currPrintMode);
  }

  private int setSmallCharacterFont(boolean enabled)
  {
    return setPrintMode(0, enabled);
  }

  /**
   * Leaves deviceStatus unchanged, so it shows the outcome of the last connect, print or shutdown.
   */
  @Override
  public void checkDeviceStatus(PrintContext context)
  {
  }

  /**
   * Returns early while the last status is success; otherwise calls printerApi.connect, where 0
   * means success and any other value or a Throwable leaves an error status, so the next call
   * tries again.
   */
  @Override
  protected void connect(boolean forceReconnect)
  {
    if (deviceStatus.isSuccess() && !forceReconnect)
    {
      return;
    }

    int connectionResult;
    try
    {
      AppLog.debugTagged("Speedy", "PrinterDriverNativePAT110: connecting...");
      connectionResult = printerApi.connect();
    }
    catch (Throwable t)
    {
      deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Drucker: " + t.getClass().toString() + ". " + t.getMessage());
      t.printStackTrace();
      return;
    }

    if (connectionResult == 0)
    {
      AppLog.debugTagged("Speedy", "PrinterDriverNativePAT110: connecting successfully done");
      deviceStatus = Message.newSuccess().setText("Verbunden");
    }
    else
    {
      AppLog.debugTagged("Speedy", "PrinterDriverNativePAT110: connecting error");
      deviceStatus = Message.newError().setText("Fehler beim Verbinden mit Drucker");
    }
  }

  @Override
  public void disconnect()
  {

  }

  /**
   * Waits 900 ms, then reads printerApi.getStatus; a result of 100 triggers one forced reconnect
   * and a second query. Only status 1 counts as open; any other value or an exception returns
   * false.
   */
  @Override
  public boolean isDrawerOpen(PrintContext context)
  {
    Utility.sleepQuietly(900);

    int isOpen;
    AppLog.debugTagged("Speedy", "PrinterDriverNativePAT110: isDrawerOpen called...");
    try
    {
      int status = printerApi.getStatus();
      // on result 100 reconnect and query once more
      if (status == 100)
      {
        connect(true);
        status = printerApi.getStatus();
      }
      isOpen = status;
    }
    catch (Exception e)
    {
      AppLog.warnTagged("Speedy", "PrinterDriverNativePAT110.isDrawerOpen: " + e.getClass().toString() + " " + e.getMessage());
      return false;
    }
    return (isOpen == 1);
  }

  @Override
  public boolean isLocalAccess()
  {
    return true;
  }

  /**
   * Sends the 5-byte drawer pulse without calling connect(false) first; the result is only logged
   * and never changes deviceStatus, even after the single retry on 100.
   */
  @Override
  public void kickoutDrawer(PrintContext context)
  {
    AppLog.debugTagged("Speedy", "PrinterDriverNativePAT110: openCashDrawer called...");
    byte[] command = new byte[] {0x1b, 0x70, 0x00, 0x19, (byte) 0xfa}; // ESC p 0 t1 t2
    int result = printerApi.printBytes(command, 5);
    // on result 100 reconnect and retry once
    if (result == 100)
    {
      connect(true);
      result = printerApi.printBytes(command, 5);
    }
    AppLog.debugTagged("Speedy", "PrinterDriverNativePAT110: openCashDrawer done with result " + result);
  }

  @Override
  public void writeData(PrintContext context, PrintDataMap printData, String text)
  {
    this.writeData(context, printData, text, true);
  }

  /**
   * Waits until copies × 1000 ms have passed since the last throttled print (copies 3 with 1200 ms
   * elapsed sleeps 1800 ms), then formats, connects and prints. Nothing is sent unless connect
   * leaves a success status; a result of 100 gets one reconnect and retry, and a non-zero final
   * result or an exception becomes an error status.
   */
  public void writeData(PrintContext context, PrintDataMap printData, String text, boolean addThrottleDelay)
  {
    int result;

    AppLog.debugTagged("Speedy", "PrinterDriverNativePAT110: writeData called");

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

    try
    {
      AppLog.debugTagged("Speedy", "PrinterDriverNativePAT110: convertToByteCode...");
      ByteArrayOutputStream baos = formatter.formatText(context, text);


      connect(false);
      if (deviceStatus.isSuccess())
      {
        AppLog.debugTagged("Speedy", "PrinterDriverNativePAT110: setCharacterCode...");
        // Character set 0 is selected before every print, matching the byte values in the
        // constructor's character map.
        printerApi.setCharacterSet(0);

        AppLog.debugTagged("Speedy", "PrinterDriverNativePAT110: print data...");
        result = printerApi.printBytes(baos.toByteArray(), baos.size());
        if (result == 100)
        {
          connect(true);
          result = printerApi.printBytes(baos.toByteArray(), baos.size());
        }
        if (result != 0)
        {
          deviceStatus = Message.newError().setText("Fehler beim Schreiben auf Drucker");
        }
        AppLog.debugTagged("Speedy", "PrinterDriverNativePAT110: print data done");
      }
    }
    catch (Exception e)
    {
      deviceStatus = Message.newError().setText("Fehler beim Schreiben auf Drucker: " + e.getClass().toString() + ". " + e.getMessage());
      AppLog.errorTagged("Speedy", "PrinterDriverNativeTS7002: writeData(): exception " + e.getClass().toString() + ". " + e.getMessage());
      e.printStackTrace();
      return;
    }
  }

  /**
   * Calls printerApi.shutdown; what it returns only changes the log, and deviceStatus ends as
   * success unless the call threw.
   */
  @Override
  public void shutdown()
  {
    int disconnectResult;
    try
    {
      AppLog.debugTagged("Speedy", "PrinterDriverNativePAT110: disconnecting...");
      disconnectResult = printerApi.shutdown();
    }
    catch (Throwable t)
    {
      deviceStatus = Message.newError().setText("Fehler beim Abmelden von Drucker: " + t.getClass().toString() + ". " + t.getMessage());
      t.printStackTrace();
      return;
    }

    if (disconnectResult == 0)
    {
      AppLog.debugTagged("Speedy", "PrinterDriverNativePAT110: disconnecting done");
    }
    else
    {
      AppLog.debugTagged("Speedy", "PrinterDriverNativePAT110: disconnecting error");
    }
    deviceStatus = Message.newSuccess();
  }

}
