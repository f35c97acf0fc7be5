/*
 * Keeps one USB bulk connection to a device picked by vendor and product id, and moves data
 * through it on two background threads. open finds the device, takes interface 0 and its bulk
 * endpoints, records the device name in the shared pendingItems list under staticLock so a second
 * open of the same name fails, and then enables the receive thread. ReceiveThread polls the input
 * endpoint, appends what it reads to ringBuffer and wakes the statusThread and callbackThread
 * parsers. writeFrame hands a buffer to SendThread and polls until it finishes or a deadline
 * passes; on a timeout it reconnects and replaces the send thread. setContext must succeed before
 * open or connect, and disconnect stops every thread and unregisters the detach receiver.
 */
package app.manager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.events.AppEventListener;
import app.events.ErrorCodeException;
import app.logging.DebugLog;
import device.protocol.CommandParser;
import device.protocol.ValueParser;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The connection, usbInterface, inputEndpoint and outputEndpoint fields are set together by open
 * and cleared together by closeConnection, so either all of them describe the current device or
 * the connection is null.
 */
public class UsbSerialPort extends ManagerBase {

    private SendThread sendThread;

    private ReceiveThread receiveThread;

    /**
     * Lets only one setSpeed control transfer and the stopIo call after it run at a time.
     */
    private final Object controlLock = new Object();

    private UsbManager usbManager;

    private UsbInterface usbInterface;

    private UsbEndpoint inputEndpoint;

    private UsbEndpoint outputEndpoint;

    private UsbDeviceConnection connection;

    private PendingIntent permissionIntent;

    /**
     * reconnect reuses this value, and setPowered resets it to 0.
     */
    private int productId = 0;

    /**
     * When null, open takes the first matching device and stores its name here. The name is the
     * key in pendingItems and the filter for detach broadcasts.
     */
    private String deviceName;

    /**
     * The receive loop scans incoming bytes for status bytes only while this is false.
     */
    private boolean statusEnabled;

    /**
     * The shortest time between the starts of two receive passes, enforced by sleepPollingCycle.
     */
    private final int pollIntervalMs = 500;

    /**
     * If setContext fails, the exception is swallowed and context stays null, so a later open or
     * connect throws -9999. Both threads start at once: the receive thread parks until
     * setEnabled(true), and the send thread sleeps until startSend.
     */
    public UsbSerialPort(Context context) {
        this.statusEnabled = true;
        try {
            this.setContext(context);
        } catch (ErrorCodeException e) {
            //nop
        }

        // SendThread is an inner class, so it must be created with this instance as its enclosing
        // object.
        sendThread = this.new SendThread();
        sendThread.start();

        receiveThread = new ReceiveThread();
        receiveThread.start();

        connected = false;
    }

    /**
     * Reads the input endpoint in passes while enabled, and parks on enableLock while disabled.
     * setEnabled(false) hands off to this loop through waitLock, so the caller can wait until the
     * loop has finished its current pass.
     */
    private class ReceiveThread extends Thread {
        private final Object enableLock = new Object();
        private final Object receiveLock = new Object();
        /**
         * Holds a copy of the last chunk read. It is guarded by receiveLock.
         */
        private byte[] receivedData = null;
        /**
         * Set when a wait is interrupted (-14) or a read pass throws (-12).
         */
        private ErrorCodeException pendingError = null;
        private boolean enabled = false;
        /**
         * Stamped at the start of each pass and used by sleepPollingCycle to measure how long the
         * pass took.
         */
        private long lastReceiveTime;
        /**
         * Set by setEnabled(false) and cleared once that caller's wait returns. While it is true,
         * the run loop keeps notifying waitLock.
         */
        private boolean waitingForNotify = false;
        private final Object waitLock = new Object();

        /**
         * Sleeps only for what remains of the cycle. Example: with cycleMs 500 and a pass that
         * took 120 ms, it sleeps 380 ms. When the elapsed time is 0 or at least 500 ms it does not
         * sleep, so a long pass is followed at once by the next one.
         */
        private void sleepPollingCycle(int cycleMs) {
            DebugLog.log("UsbManager", "run", 0, "sleepPollingCycle()");
            long num = (new Date().getTime() - this.lastReceiveTime);
            if (0 < num && num < cycleMs) {
                try {
                    Thread.sleep(cycleMs - (int) num);
                } catch (InterruptedException e) {
                    DebugLog.log("UsbManager", "run", 2, "Failed to wait. " + e.getMessage());
                }
            }
            DebugLog.log("UsbManager", "run", 1, "sleepPollingCycle()");
        }

        /**
         * Does nothing if the state is unchanged. Enabling wakes the run loop from
         * enableLock.wait. Disabling sets waitingForNotify and then blocks on waitLock for up to
         * 5000 ms, until the loop notifies from its idle point. That wait happens outside
         * enableLock, so the loop can take enableLock and park.
         */
        private void setEnabled(boolean enabled) {
            DebugLog.trace("UsbManager", "setmEnabled", 0);
            synchronized (this.enableLock) {
                DebugLog.trace("UsbManager", "mLockmEnabled", 0);
                if (this.enabled == enabled) {
                    return;
                }
                this.enabled = enabled;
                if (!enabled) {
                    this.waitingForNotify = true;
                    DebugLog.trace("UsbManager", "mLockmEnabled", 1);
                } else {
                    try {
                        DebugLog.trace("UsbManager", "mLockmEnabled.notify()", 2);
                        // notify must be called while holding enableLock, which this block does.
                        this.enableLock.notify();
                    } catch (Exception ignored) {
                    }
                    DebugLog.trace("UsbManager", "mLockmEnabled", 1);
                    return;
                }
            }
            // Wait until the receive loop has finished its pending work
            synchronized (this.waitLock) {
                DebugLog.trace("UsbManager", "mLockToWaitFormWaitForRemainingTaskEnd", 0);
                try {
                    DebugLog.trace("UsbManager", "mLockToWaitFormWaitForRemainingTaskEnd.wait()", 2);
                    // The 5000 ms limit keeps the caller from blocking for good if the loop is
                    // busy in a pass or is not running.
                    this.waitLock.wait(5000);
                    // The flag is cleared only after a normal return. After an interrupt it stays
                    // set, so the loop keeps notifying.
                    this.waitingForNotify = false;
                } catch (InterruptedException e) {
                    DebugLog.log("UsbManager", "run", 2, "Failed to wait. " + e.getMessage());
                }
                DebugLog.trace("UsbManager", "mLockToWaitFormWaitForRemainingTaskEnd", 1);
            }
            DebugLog.trace("UsbManager", "setmEnabled", 1);
        }

        @Override
        public void run() {
            while (UsbSerialPort.this.running) {
                // The loop notifies again and again, without pausing, because a single notify
                // could come before the caller has started waiting. It stops once setEnabled
                // clears the flag.
                while (this.waitingForNotify) {
                    try {
                        synchronized (this.waitLock) {
                            DebugLog.trace("UsbManager", "mLockToWaitFormWaitForRemainingTaskEnd", 0);
                            DebugLog.trace("UsbManager", "mLockToWaitFormWaitForRemainingTaskEnd.notify", 2);
                            this.waitLock.notify();
                            DebugLog.trace("UsbManager", "mLockToWaitFormWaitForRemainingTaskEnd", 1);
                        }
                    } catch (Exception e) {
                        if (!UsbSerialPort.this.running) {
                            return;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException sleepError) {
                            sleepError.printStackTrace();
                        }
                    }
                }
                // wait releases enableLock while parked, which lets setEnabled(true) take it and
                // call notify.
                synchronized (this.enableLock) {
                    while (true) {
                        if (this.enabled) {
                            break;
                        }
                        try {
                            // Notifying waitLock before parking wakes any caller blocked in
                            // setEnabled(false), now that the loop has reached its idle point.
                            synchronized (this.waitLock) {
                                DebugLog.trace("UsbManager", "mLockToWaitFormWaitForRemainingTaskEnd", 0);
                                try {
                                    DebugLog.trace("UsbManager", "mLockToWaitFormWaitForRemainingTaskEnd.notify", 2);
                                    this.waitLock.notify();
                                } catch (Exception e) {
                                    DebugLog.log("UsbManager", "run", 2, "mLockToWaitFormWaitForRemainingTaskEnd.notify failed. " + e.getMessage());
                                }
                                DebugLog.trace("UsbManager", "mLockToWaitFormWaitForRemainingTaskEnd", 1);
                            }
                            DebugLog.trace("UsbManager", "mLockmEnabled.wait()", 2);
                            // This wait has no timeout, so only setEnabled(true) or an interrupt
                            // wakes it. disconnect relies on this to let the loop see running turn
                            // false.
                            this.enableLock.wait();
                        } catch (InterruptedException e) {
                            this.pendingError = new ErrorCodeException(-14, "Failed to wait.");
                        }
                    }
                }
                this.lastReceiveTime = new Date().getTime();
                try {
                    int readableDataNoneCount = 0;
                    // With no connection the loop just idles. The sleep here uses up the cycle, so
                    // the sleep in the finally block finds the elapsed time is at least 500 ms and
                    // does not sleep again.
                    if (UsbSerialPort.this.connection == null || UsbSerialPort.this.inputEndpoint == null) {
                        this.sleepPollingCycle(UsbSerialPort.this.pollIntervalMs);
                    } else {
                        DebugLog.log("UsbManager", "run", 2, String.format("readableDataNoneCount:%d", readableDataNoneCount));
                        // A read pass ends after two reads in a row that return no data. Any read
                        // that returns data resets the count, so a steady stream keeps the pass
                        // going.
                        while (true) {
                            if (readableDataNoneCount >= 2) {
                                break;
                            }
                            // A new 64 KiB buffer is made for each read, and only the first
                            // readable bytes are used.
                            byte[] buf = new byte[65536];

                            // bulkTransfer returns the number of bytes read, or a negative value
                            // on failure or timeout. With a 100 ms timeout, a pass with no data
                            // lasts about 200 ms.
                            int readable = UsbSerialPort.this.connection.bulkTransfer(UsbSerialPort.this.inputEndpoint, buf, buf.length, 100);
                            DebugLog.log("UsbManager", "run", 2, String.format("bulkTransfer done at inputEndpoint.%d", readable));

                            if (readable > 0) {
                                DebugLog.log("UsbManager", "run", 2, String.format("readableDataNoneCount:%d", 0));
                                readableDataNoneCount = 0;
                                synchronized (this.receiveLock) {
                                    DebugLog.log("UsbManager", "run", 0, "mLockmReceiveData");
                                    int i = 0;
                                    // The data is copied into an array of exactly readable bytes,
                                    // so ringBuffer gets only the bytes that were read.
                                    this.receivedData = new byte[readable];
                                    while (i < this.receivedData.length) {
                                        this.receivedData[i] = buf[i];
                                        i += 1;
                                    }
                                    // The data is written before the parsers are woken, so that
                                    // they find it when they run.
                                    UsbSerialPort.this.ringBuffer.write(this.receivedData);
                                    // The field is read once into a local, so a concurrent
                                    // disconnect that nulls it cannot take effect between the null
                                    // check and the call.
                                    ValueParser valueParser = UsbSerialPort.this.statusThread;
                                    if (valueParser != null) {
                                        valueParser.wake();
                                    }
                                    CommandParser commandParser = UsbSerialPort.this.callbackThread;
                                    if (commandParser != null) {
                                        commandParser.wake();
                                    }
                                    if (this.receivedData != null) {
                                        int i2 = 0;
                                        while (i2 < this.receivedData.length) {
                                            if (!UsbSerialPort.this.statusEnabled) {
                                                byte status = this.receivedData[i2];
                                                // A byte with the high bit set carries the device status
                                                if ((status & 128) == 128) {
                                                    // Masking gives the unsigned value. Example: byte
                                                    // -112 (0x90) becomes 144.
                                                    int value = status & 255;
                                                    // Only a value that differs from the stored one is
                                                    // set and passed to updateState(0, value), so
                                                    // repeated identical status bytes cause one update.
                                                    synchronized (ManagerBase.statusLock) {
                                                        ValueParser valueParser2 = UsbSerialPort.this.statusThread;
                                                        if (!(valueParser2 == null || valueParser2.getValue() == value)) {
                                                            UsbSerialPort.this.statusThread.setValue(value);
                                                            DebugLog.log("UsbManager", "onStatusChanged", 0, String.format("CurrentStatus:0x%08X", UsbSerialPort.this.statusThread.getValue()));
                                                            UsbSerialPort.this.statusThread.updateState(0, UsbSerialPort.this.statusThread.getValue());
                                                            DebugLog.trace("UsbManager", "onStatusChanged", 1);
                                                        }
                                                    }
                                                }
                                            }
                                            i2 += 1;
                                        }
                                    }
                                    DebugLog.log("UsbManager", "run", 1, "mLockmReceiveData");
                                }
                                readableDataNoneCount = 0;
                            } else {
                                readableDataNoneCount++;
                                DebugLog.log("UsbManager", "run", 2, String.format("readableDataNoneCount:%d", readableDataNoneCount));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the pass, including a connection closed in the middle of it,
                    // ends the pass and records -12. The outer loop carries on with the next
                    // cycle.
                    DebugLog.log("UsbManager", "run", 2, "Receive data failed.\n" + e.getMessage());
                    this.pendingError = new ErrorCodeException(-12, "Port closed.");
                } finally {
                    this.sleepPollingCycle(UsbSerialPort.this.pollIntervalMs);
                }
            }
        }
    }

    /**
     * Sends data in chunks of at most 1024 bytes. startSend arms a job, run carries it out, and
     * complete turning true marks the end of the job. Priority is 1 while idle and 5 while
     * sending.
     */
    public class SendThread extends Thread {
        /**
         * Cleared by writeFrame when a send times out and by disconnect. The run loop exits at its
         * next check.
         */
        public boolean running = true;
        private byte[] sendData;
        private int sendOffset;
        private int sendLength;
        private ErrorCodeException error = null;
        /**
         * True means idle. It starts true, so run sleeps until the first startSend.
         */
        private boolean complete = true;
        private int sentCount = 0;
        private long deadline;
        private final Object deadlineLock = new Object();
        private boolean timedOut = false;
        private final Object timedOutLock = new Object();

        public SendThread() {
            this.setPriority(1);
        }

        /**
         * Resets the job state under dataLock and sets complete to false last. The array is stored
         * as a reference, so the caller must leave it unchanged until the job completes.
         */
        public void startSend(byte[] buf, int bufOffset, int numWrite) {

            synchronized (dataLock) {
                DebugLog.log("SendThread", "startSend", 2, "size=" + numWrite);
                this.setPriority(5);
                this.sendData = buf;
                this.sendOffset = bufOffset;
                this.sendLength = numWrite;
                this.error = null;
                this.sentCount = 0;
                this.complete = false;
            }
        }

        /**
         * Raises or keeps complete under dataLock. Marking the job complete also drops the thread
         * back to priority 1.
         */
        private void setComplete(boolean value) {
            synchronized (dataLock) {
                if (value) {
                    this.setPriority(1);
                }
                this.complete = value;
                DebugLog.log("SendThread", "SendThread::setmComplete", 2, "mComplete = " + this.complete);
            }
        }

        private void setTimedOut(boolean timedOut) {
            synchronized (this.timedOutLock) {
                this.timedOut = timedOut;
            }
        }

        public boolean isComplete() {
            synchronized (dataLock) {
                return this.complete;
            }
        }

        /**
         * Read without a lock. The value is meaningful once isComplete returns true.
         */
        public ErrorCodeException getError() {
            return this.error;
        }

        public int getSentCount() {
            return this.sentCount;
        }

        public void setDeadline(long deadline) {
            synchronized (this.deadlineLock) {
                this.deadline = deadline;
            }
        }

        public boolean isTimedOut() {
            synchronized (this.timedOutLock) {
                return this.timedOut;
            }
        }

        /**
         * Example: a sendLength of 2500 goes out as 1024, 1024 and 452 bytes. On the next pass
         * sentCount (2500) is at least sendLength, so the job is marked complete.
         */
        @Override
        public void run() {

            DebugLog.trace("SendThread", "run", 0);
            byte[] data = new byte[1024];
            while (this.running) {
                if (isComplete()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignored) {
                    }
                } else if (this.sentCount >= this.sendLength) {
                    setComplete(true);
                } else {
                    int writeSize = this.sendLength - this.sentCount;
                    if (writeSize > data.length) {
                        writeSize = data.length;
                    }
                    try {
                        // Copies the next chunk to the start of the fixed 1024-byte buffer,
                        // because this bulkTransfer call sends from index 0. A bad offset or
                        // length throws here and is reported as -12.
                        System.arraycopy(this.sendData, this.sendOffset + this.sentCount, data, 0, writeSize);
                        DebugLog.log("SendThread", "run", 2, "bulkTransfer output");
                        // With a timeout of 0 the call waits with no limit. The deadline in
                        // writeFrame handles a transfer that never returns.
                        int sendResult = UsbSerialPort.this.connection.bulkTransfer(UsbSerialPort.this.outputEndpoint, data, writeSize, 0);
                        if (sendResult < 0) {
                            DebugLog.trace("SendThread", "sendResult < 0", 2);
                            this.error = new ErrorCodeException(-12, "Port closed.");
                            setComplete(true);

                        } else {
                            DebugLog.log("SendThread", "run", 2, "bulkTransfer sendSize=" + writeSize);
                            // Adds the full chunk size, not the value bulkTransfer returned.
                            this.sentCount += writeSize;
                        }
                    } catch (Exception e) {
                        DebugLog.log("SendThread", "run", 2, "Send data failed.\n" + e.getMessage());
                        this.error = new ErrorCodeException(-12, "Port closed.");
                        setComplete(true);
                    } catch (Throwable th) {
                        // Errors that are not Exceptions are rethrown and end the thread.
                        throw th;
                    }
                }
            }
        }
    }

    /**
     * Removes the device name from pendingItems so the device can be opened again, then releases
     * the interface and closes the connection. Exceptions from that are ignored and the fields are
     * cleared. For an Error, the fields are cleared before it is rethrown. When the connection
     * passed in is null, the fields are left as they are.
     */
    private synchronized void closeConnection(UsbDeviceConnection usbDeviceConnection, UsbInterface claimedInterface) {
        synchronized (ManagerBase.staticLock) {
            if (this.deviceName != null) {
                ManagerBase.pendingItems.remove(this.deviceName);
            }
            if (usbDeviceConnection != null) {
                try {
                    if (claimedInterface != null) {
                        usbDeviceConnection.releaseInterface(claimedInterface);
                    }
                    usbDeviceConnection.close();
                } catch (Exception ignored) {
                } catch (Throwable th) {
                    this.connection = null;
                    this.usbInterface = null;
                    this.inputEndpoint = null;
                    this.outputEndpoint = null;
                    throw th;
                }
                this.connection = null;
                this.usbInterface = null;
                this.inputEndpoint = null;
                this.outputEndpoint = null;
            }
        }
    }

    /**
     * Used after a send error or a failed reset. The connection is closed first, so a receive pass
     * still running fails or finds null fields, and then setEnabled(false) waits up to 5 s for the
     * loop to park.
     */
    private void closePort() {
        closeConnection(this.connection, this.usbInterface);
        this.callbackThread.handleEvent(null);
        this.statusThread.submitUpdate(null);
        this.receiveThread.setEnabled(false);
        this.setConnectState(0);
    }

    /**
     * An attach is only logged. A detach tears the connection down unless both names are known and
     * differ. A broadcast without a device, or one that arrives before a name is set, still tears
     * it down. Exceptions are swallowed so that none escapes onReceive.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                    DebugLog.log("UsbManager", "onReceive", 2, "Online detected.");
                } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                    DebugLog.log("UsbManager", "onReceive", 2, "Offline detected.");
                    UsbDevice detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (detached != null && UsbSerialPort.this.deviceName != null && !UsbSerialPort.this.deviceName.equals(detached.getDeviceName())) {
                        return;
                    }
                    UsbSerialPort.this.stopIo(statusEnabled);
                    UsbSerialPort.this.setPowered(false);
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Registers the same receiver for three actions. Permission broadcasts reach onReceive but
     * match neither branch.
     */
    private void registerReceivers(Context value) throws ErrorCodeException {
        if (value == null) {
            throw new ErrorCodeException(-9999, "Context is not set.");
        }
        try {
            value.registerReceiver(this.usbReceiver, new IntentFilter("com.android.example.USB_PERMISSION"));
            value.registerReceiver(this.usbReceiver, new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED"));
            value.registerReceiver(this.usbReceiver, new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        } catch (Exception e) {
            throw new ErrorCodeException(-9999, "Context is invaled. Failed to register UsbDevice.");
        }
    }

    /**
     * Disables the receive loop before closing, so no read is running while the connection closes,
     * and then reopens with the stored name, product id and statusEnabled. Any failure in open is
     * passed to the caller. writeFrame calls this while holding writeLock, and Java monitors are
     * re-entrant, so taking writeLock again here does not block.
     */
    public void reconnect() throws ErrorCodeException {
        DebugLog.trace("UsbManager", "reconnect", 0);
        this.receiveThread.setEnabled(false);
        synchronized (this.writeLock) {
            closeConnection(this.connection, this.usbInterface);
        }
        setConnectState(0);
        ManagerBase.lastConnectTime = new Date().getTime();

        open(this.deviceName, this.productId, this.statusEnabled);
        DebugLog.trace("UsbManager", "reconnect", 1);
    }

    /**
     * Stops the parser requests and the receive loop, forgets the product id, closes the
     * connection under writeLock and sets the connect state to 0.
     */
    @Override
    public void setPowered(boolean powered) {
        DebugLog.trace("UsbManager", "close", 0);
        this.callbackThread.handleEvent(null);
        this.statusThread.submitUpdate(null);
        this.receiveThread.setEnabled(false);
        this.productId = 0;
        synchronized (this.writeLock) {
            closeConnection(this.connection, this.usbInterface);
        }
        setConnectState(0);
        ManagerBase.lastConnectTime = new Date().getTime();
        DebugLog.trace("UsbManager", "close", 1);
    }

    /**
     * Throws -9999 without a context, -1 when the manager, the pending intent or permission is
     * unavailable, -11 when the name is already in pendingItems, and -21 when no device matches or
     * openDevice returns null. requestPermission is asynchronous: openDevice is tried at once, and
     * a SecurityException from it becomes -1.
     */
    @Override
    public void open(Object deviceName, int productId, boolean statusEnabled) throws ErrorCodeException {

        if (this.context == null) {
            throw new ErrorCodeException(-9999, "Context is not set.");
        } else {
            this.statusEnabled = statusEnabled;

            this.productId = productId;

            if (deviceName == null) {
                this.deviceName = null;
            } else {
                this.deviceName = deviceName.toString();
            }

            usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                throw new ErrorCodeException(-1, "Failed to get handle.");
            }
            this.permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
            if (this.permissionIntent == null) {
                throw new ErrorCodeException(-1, "Failed to get handle.");
            }

            DebugLog.log("UsbManager", "connect", 0, String.format("%08X", productId));
            sleepBeforeConnect();
            // Each open makes a new RingBuffer and hands it to both parsers, so they read what the
            // receive thread writes.
            this.ringBuffer = new RingBuffer();
            this.callbackThread.setRequest(this.ringBuffer);
            this.statusThread.setRequest(this.ringBuffer);

            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

            for (UsbDevice device : deviceList.values()) {

                if (device.getVendorId() == 0x619 && device.getProductId() == productId) {

                    String name = device.getDeviceName();
                    // With no name given, the first matching device wins, and later matches with
                    // other names are skipped.
                    if (this.deviceName == null) {
                        this.deviceName = name;
                    }
                    if (this.deviceName.equals(name)) {
                        usbManager.requestPermission(device, this.permissionIntent);

                        usbInterface = device.getInterface(0);

                        int endPointCount = usbInterface.getEndpointCount();
                        for (int index = 0; index < endPointCount; index++) {
                            // Type 2 is a bulk endpoint and direction 128 is device-to-host. If
                            // there are several, the last endpoint of each direction wins.
                            if (usbInterface.getEndpoint(index).getType() == 2) {
                                if (usbInterface.getEndpoint(index).getDirection() == 128) {
                                    inputEndpoint = usbInterface.getEndpoint(index);
                                } else {
                                    outputEndpoint = usbInterface.getEndpoint(index);
                                }
                            }
                        }

                        try {
                            synchronized (ManagerBase.staticLock) {
                                // The check and the add happen in the same staticLock block, so
                                // two instances cannot both claim the same device name.
                                for (String deviceItem : (List<String>) ManagerBase.pendingItems) {
                                    if (deviceItem.equals(this.deviceName)) {
                                        throw new ErrorCodeException(-11, "Port already open.");
                                    }
                                }
                                this.connection = usbManager.openDevice(device);
                                if (this.connection == null) {
                                    throw new ErrorCodeException(-21, "Failed to connect.");
                                }
                                ManagerBase.pendingItems.add(this.deviceName);
                            }
                        } catch (SecurityException e) {
                            throw new ErrorCodeException(-1, "Failed to get handle.");
                        }
                        // Passing true asks Android to detach any kernel driver from the interface
                        // before claiming it.
                        this.connection.claimInterface(this.usbInterface, true);
                        this.receiveThread.setEnabled(true);
                        setConnectState(3);
                        this.retryCount = 0;
                        DebugLog.trace("UsbManager", "connect", 1);
                        return;
                    }
                }
            }
            // Reached when the loop finds no device with a matching vendor id, product id and
            // name.
            throw new ErrorCodeException(-21, "Failed to connect.");
        }
    }

    /**
     * Parses the product id from its string form. Example: Integer 1234 or "1234" gives 1234.
     * Non-numeric text throws NumberFormatException rather than ErrorCodeException. Passing a null
     * name makes open take the first matching device.
     */
    @Override
    public void connect(Object productId, boolean statusEnabled) throws ErrorCodeException {
        if (this.context == null) {
            throw new ErrorCodeException(-9999, "Context is not set.");
        } else {
            this.productId = new Integer(productId.toString()).intValue();
            open(null, this.productId, statusEnabled);
        }
    }

    /**
     * Sends a control transfer using the given timeout and then calls stopIo. A negative result
     * closes the port and throws -12. The check for outputEndpoint means this fails with -12 when
     * no port is open.
     */
    @Override
    public void setSpeed(int timeout) throws ErrorCodeException {
        DebugLog.trace("UsbManager", "reset", 0);
        if (this.connection == null || this.outputEndpoint == null) {
            throw new ErrorCodeException(-12, "Port closed.");
        } else if (timeout <= 0) {
            throw new ErrorCodeException(-201, "Send timeout.");
        } else {
            synchronized (this.controlLock) {
                int resetResult = this.connection.controlTransfer(33, 2, 0, 0, null, 0, timeout);
                stopIo(this.statusEnabled);
                if (resetResult < 0) {
                    closePort();
                    throw new ErrorCodeException(-12, "Port closed.");
                }
            }
            DebugLog.trace("UsbManager", "reset", 1);
        }
    }

    /**
     * Sends the whole array, starting at offset 0.
     */
    @Override
    public void writeData(int timeout, byte[] buf, int timeoutPeriod) throws ErrorCodeException {
        this.retryCount = 0;
        if (buf == null || buf.length == 0) {
            throw new ErrorCodeException(-101, "The data whose data size is 0 byte was specified.");
        }
        writeFrame(timeout, buf, 0, buf.length, timeoutPeriod);
    }

    /**
     * bufOffset and numWrite are not checked against the array. Out-of-range values fail in the
     * send thread's arraycopy and come back here as -12, after closePort. A numWrite of 0
     * completes at once, without any transfer.
     */
    @Override
    public void writeFrame(int timeout, byte[] buf, int bufOffset, int numWrite, int timeoutPeriod) throws ErrorCodeException {
        DebugLog.trace("UsbManager", "send", 0);
        this.retryCount = 0;
        if (buf == null || buf.length == 0) {
            throw new ErrorCodeException(-101, "The data whose data size is 0 byte was specified.");
        } else if (this.connection == null || this.outputEndpoint == null) {
            throw new ErrorCodeException(-12, "Port closed.");
        } else if (timeoutPeriod <= 0) {
            throw new ErrorCodeException(-201, "Send timeout.");
        } else {
            synchronized (this.writeLock) {
                long endTime = new Date().getTime() + ((long) timeoutPeriod);
                this.sendThread.setDeadline(endTime);
                this.sendThread.startSend(buf, bufOffset, numWrite);
                // Keeps a reference to the thread that does this send, because the field may be
                // replaced on timeout and the finally block must read that thread's count.
                SendThread activeSend = this.sendThread;
                try {
                    // Polls every 1 ms. Once the deadline passes, the job is marked timed out and
                    // complete to end the loop, though the send thread may still be inside
                    // bulkTransfer.
                    while (!this.sendThread.isComplete()) {
                        if (endTime > new Date().getTime()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ignored) {
                            }
                        } else {
                            this.sendThread.setTimedOut(true);
                            this.sendThread.setComplete(true);
                        }
                    }

                    if (this.sendThread.isTimedOut()) {
                        this.sendThread.setTimedOut(false);
                        // reconnect closes the connection under the old thread before that thread
                        // is stopped and waited for (up to 1 s) and then replaced. If reconnect
                        // itself throws, that error reaches the caller instead of -201.
                        reconnect();
                        try {
                            if (this.sendThread != null) {
                                this.sendThread.running = false;
                                this.sendThread.join(1000);

                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        this.sendThread = null;
                        DebugLog.log("UsbManager", "send", 2, "new SendThread()");
                        this.sendThread = this.new SendThread();
                        this.sendThread.start();
                        DebugLog.log("UsbManager", "send", 2, "Send timeout.");
                        throw new ErrorCodeException(-201, "Send timeout.");
                    } else if (this.sendThread.getError() != null) {
                        ErrorCodeException sendError = this.sendThread.getError();
                        // On a transfer error the port is closed, and the send thread's error is
                        // rethrown as it is.
                        closePort();
                        throw sendError;
                    }
                } finally {
                    // Reports the number of bytes sent, including partial counts after a timeout
                    // or error.
                    this.retryCount = activeSend.getSentCount();
                }
            }
            DebugLog.trace("UsbManager", "send", 1);
        }
    }

    @Override
    public void setEventListener(AppEventListener value) throws ErrorCodeException {
        super.setEventListener(value);
    }

    /**
     * Registers the receivers before storing the context, so a failed registration leaves the old
     * context in place.
     */
    @Override
    public void setContext(Context context) throws ErrorCodeException {
        if (context == null) {
            throw new ErrorCodeException(-9999, "Context is not set.");
        }
        registerReceivers(context);
        this.context = context;
    }

    /**
     * Sets running false first so the receive loop leaves after its current pass, then closes the
     * connection and stops the send thread, the two parsers and the receive thread in turn. Each
     * step swallows its own exceptions so the later steps still run. The threads are nulled and
     * nothing here starts them again.
     */
    @Override
    public void disconnect() {
        this.running = false;
        closeConnection(this.connection, this.usbInterface);
        this.usbManager = null;
        this.usbInterface = null;
        this.inputEndpoint = null;
        this.outputEndpoint = null;
        this.connection = null;
        this.permissionIntent = null;

        try {
            if (this.sendThread != null) {
                this.sendThread.running = false;
                this.sendThread.join(5000);
            }
        } catch (Exception ignored) {
        }
        this.sendThread = null;

        try {
            if (this.callbackThread != null) {
                this.callbackThread.setRequest(null);
            }
            this.callbackThread.requestStop();
            this.callbackThread.join(5000);
        } catch (Exception ignored) {
        }
        this.callbackThread = null;

        try {
            if (this.statusThread != null) {
                this.statusThread.setRequest(null);
            }
            this.statusThread.requestStop();
            this.statusThread.join(5000);
        } catch (Exception ignored) {
        }
        this.statusThread = null;

        try {
            // A parked receive loop waits on enableLock with no timeout, so it is enabled here to
            // wake it and let it see that running is false.
            if (this.receiveThread != null && !this.receiveThread.enabled) {
                this.receiveThread.setEnabled(true);
            }
            this.receiveThread.join(10000);
        } catch (Exception ignored) {
        }
        this.receiveThread = null;

        try {
            if (this.context != null && this.usbReceiver != null) {
                this.context.unregisterReceiver(this.usbReceiver);
            }
        } catch (Exception ignored) {
        }
        this.context = null;
        this.ringBuffer = null;
        this.frameList = null;
        this.deviceName = null;
    }

}
