/*
 * Prints text on a network printer by turning it into PCL bytes with PclCommandBuilder, writing
 * them and then calling disconnect. When copies are set and delay is allowed, consecutive jobs are
 * spaced one second per copy. Drawer and status calls do nothing, and the drawer is always
 * reported closed.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverNetwork;

import java.io.ByteArrayOutputStream;

import android.os.SystemClock;

public class PrinterDriverNetworkPCL extends DeviceDriverNetwork implements DevicePrinter {
  /**
   * Starts at zero, so the first job never waits; it is updated only when the delay path runs.
   */
  private long lastWriteMillis = 0l;


  public PrinterDriverNetworkPCL(String address) {
    super(address);
  }


  @Override
  public void writeData(PrintContext settings, PrintDataMap printOptions, String printText) {
    writeData(settings, printOptions, printText, true);
  }

  public void writeData(PrintContext settings, PrintDataMap printOptions, String printText, boolean delayAllowed) {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();

    if (printText != null && printText.length() != 0) {
      // Check if time between two prints is less than pausePerPrint...
      if (settings != null && settings.getCopies() > 0 && delayAllowed) {
        // Example: with 2 copies and the previous write 500 ms ago, 500 - 2000 = -1500, so the
        // thread sleeps 1500 ms.
        long duration = (System.currentTimeMillis() - lastWriteMillis) - (settings.getCopies() * 1000);
        if(duration < 0) {
          SystemClock.sleep(-duration);
        }
        lastWriteMillis = System.currentTimeMillis();
      }

      final byte[] data = new PclCommandBuilder().build(settings, printText).toByteArray();
      super.writeReadData(data, 0, true);
      // Called after every job, whatever the copy count.
      disconnect();
    }
  }

  @Override
  public boolean isDrawerOpen(PrintContext printerSettings) {
    return false;
  }

  @Override
  public void kickoutDrawer(PrintContext printerSettings) {
    // nothing to be done here...
  }

  @Override
  public void checkDeviceStatus(PrintContext printContext) {
    // a network laser printer reports no status
  }


}
