/*
 * Enum of the supported digital-receipt backends. Each value bundles a settings key, name and
 * description resources, a logo URL, a driver class, two flags, a dialog class and an availability
 * check. It implements DeviceDriverInfo, so generic driver code can create and configure drivers
 * from it. fromKey maps a stored key back to a value. Several getters return fields under other
 * names: getDriverName gives the logo URL, getSettingsClass the dialog class, isReadable the
 * configurable flag, requiresAddress the dialog flag, getDescription the name text and getLabel
 * the description text.
 */
package com.brideto.cashbox.model.devices.digitalreceipt;

import android.content.Context;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriverInfo;

import app.util.BooleanCheck;

import app.devices.printing.ContextManager;

public enum DigitalReceiptType implements DeviceDriverInfo {
    /**
     * Uses the dummy driver and no dialog, and its availability is BooleanCheck.PRIMARY.
     */
    NONE(
            "",
            R.string.lbl_noValue, R.string.lbl_emptyDummyString, "",
            DigitalReceiptDriverDummy.class,
            true, false, null,
            BooleanCheck.PRIMARY),
    /**
     * This key is also the "type" value the anybill dialog writes and checks in its JSON.
     */
    ANYBILL(
            "digitalReceiptAnybill",
            R.string.lbl_digitalReceiptsProviderAnybill, R.string.lbl_digitalReceiptsProviderAnybillInfo, "file:///android_asset/digital_receipts/powered-by-anybill_en.png",
            DigitalReceiptDriverAnybill.class,
            true, true, DigitalReceiptDriverAnybillAddressFinderDialog.class, DigitalReceiptDriverAnybill.AVAILABILITY),
    ;

    private final String key;
    private final int nameResId;
    private final int descriptionResId;
    private final String logoUrl;
    private final Class driverClass;
    private final boolean configurable;
    private final boolean addressFinderAvailable;
    private final Class addressFinderClass;
    private final BooleanCheck availability;

    DigitalReceiptType(String key, int nameResId, int descriptionResId, String logoUrl, Class digitalReceiptDriverClass, boolean configurable, boolean addressFinderAvailable, Class addressFinderClass, BooleanCheck availability) {
        this.key = key;
        this.nameResId = nameResId;
        this.descriptionResId = descriptionResId;
        this.logoUrl = logoUrl;
        this.driverClass = digitalReceiptDriverClass;
        this.configurable = configurable;
        this.addressFinderAvailable = addressFinderAvailable;
        this.addressFinderClass = addressFinderClass;
        this.availability = availability;
    }

    /**
     * A null or unmatched key yields NONE, because equals on each value's key never matches null.
     */
    public static DigitalReceiptType fromKey(String key) {
        for (DigitalReceiptType e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }

        return DigitalReceiptType.NONE;
    }

    @Override public boolean isAvailable() {
        // The check is evaluated anew on every call, not cached.
        return availability.check();
    }

    @Override public boolean isReadable() {
        return configurable;
    }

    @Override public String getDriverName() {
        return logoUrl;
    }

    @Override public Class getConfigClass() {
        // Every value reports no config class.
        return null;
    }

    @Override public Class getSettingsClass() {
        return addressFinderClass;
    }

    @Override public String getDescription() {
        // Resolved through ContextManager, so no Context is needed, unlike getLabel.
        return ContextManager.getString(this.nameResId);
    }

    public CharSequence getLabel(Context context) {
        return context.getText(descriptionResId);
    }

    @Override public boolean requiresAddress() {
        return addressFinderAvailable;
    }

    @Override public String getAddressLabel() {
        return this.key;
    }

    @Override
    public Class getDriverClass() {
        return driverClass;
    }
}
