/*
 * Drives a Sunmi printer through PrinterSdk. connect() asks the SDK for the default printer
 * asynchronously, and printerListener.onDefPrinter stores it, sends any jobs queued while no
 * printer was bound, and runs a deferred drawer opening. writeData turns markup into ESC bytes
 * with EpsonFormatHelper and paces jobs by copy count. It then sends the bytes right away or
 * queues them until the printer arrives. Failures are logged and turned into deviceStatus by
 * handleException. Write and drawer failures also drop currentPrinter so that the next call
 * requests the printer again.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.FormatHelper;
import com.brideto.devicedriverlib.printer.PrintContext;
import com.brideto.devicedriverlib.printer.PrintDataMap;
import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.api.PrintResult;
import com.sunmi.printerx.enums.Status;

import app.core.AppLog;

import app.util.Utility;
import app.util.Message;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.devices.printing.ContextManager;

public class PrinterDriverNativeSunmiGeneric extends DeviceDriver implements DevicePrinter {

    /**
     * Printer delivered by the SDK callback. Null means not bound, which makes writes queue,
     * drawer openings defer and connect() request the printer again.
     */
    protected final AtomicReference<PrinterSdk.Printer> currentPrinter = new AtomicReference<>(null);
    /**
     * True while a getPrinter request is outstanding, so concurrent connect() calls start only one
     * request. It is cleared only by onDefPrinter or when the request throws.
     */
    protected final AtomicBoolean isBinding = new AtomicBoolean(false);
    /**
     * Formatted jobs waiting for a printer. onDefPrinter sends them in FIFO order, and shutdown
     * discards them.
     */
    protected final ConcurrentLinkedQueue<byte[]>  printQueue = new ConcurrentLinkedQueue<>();
    /**
     * Remembers a drawer opening requested while unbound. Repeated requests collapse into one, and
     * the latest PrintContext is kept.
     */
    protected boolean kickoutQueued = false;
    protected PrintContext kickoutQueuedPrinter = null;
    /**
     * Time of the last paced write. It starts at 0, so the first write never waits.
     */
    private final AtomicLong lastWriteMillis = new AtomicLong(0);
    private final EpsonFormatHelper formatter = new EpsonFormatHelper();
    final protected Context context;

    protected final PrinterSdk.PrinterListen printerListener = new PrinterSdk.PrinterListen() {
        @Override
        public void onDefPrinter(PrinterSdk.Printer printer) {
            // currentPrinter is set before the queue is drained, so the kickoutDrawer call below
            // finds a printer and opens the drawer instead of queuing the request again.
            isBinding.set(false);
            currentPrinter.set(printer);
            byte[] oneTimeData = printQueue.poll();
            while (oneTimeData != null) {
                // Each write overwrites deviceStatus, so only the last job's result remains. The
                // local printer keeps being used for the remaining jobs even if a write fails.
                deviceStatus = writeToPrinter(printer, oneTimeData);
                oneTimeData = printQueue.poll();
            }
            // The deferred drawer opening runs after all queued jobs have been sent.
            if (kickoutQueued) {
                kickoutDrawer(kickoutQueuedPrinter);
                kickoutQueued = false;
                kickoutQueuedPrinter = null;
            }
        }

        @Override
        public void onPrinters(List printers) {
        }
    };    

    public PrinterDriverNativeSunmiGeneric(String address) {
        super(address);

        context = ContextManager.getApplicationContext();
        formatter.setRawBytes(new byte[] {});
        formatter.setCharset("UTF-8");
        formatter.removeTagCommand("");
        formatter.removeTagCommand("");
        formatter.clearCharCommands();
        // Images are sent as GS v 0 raster data, without a line feed after each image line.
        formatter.addImageOption(FormatHelper.ImageOption.IMAGE_PRINTING_VIA_GSV0);
        formatter.addImageOption(FormatHelper.ImageOption.NO_LINEFEED_AFTER_EACH_IMAGE_LINE);

    }

    /**
     * DeadObjectException is a subclass of RemoteException, so it must be tested first to get its
     * own text. The returned error is the internal-error text plus the short reason, for example
     * "service connection broken.".
     */
    protected static Message handleException(String sourceMethodName, Exception e) {
        String message;
        if(e instanceof DeadObjectException) {
            message = "service connection broken.";
        }
        else if(e instanceof RemoteException) {
            message = "remote method not accessible.";
        }
        else if(e instanceof SecurityException) {
            message = "conficting AIDL definitons with remote service.";
        }
        else {
            message = "see exception.";
        }
        AppLog.errorThrowable("PrinterDriverNativeSunmiGeneric." + sourceMethodName + ": " + message, e);
        return Message.newError().setText(R.string.txt_internalError).appendText(message);
    }

    @Override
    public void checkDeviceStatus(PrintContext printContext) {  
        // Binding is asynchronous, so on the very first call the printer is still null and this
        // reports noPrinterConnected. A later call sees the bound printer.
        connect(false);

        try {
            PrinterSdk.Printer printer = currentPrinter.get();
            if (printer == null) {
                deviceStatus = Message.newError().setText(R.string.txt_noPrinterConnected);
                return;
            }

            Status printerStatus = printer.queryApi().getStatus();
            // Four statuses are mapped to specific texts, and every other status becomes the
            // unknown-status error. An exception here leaves currentPrinter set.
            switch (printerStatus) {
                case ERR_PAPER_OUT:
                    deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusPaperEnd);
                    break;
                case ERR_PRINTER_HOT:
                    deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusOverheating);
                    break;
                case OFFLINE:
                    deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusOffline);
                    break;
                case READY:
                    deviceStatus = Message.empty();
                    break;
                default:
                    deviceStatus = Message.newError().setText(R.string.txt_printerDeviceStatusUnknown);
                    break;
            }
        } catch (Exception e) {
            deviceStatus = handleException("checkDeviceStatus", e);
        }
    }

    @Override
    protected void connect(boolean forceConnect) {
        // A request is made only when no printer is bound or forceConnect is set. Even then,
        // compareAndSet blocks a second request while one is pending.
        if((this.currentPrinter.get() == null || forceConnect) && isBinding.compareAndSet(false, true)) {
            try {
                PrinterSdk.getInstance().getPrinter(this.context, printerListener);
            } catch (Exception e) {
                // Reset so that a later call can retry the request.
                isBinding.set(false);
                deviceStatus = handleException("connect", e);
            }
        }
    }

    @Override
    protected void disconnect() {
        try {
            // If destroy throws, currentPrinter keeps its old value.
            PrinterSdk.getInstance().destroy();
            this.currentPrinter.set(null);
         } catch (Exception e) {
            deviceStatus = handleException("disconnect", e);
        }
    }

    @Override
    public boolean isLocalAccess() {
        return true;
    }

	@Override
    public boolean isDrawerOpen(PrintContext printContext) {
        // false is also returned when no printer is bound or the query fails, so callers cannot
        // tell a closed drawer from an unknown state.
        boolean result = false;
        connect(false);
        PrinterSdk.Printer printer = currentPrinter.get();
        if(printer != null) {
            try {
                result = printer.cashDrawerApi().isOpen();
            } catch (Exception e) {
                // Dropping the printer makes the next call request it again.
                currentPrinter.set(null);
                deviceStatus = handleException("isDrawerOpen", e);
            }

        }
        return result;
    }
    
	@Override
    public void kickoutDrawer(PrintContext printContext) {
        connect(false);
        PrinterSdk.Printer printer = currentPrinter.get();
        if(printer == null) {
            // opened as soon as the printer is bound
            kickoutQueued = true;
            kickoutQueuedPrinter = printContext;
            return;
        }

        try {
            DrawerOpenResult listener = new DrawerOpenResult();
            // The outcome is only logged by DrawerOpenResult and never reaches deviceStatus.
            printer.cashDrawerApi().open(listener);
        } catch (Exception e) {
            currentPrinter.set(null);
            deviceStatus = handleException("kickoutDrawer", e);
        }
    }

    @Override
    public void shutdown() {
        // Pending jobs are discarded before the SDK is destroyed, so they are never printed.
        printQueue.clear();
        disconnect();
    }

    @Override
    public void writeData(PrintContext printContext, PrintDataMap printData, String dataLine) {
        writeData(printContext, printData, dataLine, true);
    }
    
    /**
     * A null printer yields an empty success message and nothing is sent. On failure the printer
     * is dropped, so the next write queues and triggers a new request.
     */
    protected Message writeToPrinter(PrinterSdk.Printer printer, byte[] oneTimeData) {
        Message result;
        try {
            if (printer != null) {
               printer.commandApi().sendEscCommand(oneTimeData);
                result = Message.empty();
            } else {
                result = Message.empty();
            }
        } catch (Exception e) {
            currentPrinter.set(null);
            result = handleException("writeToPrinter", e);
        }
        return result;
    }

    public void writeData(PrintContext printContext, PrintDataMap printData, String dataLine, boolean waitForEachCopy) {
        connect(false);
        // A null printContext means nothing is formatted or sent; only the connect attempt
        // happens.
        if (printContext != null) {
            // Pacing example: with 2 copies and the last write 500 ms ago, waitTime 500 is below
            // 2000, so the calling thread sleeps 1500 ms. The timestamp is taken after the sleep.
            // A copy count of 0 or waitForEachCopy false skips pacing.
            if (printContext.getCopies() > 0 && waitForEachCopy) {
                long nowMillis = System.currentTimeMillis();
                long waitTime = nowMillis - lastWriteMillis.get();
                if (waitTime < printContext.getCopies() * 1000L) {
                    // maximally 1 print job per "printContext.getCopies()" seconds
                    Utility.sleepQuietly(printContext.getCopies() * 1000L - waitTime);
                }
                lastWriteMillis.set(System.currentTimeMillis());
            }

            // line break after each QR code
            String formattedLine = dataLine.replace("</qrcode>", "</qrcode><br>");
            // Bytes are formatted even when unbound, so queued jobs are already ready to send.
            byte[] oneTimeData = formatter.formatText(printContext, formattedLine).toByteArray();

            PrinterSdk.Printer printer = currentPrinter.get();

            if (printer == null) {
                printQueue.add(oneTimeData);
                // If the earlier connect failed, this retries it. While a request is pending, it
                // does nothing.
                connect(false);
            } else {
                deviceStatus = writeToPrinter(printer, oneTimeData);
            }
        }
    }

    /**
     * Every drawer result is logged as an error, whatever its code.
     */
    private static class DrawerOpenResult extends PrintResult {

        @Override
        public void onResult(int i, String s) {
            AppLog.error("PrinterDriverNativeSunmiGeneric.PrintResultListener: result " + i + "(" + s + ") opening drawer. ");
        }

    }

}
