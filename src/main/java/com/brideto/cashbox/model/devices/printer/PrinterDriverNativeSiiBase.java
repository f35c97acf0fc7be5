/*
 * Base for SII printer drivers: it reads a CSV configuration from the address string and shares
 * one connection per deviceAddress. The static printerManagers map holds a PrinterHolder, which
 * pairs the PrinterManager with a reference count, so several driver instances for one address use
 * the same manager. Each operation first calls connect, which opens the shared manager or joins it
 * and records ownRefNumber. disconnect and shutdown drop this instance's reference and close the
 * manager once the count reaches zero. Subclasses supply the driver type and turn the configured
 * address into the form the manager's connect call takes.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;

import app.core.AppLog;

import app.devices.printing.ContextManager;

import app.util.Message;
import app.util.Utility;

import app.events.ErrorCodeException;
import app.events.PrinterManager;

import app.types.CloseRunTable;
import app.types.DrawerPulse;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.PrintContext;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;

import org.supercsv.prefs.CsvPreference;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base driver for SII printers. The address field holds a CSV configuration with driver type, model and device address.
 */
public abstract class PrinterDriverNativeSiiBase extends DeviceDriver implements DevicePrinter
{

  // Druckermodelle: Modellname -> Modellcode
  public static final Map<String, Integer> MODELS = new HashMap<>();

  static {
    // RP-F10 and RP-FG10 share code 301, which connectInternal also uses when the configured model
    // is not in this map.
    MODELS.put("RP-E10", 291);
    MODELS.put("RP-D10", 295);
    MODELS.put("RP-F10", 301);
    MODELS.put("RP-FG10", 301);
    MODELS.put("MP-B20", 298);
    MODELS.put("MP-B30", 302);
    MODELS.put("DSP-A01", 303);
  }

  /**
   * The configuration is one header row with the three keys below, in that order, followed by one
   * data row.
   */
  private static final CsvPreference CSV_PREFERENCE = CsvPreference.STANDARD_PREFERENCE;
  private static final String CSV_KEY_TYPE = "ssi_drv_type";
  private static final String CSV_KEY_MODEL = "sii_model";
  private static final String CSV_KEY_ADDRESS = "sii_dev_address";

  /**
   * Largest single sendBinary payload; writeData splits longer output into chunks of this size.
   */
  private static final int MAX_BUF_SIZE = 16384;

  /**
   * A configured address equal to this opens the manager with openPort(modelCode) instead of
   * connecting to an address.
   */
  protected static final String USB_DUMMY_ADDRESS = "%%SII_USB%%";

  /**
   * Static and keyed by deviceAddress, so every driver instance in the process with the same
   * address shares one holder.
   */
  protected static final ConcurrentHashMap<String, PrinterHolder> printerManagers = new ConcurrentHashMap<>();

  /**
   * Atomic, so that concurrent writeData calls on one instance read and update the spacing time
   * without tearing.
   */
  private final AtomicLong lastWriteMillis = new AtomicLong(0);

  /**
   * Returns the parsed configuration, or a fallback when the string is not in CSV form, and never
   * throws for read errors.
   */
  public static Configuration readConfiguration(final String configurationString, final String defaultDriverType) {
    try (final CsvListReader cfgReader = new CsvListReader(new StringReader(configurationString), CSV_PREFERENCE)) {
      final String headers[] = cfgReader.getHeader(true);
      List<String> data = cfgReader.read();
      // Accepts only the exact three headers in order together with a three-field data row;
      // anything else falls through to the fallbacks.
      if (headers != null && headers.length == 3 &&
            CSV_KEY_TYPE.equals(headers[0]) && CSV_KEY_MODEL.equals(headers[1]) && CSV_KEY_ADDRESS.equals(headers[2]) &&
            data.size() == 3) {
        final String driverType = Objects.requireNonNullElse(data.get(0), "");
        final String model = Objects.requireNonNullElse(data.get(1), "");
        // The address is kept only when the stored type matches this driver's type, so a
        // configuration written for another SII driver yields an empty address.
        final String address = defaultDriverType.equals(driverType) ? Objects.requireNonNullElse(data.get(2), "") : "";
        return new Configuration(driverType, model, address);
      }
      else if (configurationString != null && !configurationString.isBlank()) {
        // A non-CSV string is taken whole as the address, with this driver's type and the RP-F10
        // model.
        return new Configuration(defaultDriverType, "RP-F10", configurationString);
      }
      else {
        return new Configuration("", "", "");
      }
    }
    catch(IOException e) {
      AppLog.warnThrowable("PrinterDriverNativeSiiBase.readConfiguration: could not read configuration data.", e);
      return new Configuration("", "", "");
    }
  }

  /**
   * Produces the header row and one data row that readConfiguration accepts; on a writer error it
   * returns an empty string.
   */
  public static String writeConfiguration(final Configuration config) {
    try(final StringWriter out = new StringWriter(50);
        final CsvListWriter cfgWriter = new CsvListWriter(out, CSV_PREFERENCE)) {
      cfgWriter.writeHeader(CSV_KEY_TYPE, CSV_KEY_MODEL, CSV_KEY_ADDRESS);
      cfgWriter.write(config.driverType, config.model, config.address);
      cfgWriter.flush();
      out.flush();
      return out.toString();
    }
    catch (IOException e1) {
      AppLog.warnThrowable("PrinterDriverNativeSiiBase.writeConfiguration: error in CsvListWriter.", e1);
      return "";
    }
  }

  private final EpsonFormatHelper formatter = new EpsonFormatHelper();
  protected final Configuration configuration;
  /**
   * −1 means this instance holds no reference on the shared holder; otherwise it holds the count
   * seen when the reference was taken.
   */
  private int ownRefNumber = -1;

  protected PrinterDriverNativeSiiBase(final String address)
  {
    super(address);
    // getDriverType runs here, before any subclass fields are set, so overrides must return
    // constants, as both subclasses do.
    this.configuration = readConfiguration(address, getDriverType());
  }

  protected abstract String getDriverType();

  /**
   * Returns the address to connect to, or null, and may set deviceStatus to an error; the return
   * value controls the branch taken in connectPrinterManager.
   */
  protected abstract String trimAddress(final String address);

  @Override
  public void checkDeviceStatus(final PrintContext printContext)
  {
    connect(false);

    final PrinterHolder printerManager = printerManagers.get(deviceAddress);
    if(printerManager != null) {
      try {
        final int statusCode = printerManager.manager.readStatus();
        // The flags are tested in priority order. 0x04 and low-nibble flags share the 0x0f mask,
        // so the specific overheating case is checked before the generic offline case.
        if (statusCode == Integer.MIN_VALUE) {
          deviceStatus = Message.newError().setText(R.string.txt_noPrinterConnected);
        }
        else if ((statusCode & 0x04) > 0) {
          deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusOverheating);
        }
        else if ((statusCode & 0x10) > 0) {
          deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusPaperEnd);
        }
        else if ((statusCode & 0x80) > 0) {
          deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusCoverOpen);
        }
        else if ((statusCode & 0x0f) > 0) {
          deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusOffline);
        }
        else {
          deviceStatus = Message.newSuccess().setText(R.string.txt_printerDeviceStatusReady);
        }
      }
      catch (ErrorCodeException e) {
        AppLog.errorTagged("Speedy", "PrinterDriverNativeSii.checkDeviceStatus: " + e.getClass() + " " + e.getMessage());
        deviceStatus = Message.newError().setText(R.string.txt_noPrinterConnected);
      }
    }
  }

  @Override
  protected void connect(boolean forceRetry)
  {
    connectInternal();
  }

  protected PrinterManager connectInternal()
  {
    // Falls back to code 301 when the configured model is unknown or empty.
    final int modelCode = Objects.requireNonNullElse(PrinterDriverNativeSiiBase.MODELS.get(configuration.model), 301);
    final PrinterHolder oldManager = printerManagers.get(deviceAddress);
    // No holder means this instance must open one. A new PrinterHolder starts with refCount 1,
    // which counts this instance.
    if (oldManager == null) {
      final PrinterHolder newManager = new PrinterHolder(ContextManager.getApplicationContext());
      deviceStatus = connectPrinterManager(newManager, modelCode);
      if (deviceStatus.isError()) {
        return null;
      }
      // putIfAbsent settles the race between instances connecting at the same time: only one
      // holder is ever registered per address.
      final PrinterHolder registeredManager = printerManagers.putIfAbsent(deviceAddress, newManager);
      if (registeredManager != null) {
        // Another driver registered a manager first; release ours and share theirs.
        try {
          newManager.manager.disconnect(4000);
        }
        catch (ErrorCodeException e) {
          AppLog.errorTagged("Speedy", "BasePrinterDriverNativeSii.connectInternal: " + e.getClass() + " " + e.getMessage());
        }
        // Joins the winner's holder, so this instance's later disconnect decrements the same
        // count.
        ownRefNumber = registeredManager.refCount.incrementAndGet();
        return null;
      }
      ownRefNumber = 1;
      return newManager.manager;
    }
    // If ownRefNumber is -1, this driver has not yet taken a reference on the shared manager.
    if (ownRefNumber == -1) {
      ownRefNumber = oldManager.refCount.incrementAndGet();
      AppLog.debugTagged("Speedy", "BasePrinterDriverNativeSii.connectInternal: manager already instantiated, increase refCount, now " + ownRefNumber);
    }
    // A shared manager that has closed is reopened in place, so all instances that hold references
    // keep using the same holder.
    if (!oldManager.manager.isOpen()) {
      deviceStatus = connectPrinterManager(oldManager, modelCode);
      if (deviceStatus.isError()) {
        return null;
      }
      return oldManager.manager;
    }
    return null; // everything ok! existing manager still connected
  }

  /**
   * Opens the port by USB or by address, then applies timeouts, line spacing and margin. If
   * neither branch opens it, for example when the address is null or empty, it disconnects and
   * returns a connection error.
   */
  private Message connectPrinterManager(final PrinterHolder newManager, final int modelCode)
  {
    final String printerAddress;
    try {
      printerAddress = trimAddress(configuration.address);
      if (USB_DUMMY_ADDRESS.equals(printerAddress)) {
        newManager.manager.openPort(modelCode);
      }
      else if (printerAddress != null && !printerAddress.isEmpty()){
        newManager.manager.connect(modelCode, printerAddress);
      }
      // Settings are applied only after a successful open, so a reconnect through connectInternal
      // reapplies them.
      if (newManager.manager.isOpen()) {
        newManager.manager.setSendTimeout(4000);
        newManager.manager.setReceiveTimeout(4000);
        newManager.manager.setLineSpacing(2);
        newManager.manager.setLeftMargin(0);
        return Message.empty();
      }
      else {
        newManager.manager.disconnect(4000);
        AppLog.error("BasePrinterDriverNativeSii.connectPrinterManager: could not connect.");
        return Message.newError().setText(R.string.lbl_connection_error);
      }
    }
    catch (ErrorCodeException e) {
      AppLog.errorThrowable("BasePrinterDriverNativeSii.connectPrinterManager: error.", e);
      return Message.newError().setText(R.string.lbl_connection_error).appendText(e.getMessage());
    }
  }

  @Override
  protected void disconnect()
  {
    final PrinterHolder existingManager = printerManagers.get(deviceAddress);
    // If ownRefNumber is -1, this driver holds no reference on the manager and must not release it.
    if (existingManager != null && ownRefNumber != -1) {
      // Reset before the decrement so that a second disconnect on this instance cannot release the
      // reference twice.
      ownRefNumber = -1;
      // if we owned the printer, we need to disconnect it when our refCount reaches zero.
      if(existingManager.refCount.decrementAndGet() == 0) {
        AppLog.debugTagged("Speedy", "BasePrinterDriverNativeSii.disconnect: manager refCount == 0, disconnect");
        // Removed before closing, so a later connectInternal creates a fresh holder instead of
        // reusing the closing one.
        printerManagers.remove(deviceAddress);
        try {
          existingManager.manager.disconnect(4000);
        }
        catch (ErrorCodeException e) {
          AppLog.errorTagged("Speedy", "BasePrinterDriverNativeSii.disconnect: "+ e.getClass() + " " + e.getMessage());
        }
      }
      else {
        AppLog.debugTagged("Speedy", "BasePrinterDriverNativeSii.disconnect: manager refCount > 0, don't disconnect");
      }
    }
    else {
      AppLog.debugTagged("Speedy", "BasePrinterDriverNativeSii.disconnect: ownRefNumber == -1 or no manager");
    }
  }

  @Override
  public boolean isDrawerOpen(final PrintContext printContext)
  {
    connect(false);

    final PrinterHolder printerManager = printerManagers.get(deviceAddress);
    if(printerManager != null) {
      try {
        final int status = printerManager.manager.readStatus();
        // Bit 0x8000 clear means open. If there is no manager or the status read fails, the method
        // returns false.
        return ((status & 0x8000) == 0);
      }
      catch(ErrorCodeException e) {
        deviceStatus = Message.newError().setText(e.getMessage());
        AppLog.errorTagged("Speedy", "BasePrinterDriverNativeSii.isDrawerOpen: " + e.getClass() + " " + e.getMessage());
      }
    }
    return false;
  }

  @Override
  public void kickoutDrawer(final PrintContext printContext)
  {
    connect(false);

    final PrinterHolder printerManager = printerManagers.get(deviceAddress);
    if(printerManager != null) {
      try {
        // Pulses both drawer outputs, so a drawer on either connector opens.
        printerManager.manager.openDrawer(DrawerPulse.DRAWER_1, CloseRunTable.ON_OFF_TIME_500);
        printerManager.manager.openDrawer(DrawerPulse.DRAWER_2, CloseRunTable.ON_OFF_TIME_500);
      }
      catch(ErrorCodeException e) {
        deviceStatus = Message.newError().setText(e.getMessage());
        AppLog.errorTagged("Speedy", "BasePrinterDriverNativeSii.kickoutDrawer: " + e.getClass() + " " + e.getMessage());
      }
    }
  }

  @Override
  public void shutdown()
  {
    // Also releases this instance's reference on the shared manager, which may close it.
    super.shutdown();
    disconnect();
  }

  @Override
  public void writeData(final PrintContext printContext, final PrintDataMap printData, final String data)
  {
    writeData(printContext, printData, data, true);
  }

  public void writeData(final PrintContext printContext, final PrintDataMap printData, final String data, boolean sleep)
  {
    connect(false);

    final PrinterHolder printerManager = printerManagers.get(deviceAddress);
    // Nothing is formatted or sent when printContext is null or when connect left no manager for
    // this address.
    if(printContext != null && printerManager != null) {

      // Keeps writes at least copies seconds apart. With 3 copies and the last write 1000 ms ago,
      // 1000 + 3000 − now gives a sleep of 2000 ms.
      if (printContext.getCopies() > 0 && sleep)
      {
        final long nowish = System.currentTimeMillis();
        final long last = lastWriteMillis.get();
        final long sleepTimeMillis = (last + printContext.getCopies() * 1000L) - nowish;
        if (sleepTimeMillis > 0) {
          Utility.sleepQuietly(sleepTimeMillis);
        }
        lastWriteMillis.set(System.currentTimeMillis());
      }

      // assemble and send:
      final byte escPosData[] = formatter.formatText(printContext, data).toByteArray();
      try {
        int startIndex = 0;
        // Splits the output into chunks: 40000 bytes go out as 16384, 16384 and 7232. Empty output
        // sends nothing but still sets an empty status.
        while (startIndex < escPosData.length) {
          final int writeSize = Math.min(MAX_BUF_SIZE, escPosData.length - startIndex);
          final byte[] chunk = new byte[writeSize];
          System.arraycopy(escPosData, startIndex, chunk, 0, writeSize);
          printerManager.manager.sendBinary(chunk);
          startIndex += MAX_BUF_SIZE;
        }
        deviceStatus = Message.empty();
      }
      catch (ErrorCodeException e) {
        deviceStatus = Message.newError().setText(e.getMessage());
      }
    }
  }

  @Override
  public boolean isLocalAccess()
  {
    return true;
  }

  /**
   * Immutable result of readConfiguration and input to writeConfiguration; empty strings mark
   * missing values.
   */
  public static class Configuration {

    public final String driverType;
    public final String model;
    public final String address;

    public Configuration(String driverType, String model, String address) {
      this.driverType = driverType;
      this.model = model;
      this.address = address;
    }
  }

  /**
   * Pairs the shared manager with the number of driver instances that use it; construction counts
   * the creating instance.
   */
  public static class PrinterHolder {

    public final PrinterManager manager;

    public final AtomicInteger refCount;

    private PrinterHolder(final Context applicationContext) {
      this.manager = new PrinterManager(applicationContext);
      this.refCount = new AtomicInteger(1);
    }
  }
}
