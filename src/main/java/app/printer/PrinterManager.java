/*
 * Drives a serial printer through one static device object. It finds the USB tty, opens it at
 * 115200 baud with a fallback to 57600, checks that the module answers a version request, and then
 * sends escape-sequence commands and data. The print and status methods return 100 unless both the
 * static connected flag and the open flag are set, so connect must succeed first. A
 * battery-changed receiver registered in the constructor closes the port when the plug state is no
 * longer AC. When AC returns, it starts a background thread that tries to reopen the port. The
 * scanning, open, waitSeconds and ttyName fields are shared by that receiver, the retry thread and
 * the caller.
 */
package app.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.galsaFen.Injection;

import java.util.Vector;

public class PrinterManager {

	/**
	 * Static, so every instance and the receiver see one connection state; only connect sets it
	 * and only shutdown clears it.
	 */
	public static boolean connected = false;
	private static final byte[] formFeedCommand = { 0x1B, 0x0C };
	private static Injection device = new Injection();
	private static String logTag = "PrinterManager";
	private int retryLimit = 3;
	private int flags = 0;
	private int baudRate = 115200;
	boolean open;
	int waitSeconds = 0;
	String usbPortCmdPrimary = "bls -l /sys/bus/usb-serial/devices/ |grep 1-1.3.3:1.0";
	String usbPortCmdSecondary = "bls -l /sys/bus/usb-serial/devices/ |grep 1-1.3.4:1.0";
	String ttyName = "ttyUSB1";
	
    /**
     * True while a retry thread runs, which stops the receiver from starting a second one.
     */
    boolean scanning;
    
	private BroadcastReceiver powerReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(connected){
				// A missing plug extra gives -1, which is handled the same as unplugged.
				if(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_AC){
					if(!open && !scanning){
						scanning = true;
						new PortRetryThread().start();
					}
				}
				else{
					if(open)
						closePort();
					else
						if(scanning){
							// Pushes the counter past the retry thread's limit of 30 so its loop
							// ends at the next check; the one-second wait lets an attempt already
							// under way finish before the port is closed.
							waitSeconds = 31;
						    try {
						        Thread.sleep(1000);
						    } catch (InterruptedException e) {
						        e.printStackTrace();
						    }
							if(open)
								closePort();
						}
				}
			}
		}
	};
    
    IntentFilter filter = new IntentFilter();
	private Vector pendingCommands = null;
	
	/**
	 * Power broadcasts are ignored until connect sets connected.
	 */
	public PrinterManager(Context context){
		scanning = false;
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		context.registerReceiver(powerReceiver, filter);
	}
	
	private int readResponse(byte[] buffer, int retryLimit, int timeout) {
		return device.read(buffer, retryLimit, timeout);
	}

	private int writeCommand(byte[] command) {
		return device.write(command);
	}

	private int writeData(byte[] command, int length) {
		return device.writeLength(command, length);
	}

	/**
	 * Check that the printer module answers the version request
	 * 
	 * @return 0-success, -1-failed
	 * */
	public int checkModule() {
		// Returns 0 only when the reply starts with the characters [Ver; a failed write, no reply
		// or an exception all give -1.
		int returnValue = -1;
		try {
			byte[] rcvBuf = new byte[64];
			byte[] rcvDate = new byte[64];
			byte[] cmdGetVersion = new byte[3];
			int pos = 0;
			for (int i = 0; i < 10; i++)
				rcvBuf[i] = 0;

			for (int i = 0; i < 10; i++)
				rcvDate[i] = 0;

			cmdGetVersion[0] = 0x1b;
			cmdGetVersion[1] = 0x00;
			cmdGetVersion[2] = 0x01;

			int iRet = 0;
			iRet = writeData(cmdGetVersion, 3);

			if (iRet > 0) {
				int len = 1;
				// Collects reads until one returns nothing or 64 bytes are gathered; fewer than
				// four bytes leave zeros that fail the prefix test.
				while ((len > 0) && (pos < 64)) {
					len = readResponse(rcvBuf, 32, 1000);
					if (len > 0) {
						for (int j = 0; j < len; j++) {
							rcvDate[pos] = rcvBuf[j];
							pos++;
						}
					}
				}

				if (pos > 0) {
					if ((rcvDate[0] == '[') && (rcvDate[1] == 'V')
							&& (rcvDate[2] == 'e') && (rcvDate[3] == 'r')) {
						// module responds correctly
						returnValue = 0;
					}
				}
			}
		} catch (Exception ex) {
			Log.d(logTag, "GetPrinterModule " + ex.getMessage());
			returnValue = -1;
		}

		return returnValue;
	}

	/**
	 * Verify if the printer is working correctly
	 * 
	 * @return 1-OK, 0-status error, -1-failed, 100-not connected
	 * */
	public int getStatus() {
		if (connected && open) {
			int returnValue = -1;
			try {
				byte[] rcvBuf = new byte[1];
				byte[] rcvDate = new byte[1];

				byte[] data = new byte[4];
				data[0] = 27;
				data[1] = 0;
				data[2] = 63;
				data[3] = 54;
				int iRet = writeData(data, 4);
				if (iRet > 0) {
					// Two status bytes are read one at a time and each is masked to its upper
					// three bits, so 0x12 counts as OK and 0x20 as an error.
					int r1 = readResponse(rcvBuf, 1, 1000);
					int r2 = readResponse(rcvDate, 1, 1000);
					// A read that gets no byte makes the status request count as failed.
					int st1 = rcvBuf[0] & 0xE0; // keep only the upper three
												// status bits
					int st2 = rcvDate[0] & 0xE0; // keep only the upper three
													// status bits
					if (r1 <= 0 || r2 <= 0)
						returnValue = -1;
					else if (st1 == 0 && st2 == 0)
						returnValue = 1;
					else
						returnValue = 0;
				}
			} catch (Exception ex) {
				Log.d(logTag, "setLinespace " + ex.getMessage());
				returnValue = -1;
			}
			return returnValue;
		} else
			return 100;
	}

	/**
	 * Close serial port and mark the printer as disconnected
	 * */
	public int shutdown() {
		// Unlike closePort, this also clears connected, so the power receiver stops reopening the
		// port; returns 0 on close, 1 on a nonzero device result and -1 on exception.
		int iRet = 0;
		try {
			iRet = device.close();
			if (iRet == 0){
				connected = false;
				open = false;
				return 0;
			}
			else
				return 1;
				
		} catch (Exception ex) {
			Log.d(logTag, "close " + ex.getMessage());
			iRet = -1;
		}

		return iRet;
	}

	/**
	 * Close serial port
	 * */
	public int closePort() {
		// Leaves connected set, so the receiver can reopen the port when AC power returns.
		int iRet = 0;
		try {
			iRet = device.close();
			if (iRet == 0){
				open = false;
				return 0;
			}
			else
				return 1;
				
		} catch (Exception ex) {
			Log.d(logTag, "close " + ex.getMessage());
			iRet = -1;
		}

		return iRet;
	}

	/**
	 * Open serial port for printer
	 * 
	 * @return 0-success, 1-failed
	 * */
	public int openPort() {
		int iRet = -1;
		String deviceName = "";
		try {
			if (ttyName == "error")
				return 1;
			if(open)
				closePort();
			deviceName = "/dev/" + ttyName;
			iRet = device.open(deviceName, baudRate, 8, 1, 0, 0, 0);

			// The device reports failure as 0 or -1, and any other value counts as success; ESC @
			// (0x1B 0x40) is then sent to initialise the printer.
			if ((iRet != 0) && (iRet != -1)) {
				open = true;
				writeData(new byte[] { 0x1B, 0x40 }, 2);
				return 0;
			} else
				return 1;

		} catch (Exception ex) {
			Log.d(logTag, "open " + ex.getMessage());
			iRet = -1;
		}

		return iRet;
	}
	
	public class PortRetryThread extends Thread {
	    public void run(){
	    	// waitSeconds counts attempts, not seconds: at most 30 tries about 500 ms apart, each
	    	// re-locating the tty and calling openPort; the receiver ends it early by setting the
	    	// counter to 31.
	    	waitSeconds = 0;
	    	while(++waitSeconds <= 30){
	    	ttyName = "error";
			ttyName = TtyUsbLocator.findTtyUsb();
			if(ttyName != "error"){
				if(openPort() == 0)
					break;
			}
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
	    	}
	    	// Cleared even when every attempt fails, so the next AC plug-in starts a fresh scan.
	    	scanning = false;
	    }
	  };

	/**
	 * Open serial port for printer
	 * 
	 * @return 0-success, 1-failed
	 * */
	public int connect() {
		int iRet = -1;
		String deviceName = "";
		if (connected) {
			this.shutdown();
		}
		try {
			
			// Looks up the tty at most twice, 200 ms apart: j reaches 2 after the second try and
			// ends the loop even if both tries fail.
			Thread t1 = new Thread(){
			    public void run(){
			    	ttyName = "error";
					int j = 0;
					while (true) {
						try {
							ttyName = TtyUsbLocator.findTtyUsb();

						} catch (Exception ex) {
							Log.d(logTag, "getTtyusbInternal ERROR: "
									+ ex.getMessage());
						}
						j++;
						if (ttyName != "error" || j > 1)
							break;

						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
			    }
			  };
			 
			  t1.start();
			  
    	
				// The thread is not joined; after this fixed 1 s wait, whatever ttyName holds is
				// used, and error means no port was found.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (ttyName == "error")
					return 1;

				deviceName = "/dev/" + ttyName;
				iRet = device.open(deviceName, baudRate, 8, 1, 0, 0, 0);

				if ((iRet == 0) || (iRet == -1))
					return 1;
				
				iRet = checkModule();
				
				if (iRet != 0) {
					// Try again after delay
					shutdown();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// On success baudRate stays 57600, so later openPort calls from the retry
					// thread reuse the rate that worked; each failure path restores 115200.
					baudRate = 57600;
					iRet = device.open(deviceName, baudRate, 8, 1, 0, 0, 0);
					if ((iRet == 0) || (iRet == -1)){
						shutdown();
						baudRate = 115200;
						return 1;
					}
					
					iRet = checkModule();
					if (iRet != 0){
						baudRate = 115200;
						shutdown();
						return 1;
					}
					
				}
				connected = true;
				open = true;
				writeData(new byte[] { 0x1B, 0x40 }, 2);
				iRet = 0;
				
			return iRet;
		} catch (Exception ex) {
			Log.d(logTag, "open " + ex.getMessage());
			iRet = -1;
		}

		return iRet;
	}

	/**
	 * Send commands to printer for printing
	 * 
	 * @param byte data[]-data to be printed
	 * @param int length-length of data
	 * @return 0-success, 1-failed
	 * */
	public int printBytes(byte data[], int length) {
		// A line feed (10) follows every write, but the result reflects only the data write: 0
		// means at least one data byte was written.
		if (connected && open) {
			int returnValue = -1;
			try {
				int iRet = writeData(data, length);
				byte enter = 10;
				byte[] EnterInstructions = new byte[1];
				EnterInstructions[0] = enter;
				writeData(EnterInstructions, 1);
				if (iRet > 0)
					returnValue = 0;
				else
					returnValue = 1;
			} catch (Exception ex) {
				Log.d(logTag, "printDate " + ex.getMessage());
				returnValue = -1;
			}
			return returnValue;
		} else
			return 100;
	}

	/**
	 * Sends ESC t with the mode narrowed to one byte, so 256 becomes 0; returns 0 if the device
	 * wrote bytes, 1 if not, -1 on exception and 100 when not both connected and open.
	 */
	public int setCharacterSet(int mode) {
		if (connected && open) {
			int returnValue = -1;
			try {
				byte[] data = new byte[3];
				data[0] = 0x1B;
				data[1] = 0x74;
				data[2] = (byte) mode;

				int iRet = writeCommand(data);
				if (iRet > 0) {
					returnValue = 0;
				} else {
					returnValue = 1;
				}
			} catch (Exception ex) {
				Log.d(logTag, "setCharacterCode " + ex.getMessage());
				returnValue = -1;
			}
			return returnValue;
		} else
			return 100;
	}

	/**
	 * Sends ESC ! with the mode byte as given; the return codes match setCharacterSet.
	 */
	public int setPrintMode(byte mode) {
		byte[] data = new byte[3];
		data[0] = 0x1B;
		data[1] = 0x21;
		data[2] = mode;

		if (connected && open) {
			int returnValue = -1;
			try {
				int iRet = writeCommand(data);
				if (iRet > 0) {
					returnValue = 0;
				} else {
					returnValue = 1;
				}
			} catch (Exception ex) {
				Log.d(logTag, "setPrintMode " + ex.getMessage());
				returnValue = -1;
			}
			return returnValue;
		} else
			return 100;
	}
}
