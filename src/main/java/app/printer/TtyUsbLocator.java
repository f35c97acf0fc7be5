package app.printer;

import java.io.File;
import java.util.Arrays;

/**
 * Finds the USB serial device node of the printer.
 */
public class TtyUsbLocator {

	/**
	 * @return the name of the first /dev/ttyUSB* node in name order, or "error" if there is none
	 */
	public static String findTtyUsb() {
		String[] names = new File("/dev").list();
		if (names == null) {
			return "error";
		}
		Arrays.sort(names);
		for (String name : names) {
			if (name.startsWith("ttyUSB")) {
				return name;
			}
		}
		return "error";
	}
}
