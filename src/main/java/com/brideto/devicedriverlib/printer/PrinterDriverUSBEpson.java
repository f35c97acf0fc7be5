package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;

import app.core.AppContext;
import res.Strings;
import app.util.Utility;

import java.io.ByteArrayOutputStream;

public class PrinterDriverUSBEpson extends DeviceDriverUSB implements DevicePrinter {
  // Grundlage des Befehls, um den Status zu erfahren 0x10 0x04, dazu das Bit für den jeweiligen Status
  private static final byte[] DLE_EOT = new byte[] { 16, 4, 1 };

  // der Zeitpunkt, zu dem der letzte Druckauftrag abgesendet wurde
  private long lastWriteMillis = 0;
  
  /**
   * Konstruktor
   * 
   * @param driverAddress
   */
  public PrinterDriverUSBEpson(String driverAddress) {
    super (driverAddress);
  }

  
  /**
   * Interpretation der Antwort auf den DLE EOT Request. 
   * Bereit ist der Drucker, wenn answer[0] & 0x93 == 0x12 und Bit 3 (0x08) nicht gesetzt ist.
   */
  private void checkDLEEOTStatusResponse(byte[] answer) {
    // Bit3 gesetzt = Fehler / off-line
    if (answer.length > 0 && (answer[0] & 0x93) == 0x12 && (answer[0] & 0x08) == 0) {
      // This is reached only when the masked bits 0, 1, 4 and 7 read 0, 1, 1, 0 and bit 3 is
      // clear; an empty reply goes to the error branch.
      deviceStatus.markSuccess().setText(Strings.printerReady);
    } else {
      deviceStatus.markError().setText(Strings.printerNotReady);
    }
  }
  

  @Override
  public void checkDeviceStatus(PrintContext pc) {
    ByteArrayOutputStream answer = writeReadData(DLE_EOT, 1, true);
    checkDLEEOTStatusResponse(answer.toByteArray());
  }

  /**
   * Liefert die Format-Helferklasse für Drucker von Epson
   */
  protected FormatHelper getFormatHelper() {
    // A new helper is created on every call.
    return new EpsonFormatHelper();
  }

  @Override
  public boolean isDrawerOpen(PrintContext pc) {
    // Stays true unless a reply with the expected fixed bits has bit 2 set, so an empty or
    // malformed reply reports the drawer as open.
    boolean result = true;
    ByteArrayOutputStream answer = writeReadData(DLE_EOT, 1, true);
    if (answer.toByteArray().length > 0) {
      if ((answer.toByteArray()[0] & 0x93) == 0x12) {
        // bit2 gesetzt = Lade nicht offen
        if ((answer.toByteArray()[0] & 0x04) == 0x04) {
          result = false;
        }
      }
    }
    return result;
  }

  @Override
  public void kickoutDrawer(PrintContext pc) {
    // Passing false skips the pacing delay and leaves lastWriteMillis unchanged.
    writeData(pc, null, "<kickdrawer>", false);
  }

  @Override
  public void writeData(PrintContext pc, PrintDataMap pd, String text) {
    writeData(pc, pd, text, true);
  }

  public void writeData(PrintContext pc, PrintDataMap pd, String text, boolean evaluateResult) {
    // Empty text or a null context sends nothing, not even a status request.
    if (text != null && text.length() != 0 && pc != null) {
      
      if (pc.getCopies() > 0 && evaluateResult) {
        // Warten, wenn der letzte Druckvorgang noch nicht lange genug her ist
        long delayRequired = System.currentTimeMillis() - lastWriteMillis - (pc.getCopies() * 1000);
        if(delayRequired < 0) {
          // Nur warten, wenn das letzte Drucken noch nicht ausreichend verarbeitet wurde
          Utility.sleepQuietly(-delayRequired);
        }
        lastWriteMillis = System.currentTimeMillis();
      }

      ByteArrayOutputStream cmds = getFormatHelper().formatText(pc, text);
      
      // If the printer is not marked ready, the data goes out with no status check before or
      // after.
      if (!pc.isPrinterReady()) {
        // nur die Pakete schicken
        writeReadData(cmds.toByteArray(), 0, true);
      } else {      
        // DLE EOT senden
        ByteArrayOutputStream answer = writeReadData(DLE_EOT, 1, true);
        checkDLEEOTStatusResponse(answer.toByteArray());
        // An error from the first status request returns before any print data is sent.
        if(deviceStatus.isError()) {
        // Drucker ist Offline
          return;
        }
         
        // Daten senden
        writeReadData(cmds.toByteArray(), 0, true);

        // Status nach dem Senden erneut abfragen
        answer = writeReadData(DLE_EOT, 1, true);
        checkDLEEOTStatusResponse(answer.toByteArray());        
        if(deviceStatus.isError()) {
          // After sending, an error only adds a printingFailed message to the status result,
          // because the data has already gone out.
          deviceStatus.appendNewline().appendText(AppContext.getInstance().getContext().getString(Strings.printingFailed));
        }
      }

    }
  }

}
