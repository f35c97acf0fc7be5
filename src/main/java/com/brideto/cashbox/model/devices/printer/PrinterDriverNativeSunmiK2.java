/*
 * Drives a Sunmi K2 external printer through the bound Android service ExtPrinterService.
 * connect() binds with an explicit package and action. The ServiceConnection then stores the AIDL
 * proxy, clears isBinding and sends jobs queued while unbound. writeData formats markup into ESC
 * bytes with EpsonFormatHelper, paces jobs by copy count, then calls sendRawData followed by
 * flush. handleReturnValue turns the integer results into Messages. Status checks, writes and
 * binding failures all record their outcome in deviceStatus, which getDeviceStatus returns. Cash
 * drawer functions do nothing on this device.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.PrintContext;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.sunmi.extprinterservice.ExtPrinterService;

import app.core.AppLog;

import app.util.Utility;
import app.util.Message;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.devices.printing.ContextManager;

public class PrinterDriverNativeSunmiK2 extends DeviceDriver implements DevicePrinter {

    /**
     * AIDL proxy to the printer service. It is null until onServiceConnected and again after
     * disconnect, loss of the service or a failed binding.
     */
    protected final AtomicReference<ExtPrinterService> printerService = new AtomicReference<>(null);
    /**
     * True from the bind request until a connection callback or a bind failure, so overlapping
     * bindService calls are avoided.
     */
    protected final AtomicBoolean isBinding = new AtomicBoolean(false);
    /**
     * Jobs formatted while the service was unbound. They are sent by onServiceConnected and
     * discarded by shutdown.
     */
    protected final ConcurrentLinkedQueue<byte[]>  printQueue = new ConcurrentLinkedQueue<>();
    /**
     * Time of the last paced write. It starts at 0, so the first write never waits.
     */
    private final AtomicLong lastWriteMillis = new AtomicLong(0);
    private final EpsonFormatHelper formatter = new EpsonFormatHelper();
    final protected Context context;

    /**
     * The same connection instance must be passed to bindService and unbindService, so it is kept
     * in a field.
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
            	ExtPrinterService pService = ExtPrinterService.Stub.asInterface(service); 
            	printerService.set(pService);
                isBinding.set(false);

                // Android delivers ServiceConnection callbacks on the main thread, so the queued
                // jobs are sent there.
                AppLog.debugTagged("Speedy_K2Debug", "PrinterDriverNativeSunmiK2.ServiceConnection.onServiceConnected: " + printQueue.size() + " jobs in queue");
                byte[] oneTimeData = printQueue.poll();
                while (oneTimeData != null) {
                    // Each result overwrites deviceStatus. A failed job is not re-queued, and the
                    // loop continues with the next one.
                    deviceStatus = writeToPrinter(pService, oneTimeData);
                    oneTimeData = printQueue.poll();
                }
            } catch (Exception e) {
                // An exception stops the drain, and the jobs still queued stay there.
                deviceStatus = handleException("ServiceConnection.onServiceConnected", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself stays registered, so Android may call onServiceConnected again
            // when the service comes back.
            isBinding.set(false);
            printerService.set(null);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            AppLog.errorTagged("Speedy", "PrinterDriverNativeSunmiK2.ServiceConnection.onNullBinding: could not bind to " + name);
            isBinding.set(false);
            printerService.set(null);
            try {
                context.unbindService(this);
                deviceStatus = Message.newError().setText(R.string.txt_internalError);
            } catch (Exception e) {
                deviceStatus = handleException("ServiceConnection.onNullBinding", e);
            }
        }


        @Override
        public void onBindingDied(ComponentName name) {
            AppLog.errorTagged("Speedy", "PrinterDriverNativeSunmiK2.ServiceConnection.onBindingDied: binding to " + name + " died");
            isBinding.set(false);
            printerService.set(null);
            try {
                context.unbindService(this);
                deviceStatus = Message.newError().setText(R.string.txt_internalError);
            } catch (Exception e) {
                deviceStatus = handleException("ServiceConnection.onBindingDied", e);
            }
        }
    };

    public PrinterDriverNativeSunmiK2(String address) {
        super(address);

        context = ContextManager.getApplicationContext();
        formatter.setRawBytes(new byte[] {});
        formatter.setCharset("UTF-8");
        formatter.removeTagCommand("");
        formatter.removeTagCommand("");
        formatter.clearCharCommands();
    }

    /**
     * Same order of checks as in the other driver, since DeadObjectException extends
     * RemoteException. The exception class and text go only into the log. The returned message is
     * built beforehand and holds only the short reason.
     */
    protected static Message handleException(String sourceMethodName, Exception e) {
    	String message;
        if(e instanceof DeadObjectException) {
        	message = "service connection broken";
        }
        else if(e instanceof RemoteException) {
        	message = "remote method not accessible";
        }
        else if(e instanceof SecurityException) {
        	message = "conficting AIDL definitons with remote service";
        }
        else {
        	message = "see exception";
        }
        final Message resultMessage = Message.newError().setText(R.string.txt_internalError).appendText(message);
        message += "; Exception: " + e.getClass() + " " + e.getMessage();
        AppLog.errorTagged("Speedy", "PrinterDriverNativeSunmiK2." + sourceMethodName + ": " + message);
        return resultMessage;
    }
    
    /**
     * Codes -1, -2, -3 and -4 become errors with a reason. 0 and any other value leave message
     * null and return an empty success message. For example, 5 counts as success.
     */
    private static Message handleReturnValue(String sourceMethodName, int result) {
        String message = null;
        switch (result) {
        	case -1:
				message = "printer not ready";
				break;
        	case -2:
        		message = "printer buffer full";
        		break;
        	case -3:
        	case -4:
        		message = "communication error";
        		break;
        	case 0:
        		break;
        }

        if(message != null) {
            AppLog.errorTagged("Speedy", "PrinterDriverNativeSunmiK2." + sourceMethodName + ": execution failed with status " + result + ", " + message);
            return Message.newError().setText(R.string.txt_internalError).appendText(message);
        }
        else {
        	return Message.empty();
        }
    }

    /**
     * flush runs only if sendRawData succeeded. For example, -2 gives a "printer buffer full"
     * error and no flush. Failures here leave printerService set.
     */
    protected static Message writeToPrinter(ExtPrinterService printerserv, byte[] oneTimeData) {
        Message result;
        try {
			result = handleReturnValue("writeToPrinter.sendRawData", printerserv.sendRawData(oneTimeData));
			if (result.isSuccess()) {
				result = handleReturnValue("writeToPrinter.flush", printerserv.flush());
			}
        } catch (Exception e) {
            result = handleException("writeToPrinter", e);
        }
        return result;
    }

    @Override
    public void checkDeviceStatus(PrintContext printContext) {  
        // Binding is asynchronous, so the first call usually finds no service and reports the
        // unknown-status error.
        connect(false);

        ExtPrinterService printerserv = printerService.get();
        if (printerserv == null) {
            deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusUnknown);
        } else {
            try {
                int status = printerserv.getPrinterStatus();
                switch (status) {
                    // Codes -1 to 4 map to specific status texts. Any other code is treated as
                    // ready.
                    case -1: deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusOffline); break;
                    case 0: deviceStatus = Message.newSuccess().setText(R.string.txt_printerDeviceStatusReady); break;
                    case 1: deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusCoverOpen); break;
                    case 2: deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusPaperEnd); break;
                    case 3: deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusPaperNearEnd); break;
                    case 4: deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusOverheating); break;
                    default: deviceStatus = Message.newSuccess().setText(R.string.txt_printerDeviceStatusReady); break;
                }
            } catch (Exception e) {
                deviceStatus = handleException("checkDeviceStatus", e);
            }
        }
    }

    @Override
    protected void connect(boolean forceConnect) {
        // forceConnect is ignored here. A bind happens only when no service is held and no bind is
        // in progress.
        if(this.printerService.get() == null && isBinding.compareAndSet(false, true)) {
            try {
                Intent intent = new Intent();
                // Android requires an explicit package for service intents passed to bindService.
                intent.setPackage("com.sunmi.extprinterservice");
                intent.setAction("com.sunmi.extprinterservice.PrinterService");
                // Android advises calling unbindService even when bindService returns false.
                // isBinding is then cleared so that a later call can retry.
                if(!this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                	AppLog.errorTagged("Speedy", "PrinterDriverNativeSunmiK2.connect: bindService() failed");
                    this.context.unbindService(connection);
                    isBinding.set(false);
                    deviceStatus = Message.newError().setText(R.string.txt_internalError);
                }
            } catch (Exception e) {
                isBinding.set(false);
                deviceStatus = handleException("connect", e);
            }
        }
    }

    @Override
    protected void disconnect() {
        try {
        	// getAndSet lets only one caller unbind a given service. If the binding never
        	// completed, nothing is unbound.
        	ExtPrinterService pService = printerService.getAndSet(null);
        	if(pService != null) {
        		this.context.unbindService(connection);
        	}
        } catch (Exception e) {
            deviceStatus = handleException("disconnect", e);
        }
    }

    @Override
    public Message getDeviceStatus() {
        return deviceStatus;
    }

    @Override
    public boolean isLocalAccess() {
        return true;
    }

	@Override
    public boolean isDrawerOpen(PrintContext printContext) {
        // Drawer state cannot be queried on this device, so it always reports closed.
        return false;
    }
	
	@Override
    public void kickoutDrawer(PrintContext printContext) {
		//not supported by SunmiK2
    }

    @Override
    public void shutdown() {
        // Pending jobs are discarded before unbinding, so they are never printed.
        printQueue.clear();
        disconnect();
    }

    @Override
    public void writeData(PrintContext printContext, PrintDataMap printData, String dataLine) {
        writeData(printContext, printData, dataLine, true);
    }

    public void writeData(PrintContext printContext, PrintDataMap printData, String dataLine, boolean waitForEachCopy) {
        connect(false);
        if (printContext != null) {
            // Pacing example: with 3 copies and the last write 1000 ms ago, the calling thread
            // sleeps 2000 ms before sending.
            if (printContext.getCopies() > 0 && waitForEachCopy) {
                long nowMillis = System.currentTimeMillis();
                long waitTime = nowMillis - lastWriteMillis.get();
                if (waitTime < printContext.getCopies() * 1000L) {
                    // maximally 1 print job per "printContext.getCopies()" seconds
                    Utility.sleepQuietly(printContext.getCopies() * 1000L - waitTime);
                }
                lastWriteMillis.set(System.currentTimeMillis());
            }

            byte[] oneTimeData = formatter.formatText(printContext, dataLine).toByteArray();
            ExtPrinterService printerserv = printerService.get();
            if (printerserv == null) {
                AppLog.debugTagged("Speedy_K2Debug", "PrinterDriverNativeSunmiK2.ServiceConnection.writeData: pService is null, adding job to queue");
                printQueue.add(oneTimeData);
                // connect() already checks both conditions. This check only avoids the call while
                // a bind is pending.
                if (!isBinding.get()) {
                    connect(false);
                }
            } else {
                deviceStatus = writeToPrinter(printerserv, oneTimeData);
            }
        }
    }

}
