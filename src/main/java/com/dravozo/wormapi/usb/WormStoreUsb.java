/*
 * Builds a WormStoreInternal on a USBWormTSEReaderWriter opened for an Android UsbDevice, after
 * TSEConstants confirms the device is a TSE. Setup failures surface as WormException.
 */
package com.dravozo.wormapi.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dravozo.wormapi.WormException;
import com.dravozo.wormapi.WormStoreInternal;
import com.dravozo.wormapi.usb.internal.TSEConstants;
import com.dravozo.wormapi.usb.internal.USBWormTSEReaderWriter;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * WormStore backed by a TSE attached via USB.
 */
public class WormStoreUsb extends WormStoreInternal {
    /**
     * Kept here as well as passed to the superclass so that close can release it.
     */
    private final USBWormTSEReaderWriter readerWriter;

    private WormStoreUsb(USBWormTSEReaderWriter readerWriter) {
        super(readerWriter);
        this.readerWriter = readerWriter;
    }

    public static WormStoreUsb create(UsbDevice device, UsbManager usbManager) {
        if (!TSEConstants.isTSEDevice(device))
            throw new WormException("USB device is not a TSE.");

        // IOException keeps its own message. IllegalArgumentException from the reader-writer is
        // reported as the device not being a TSE, with the device name.
        try {
            USBWormTSEReaderWriter readerWriter = new USBWormTSEReaderWriter(device, usbManager);
            return new WormStoreUsb(readerWriter);
        } catch (IOException e) {
            throw new WormException(e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new WormException(MessageFormat.format("USB device {0} is not a TSE: {1}", device.getDeviceName(),
                    e.getMessage()));
        }
    }

    @Override
    public void close() {
        // The superclass is closed first, then the reader-writer it was built on.
        super.close();
        readerWriter.close();
    }
}
