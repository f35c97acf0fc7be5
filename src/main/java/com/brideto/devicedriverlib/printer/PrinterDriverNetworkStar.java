/*
 * Drives a network Star printer. Status and drawer checks send REQUEST_STATUS through
 * writeReadData and decode bits of the returned bytes, while print text is turned into printer
 * bytes by FormatHelperStar. Counted print jobs are paced through lastWriteMillis.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverNetwork;

import res.Strings;
import app.util.Utility;

import java.io.ByteArrayOutputStream;

public class PrinterDriverNetworkStar extends DeviceDriverNetwork implements DevicePrinter {
  private static final byte[] REQUEST_STATUS = new byte[] { 27, 6, 1 };

  // der Zeitpunkt, zu dem der letzte Druckauftrag abgesendet wurde
  private long lastWriteMillis = 0;

  /**
   * Konstruktor
   * 
   * @param driverAddress
   */
  public PrinterDriverNetworkStar(String driverAddress) {
    super(driverAddress);
  }

  
  
  /**
   * Checked in order: fewer than three bytes means not ready; bit 0x20 of byte 2 means cover open
   * and wins, so 0x28 still reports the cover; bit 0x08 gives an error if byte 5 is non-zero, else
   * not ready; anything else means ready.
   */
  private void checkStatusResponse(byte[] answer) {
    // Antwort des Druckers auf den Status-Request auswerten:
    // Byte 2: 0x20 = Cover offen, 0x08 = offline; Byte 5: Fehlerbits
    if (answer.length < 3) {
      deviceStatus.markError().setText(Strings.printerNotReady);
    } else {
      if (answer.length >= 3 && (answer[2] & 0x20) > 0) {
        deviceStatus.markError().setText(Strings.printerCoverOpen);
      } else if ((answer[2] & 0x08) > 0) {
        if (answer.length >= 6 && (answer[5] & 0xff) > 0) {
          deviceStatus.markError().setText(Strings.printerError);
        } else {
          deviceStatus.markError().setText(Strings.printerNotReady);
        }
      } else {
        deviceStatus.markSuccess().setText(Strings.printerReady);
      }
    }
  }
  

  @Override
  public void checkDeviceStatus(PrintContext pc) {
    ByteArrayOutputStream answer = writeReadData(REQUEST_STATUS, 1, true);
    checkStatusResponse(answer.toByteArray());
  }

  @Override
  public boolean isDrawerOpen(PrintContext pc) {
    boolean result = false;
    ByteArrayOutputStream answer = writeReadData(REQUEST_STATUS, 1, true);
    // A short answer counts as an open drawer.
    if (answer.toByteArray().length < 3 || (answer.toByteArray()[2] & 0x04) != 0) { // Bit 2 = Status 
      result = true;
    }
    return result;
  }

  @Override
  public void kickoutDrawer(PrintContext pc) {
    // evaluateResult false skips the pacing, so the drawer opens without waiting.
    writeData(pc, null, "<kickdrawer>", false);
  }

  @Override
  public void writeData(PrintContext pc, PrintDataMap pd, String text) {
    writeData(pc, pd, text, true);
  }

  
  public void writeData(PrintContext pc, PrintDataMap pd, String text, boolean evaluateResult) {
    
    if (pc != null && pc.getCopies() > 0 && evaluateResult) {
      // Warten, wenn der letzte Druckvorgang noch nicht lange genug her ist
      long delayRequired = System.currentTimeMillis() - lastWriteMillis - (pc.getCopies() * 1000);
      if(delayRequired < 0) {
        // Nur warten, wenn das letzte Drucken noch nicht ausreichend verarbeitet wurde
        Utility.sleepQuietly(-delayRequired);
      }
      lastWriteMillis = System.currentTimeMillis();
    }
    
    ByteArrayOutputStream data = FormatHelperStar.getInstance().formatText(pc, text);
    writeReadData(data.toByteArray(), 0, true);
  }
}
