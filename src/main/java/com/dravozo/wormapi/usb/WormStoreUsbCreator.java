/*
 * Implements a Future that yields a WormStore for the first attached USB device that TSEConstants
 * recognizes as a TSE. If USB permission is already held, the store is built in the constructor.
 * Otherwise the object registers itself as a receiver on the application context and asks
 * UsbManager for permission, and onReceive builds the store or records a failure. wormStore,
 * exception and cancelled form the shared outcome: once any is set the future is done. The get
 * methods wait on this object's monitor until cancel or onReceive calls notifyAll.
 */
package com.dravozo.wormapi.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.dravozo.wormapi.DefaultWormStoreUsbFactory;
import com.dravozo.wormapi.WormException;
import com.dravozo.wormapi.WormStore;
import com.dravozo.wormapi.WormStoreUsbFactory;
import com.dravozo.wormapi.usb.internal.TSEConstants;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Asynchronously creates a WormStore for the first attached USB TSE,
 * requesting USB permission from the user if it is not yet granted.
 */
public class WormStoreUsbCreator extends BroadcastReceiver implements Future<WormStore> {

    public static Future<WormStore> getUSBWormStore(Context context) {
        return getUSBWormStore(context, new DefaultWormStoreUsbFactory());
    }

    public static Future<WormStore> getUSBWormStore(Context context, WormStoreUsbFactory factory) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Returns null rather than a failed future when there is no USB service or no attached
        // TSE, so callers must check for null.
        if (null == usbManager)
            return null;

        // Only the first matching device in the map's iteration order is used.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (TSEConstants.isTSEDevice(device))
                return new WormStoreUsbCreator(context, factory, usbManager, device);
        }

        return null;
    }

    /**
     * Serves as both the action of the permission intent and the receiver's filter, so only this
     * reply reaches onReceive.
     */
    public static final String USB_PERMISSION =
            "com.dravozo.wormapi.USB_PERMISSION";

    private final Context context;
    private final WormStoreUsbFactory factory;
    private UsbManager usbManager;
    private boolean cancelled = false;
    private WormStore wormStore = null;
    /**
     * Wraps the cause so the get methods can throw it unchanged.
     */
    private ExecutionException exception = null;

    private WormStoreUsbCreator(Context context, WormStoreUsbFactory factory, UsbManager usbManager, UsbDevice device) {
        this.context = context;
        this.factory = factory;
        this.usbManager = usbManager;
        // When permission is already present, the outcome is decided before the constructor
        // returns, and no receiver is registered.
        if (usbManager.hasPermission(device))
            createWormStore(device);
        else {
            PendingIntent permissionIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the intent is limited to this app's package and made FLAG_MUTABLE,
                // so the system can add the device and grant extras that onReceive reads.
                Intent intent = new Intent(USB_PERMISSION);
                intent.setPackage(context.getPackageName());
                permissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
            } else
                permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION), 0);

            IntentFilter filter = new IntentFilter(USB_PERMISSION);
            // From API 33 a runtime receiver must declare whether it is exported.
            // RECEIVER_NOT_EXPORTED means it gets no broadcasts from other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.getApplicationContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                context.getApplicationContext().registerReceiver(this, filter);
            // The receiver is registered before the request, so the reply has somewhere to go.
            usbManager.requestPermission(device, permissionIntent);
        }
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // Refuses once any outcome exists, which also avoids unregistering a receiver that the
        // already-permitted path never registered. mayInterruptIfRunning is not used.
        if (null != wormStore || null != exception || cancelled)
            return false;

        // The receiver was registered on the application context
        context.getApplicationContext().unregisterReceiver(this);
        cancelled = true;

        // Wakes threads blocked in either get method so that they throw CancellationException.
        notifyAll();

        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return null != wormStore || null != exception || cancelled;
    }

    @Override
    public WormStore get() throws InterruptedException, ExecutionException {
        WormStore result;
        synchronized (this) {
            // The loop rechecks the outcome after every wakeup, including spurious ones.
            while (null == wormStore && null == exception && !cancelled)
                wait();
            result = wormStore;
        }
        // Cancellation is checked before a stored failure.
        if (cancelled)
            throw new CancellationException();
        else if (null != exception)
            throw exception;
        else
            return result;
    }

    @Override
    public WormStore get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        WormStore result;
        synchronized (this) {
            // Start is taken once, so the remaining wait shrinks across wakeups: with a 5 s
            // timeout, a wakeup after 2 s waits at most 3 s more.
            long start = System.nanoTime();

            while (null == wormStore && null == exception && !cancelled) {
                long now = System.nanoTime() - start;
                long waitTime = unit.toNanos(timeout) - now;
                // Thrown only while no outcome has been set.
                if (waitTime < 0)
                    throw new TimeoutException();
                TimeUnit.NANOSECONDS.timedWait(this, waitTime);
            }
            result = wormStore;

            if (cancelled)
                throw new CancellationException();
            else if (null != exception)
                throw exception;
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (USB_PERMISSION.equals(action)) {
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Checks run in order: explicit denial, then a missing device extra, then a
                // recheck with UsbManager. Only when all three pass is the store built, and any
                // failure is stored for get to throw.
                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    exception = new ExecutionException(new SecurityException("Access to USB TSE denied."));
                else if (null == device)
                    exception = new ExecutionException(new WormException("Cant access USB TSE."));
                else if (!usbManager.hasPermission(device))
                    exception = new ExecutionException(new SecurityException("Access to USB TSE denied."));
                else
                    createWormStore(device);
                // Wakes waiters whatever the outcome, including when createWormStore recorded an
                // exception.
                notifyAll();
                // The receiver was registered on the application context
                if (!cancelled)
                    this.context.getApplicationContext().unregisterReceiver(this);
            }
        }
    }

    private void createWormStore(UsbDevice device) {
        try {
            // Only WormException becomes the future's failure. Other runtime exceptions propagate
            // to the constructor's caller or out of onReceive.
            wormStore = factory.createWormStoreUsb(device, usbManager);
        } catch (WormException te) {
            exception = new ExecutionException(te);
        }
    }
}
