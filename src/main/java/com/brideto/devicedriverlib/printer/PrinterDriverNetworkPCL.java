package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverNetwork;

import java.io.ByteArrayOutputStream;

import q4.ThreadUtils;

public class PrinterDriverNetworkPCL extends DeviceDriverNetwork implements PrinterDriver {
  private long lastWriteMillis = 0l;


  public PrinterDriverNetworkPCL(String address) {
    super(address);
  }


  @Override
  public void writeData(PrinterSettings settings, PrintOptions printOptions, String printText) {
    writeData(settings, printOptions, printText, true);
  }

  public void writeData(PrinterSettings settings, PrintOptions printOptions, String printText, boolean delayAllowed) {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // Null or empty text sends nothing and leaves the connection untouched.
    if (printText != null && printText.length() != 0) {
      // Check if time between two prints is less than pausePerPrint...
      if (settings != null && settings.getPausePerPrint() > 0 && delayAllowed) {
        // Elapsed time minus the pause; negative means the pause is not over. Example: pause 2 s,
        // last write 500 ms ago: 500 - 2000 = -1500, so it sleeps 1500 ms.
        long duration = (System.currentTimeMillis() - lastWriteMillis) - (settings.getPausePerPrint() * 1000);
        if(duration < 0) {
          ThreadUtils.sleep(-duration);
        }
        // Updated only while throttling applies; writes with delayAllowed false neither wait nor
        // reset it.
        lastWriteMillis = System.currentTimeMillis();
      }

      final byte[] data = new PclCommandBuilder().build(settings, printText).toByteArray();
      super.writeReadData(data, 0, true);
      // Each print job closes the connection.
      disconnect();
    }
  }

  @Override
  public boolean isDrawerOpen(PrinterSettings printerSettings) {
    return false;
  }

  @Override
  public void kickoutDrawer(PrinterSettings printerSettings) {
    // nothing to be done here...
  }


}
