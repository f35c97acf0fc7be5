// Stand-in for the JNI serial-port library of the POS devices (built-in customer displays,
// printers, Dallas key readers on /dev/tty*). The port is the device file itself: what is written
// goes to the file, reads come from it; line settings are kept but have no effect.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
  private final FileInputStream inputStream;
  private final FileOutputStream outputStream;

  public SerialPort(File device, int baudrate, int flags, boolean flowControl) throws IOException {
    if (!device.canRead() || !device.canWrite()) {
      throw new SecurityException("No read/write access to " + device.getAbsolutePath());
    }
    inputStream = new FileInputStream(device);
    outputStream = new FileOutputStream(device, true);
  }

  public SerialPort(File device, int baudrate, int dataBits, int parity, int stopBits, int flowControl) throws IOException {
    this(device, baudrate, 0, flowControl != 0);
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public OutputStream getOutputStream() {
    return outputStream;
  }

  public void close() {
    try {
      inputStream.close();
      outputStream.close();
    } catch (IOException e) {
      // already closed
    }
  }
}
