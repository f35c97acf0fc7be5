/*
 * Lists the barcode scanner kinds that can be configured and exposes each one's driver class,
 * label and availability check through DeviceDriverInfo. BarcodeScannerFactory matches the stored
 * setting against getAddressLabel and calls isAvailable before it creates a driver. NONE and
 * BLUETOOTH_USB use BooleanCheck.PRIMARY, while NATIVE_CAMERA uses the camera driver's license and
 * hardware check.
 */
package com.brideto.cashbox.model.devices.barcodescanner;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriverInfo;

import app.util.BooleanCheck;
import app.devices.printing.ContextManager;

/**
 * Mit dieser enum-Klasse wird die Menge der für die App-Konfiguration verfügbaren Barcode-Scanner definiert.
 */

@SuppressWarnings("rawtypes")
public enum BarcodeScannerType implements DeviceDriverInfo {

    NONE("", R.string.lbl_noValue, BarcodeScannerDriverDummy.class, true, false, "", BooleanCheck.PRIMARY),
    NATIVE_CAMERA("BarcodeScannerCamera", R.string.lbl_barcodescannerDriverCamera, BarcodeScannerDriverCamera.class, true, false, "", BarcodeScannerDriverCamera.AVAILABILITY_HANDLER),
    /**
     * BLUETOOTH_USB is backed by the dummy driver, so selecting it gives a scanner whose
     * triggerScan does nothing.
     */
    BLUETOOTH_USB("BarcodeScannerBTUSB", R.string.lbl_barcodescannerDriverBTUSB, BarcodeScannerDriverDummy.class, true, false, "", BooleanCheck.PRIMARY),
    ;

    final private String typeKey;
    final private int labelResId;
    final private Class driverClass;
    final private boolean selectable;
    final private boolean external;
    final private String defaultAddress;
    final private BooleanCheck availabilityHandler;

    /**
     * The argument order matters: selectable feeds isReadable, external feeds requiresAddress,
     * defaultAddress feeds getDriverName, and typeKey feeds getAddressLabel. All three entries
     * pass external as false, so requiresAddress returns false for each of them.
     */
    BarcodeScannerType(String typeKey, int labelResId, Class driverClass, boolean selectable, boolean external, String defaultAddress, BooleanCheck availabilityHandler) {
        this.typeKey = typeKey;
        this.labelResId = labelResId;
        this.driverClass = driverClass;
        this.selectable = selectable;
        this.external = external;
        this.defaultAddress = defaultAddress;
        this.availabilityHandler = availabilityHandler;
    }

    @Override
    public boolean isAvailable() {
        return availabilityHandler.check();
    }

    @Override
    public boolean isReadable() {
        return selectable;
    }

    @Override
    public Class getConfigClass() {
        return null;
    }

    @Override
    public String getDescription() {
        return ContextManager.getString(labelResId);
    }

    @Override
    public String getDriverName() {
        return defaultAddress;
    }

    @Override
    public Class getDriverClass() {
        return driverClass;
    }

    @Override
    public Class getSettingsClass() {
        return null;
    }

    @Override
    public boolean requiresAddress() {
        return external;
    }

    @Override
    public String getAddressLabel() {
        // typeKey is the value stored in the driver-type setting, so NONE's empty key matches an
        // empty setting.
        return typeKey;
    }
}
