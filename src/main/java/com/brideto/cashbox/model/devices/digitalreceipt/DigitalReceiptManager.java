/*
 * Singleton facade that forwards every DigitalReceiptProvider call to the driver chosen by the
 * current settings. Each forwarded call re-reads the driver type setting and the license edition.
 * It then fetches the buffered driver for that type and its stored data, and swaps it into an
 * atomic reference. When the fetched driver differs from the previous one, the previous driver is
 * shut down. Errors while fetching fall back to the NONE driver, and shutdown clears the reference
 * and stops whatever driver was active.
 */
package com.brideto.cashbox.model.devices.digitalreceipt;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;

import app.core.AppLog;

import java.util.concurrent.atomic.AtomicReference;

public class DigitalReceiptManager implements DigitalReceiptProvider {
    /**
     * getAndSet hands each replaced driver to only one caller, so racing calls don't both shut it
     * down.
     */
    private final AtomicReference<DigitalReceiptProvider> activeDriver = new AtomicReference<>(null);

    public static String getTypeKey() {
        return getDriverType().getAddressLabel();
    }

    private static DigitalReceiptType getDriverType() {
        String typeLabel = Setting.DIGITAL_RECEIPT_DRIVER_TYPE.getValue();
        DigitalReceiptType type = DigitalReceiptType.NONE;
        // For example, a stored "digitalReceiptAnybill" with an edition level of 1 yields NONE,
        // and an unknown label with level 2 also yields NONE through fromKey.
        if (typeLabel != null && LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
            type = DigitalReceiptType.fromKey(typeLabel);
        }
        return type;
    }

    private DigitalReceiptProvider getDriver () {
        DigitalReceiptType driverType = getDriverType();
        try {
            // The stored driver data is passed along with the type; the equality check below
            // decides whether this replaces another driver.
            DigitalReceiptProvider newDriver = (DigitalReceiptProvider) DeviceDriver.getBufferedInstance(driverType, Setting.DIGITAL_RECEIPT_DRIVER_DATA.getValue());
            DigitalReceiptProvider oldDriver = activeDriver.getAndSet(newDriver);
            // When the settings still give the same instance, it stays running; only a replaced
            // driver is shut down.
            if (!newDriver.equals(oldDriver) && oldDriver != null) {
                ((DeviceDriver) oldDriver).shutdown();
            }
            return newDriver;
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Error getting digital receipt driver '" + driverType.getAddressLabel() + "'. " + (e.getClass()) + " " + e.getMessage());
        }
        // Reached only after an exception; this fallback is not put into activeDriver.
        return (DigitalReceiptProvider) DeviceDriver.getBufferedInstance(DigitalReceiptType.NONE, "");
    }

    public static DigitalReceiptManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public static boolean isEnabled() {
        DigitalReceiptType type = getDriverType();
        // Requires both a non-NONE type, which needs edition level 2, and the type's availability
        // check.
        return type != DigitalReceiptType.NONE && type.isAvailable();
    }

    public void shutdown() {
        try {
            // After this, the next forwarded call fetches and stores a driver again.
            DigitalReceiptProvider oldAdapter = activeDriver.getAndSet(null);
            if (oldAdapter != null) {
                ((DeviceDriver) oldAdapter).shutdown();
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "DigitalReceiptManager.shutdown: " + (e.getClass()) + " " + e.getMessage());
        }
    }

    /**
     * Every forwarding method resolves the driver anew, so setting changes apply from the next
     * call.
     */
    @Override public void pushReceipt(Receipt receipt, boolean printReceipt, ResultCallback resultCallback) {
        DigitalReceiptProvider driver = getDriver();
        driver.pushReceipt(receipt, printReceipt, resultCallback);
    }

    @Override public String getReceiptUrl(Receipt receipt) {
        return getDriver().getReceiptUrl(receipt);
    }

    @Override public void markReceiptAsCanceled(Receipt receipt) {
        getDriver().markReceiptAsCanceled(receipt);
    }

    @Override public void markPushedReceiptAsPrinted(Receipt receipt) {
        getDriver().markPushedReceiptAsPrinted(receipt);
    }

    @Override public void performSelfTest(ResultCallback resultCallback) {
        getDriver().performSelfTest(resultCallback);
    }

    private static abstract class InstanceHolder {
        /**
         * Created once, on the first getInstance call, because class initialization runs only
         * once.
         */
        private static final DigitalReceiptManager instance = new DigitalReceiptManager();

        public static DigitalReceiptManager getInstance() {
            return InstanceHolder.instance;
        }
    }
}
