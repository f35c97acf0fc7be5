/*
 * Enumerates the customer display drivers and exposes each one through the DeviceDriverInfo
 * interface. Each constant fixes a code, a label string resource, a driver implementation class, a
 * selectable flag, whether an address is needed, the dialog class used to pick that address, an
 * asset image path and an availability check, and the constructor only stores them. The accessors
 * map these fields onto interface method names that differ from the field names: getDriverName
 * yields the image path, getAddressLabel the code and isReadable the selectable flag. Labels are
 * resolved on each call, while the other values are fixed per constant.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.brideto.cashbox.model.devices.printer.AddressSelectionDialog_PrinterSiiBluetooth;
import com.brideto.cashbox.model.devices.printer.AddressSelectionDialog_PrinterSiiNetwork;
import com.brideto.cashbox.model.devices.printer.AddressSelectionDialog_PrinterSiiUsb;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_BluetoothDeviceList;
import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_UsbDeviceList;
import com.brideto.devicedriverlib.drivers.DeviceDriverInfo;

import app.devices.printing.ContextManager;
import app.util.BooleanCheck;

public enum CustomerDisplayDriverType implements DeviceDriverInfo {
    /**
     * Placeholder entry backed by the dummy driver, with an empty code and image, no address and
     * no dialog class.
     */
    NONE("",
            R.string.lbl_noValue,
            CustomerDisplayDriverDummy.class,
            true,
            false,
            null,
            "",
            BooleanCheck.PRIMARY),

    /**
     * The USB and Bluetooth variants of this family share one image and differ only in code,
     * label, driver class and the device-list dialog used to choose the address.
     */
    ESCPOS_USB("CustomerDisplayEscPosUSB",
            R.string.lbl_customerDisplayEscPosUSB,
            CustomerDisplayDriverEscPosUSB.class,
            true,
            true,
            AddressSelectionDialog_UsbDeviceList.class,
            "file:///android_asset/misc/customerDisplayEscPos.jpg",
            BooleanCheck.PRIMARY),
    ESCPOS_BLUETOOTH("CustomerDisplayEscPosBluetooth",
            R.string.lbl_customerDisplayEscPosBluetooth,
            CustomerDisplayDriverEscPosBluetooth.class,
            true,
            true,
            AddressSelectionDialog_BluetoothDeviceList.class,
            "file:///android_asset/misc/customerDisplayEscPos.jpg",
            BooleanCheck.PRIMARY),

    /**
     * Same pairing as the ESC/POS entries: the USB and Bluetooth variants share an image and pick
     * their address from the matching device-list dialog.
     */
    STAR_USB("CustomerDisplayStarUSB",
            R.string.lbl_customerDisplayStarUSB,
            CustomerDisplayDriverStarUSB.class,
            true,
            true,
            AddressSelectionDialog_UsbDeviceList.class,
            "file:///android_asset/misc/customerDisplayMPop.jpg",
            BooleanCheck.PRIMARY),
    STAR_BLUETOOTH("CustomerDisplayStarBluetooth",
            R.string.lbl_customerDisplayStarBluetooth,
            CustomerDisplayDriverStarBluetooth.class,
            true,
            true,
            AddressSelectionDialog_BluetoothDeviceList.class,
            "file:///android_asset/misc/customerDisplayMPop.jpg",
            BooleanCheck.PRIMARY),

    /**
     * This entry and ANDROID_NETWORK are the only constants with selectable set to false, so
     * isReadable returns false only for these two.
     */
    ANDROID_BLUETOOTH("CustomerDisplayAndroidBluetooth",
            R.string.lbl_customerDisplayAndroidBluetooth,
            CustomerDisplayDriverAndroidBluetooth.class,
            false,
            true,
            AddressSelectionDialog_BluetoothDeviceList.class,
            "",
            BooleanCheck.PRIMARY),
    /**
     * Requires an address but uses its own address finder dialog from this package instead of a
     * generic USB or Bluetooth device list.
     */
    ANDROID_NETWORK("CustomerDisplayAndroidNetwork",
            R.string.lbl_customerDisplayAndroidNetwork,
            CustomerDisplayDriverAndroidNetwork.class,
            false,
            true,
            CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.class,
            "",
            BooleanCheck.PRIMARY),

    /**
     * Needs no address, so there is no dialog class. CustomerDisplayDriverHdmi.class is also used
     * by NATIVE_HPENGAGE and NATIVE_SUNMI2, so getDriverClass alone cannot tell these three apart,
     * but their codes differ.
     */
    HDMI("CustomerDisplayHdmi",
            R.string.lbl_customerDisplayHdmi,
            CustomerDisplayDriverHdmi.class,
            true,
            false,
            null,
            "",
            BooleanCheck.PRIMARY),

    /**
     * Needs no address and has no image, so getSettingsClass returns null and getDriverName
     * returns an empty string for it.
     */
    TEXT2SPEECH("CustomerDisplaySpeak",
            R.string.lbl_customerDisplayText2Speech,
            CustomerDisplayDriverTextToSpeech.class,
            true,
            false,
            null,
            "",
            BooleanCheck.PRIMARY),
    /**
     * One of the few native entries that requires an address; it reuses the generic USB
     * device-list dialog.
     */
    NATIVE_H14("CustomerDisplayNativeH14",
            R.string.lbl_customerDisplayNativeH14,
            CustomerDisplayDriverNativeH14.class,
            true,
            true,
            AddressSelectionDialog_UsbDeviceList.class,
            "file:///android_asset/misc/customerDisplayH14.jpg",
            BooleanCheck.PRIMARY),
    /**
     * This type and NATIVE_TS7003 use BooleanCheck.PRIMARY for availability. Every other type uses
     * BooleanCheck.PRIMARY.
     */
    NATIVE_A1088("CustomerDisplayNativeA1088",
            R.string.lbl_customerDisplayNativeA1088,
            CustomerDisplayDriverNativeA1088.class,
            true,
            true,
            null,
            "file:///android_asset/misc/customerDisplayA1088.jpg",
            BooleanCheck.PRIMARY),
    /**
     * From this entry through NATIVE_SIIDSPA01, every native constant needs no address and carries
     * a null dialog class.
     */
    NATIVE_CHD6800("CustomerDisplayNativeCHD6800",
            R.string.lbl_customerDisplayNativeCHD6800,
            CustomerDisplayDriverNativeCHD6800.class,
            true,
            false,
            null,
            "file:///android_asset/misc/customerDisplayCHD6800.jpg",
            BooleanCheck.PRIMARY),
    NATIVE_TS7003("CustomerDisplayNativeTS7003",
            R.string.lbl_customerDisplayNativeTS7003,
            CustomerDisplayDriverNativeTS7003.class,
            true,
            false,
            null,
            "file:///android_asset/misc/customerDisplayTS7003.jpg",
            BooleanCheck.PRIMARY),
    NATIVE_POSLAB("CustomerDisplayNativePoslab",
            R.string.lbl_customerDisplayNativePoslab,
            CustomerDisplayDriverNativePoslab.class,
            true,
            false,
            null,
            "file:///android_asset/misc/customerDisplayPoslab.jpg",
            BooleanCheck.PRIMARY),
    NATIVE_RK3188("CustomerDisplayNativeRK3188",
            R.string.lbl_customerDisplayNativeRK3188,
            CustomerDisplayDriverNativeRK3188.class,
            true,
            false,
            null,
            "file:///android_asset/misc/customerDisplayRK3188.jpg",
            BooleanCheck.PRIMARY),
    NATIVE_SUNMI_T1("CustomerDisplayNativeSunmiT1",
            R.string.lbl_customerDisplayNativeSunmiT1,
            CustomerDisplayDriverNativeSunmiT1.class,
            true,
            false,
            null,
            "file:///android_asset/misc/customerDisplaySunmiT1.jpg",
            BooleanCheck.PRIMARY),
    NATIVE_SUNMI_T1MINI("CustomerDisplayNativeSunmiT1Mini",
            R.string.lbl_customerDisplayNativeSunmiT1Mini,
            CustomerDisplayDriverNativeSunmiT1Mini.class,
            true,
            false,
            null,
            "file:///android_asset/misc/customerDisplaySunmiT1Mini.jpg",
            BooleanCheck.PRIMARY),
    /**
     * Shares the HDMI driver class, yet its code differs from both HDMI's and NATIVE_SUNMI2's.
     */
    NATIVE_HPENGAGE("CustomerDisplayNativeHdmi",
            R.string.lbl_customerDisplayNativeHPEngage,
            CustomerDisplayDriverHdmi.class,
            true,
            false,
            null,
            "file:///android_asset/misc/customerDisplayHPEngage.jpg",
            BooleanCheck.PRIMARY),
    /**
     * Another constant backed by CustomerDisplayDriverHdmi.class; only its code, label and image
     * distinguish it.
     */
    NATIVE_SUNMI2("CustomerDisplayNativeSunmi2",
            R.string.lbl_customerDisplayNativeSunmi2,
            CustomerDisplayDriverHdmi.class,
            true,
            false,
            null,
            "file:///android_asset/misc/customerDisplaySunmiS2.jpg",
            BooleanCheck.PRIMARY),
    NATIVE_IMIN_D1("CustomerDisplayNativeIminD1",
            R.string.lbl_customerDisplayNativeIminD1,
            CustomerDisplayDriverNativeIminD1.class,
            true,
            false,
            null,
            "file:///android_asset/misc/customerDisplayIminD1.jpg",
            BooleanCheck.PRIMARY),
    /**
     * Has an empty image path, so getDriverName returns an empty string for it.
     */
    NATIVE_SIIDSPA01("CustomerDisplayNativeSiiDspA01",
            R.string.lbl_customerDisplayNativeSiiDspA01,
            CustomerDisplayDriverNativeSiiDspA01.class,
            true,
            false,
            null,
            "",
            BooleanCheck.PRIMARY),
    /**
     * The three printer-backed entries require an address chosen through dialog classes imported
     * from the printer package, one each for Bluetooth, USB and network.
     */
    NATIVE_SIIPRINTER_BT("CustomerDisplayNativeSiiPrinterBt",
            R.string.lbl_customerDisplayNativeSiiPrinterBluetooth,
            CustomerDisplayDriverNativeSiiPrinterBluetooth.class,
            true,
            true,
            AddressSelectionDialog_PrinterSiiBluetooth.class,
            "",
            BooleanCheck.PRIMARY),
    NATIVE_SIIPRINTER_USB("CustomerDisplayNativeSiiPrinterUsb",
            R.string.lbl_customerDisplayNativeSiiPrinterUsb,
            CustomerDisplayDriverNativeSiiPrinterUsb.class,
            true,
            true,
            AddressSelectionDialog_PrinterSiiUsb.class,
            "",
            BooleanCheck.PRIMARY),
    NATIVE_SIIPRINTER_NETWORK("CustomerDisplayNativeSiiPrinterNetwork",
            R.string.lbl_customerDisplayNativeSiiPrinterNetwork,
            CustomerDisplayDriverNativeSiiPrinterNetwork.class,
            true,
            true,
            AddressSelectionDialog_PrinterSiiNetwork.class,
            "",
            BooleanCheck.PRIMARY),
    /**
     * Final constant: it needs no address, has no dialog class and has an empty image path.
     */
    NATIVE_SUNMI_D3_MINI("CustomerDisplayDriverNativeSunmiD3Mini",
            R.string.lbl_customerDisplayNativeSunmiD3Mini,
            CustomerDisplayDriverNativeSunmiD3Mini.class,
            true,
            false,
            null,
            "",
            BooleanCheck.PRIMARY),
    ;

    /**
     * Returned by getAddressLabel. It is empty only for NONE, and NATIVE_HPENGAGE and HDMI keep
     * distinct values even though they share a driver class.
     */
    private final String code;
    /**
     * Android string resource id, looked up through ContextManager each time getDescription is
     * called.
     */
    private final int labelResId;
    /**
     * Raw Class of the driver implementation. It is not unique across constants, since three
     * constants point at the same HDMI driver.
     */
    private final Class driverClass;
    /**
     * Exposed through isReadable. It is false only for ANDROID_BLUETOOTH and ANDROID_NETWORK.
     */
    private final boolean selectable;
    /**
     * Exposed through requiresAddress. NATIVE_A1088 sets it to true while passing a null dialog
     * class.
     */
    private final boolean addressRequired;
    /**
     * Dialog class returned by getSettingsClass. It is null for every constant that passes no
     * dialog, so callers must handle null.
     */
    private final Class addressDialogClass;
    /**
     * Asset image path returned by getDriverName. Several constants leave it empty.
     */
    private final String imageUrl;
    /**
     * Check run on every isAvailable call. Every constant passes BooleanCheck.PRIMARY, so all
     * types share the same availability result.
     */
    private final BooleanCheck capabilities;

    /**
     * Stores each argument unchanged. The parameter addressSelectionDialogClass is kept in the
     * field addressDialogClass.
     */
    CustomerDisplayDriverType(String code,
                              int labelResId,
                              Class driverClass,
                              boolean selectable,
                              boolean addressRequired,
                              Class addressSelectionDialogClass,
                              String imageUrl,
                              BooleanCheck capabilities) {
        this.code = code;
        this.labelResId = labelResId;
        this.driverClass = driverClass;
        this.selectable = selectable;
        this.addressRequired = addressRequired;
        this.addressDialogClass = addressSelectionDialogClass;
        this.imageUrl = imageUrl;
        this.capabilities = capabilities;
    }

    /**
     * Runs capabilities.check() anew on each call instead of caching a value.
     */
    @Override
    public boolean isAvailable() {
        return capabilities.check();
    }

    /**
     * Reports the selectable flag, so it returns false only for the two Android network and
     * Bluetooth types.
     */
    @Override
    public boolean isReadable() {
        return selectable;
    }

    /**
     * Returns the image path, not the code or the driver class, and may return an empty string.
     */
    @Override
    public String getDriverName() {
        return imageUrl;
    }

    /**
     * Returns null for every constant, so callers must handle the absence of a config class.
     */
    @Override
    public Class getConfigClass() {
        return null;
    }

    /**
     * Returns the address dialog class, which is null for any constant constructed without one,
     * including NATIVE_A1088 even though it requires an address.
     */
    @Override
    public Class getSettingsClass() {
        return addressDialogClass;
    }

    /**
     * Resolves the label through ContextManager on each call, so the text follows whatever context
     * that manager currently provides.
     */
    @Override
    public String getDescription() {
        return ContextManager.getString(labelResId);
    }

    @Override
    public boolean requiresAddress() {
        return addressRequired;
    }

    /**
     * Returns the code string, for example "CustomerDisplayHdmi" for HDMI and an empty string for
     * NONE.
     */
    @Override
    public String getAddressLabel() {
        return code;
    }

    @Override
    public Class getDriverClass() {
        return driverClass;
    }

}
