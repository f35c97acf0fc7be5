/*
 * Queues print output as base64-encoded HTML jobs and sends them one at a time by HTTP POST to the
 * device's /display endpoint from a background daemon thread. writeData converts the text to
 * simple HTML, wraps it in a PrintJob and appends it to the per-instance queue, then calls
 * triggerWorkerThread, which starts a worker only while the running flag is false. The worker
 * sends the head job, removes it only after a 200 response whose JSON parses, records the length
 * of the server's own queue, and sleeps between attempts. It exits when it finds the queue empty
 * on any pass after its first. The two lock objects are static, so every instance of this driver
 * shares them.
 */
package com.brideto.cashbox.model.devices.printer;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.FormatHelperHTMLSimple;
import com.brideto.devicedriverlib.printer.PrintContext;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.model.Receipt;

import app.core.AppLog;
import app.core.Notification2;
import app.core.NotificationManager2;

import app.util.Utility;
import app.util.Message;

import app.devices.printing.ContextManager;
import app.devices.printing.ServerTimeSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.core.AppContext;

import app.network.NetworkRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterDriverNetworkKitchenDisplay extends DeviceDriver implements DevicePrinter {
    /**
     * Appended by the constructor when the address carries no port.
     */
    private static final int DEFAULT_HTTP_PORT = 8082;

    private static final Object PRINT_QUEUE_LOCK_OBJECT = new Object();
    private static final Object WORKER_THREAD_RUNNING_LOCK_OBJECT = new Object();

    /**
     * A job that fails stays at the head of the queue, so it is retried at this interval until it
     * succeeds or shutdown clears the queue.
     */
    private static final int WORKER_THREAD_SLEEP_MILLIS = 1000;

    /**
     * Length of the server-side queue from the last successful response; starts at 0 and keeps its
     * last value when a send fails.
     */
    private int printServerQueueSize = 0;
    private final List<PrintJob> printQueue = new ArrayList<>();
    /**
     * Guarded by WORKER_THREAD_RUNNING_LOCK_OBJECT; set by triggerWorkerThread before the thread
     * starts and cleared by the worker just before it exits.
     */
    private boolean workerThreadRunning = false;
    private Thread workerThread = null;
    /**
     * Every worker thread this driver starts runs this same Runnable, so the notifications map
     * carries over from one worker to the next.
     */
    private Runnable workerThreadRunnable = new Runnable() {
        // Device name to the notification currently shown for it.
        private final Map notifications = new HashMap();

        public void run() {
            // on the first pass an empty queue does not end the thread yet
            boolean first = true;

            AppLog.infoTagged("Speedy", "PrinterDriverNetworkKitchenDisplay for " + getDeviceAddress() + ": worker thread " + Thread.currentThread().getId() + " started!");
            while (true) {
                PrintJob job = null;
                synchronized (PRINT_QUEUE_LOCK_OBJECT) {
                    // The head job is only read here, not removed, so it stays queued until
                    // sendPrintJob confirms delivery.
                    if (printQueue.size() > 0) {
                        job = printQueue.get(0);
                    } else if (!first) {
                        // The flag is cleared while holding the queue lock. writeData adds and
                        // triggers under that same lock, so a job added at this moment is either
                        // seen by this check or finds the flag false and starts a new worker.
                        setWorkerThreadRunning(false);
                        AppLog.infoTagged("Speedy", "PrinterDriverNetworkKitchenDisplay for " + getDeviceAddress() + ": print queue empty. Finish worker thread " + Thread.currentThread().getId() + ". Bye!");
                        break;
                    }
                }
                if (job != null) {
                    AppLog.infoTagged("Speedy", "PrinterDriverNetworkKitchenDisplay for " + getDeviceAddress() + ": do network call...");
                    sendPrintJob(job);
                } else {
                    // Reached on the first pass when the queue is empty, for example after
                    // checkDeviceStatus triggers an idle worker. That worker then sleeps once and
                    // exits on the next pass.
                    AppLog.errorTagged("Speedy", "PrinterDriverNetworkKitchenDisplay for " + getDeviceAddress() + ": queue entry was null.");
                }
                try {
                    Thread.sleep(WORKER_THREAD_SLEEP_MILLIS);
                } catch (InterruptedException ex) {
                    // Clearing the flag lets the next trigger start a fresh worker.
                    setWorkerThreadRunning(false);
                    AppLog.infoTagged("Speedy", "PrinterDriverNetworkKitchenDisplay for " + getDeviceAddress() + ": worker thread " + Thread.currentThread().getId() + " interrupted from outside. Bye!");
                    break;
                }
                first = false;
            }
        }

        private void sendPrintJob(PrintJob job) {
            String postData = null;
            try {
                JSONObject root = new JSONObject();

                JSONObject meta = new JSONObject();
                root.put("meta", meta);
                meta.put("user", "YOUR_DISPLAY_USER");
                meta.put("password", "YOUR_DISPLAY_PASSWORD");

                JSONObject data = new JSONObject();
                root.put("data", data);

                JSONObject request = new JSONObject();
                data.put("request", request);
                request.put("uuid", job.uuid);
                // The timestamp is the client time from ServerTimeSync, formatted as UTC.
                request.put("timestamp", Utility.formatDateUtc(ServerTimeSync.getClientTime()));
                request.put("reference", job.reference);
                request.put("dataType", "html");
                request.put("dataBase64", job.dataBase64);
                request.put("width", job.width);

                postData = root.toString();
            } catch (JSONException ex) {
                AppLog.errorTagged("Speedy", "PrinterDriverNetworkKitchenDisplay: exception during assemble post data. " + ex.getClass() + " " + ex.getMessage());
                showStatusNotification(Message.newError().setText(ex.getClass() + " " + ex.getMessage()), job.deviceName);
            }

            NetworkRequest nr = new NetworkRequest();
            String responseData = nr.requestSync("http://" + getDeviceAddress().trim() + "/display", null, postData);
            // A 444 code is reported with the not-reachable label. Any other code except 200 shows
            // the response message.
            if (nr.getResponseCode() == 444) {
                showStatusNotification(Message.newError().setText(ContextManager.getString(R.string.lbl_notReachable)), job.deviceName);
            } else if (nr.getResponseCode() != 200) {
                showStatusNotification(Message.newError().setText(nr.getResponseMessage()), job.deviceName);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    JSONObject data = jsonObject.getJSONObject("data");
                    // Removing the job and updating the server count under one lock lets
                    // getDeviceStatus read both counts from the same response.
                    synchronized (PRINT_QUEUE_LOCK_OBJECT) {
                        // PrintJob does not override equals, so this removes exactly this
                        // instance.
                        printQueue.remove(job);
                        JSONArray serverQueue = data.getJSONArray("printQueue");
                        printServerQueueSize = serverQueue.length();
                        AppLog.infoTagged("Speedy", "PrinterDriverNetworkKitchenDisplay: " + printQueue.size() + " entries in local queue, " + printServerQueueSize + " entries in server queue.");
                    }
                    showStatusNotification(Message.newSuccess(), job.deviceName);
                } catch (JSONException ex) {
                    AppLog.errorTagged("Speedy", "PrinterDriverNetworkKitchenDisplay: exception during parsing response. " + ex.getClass() + " " + ex.getMessage());
                    showStatusNotification(Message.newError().setText(ex.getClass() + " " + ex.getMessage()), job.deviceName);
                }
            }
        }

        // Updates the shared deviceStatus and acts only when its type or text changes. An existing
        // notification for the device is always dismissed; a new one is added only for a problem
        // status, so a success just clears it.
        private void showStatusNotification(Message newDeviceStatus, String deviceName) {
            Message oldDeviceStatus = deviceStatus;
            deviceStatus = newDeviceStatus;
            if (oldDeviceStatus.getType() != newDeviceStatus.getType() || !oldDeviceStatus.getText().equals(newDeviceStatus.getText())) {
                Notification2 notification = (Notification2) this.notifications.get(deviceName);
                if (notification != null) {
                    NotificationManager2.getInstance().dismiss(notification);
                }

                if (newDeviceStatus.isProblem()) {
                    // getDeviceStatus here is this class's override, so the notification text
                    // includes the queue counts. The callback drops the map entry when the
                    // notification is closed.
                    this.notifications.put(deviceName, NotificationManager2.getInstance().addNotificationWithCallback(20, false, R.drawable.printer, deviceName + " " + AppContext.getInstance().getContext().getString(R.string.lbl_error), getDeviceStatus().getText(), null, 0, text -> removeNotification(deviceName, text)));
                }
            }
        }

        private void removeNotification(String deviceName, String text) {
            this.notifications.remove(deviceName);
        }
    };

    public PrinterDriverNetworkKitchenDisplay(String deviceAddress) {
        // A bare host such as "host" becomes "host:8082"; any address containing a colon is kept
        // as given.
        super((deviceAddress.contains(":") ? deviceAddress : deviceAddress + ":" + DEFAULT_HTTP_PORT));
    }

    private boolean isWorkerThreadRunning() {
        synchronized (WORKER_THREAD_RUNNING_LOCK_OBJECT) {
            return workerThreadRunning;
        }
    }

    private void setWorkerThreadRunning(boolean isRunning) {
        synchronized (WORKER_THREAD_RUNNING_LOCK_OBJECT) {
            workerThreadRunning = isRunning;
        }
    }

    /**
     * The short pause gives a worker that is about to exit time to clear its flag. If the flag is
     * still set afterwards, no thread is started; the running worker picks up the new job because
     * it was added before its empty check. Checking and starting under one lock keeps two callers
     * from starting two workers.
     */
    private void triggerWorkerThread() {
        AppLog.infoTagged("Speedy", "PrinterDriverNetworkKitchenDisplay: triggerWorkerThread() called.");
        if (isWorkerThreadRunning()) {
            AppLog.infoTagged("Speedy", "PrinterDriverNetworkKitchenDisplay: worker thread is running. Wait a bit and check again...");
            Utility.sleepQuietly(50L);
        }
        synchronized (WORKER_THREAD_RUNNING_LOCK_OBJECT) {
            if (isWorkerThreadRunning()) {
                AppLog.infoTagged("Speedy", "PrinterDriverNetworkKitchenDisplay: worker thread is still running. Do not start another worker thread.");
            } else {
                AppLog.infoTagged("Speedy", "PrinterDriverNetworkKitchenDisplay: worker thread is NOT running. Start new thread...");
                setWorkerThreadRunning(true);
                workerThread = new Thread(workerThreadRunnable);
                // A daemon thread does not keep the process alive at exit.
                workerThread.setDaemon(true);
                workerThread.start();
            }
        }
    }

    @Override
    protected void connect(boolean allowOnlyExistingConnection) {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void checkDeviceStatus(PrintContext printContext) {
        // Starting a worker retries any pending jobs and refreshes the server queue count. With an
        // empty queue the worker idles through one pass and ends.
        triggerWorkerThread();
    }

    @Override
    public boolean isDrawerOpen(PrintContext printContext) {
        return false;
    }

    @Override
    public void kickoutDrawer(PrintContext printContext) {
    }

    @Override
    public Message getDeviceStatus() {
        int queueSize = 0;
        synchronized (PRINT_QUEUE_LOCK_OBJECT) {
            queueSize = printQueue.size();
        }
        // For example, 2 local jobs and 5 on the server give "2/5 Druckaufträge.".
        String text = queueSize + "/" + printServerQueueSize + " Druckaufträge.";
        // Working on a copy keeps the warning mark from changing the status stored in the base
        // class.
        Message msg = super.getDeviceStatus().copy().appendText(text);
        // Fehler als Warnung anzeigen
        if (msg.isError()) msg.markWarning();
        return msg;
    }

    @Override
    public void shutdown() {
        synchronized (PRINT_QUEUE_LOCK_OBJECT) {
            AppLog.infoTagged("Speedy", "PrinterDriverNetworkKitchenDisplay for " + getDeviceAddress() + ": shutdown driver, clear print queue (containing " + printQueue.size() + " waiting requests)");
            // A running worker exits at its next empty check. A send already in flight still
            // completes, and its later remove finds nothing.
            printQueue.clear();
        }
    }

    @Override
    public void writeData(PrintContext printContext, PrintDataMap printData, String data) {
        writeData(printContext, printData, data, true);
    }

    public void writeData(PrintContext printContext, PrintDataMap printData, String data, boolean allowSplitting) {
        // Empty output creates no job and does not wake the worker.
        if (data.length() == 0) {
            return;
        }

        String htmlData = new FormatHelperHTMLSimple().convertToSimpleHTML(printContext, data);

        // getBytes uses the platform default charset.
        byte[] dataBytes = htmlData.getBytes();
        String receiptId = null;
        if (printData != null) {
            Receipt receipt = (Receipt) printData.get(PrintDataMap.PrintDataKey.OBJECT_RECEIPT);
            // The receipt id becomes the job's reference; without a receipt the reference is null.
            if (receipt != null) {
                receiptId = Long.toString(receipt.getId());
            }
        }
        PrintJob pj = new PrintJob(UUID.randomUUID().toString(), receiptId, Utility.base64Encode(dataBytes, false), printContext.getLineWidth(), printContext.getDeviceName());
        // Adding and triggering inside the queue lock pairs with the worker's exit check, so a job
        // is never left without a worker.
        synchronized (PRINT_QUEUE_LOCK_OBJECT) {
            printQueue.add(pj);
            AppLog.infoTagged("Speedy", "PrinterDriverNetworkKitchenDisplay: print request added to queue. Now " + printQueue.size() + " queue entries.");
            triggerWorkerThread();
        }
    }

    /**
     * Immutable snapshot of one request. Its fields map directly onto the JSON request built in
     * sendPrintJob.
     */
    private static class PrintJob {
        public final String uuid, reference, dataBase64, deviceName;

        public final int width;

        private PrintJob(String uuid, String reference, String dataBase64, int width, String deviceName) {
            this.uuid = uuid;
            this.reference = reference;
            this.dataBase64 = dataBase64;
            this.width = width;
            this.deviceName = deviceName;
        }
    }
}
