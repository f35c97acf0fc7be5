/*
 * Lists the selectable NFC sensor drivers and describes each one through DeviceDriverInfo. Each
 * constant binds a type name, a description string resource, a driver class, two flags, an address
 * hint, an optional settings class and an availability check. NfcSensorDriverFactory matches a
 * configured type name against getAddressLabel and falls back to NONE, whose name is empty.
 * Getters map to fields as follows: getDriverName returns deviceAddressHint, requiresAddress
 * returns localAccess, getSettingsClass returns configClass and isReadable returns selectable,
 * while getConfigClass returns null.
 */
package com.brideto.devicedriverlib.nfcsensor;

import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_UsbDeviceList;
import com.brideto.devicedriverlib.drivers.DeviceDriverInfo;

import app.util.BooleanCheck;

import app.core.AppContext;
import resources.StringResources;

public enum NfcSensorType implements DeviceDriverInfo {
    NONE("",
        StringResources.DESCRIPTION_NONE,
        NfcSensorDriver_Dummy.class,
        true,
        false,
        "",
        null,
        BooleanCheck.PRIMARY
    ),
    /**
     * The only constant with localAccess true, so the only one for which requiresAddress is true,
     * and the only one with a settings class.
     */
    NFC_ACS_USB("NfcAcsUSB",
            StringResources.DESCRIPTION_NFC_ACS_USB,
            NfcSensorDriver_USBAcs.class,
            true,
            true,
            "",
            AddressSelectionDialog_UsbDeviceList.class,
            BooleanCheck.PRIMARY
    ),
    NFC_NATIVE("NfcNative",
        StringResources.DESCRIPTION_NFC_NATIVE,
        NfcSensorDriver_Native.class,
        true,
            false,
        "",
        null,
        BooleanCheck.TERTIARY
    );

    private final String typeName;
    private final int descriptionResId;
    private final Class driverClass;
    private final boolean selectable;
    private final boolean localAccess;
    private final String deviceAddressHint;
    private final Class configClass;
    private final BooleanCheck availability;

    NfcSensorType(String typeName, int descriptionResId, Class driverClass, boolean selectable, boolean localAccess, String deviceAddressHint, Class configClass, BooleanCheck availability) {
        this.typeName = typeName;
        this.descriptionResId = descriptionResId;
        this.driverClass = driverClass;
        this.selectable = selectable;
        this.localAccess = localAccess;
        this.deviceAddressHint = deviceAddressHint;
        this.configClass = configClass;
        this.availability = availability;
    }

    @Override
    public boolean isAvailable() {
        return availability.check();
    }

    @Override
    public boolean isReadable() {
        return selectable;
    }

    @Override
    public String getDriverName() {
        return deviceAddressHint;
    }

    @Override
    public Class getConfigClass() {
        return null;
    }

    @Override
    public Class getSettingsClass() {
        return configClass;
    }


    @Override
    public String getDescription() {
        // Resolves the string resource through the application context on each call rather than
        // storing text in the enum.
        return AppContext.getInstance().getContext().getString(descriptionResId);
    }

    @Override
    public boolean requiresAddress() {
        return localAccess;
    }

    @Override
    public String getAddressLabel() {
        return typeName;
    }

    @Override
    public Class getDriverClass() {
        return driverClass;
    }

}
