/*
 * Manages one Bluetooth RFCOMM link to a printer: it opens the socket, sends data through a worker
 * thread, polls the input stream for received bytes, and rebuilds the link when it drops. A
 * connect validates the address, creates the socket, registers it in the shared pendingItems
 * collection and then enables the monitor thread. The monitor thread feeds received bytes into the
 * ring buffer that the status and callback threads read, and it can pull status bytes out of that
 * stream. ACL broadcasts and the inherited enabled flag tell the monitor thread when to tear down
 * and reconnect. The send thread and monitor thread both run from construction until disconnect
 * clears the running flag.
 */
package app.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.logging.DebugLog;
import app.events.AppEventListener;
import app.events.DiscoveredDevice;
import app.events.ErrorCodeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

/**
 * Coordinates three threads: the caller, which sends through SendThread and waits on it, and
 * MonitorThread, which reads, reconnects and reports status. The two static locks are shared by
 * every instance in the process.
 */
public class BluetoothPrinter extends ManagerBase {

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Set by setSpeed before it waits on RECONNECT_LOCK; the monitor thread notifies only while
     * this is true and then clears it.
     */
    private boolean reconnecting = false;

    private InputStream inputStream;

    private OutputStream outputStream;


    /**
     * Written by the ACL receiver and by a successful connect, and read by the monitor thread
     * under STATUS_LOCK; false makes the monitor thread close and rebuild the link on its next
     * pass.
     */
    private boolean online = false;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket socket;


    /**
     * Static, so waiters and notifiers in every instance meet on the same monitor.
     */
    private static final Object RECONNECT_LOCK = new Object();
    private static final Object STATUS_LOCK = new Object();
    private BluetoothPrinter.SendThread sendThread;
    private app.manager.BluetoothPrinter.MonitorThread monitorThread;
    private final int pollIntervalMs = 50;
    /**
     * When false, the monitor thread treats each received byte with its top bit set as a status
     * value; the value is passed to stopIo when the link is torn down.
     */
    private boolean statusEnabled = true;
    /**
     * Service record UUID used for every RFCOMM socket this instance creates, on first connect and
     * on reconnect.
     */
    private UUID uuid;
    /**
     * Upper-case address of the last successful connect; the reconnect paths reuse it together
     * with secure, and the ACL receiver ignores events for any other device.
     */
    private String address;
    private boolean secure;

    /**
     * Registered through registerAclReceiver once for each of three ACL actions; any exception
     * while handling an event is swallowed so the broadcast never fails.
     */
    private BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            try {
                // The flag follows ACL events only for the printer's saved address. A disconnect
                // request already counts as offline, and the monitor thread reacts to that by
                // reconnecting.
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (device == null || BluetoothPrinter.this.address == null || !BluetoothPrinter.this.address.equals(device.getAddress())) {
                    return;
                }

                if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
                    DebugLog.log("BluetoothManager", "onReceive", 2, "Online detected.");
                    synchronized (BluetoothPrinter.STATUS_LOCK) {
                        BluetoothPrinter.this.online = true;
                    }
                } else if ("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED".equals(action) || "android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                    DebugLog.log("BluetoothManager", "onReceive", 2, "Offline detected.");
                    synchronized (BluetoothPrinter.STATUS_LOCK) {
                        BluetoothPrinter.this.online = false;
                    }
                }
            } catch (Exception e) {
            }

        }
    };
    /**
     * Collects printer-class devices into frameList during discovery and unregisters itself when
     * discovery finishes.
     */
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.trace("BluetoothManager", "onReceive", 0);
            String action = intent.getAction();

            try {
                DebugLog.log("BluetoothManager", "onReceive", 2, "action:" + action);
                // FOUND and NAME_CHANGED both carry a device; any other action is checked only for
                // DISCOVERY_FINISHED and otherwise ignored.
                if (!"android.bluetooth.device.action.FOUND".equals(action) && !"android.bluetooth.device.action.NAME_CHANGED".equals(action)) {
                    if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
                        // The connected flag is read and cleared under enabledLock, so the
                        // receiver is unregistered at most once for each time the flag is set.
                        synchronized (BluetoothPrinter.this.enabledLock) {
                            if (BluetoothPrinter.this.connected) {
                                if (BluetoothPrinter.this.context != null) {
                                    BluetoothPrinter.this.context.unregisterReceiver(BluetoothPrinter.this.discoveryReceiver);
                                    DebugLog.log("BluetoothManager", "onReceive", 2, "unRegisterReceiver");
                                }

                                BluetoothPrinter.this.connected = false;
                            }
                        }
                    }
                } else {
                    BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    if (device != null && BluetoothPrinter.this.isPrinterDevice(device)) {
                        String deviceName = device.getName();
                        String macAddress = device.getAddress();
                        // A device with no name or address is skipped, and a device whose address
                        // is already listed is not added again, even under a new name.
                        if (deviceName != null && macAddress != null && !BluetoothPrinter.this.hasDevice(deviceName, macAddress)) {
                            if (BluetoothPrinter.this.frameList != null) {
                                DiscoveredDevice _device = new DiscoveredDevice(deviceName, macAddress, false);
                                BluetoothPrinter.this.frameList.add(_device);
                                DebugLog.log("BluetoothManager", "onReceive", 2, "add:" + deviceName + "[" + macAddress + "]");
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            DebugLog.trace("BluetoothManager", "onReceive", 1);
        }
    };

    /**
     * Both worker threads start at once; the monitor thread stays parked until a connect enables
     * it.
     */
    public BluetoothPrinter(UUID uuid) {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.socket = null;
        this.uuid = uuid;
        this.retryCount = 0;
        this.frameList = new ArrayList();
        this.connected = false;
        this.context = null;
        this.address = null;
        this.secure = false;
        this.sendThread = new SendThread();
        this.sendThread.start();
        this.monitorThread = new MonitorThread();
        this.monitorThread.start();
    }

    /**
     * Matches by address alone, so a device reported twice with different names stays one entry;
     * returns true for null input, which keeps such devices out of frameList.
     */
    private boolean hasDevice(String deviceName, String macAddress) {
        if (deviceName != null && macAddress != null) {
            int size = this.frameList.size();

            for(int i = 0; i < size; ++i) {
                DiscoveredDevice device = (DiscoveredDevice)this.frameList.get(i);
                if (macAddress.equals(device.getAddress())) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    // Accepts only devices whose class of device marks them as printers.
    private boolean isPrinterDevice(BluetoothDevice device) {
        BluetoothClass dclass = device.getBluetoothClass();
        // Every bit of the mask must be set in the class value; a device with no class is
        // rejected.
        return dclass != null && (dclass.hashCode() & 263808) == 263808;
    }

    /**
     * Close errors are ignored, and the field is nulled in finally so a second call does nothing.
     */
    private synchronized void closeInputStream() {
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e) {
                ;
            } finally {
                this.inputStream = null;
            }
        }

    }

    private synchronized void closeOutputStream() {
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e) {
                ;
            } finally {
                this.outputStream = null;
            }
        }

    }

    /**
     * Runs under staticLock so the marker removal and socket close cannot interleave with the
     * check-and-connect in connectSocket.
     */
    private synchronized void closeSocket() {
        synchronized (ManagerBase.staticLock) {
            // Dropping the marker lets a later connectSocket in any instance pass its already-open
            // check.
            pendingItems.remove(zeroText);
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException e) {
                    ;
                } finally {
                    this.socket = null;
                }
            }

        }
    }

    /**
     * Connects the socket made by createSocket and takes its streams; every failure releases all
     * resources and maps to an error code: -11 when a port is already open, -21 on an I/O failure
     * and -1 on a permission failure.
     */
    private void connectSocket(String _class_str) throws ErrorCodeException {
        try {
            // Discovery is cancelled first because an ongoing inquiry slows RFCOMM connects on
            // Android.
            this.bluetoothAdapter.cancelDiscovery();

            try {
                // The marker check, the blocking connect and the marker insert all happen under
                // one lock, so two connects cannot both see no marker and both open.
                synchronized (ManagerBase.staticLock) {
                    Iterator<String> it = pendingItems.iterator();

                    while (it.hasNext()) {
                        String pendingItem = (String) it.next();
                        // Finding zeroText means another connection is registered as open; the
                        // fresh socket is closed and the state reset before throwing.
                        if (pendingItem.equals(zeroText)) {
                            try {
                                this.socket.close();
                            } catch (IOException e) {
                                ;
                            }

                            this.socket = null;
                            this.setConnectState(0);
                            throw new ErrorCodeException(-11, "Port already open.");
                        }
                    }

                    // Blocks until the remote end accepts or the stack reports failure with an
                    // IOException.
                    this.socket.connect();
                    pendingItems.add(zeroText);
                }
            } catch (IOException e) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e1) {
                    ;
                }

                DebugLog.log("BluetoothManager", _class_str, 2, "connect() retry=" + 1);
                this.releaseResources();
                throw new ErrorCodeException(-21, "Failed to connect.");
            } catch (SecurityException e) {
                DebugLog.log("BluetoothManager", _class_str, 2, "Connection failed. " + e.getMessage());
                this.releaseResources();
                throw new ErrorCodeException(-1, "Failed to get handle.");
            }

            // Taking the streams can still throw IOException, which the outer handlers map to -21
            // after releasing resources.
            this.inputStream = this.socket.getInputStream();
            this.outputStream = this.socket.getOutputStream();
        } catch (IOException e) {
            DebugLog.log("BluetoothManager", _class_str, 2, "Connection failed. " + e.getMessage());
            this.releaseResources();
            throw new ErrorCodeException(-21, "Failed to connect.");
        } catch (SecurityException e) {
            DebugLog.log("BluetoothManager", _class_str, 2, "Connection failed. " + e.getMessage());
            this.releaseResources();
            throw new ErrorCodeException(-1, "Failed to get handle.");
        }
    }

    /**
     * Runs the full first connect and leaves the instance in state 3 with the monitor thread
     * enabled. Address and secure are saved only after connectSocket succeeds, so a failed attempt
     * keeps the values of the previous link.
     */
    private void connectToDevice(Object device, boolean secure, String _class_str, boolean enableStatus) throws ErrorCodeException {

        DebugLog.log("BluetoothManager", _class_str, 0, device instanceof String ? (String) device : null);
        if (!(device instanceof String)) {
            DebugLog.log("BluetoothManager", _class_str, 2, "Printer address is invalid.");
            throw new ErrorCodeException(-9999, "Parameter is invalid.:address is not String class.");
        }

        // checkBluetoothAddress accepts only upper-case hex, so "00:11:22:aa:bb:cc" becomes
        // "00:11:22:AA:BB:CC" before the check.
        String address = ((String)device).toUpperCase(Locale.ENGLISH);
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            DebugLog.log("BluetoothManager", _class_str, 2, "Printer address is invalid.");
            throw new ErrorCodeException(-9999, String.format("Parameter is invalid.:%s = ", new Object[]{"address"}) + address);
        } else if (this.socket != null && this.getConnectState() != 0) {
            throw new ErrorCodeException(-11, "Port already open.");
        } else if (this.bluetoothAdapter == null) {
            throw new ErrorCodeException(-1, "Failed to get handle.");
        } else {
            this.sleepBeforeConnect();
            this.statusEnabled = enableStatus;
            this.createSocket(address, secure, _class_str);
            // State 2 covers the blocking connect, and state 3 is set only after it returned
            // without throwing.
            this.setConnectState(2);
            this.connectSocket(_class_str);
            this.address = address;
            this.secure = secure;
            this.setConnectState(3);
            this.retryCount = 0;
            // Each connection gets a fresh RingBuffer, handed to both reader threads before the
            // monitor thread starts writing into it.
            this.ringBuffer = new RingBuffer();
            this.callbackThread.setRequest(this.ringBuffer);
            this.statusThread.setRequest(this.ringBuffer);
            // The link counts as online right away rather than waiting for the ACL_CONNECTED
            // broadcast, so the monitor thread does not start a reconnect on its first pass.
            synchronized (STATUS_LOCK) {
                this.online = true;
            }

            this.monitorThread.setEnabled(true);
            DebugLog.trace("BluetoothManager", _class_str, 1);
        }
    }

    /**
     * Clears the reader threads' handlers and disables the monitor before closing the streams and
     * socket. Disabling can block for up to five seconds while the monitor thread acknowledges, so
     * this must not run on the monitor thread itself without that delay.
     */
    private void releaseResources() {
        this.callbackThread.handleEvent(null);
        this.statusThread.submitUpdate(null);
        // Disabling first stops the monitor thread from reading a stream that is about to close.
        this.monitorThread.setEnabled(false);
        this.closeInputStream();
        this.closeOutputStream();
        this.closeSocket();
        this.setConnectState(0);
    }

    private void resetConnection() {
        this.releaseResources();
    }

    /**
     * The secure flag chooses between an authenticated, encrypted RFCOMM socket and an insecure
     * one, using the same service UUID.
     */
    private void createSocket(String address, boolean secure, String _class_str) throws ErrorCodeException {
        BluetoothDevice dev = this.bluetoothAdapter.getRemoteDevice(address);

        try {
            // Only the SecurityException path releases resources; an IOException here leaves the
            // current state as it was.
            if (!secure) {
                this.socket = dev.createInsecureRfcommSocketToServiceRecord(this.uuid);
            } else {
                this.socket = dev.createRfcommSocketToServiceRecord(this.uuid);
            }

            DebugLog.log("BluetoothManager", "getBluetoothSocket", 2, "create bluetooth socket");
        } catch (IOException e) {
            throw new ErrorCodeException(-1, "Failed to get handle.");
        } catch (SecurityException e) {
            DebugLog.log("BluetoothManager", _class_str, 2, "Connection failed. " + e.getMessage());
            this.releaseResources();
            throw new ErrorCodeException(-1, "Failed to get handle.");
        }
    }

    /**
     * Reconnects with the saved address and secure flag, and only for event 12 while the state is
     * 0; returns true only when it opened the link itself. Unlike connectToDevice it keeps the
     * existing ring buffer.
     */
    private boolean connectIfBonded(int event, String _class_str) throws ErrorCodeException {
        boolean ret = false;
        // Any other event value, or a state other than 0, returns false without touching the link.
        if (event == 12) {
            int state = this.getConnectState();
            DebugLog.log("BluetoothManager", _class_str, 2, "state =  -> " + state);
            if (state == 0) {
                if (this.bluetoothAdapter == null) {
                    throw new ErrorCodeException(-1, "Failed to get handle.");
                }

                DebugLog.log("BluetoothManager", _class_str, 2, "mBluetoothAdapter = " + this.bluetoothAdapter.getName());
                // A socket left from an earlier attempt is reused; otherwise a new one is built
                // from the saved address.
                if (this.socket == null) {
                    this.createSocket(this.address, this.secure, _class_str);
                } else {
                    DebugLog.log("BluetoothManager", _class_str, 2, "mBluetoothSocket = " + this.socket.toString());
                }

                this.setConnectState(2);
                this.connectSocket(_class_str);
                this.setConnectState(3);
                this.retryCount = 0;
                synchronized (STATUS_LOCK) {
                    this.online = true;
                }

                this.monitorThread.setEnabled(true);
                ret = true;
            }
        }

        DebugLog.trace("BluetoothManager", _class_str, 1);
        return ret;
    }

    /**
     * One receiver object is registered once for each of the three ACL actions; any registration
     * failure is reported as -9999.
     */
    private void registerAclReceiver(Context context) throws ErrorCodeException {
        if (context == null) {
            throw new ErrorCodeException(-9999, "Context is null.");
        } else {
            try {
                context.registerReceiver(this.aclReceiver, new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"));
                context.registerReceiver(this.aclReceiver, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED"));
                context.registerReceiver(this.aclReceiver, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
            } catch (Exception e) {
                throw new ErrorCodeException(-9999, "Context is invaled. Failed to register ReceiverAcl.");
            }
        }
    }

    /**
     * Probes the input stream with available(); a missing stream or one that throws leads to a
     * full release, leaving the state at 0 for a fresh connect.
     */
    @Override
    protected void onPrepare() {
        if (this.inputStream != null) {
            try {
                this.inputStream.available();
            } catch (Exception e) {
                this.resetConnection();
            }
        } else {
            this.resetConnection();
        }

    }

    /**
     * The argument is not read: every call tears the link down. Handlers are cleared and the
     * monitor is disabled before the streams close, and the ACL receiver is unregistered so no
     * late broadcast marks the link online again.
     */
    @Override
    public void setPowered(boolean s) {
        DebugLog.trace("BluetoothManager", "close", 0);
        this.callbackThread.handleEvent(null);
        this.statusThread.submitUpdate(null);
        this.monitorThread.setEnabled(false);

        try {
            if (this.context != null) {
                this.context.unregisterReceiver(this.aclReceiver);
            }
        } catch (Exception e) {
            ;
        }

        // Holding writeLock means the streams close only after any writeFrame in progress has
        // finished or timed out.
        synchronized (this.writeLock) {
            this.closeInputStream();
            this.closeOutputStream();
        }

        this.closeSocket();
        this.setConnectState(0);
        // The close time is stored in the shared lastConnectTime.
        lastConnectTime = (new Date()).getTime();
        DebugLog.trace("BluetoothManager", "close", 1);
    }

    /**
     * Closes the streams and socket without disabling the monitor or clearing the handlers, then
     * holds the state non-zero for five seconds before setting it to 0.
     */
    @Override
    public void onReset() {
        DebugLog.trace("BluetoothManager", "closeConnection", 0);
        this.closeInputStream();
        this.closeOutputStream();
        this.closeSocket();

        // An interrupt cuts the five-second pause short, but the state is still set to 0 below.
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            DebugLog.log("BluetoothManager", "closeConnection", 2, "connection close failed.\n = " + e.getMessage());
        }

        this.setConnectState(0);
        DebugLog.trace("BluetoothManager", "closeConnection", 1);
    }

    /**
     * Always connects with a secure socket; the flags argument does not change the connection.
     */
    @Override
    public void open(Object device, int flags, boolean enableStatus) throws ErrorCodeException {
        this.connectToDevice(device, true, "connect(Object device)", enableStatus);
    }

    @Override
    public void connect(Object device, boolean enableStatus) throws ErrorCodeException {
        this.connectToDevice(device, true, "connect(Object device)", enableStatus);
    }

    /**
     * Reads the field once into a local, so a concurrent disconnect that nulls it yields false
     * instead of a NullPointerException.
     */
    public boolean isMonitorEnabled() {
        MonitorThread th = this.monitorThread;
        return th == null ? false : th.isEnabled();
    }

    /**
     * Passes the event to connectIfBonded and discards its result.
     */
    @Override
    public void onEvent(int event) throws ErrorCodeException {
        DebugLog.trace("BluetoothManager", "postprocessor", 0);
        this.connectIfBonded(event, "postprocessor");
    }

    /**
     * Throws -12 when no connect has succeeded yet; otherwise returns whether connectIfBonded
     * reopened the link for this event.
     */
    @Override
    public boolean isSupported(int event) throws ErrorCodeException {
        DebugLog.trace("BluetoothManager", "preprocessor", 0);
        if (this.address == null) {
            throw new ErrorCodeException(-12, "Port closed.");
        } else {
            return this.connectIfBonded(event, "preprocessor");
        }
    }

    /**
     * Sets the inherited enabled flag, which makes the monitor thread tear down and rebuild the
     * link, then waits up to 20 seconds for it to report back. The baud argument is not read, and
     * with no context the call returns without waiting.
     */
    @Override
    public void setSpeed(int baud) throws ErrorCodeException {
        this.setEnabled(true);
        if (this.context == null) {
            return;
        }

        // The flag is set and the wait started under the same lock the monitor thread notifies
        // under, so a notify cannot fall between them.
        synchronized(RECONNECT_LOCK) {
            try {
                this.reconnecting = true;
                long start = (new Date()).getTime();
                // The monitor thread notifies only after it got past its connect step or skipped
                // it while waiting was set; a failed connect sends no notify, so the wait runs
                // until the timeout.
                RECONNECT_LOCK.wait(20000L);
                long end = (new Date()).getTime();
                // Elapsed time tells a notify from a timeout, since wait returns the same way for
                // both; for example, a notify after 3 seconds gives 3000 and the call returns
                // normally.
                if (end - start >= 20000L) {
                    throw new ErrorCodeException(-201, "Failed to reconnect in 20 secounds.");
                }
            } catch (InterruptedException e) {
                throw new ErrorCodeException(-11, "Failed to wait for reconnect.");
            }
        }


    }

    /**
     * Sends the whole array; a null or empty array is rejected with -101 before anything is
     * queued.
     */
    @Override
    public void writeData(int priority, byte[] data, int timeoutMilli) throws ErrorCodeException {
        this.retryCount = 0;
        if (data != null && data.length != 0) {
            this.writeFrame(priority, data, 0, data.length, timeoutMilli);
        } else {
            throw new ErrorCodeException(-101, "The data whose data size is 0 byte was specified.");
        }
    }

    /**
     * Hands data[offset..offset+length) to SendThread and polls for completion every 10 ms until
     * timeoutMilli runs out. Checked ErrorCodeExceptions leave through sneakyThrow although the
     * method declares none: -101 for empty data, -12 with no output stream, -201 on timeout and
     * whatever error SendThread recorded.
     */
    @Override
    public void writeFrame(int priority, byte[] data, int offset, int length, int timeoutMilli) {
        try {
            DebugLog.trace("BluetoothManager", "send", 0);
            this.retryCount = 0;
            // Only the array is checked for emptiness; offset and length are passed on as given.
            if (data != null && data.length != 0) {
                if (this.outputStream == null) {
                    throw new ErrorCodeException(-12, "Port closed.");
                } else if (timeoutMilli <= 0) {
                    throw new ErrorCodeException(-201, "Send timeout.");
                } else {
                    // writeLock keeps one transfer at a time on the single SendThread, and
                    // setPowered takes the same lock before closing the streams.
                    synchronized (this.writeLock) {
                        long endTime = (new Date()).getTime() + (long) timeoutMilli;

                        try {
                            // The handoff resets the thread's error and sent count, so the results
                            // read below belong to this transfer only.
                            this.sendThread.startSend(data, offset, length);

                            // With timeoutMilli 2000, a transfer still incomplete at 2000 ms hits
                            // the deadline branch on the next 10 ms poll.
                            while (!this.sendThread.isComplete()) {
                                if (endTime <= (new Date()).getTime()) {
                                    this.sendThread.setComplete(true);
                                    // The old thread may be blocked inside write, so a fresh
                                    // SendThread takes over for later calls; the old one is marked
                                    // complete and left to run until running turns false.
                                    this.sendThread = new SendThread();
                                    this.sendThread.start();
                                    DebugLog.log("BluetoothManager", "send", 2, "Send timeout.");
                                    throw new ErrorCodeException(-201, "Send timeout.");
                                }

                                try {
                                    Thread.sleep(10L);
                                } catch (InterruptedException e) {
                                    ;
                                }
                            }

                            // The error is set by SendThread before it marks itself complete, so
                            // it is visible once isComplete returns true.
                            ErrorCodeException exception = this.sendThread.getError();
                            if (exception != null) {
                                throw exception;
                            }
                        } finally {
                            // After every call, success or failure, retryCount holds the number of
                            // bytes this transfer wrote.
                            this.retryCount = this.sendThread.getSentCount();
                        }

                    }

                    DebugLog.trace("BluetoothManager", "send", 1);
                }
            } else {
                throw new ErrorCodeException(-101, "The data whose data size is 0 byte was specified.");
            }
        } catch (Throwable t) {
            // Generic inference makes the cast target RuntimeException, so the original Throwable
            // propagates with its own type.
            throw sneakyThrow(t);
        }
    }

    /**
     * Re-registers the ACL receiver on the current context before installing the listener; with a
     * null context nothing is registered.
     */
    @Override
    public void setEventListener(AppEventListener listener) throws ErrorCodeException {
        this.setContext(this.context);
        super.setEventListener(listener);
    }

    /**
     * Moves the ACL receiver from the old context to the new one; a null context only unregisters.
     */
    @Override
    public void setContext(Context context) throws ErrorCodeException {

        // Unregistering a receiver that was never registered throws, so the error is swallowed.
        if (this.context != null) {
            try {
                this.context.unregisterReceiver(this.aclReceiver);
            } catch (Exception e) {
            }
        }

        this.context = context;
        if (context != null) {
            this.registerAclReceiver(context);
        }

    }

    /**
     * Clearing running ends the loops of SendThread and MonitorThread, and each thread is then
     * joined with a bounded wait. Streams close before the joins so that blocking I/O in those
     * threads fails and lets them exit.
     */
    @Override
    public void disconnect() {
        // Must come first, because every worker loop checks this flag to decide whether to go on.
        this.running = false;
        this.closeInputStream();
        this.closeOutputStream();
        this.closeSocket();
        this.bluetoothAdapter = null;
        this.socket = null;
        this.inputStream = null;
        this.outputStream = null;

        try {
            if (this.sendThread != null) {
                // Only the current SendThread is joined; one replaced after a send timeout is not
                // tracked here.
                this.sendThread.join(5000L);
            }
        } catch (Exception e) {
            ;
        }

        this.sendThread = null;

        try {
            if (this.callbackThread != null) {
                this.callbackThread.setRequest(null);
            }

            this.callbackThread.requestStop();
            this.callbackThread.join(5000L);
        } catch (Exception e) {
            ;
        }

        this.callbackThread = null;

        try {
            if (this.statusThread != null) {
                this.statusThread.setRequest(null);
            }

            this.statusThread.requestStop();
            this.statusThread.join(5000L);
        } catch (Exception e) {
            ;
        }

        this.statusThread = null;

        try {
            // A disabled monitor thread is parked in wait on mLockmEnabled; enabling it sends the
            // notify it needs to wake, see running false and return.
            if (this.monitorThread != null && !this.monitorThread.mEnabled) {
                this.monitorThread.setEnabled(true);
            }

            this.monitorThread.join(10000L);
        } catch (Exception e) {
            ;
        }

        this.monitorThread = null;
        // Both receivers are unregistered separately, so a failure on one does not skip the other.
        if (this.context != null) {
            if (this.discoveryReceiver != null) {
                try {
                    this.context.unregisterReceiver(this.discoveryReceiver);
                } catch (Exception e) {
                    ;
                }
            }

            if (this.aclReceiver != null) {
                try {
                    this.context.unregisterReceiver(this.aclReceiver);
                } catch (Exception e) {
                    ;
                }
            }

            this.context = null;
        }

        this.discoveryReceiver = null;
        this.aclReceiver = null;
        this.ringBuffer = null;
        this.frameList = null;
        this.address = null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked, so the throwable is rethrown as is.
        throw (T) thrown;
    }

    /**
     * Writes one handed-off buffer at a time in chunks of at most 1320 bytes; startSend and the
     * complete flag form the handoff with writeFrame, guarded by dataLock.
     */
    public class SendThread extends Thread {
        private byte[] data;
        private int offset;
        private int length;
        private ErrorCodeException error = null;
        /**
         * Starts true so the loop idles until the first startSend.
         */
        private boolean complete = true;
        private int sentCount = 0;

        public SendThread() {
            // Priority 1 while idle; startSend raises it to 5 for the transfer and
            // setComplete(true) lowers it again.
            this.setPriority(1);
        }

        /**
         * Also called from writeFrame on timeout, which stops further chunks of the current
         * transfer.
         */
        private void setComplete(boolean complete) {
            synchronized (BluetoothPrinter.this.dataLock) {
                if (complete) {
                    this.setPriority(1);
                }

                this.complete = complete;
                DebugLog.log("SendThread", "SendThread::setmComplete", 2, "mComplete = " + this.complete);
            }
        }

        public ErrorCodeException getError() {
            return this.error;
        }

        public int getSentCount() {
            return this.sentCount;
        }

        public boolean isComplete() {
            synchronized (BluetoothPrinter.this.dataLock) {
                return this.complete;
            }
        }

        /**
         * All fields are set under dataLock and complete is cleared last, so the loop never sees
         * an incomplete transfer with stale data or counts.
         */
        public void startSend(byte[] data, int offset, int length) {
            synchronized (BluetoothPrinter.this.dataLock) {
                DebugLog.log("SendThread", "startSend", 2, "size=" + length);
                this.setPriority(5);
                this.data = data;
                this.offset = offset;
                this.length = length;
                this.error = null;
                this.sentCount = 0;
                this.complete = false;
            }
        }

        @Override
        public void run() {

            DebugLog.trace("SendThread", "run", 0);
            // Idles with 1 ms sleeps while complete and finishes the transfer once sentCount
            // reaches length.
            while (BluetoothPrinter.this.running) {
                if (this.isComplete()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                    }
                } else if (this.sentCount >= this.length) {
                    this.setComplete(true);
                } else {
                    // For 3000 bytes the loop writes 1320, 1320 and then 360, flushing after each
                    // chunk.
                    int sendSize = this.length - this.sentCount;
                    if (sendSize > 1320) {
                        sendSize = 1320;
                    }

                    try {
                        DebugLog.log("SendThread", "run", 2, "write");
                        // Reads the enclosing outputStream field at each write, so a stream
                        // replaced by a reconnect is used for the next chunk.
                        outputStream.write(this.data, this.offset + this.sentCount, sendSize);
                        DebugLog.log("SendThread", "run", 2, "write sendSize=" + sendSize);
                        outputStream.flush();
                        DebugLog.log("SendThread", "run", 2, "flush end");
                        this.sentCount += sendSize;
                        DebugLog.log("SendThread", "run", 2, "sendTotalSize=" + this.sentCount);
                    } catch (Exception e) {
                        DebugLog.log("SendThread", "run", 2, "Send data failed.\n" + e.getMessage());
                        // A failed write releases the whole link and records -12; sentCount keeps
                        // the bytes written before the failure.
                        BluetoothPrinter.this.resetConnection();
                        this.error = new ErrorCodeException(-12, "Port closed.");
                        this.setComplete(true);
                    }
                }
            }

        }
    }

    /**
     * Polls the input stream every 50 ms while enabled, and closes and rebuilds the link when it
     * is offline or the enabled flag is set. setEnabled(false) uses a handshake on a second lock
     * to wait until this thread has finished its current pass.
     */
    private class MonitorThread extends Thread {
        private final Object mLockmEnabled = new Object();
        private long mLastPolledTime;
        private final Object mLock = new Object();
        private byte[] mReceivedData = null;
        private boolean mEnabled = false;
        /**
         * Set by setEnabled(false); while it is true, run keeps notifying the second lock until
         * the disabling thread wakes and clears it.
         */
        private boolean mWaitingForRemainingTaskEnd = false;
        private final Object mLockToWaitFormWaitForRemainingTaskEnd = new Object();

        /**
         * Enabling wakes a parked run loop at once. Disabling waits up to five seconds for run to
         * reach the top of its loop; mLockmEnabled is released before the second lock is taken, so
         * the two locks are never nested in the reverse of run's order.
         */
        private void setEnabled(boolean enabled) {
            DebugLog.trace("BluetoothManager", "setmEnabled", 0);
            synchronized (this.mLockmEnabled) {
                DebugLog.trace("BluetoothManager", "mLockmEnabled", 0);
                // Repeating the current value returns at once, so disabling an already disabled
                // monitor does not wait.
                if (this.mEnabled == enabled) {
                    return;
                }

                this.mEnabled = enabled;
                if (enabled) {
                    try {
                        DebugLog.trace("BluetoothManager", "mLockmEnabled.notify()", 2);
                        this.mLockmEnabled.notify();
                    } catch (Exception e) {
                        ;
                    }

                    DebugLog.trace("BluetoothManager", "mLockmEnabled", 1);
                    return;
                }

                // Setting this before releasing mLockmEnabled makes run's next pass start
                // notifying the second lock.
                this.mWaitingForRemainingTaskEnd = true;
                DebugLog.trace("BluetoothManager", "mLockmEnabled", 1);
            }

            // run notifies repeatedly while the flag stays set, so a notify sent before this wait
            // starts is followed by another one.
            synchronized (this.mLockToWaitFormWaitForRemainingTaskEnd) {
                DebugLog.trace("BluetoothManager", "mLockToWaitFormWaitForRemainingTaskEnd", 0);

                try {
                    DebugLog.trace("BluetoothManager", "mLockToWaitFormWaitForRemainingTaskEnd.wait()", 2);
                    // The flag is cleared after the wait ends whether it was notified or timed
                    // out.
                    this.mLockToWaitFormWaitForRemainingTaskEnd.wait(5000L);
                    this.mWaitingForRemainingTaskEnd = false;
                } catch (InterruptedException e) {
                    DebugLog.log("BluetoothManager", "run", 2, "Failed to wait. " + e.getMessage());
                }

                DebugLog.trace("BluetoothManager", "mLockToWaitFormWaitForRemainingTaskEnd", 1);
            }

            DebugLog.trace("BluetoothManager", "setmEnabled", 1);
        }

        /**
         * Sleeps out the rest of the cycle since mLastPolledTime: with a 50 ms cycle and 20 ms
         * elapsed it sleeps 30 ms. Zero or negative elapsed time, or time past the cycle, gives no
         * sleep.
         */
        private void waitPollingCycle(int pollingCycleTime) {
            long elapsed = (new Date()).getTime() - this.mLastPolledTime;
            // A clock that moved backwards makes elapsed negative, which this range skips instead
            // of sleeping for longer than the cycle.
            if (0L < elapsed && elapsed < (long) pollingCycleTime) {
                try {
                    DebugLog.log("BluetoothManager", "run", 2, "wait polling cycle start. ");
                    Thread.sleep(pollingCycleTime - (int) elapsed);
                    DebugLog.log("BluetoothManager", "run", 2, "wait polling cycle end. ");
                } catch (InterruptedException e) {
                    DebugLog.log("BluetoothManager", "run", 2, "Failed to wait. " + e.getMessage());
                }
            }

        }

        public boolean isEnabled() {
            synchronized (this.mLockmEnabled) {
                DebugLog.log("BluetoothManager", "run", 2, "Monitoring thread is " + (this.mEnabled ? "enabled." : "disabled."));
                return this.mEnabled;
            }
        }

        /**
         * Each pass answers any pending disable handshake, parks while disabled, reconnects if
         * needed, and then reads what is available. Every check of running returns from the
         * thread, so disconnect can join it.
         */
        @Override
        public void run() {
            while (BluetoothPrinter.this.running) {
                // Repeats the notify until setEnabled clears the flag, covering a notify that
                // comes before the disabling thread waits.
                while (this.mWaitingForRemainingTaskEnd) {
                    try {
                        synchronized (this.mLockToWaitFormWaitForRemainingTaskEnd) {
                            DebugLog.trace("BluetoothManager", "mLockToWaitFormWaitForRemainingTaskEnd", 0);
                            DebugLog.trace("BluetoothManager", "mLockToWaitFormWaitForRemainingTaskEnd.notify", 2);
                            this.mLockToWaitFormWaitForRemainingTaskEnd.notify();
                            DebugLog.trace("BluetoothManager", "mLockToWaitFormWaitForRemainingTaskEnd", 1);
                        }
                    } catch (Exception e) {
                        if (!BluetoothPrinter.this.running) {
                            return;
                        }

                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                // Before parking, it notifies the second lock so that a disabling thread waiting
                // there is released.
                synchronized (this.mLockmEnabled) {
                    while (!this.mEnabled) {
                        try {
                            synchronized (this.mLockToWaitFormWaitForRemainingTaskEnd) {
                                DebugLog.trace("BluetoothManager", "mLockToWaitFormWaitForRemainingTaskEnd", 0);

                                try {
                                    DebugLog.trace("BluetoothManager", "mLockToWaitFormWaitForRemainingTaskEnd.notify", 2);
                                    this.mLockToWaitFormWaitForRemainingTaskEnd.notify();
                                } catch (Exception e) {
                                    DebugLog.log("BluetoothManager", "run", 2, "mLockToWaitFormWaitForRemainingTaskEnd.notify failed. " + e.getMessage());
                                }

                                DebugLog.trace("BluetoothManager", "mLockToWaitFormWaitForRemainingTaskEnd", 1);
                            }

                            DebugLog.trace("BluetoothManager", "mLockmEnabled.wait()", 2);
                            // Woken by setEnabled(true), including the one disconnect sends; the
                            // running check after waking lets shutdown end the thread.
                            this.mLockmEnabled.wait();
                            if (!BluetoothPrinter.this.running) {
                                return;
                            }
                        } catch (InterruptedException e) {
                            DebugLog.log("BluetoothManager", "run", 2, "Wait failed. " + e.getMessage());
                        }
                    }
                }

                // The timestamp is taken after parking, so the cycle waits below count from the
                // start of this active pass.
                this.mLastPolledTime = (new Date()).getTime();
                if (!BluetoothPrinter.this.running) {
                    return;
                }

                boolean isOnline;
                synchronized (BluetoothPrinter.STATUS_LOCK) {
                    isOnline = BluetoothPrinter.this.online;
                }

                // The inherited enabled flag, set by setSpeed, forces the same teardown and
                // reconnect as an offline link.
                if (!isOnline || BluetoothPrinter.this.isEnabled()) {
                    synchronized (ManagerBase.staticLock) {
                        try {
                            // The closes and stopIo share one try, so the first failure, such as a
                            // null socket, skips the rest of them.
                            BluetoothPrinter.this.socket.close();
                            BluetoothPrinter.this.inputStream.close();
                            BluetoothPrinter.this.outputStream.close();
                            BluetoothPrinter.this.stopIo(BluetoothPrinter.this.statusEnabled);
                        } catch (Exception e) {
                            DebugLog.log("BluetoothManager", "run", 2, "Close failed. " + e.getMessage());
                        }

                        // Spaces reconnect attempts about one second apart, counted from the start
                        // of this pass.
                        this.waitPollingCycle(1000);
                        try {
                            // The socket is rebuilt from the saved address, secure flag and uuid,
                            // unless waiting is set.
                            if (!BluetoothPrinter.this.waiting) {
                                DebugLog.log("BluetoothManager", "run", 2, "getRemoteDevice:" + BluetoothPrinter.this.address + " start.");
                                BluetoothDevice device = BluetoothPrinter.this.bluetoothAdapter.getRemoteDevice(BluetoothPrinter.this.address);
                                DebugLog.log("BluetoothManager", "run", 2, "getRemoteDevice:" + BluetoothPrinter.this.address + " end.");
                                DebugLog.log("BluetoothManager", "run", 2, "createSocket start.");
                                // The online flag is not set on this path; it becomes true again
                                // through the ACL_CONNECTED broadcast, and until then each pass
                                // repeats this branch.
                                if (!BluetoothPrinter.this.secure) {
                                    BluetoothPrinter.this.socket = device.createInsecureRfcommSocketToServiceRecord(BluetoothPrinter.this.uuid);
                                } else {
                                    BluetoothPrinter.this.socket = device.createRfcommSocketToServiceRecord(BluetoothPrinter.this.uuid);
                                }

                                DebugLog.log("BluetoothManager", "run", 2, "createSoccket end.");
                                // Discovery is cancelled before connecting, as on the first
                                // connect.
                                BluetoothPrinter.this.bluetoothAdapter.cancelDiscovery();
                                DebugLog.log("BluetoothManager", "run", 2, "socket.connect start.");
                                BluetoothPrinter.this.socket.connect();
                                DebugLog.log("BluetoothManager", "run", 2, "socket.connect end.");
                                BluetoothPrinter.this.inputStream = BluetoothPrinter.this.socket.getInputStream();
                                BluetoothPrinter.this.outputStream = BluetoothPrinter.this.socket.getOutputStream();
                                DebugLog.log("BluetoothManager", "run", 2, "Input stream and output stream gotten.");

                                try {
                                    byte[] data = new byte[]{29, 97, -1, 18, 83, 1};
                                    // Sent through the normal writeData path with a 2000 ms
                                    // timeout; a failure is printed and does not stop the
                                    // reconnect.
                                    BluetoothPrinter.this.writeData(6, data, 2000);
                                } catch (ErrorCodeException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (!BluetoothPrinter.this.running) {
                                return;
                            }

                            // Wakes setSpeed only when it is waiting, and clears the flag so a
                            // later pass does not notify again.
                            synchronized (BluetoothPrinter.RECONNECT_LOCK) {
                                if (BluetoothPrinter.this.reconnecting) {
                                    BluetoothPrinter.RECONNECT_LOCK.notify();
                                }

                                BluetoothPrinter.this.reconnecting = false;
                            }

                            // Clearing the enabled flag ends the reconnect that setSpeed
                            // requested, so the next pass reconnects only if the link is offline.
                            if (BluetoothPrinter.this.isEnabled()) {
                                BluetoothPrinter.this.setEnabled(false);
                            }
                        } catch (IOException | SecurityException e) {
                            DebugLog.log("BluetoothManager", "run", 2, "Connection failed. " + e.getMessage());
                        } finally {
                            // Ends the thread after shutdown, whatever the reconnect attempt did.
                            if (!BluetoothPrinter.this.running) {
                                return;
                            }
                        }
                    }
                }

                // The read path runs on every pass, including right after a reconnect.
                try {
                    int available = 0;
                    if (BluetoothPrinter.this.inputStream != null) {
                        available = BluetoothPrinter.this.inputStream.available();
                        DebugLog.log("BluetoothManager", "run", 2, "size = " + available);
                    }

                    // The continue still runs the finally block, so an idle pass also waits out
                    // its 50 ms cycle.
                    if (available <= 0) {
                        continue;
                    }

                    synchronized (this.mLock) {
                        // Reads at most 65536 bytes per pass; the remainder is picked up on later
                        // passes.
                        if (available >= 65536) {
                            available = 65536;
                        }

                        this.mReceivedData = new byte[available];
                        DebugLog.log("BluetoothManager", "run", 2, "Start to read.");
                        int readSize = BluetoothPrinter.this.inputStream.read(this.mReceivedData);
                        // A short read trims the buffer to the bytes received, and a read of -1
                        // gives an empty array.
                        if (readSize < available) {
                            this.mReceivedData = Arrays.copyOf(this.mReceivedData, Math.max(readSize, 0));
                        }
                        DebugLog.log("BluetoothManager", "run", 2, "Success to read.");
                        // The bytes reach the ring buffer before the status and callback threads
                        // are woken, so they find the data when they run.
                        BluetoothPrinter.this.ringBuffer.write(this.mReceivedData);
                        if (BluetoothPrinter.this.statusThread != null) {
                            BluetoothPrinter.this.statusThread.wake();
                        }

                        if (BluetoothPrinter.this.callbackThread != null) {
                            BluetoothPrinter.this.callbackThread.wake();
                        }

                        if (this.mReceivedData != null) {
                            for(int i = 0; i < this.mReceivedData.length; ++i) {
                                // With status handling off, each byte with its top bit set is
                                // taken as a status: 0x10 is skipped, and 0x90 gives 144.
                                if (!BluetoothPrinter.this.statusEnabled) {
                                    byte statusByte = this.mReceivedData[i];
                                    if ((statusByte & 128) == 128) {
                                        int status = statusByte & 255;

                                        synchronized (ManagerBase.statusLock) {
                                            if (BluetoothPrinter.this.statusThread != null) {
                                                // Only a change is reported: a second 144 after 144
                                                // leaves the value and the listeners alone.
                                                if (BluetoothPrinter.this.statusThread.getValue() != status) {
                                                    BluetoothPrinter.this.statusThread.setValue(status);
                                                    DebugLog.log("BluetoothManager", "onStatusChanged", 0, String.format("CurrentStatus:0x%08X", BluetoothPrinter.this.statusThread.getValue()));
                                                    BluetoothPrinter.this.statusThread.updateState(0, BluetoothPrinter.this.statusThread.getValue());
                                                    DebugLog.trace("BluetoothManager", "onStatusChanged", 1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLog.log("BluetoothManager", "run", 2, "Receive data failed.\n" + e.getMessage());
                } finally {
                    // Spaces polls 50 ms apart even when the read threw.
                    this.waitPollingCycle(50);
                }
            }
        }
    }
}
