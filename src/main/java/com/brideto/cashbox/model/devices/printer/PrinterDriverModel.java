/*
 * Catalogue of the printer drivers the app can offer. Each constant ties together a stored name
 * string, a string resource id for its label, the driver class to use, a discoverable flag, a
 * configurable flag, optional address and config dialog classes, and a BooleanCheck that decides
 * availability. Callers reach these values only through the DeviceDriverInfo getters, which expose
 * them under other names: isReadable reports the discoverable flag, requiresAddress the
 * configurable flag, getSettingsClass the address dialog and getAddressLabel the stored name. All
 * fields are final, so nothing changes after the constants are built.
 */
package com.brideto.cashbox.model.devices.printer;

import app.devices.printing.ContextManager;
import app.devices.printing.EditionFlags;
import app.util.BooleanCheck;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_BluetoothDeviceList;
import com.brideto.devicedriverlib.drivers.AddressSelectionDialog_UsbDeviceList;
import com.brideto.devicedriverlib.drivers.DeviceDriverInfo;
import com.brideto.devicedriverlib.printer.PrinterDriverBluetoothEpson;
import com.brideto.devicedriverlib.printer.PrinterDriverBluetoothStar;
import com.brideto.devicedriverlib.printer.PrinterDriverDummy;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkEpson;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPlainText;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServerStar;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_AddressFinderDialog;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkPrintServer_ConfigDialog;
import com.brideto.devicedriverlib.printer.PrinterDriverNetworkStar;
import com.brideto.devicedriverlib.printer.PrinterDriverUSBEpson;
import com.brideto.devicedriverlib.printer.PrinterDriverUSBStar;

public enum PrinterDriverModel implements DeviceDriverInfo {
    /**
     * Empty name and the dummy driver, with configurable false so no address is asked for; the
     * label comes from the lbl_noValue resource.
     */
    NONE("", R.string.lbl_noValue, PrinterDriverDummy.class, true, false,null,null,BooleanCheck.PRIMARY),

    /**
     * USB and Bluetooth entries choose their address through the matching device-list dialog
     * class, and none of them has a config dialog.
     */
    EPSON_USB(
            "PrinterEpsonTMUSB", R.string.txt_printerDriverEpsonUSB, PrinterDriverUSBEpson.class, true, true,
            AddressSelectionDialog_UsbDeviceList.class, null,BooleanCheck.PRIMARY
    ),
    /**
     * Bluetooth Epson and Bluetooth Star are the only constants whose availability comes from
     * BooleanCheck.SECONDARY; every other constant uses PRIMARY or an EditionFlags check.
     */
    BLUETOOTH_EPSON(
            "PrinterBluetoothEpson", R.string.txt_printerDriverEpsonBluetooth, PrinterDriverBluetoothEpson.class, true, true,
            AddressSelectionDialog_BluetoothDeviceList.class, null,BooleanCheck.SECONDARY
    ),
    /**
     * Requires an address (configurable true) but passes no address dialog class, so
     * getSettingsClass returns null here; the same holds for NETWORK_STAR, NETWORK_KITCHENDISPLAY
     * and NETWORK_PLAINTEXT.
     */
    NETWORK_EPSON(
            "PrinterNetworkEpson", R.string.txt_printerDriverEpsonNetwork, PrinterDriverNetworkEpson.class, true, true,
            null, null,BooleanCheck.PRIMARY
    ),

    USB_STAR(
            "PrinterUSBStar", R.string.txt_printerDriverStarUSB, PrinterDriverUSBStar.class, true, true,
            AddressSelectionDialog_UsbDeviceList.class, null,BooleanCheck.PRIMARY
    ),
    BLUETOOTH_STAR(
            "PrinterBluetoothStar", R.string.txt_printerDriverStarBluetooth, PrinterDriverBluetoothStar.class, true, true,
            AddressSelectionDialog_BluetoothDeviceList.class, null,BooleanCheck.SECONDARY
    ),
    NETWORK_STAR(
            "PrinterNetworkStar", R.string.txt_printerDriverStarNetwork, PrinterDriverNetworkStar.class, true, true,
            null, null,BooleanCheck.PRIMARY
    ),

    /**
     * The two print-server constants are the only ones with a config dialog class, and they share
     * the same address finder and config dialogs; isAvailable returns the result of
     * EditionFlags.fullEdition34Check for both.
     */
    NETWORK_PRINTSERVER(
            "PrinterNetworkPrintServer", R.string.txt_printerDriverPrintServer, PrinterDriverNetworkPrintServer.class, true, true,
            PrinterDriverNetworkPrintServer_AddressFinderDialog.class, PrinterDriverNetworkPrintServer_ConfigDialog.class,EditionFlags.fullEdition34Check
    ),
    NETWORK_PRINTSERVER_STAR(
            "PrinterNetworkPrintServerStar", R.string.txt_printerDriverPrintServerStar, PrinterDriverNetworkPrintServerStar.class, true, true,
            PrinterDriverNetworkPrintServer_AddressFinderDialog.class, PrinterDriverNetworkPrintServer_ConfigDialog.class,EditionFlags.fullEdition34Check
    ),
    /**
     * The only constant with discoverable set to false, so isReadable returns false just for this
     * entry.
     */
    NETWORK_KITCHENDISPLAY(
            "PrinterNetworkKitchenDisplay", R.string.txt_printerDriverKitchenDisplay, PrinterDriverNetworkKitchenDisplay.class, false, true,
            null, null, BooleanCheck.PRIMARY
    ),

    /**
     * Availability follows EditionFlags.professionalEdition34Check rather than the full-edition
     * check used by the print servers.
     */
    PDF(
            "PrinterPDF", R.string.txt_printerDriverPDF, PrinterDriverPDF.class, true, true,
            AddressSelectionDialog_PrinterPdf.class, null, EditionFlags.professionalEdition34Check
    ),

    /**
     * Constants with configurable false, which are the native terminals here and ANDROID_API
     * below, carry no dialog classes, so requiresAddress is false and both dialog getters return
     * null.
     */
    PRINTER_NATIVE_IMIN(
            "PrinterNativeImin", R.string.txt_printerDriverNativeImin, PrinterDriverNativeImin.class, true, false,
            null, null,BooleanCheck.PRIMARY
    ),
    PRINTER_NATIVE_A920(
            "PrinterNativeA920", R.string.txt_printerDriverNativeA920, PrinterDriverNativeA920.class, true, false,
            null, null,BooleanCheck.PRIMARY
    ),
    PRINTER_NATIVE_TS7002(
            "PrinterNativeTS7002", R.string.txt_printerDriverNativeTS7002, PrinterDriverNativeTS7002.class, true, false,
            null, null,BooleanCheck.PRIMARY
    ),
    PRINTER_NATIVE_A1088(
            "PrinterNativeA1088", R.string.txt_printerDriverNativeA1088, PrinterDriverNativeA1088.class, true, false,
            null, null,BooleanCheck.PRIMARY
    ),
    PRINTER_NATIVE_CHD6800(
            "PrinterNativeCHD6800", R.string.txt_printerDriverNativeCHD6800, PrinterDriverNativeCHD6800.class, true, false,
            null, null,BooleanCheck.PRIMARY
    ),

    PRINTER_NATIVE_H14(
            "PrinterNativeH14", R.string.txt_printerDriverNativeH14, PrinterDriverNativeH14.class, true, false,
            null, null,BooleanCheck.PRIMARY
    ),
    PRINTER_NATIVE_SUNMI_GENERIC(
            "PrinterNativeSunmiGeneric", R.string.txt_printerDriverNativeSunmiGeneric, PrinterDriverNativeSunmiGeneric.class, true, false,
            null, null,BooleanCheck.PRIMARY
    ),
    /**
     * Unlike the other native entries this one needs an address, chosen from the Bluetooth device
     * list, and its stored name "PrinterNativeV1" is not built from the constant name.
     */
    PRINTER_NATIVE_SUNMI_BLUETOOTH(
            "PrinterNativeV1", R.string.txt_printerDriverNativeBluetooth, PrinterDriverNativeBluetooth.class, true, true,
            AddressSelectionDialog_BluetoothDeviceList.class, null,BooleanCheck.PRIMARY
    ),
    PRINTER_NATIVE_SUNMI_K2(
            "PrinterNativeSunmiK2", R.string.txt_printerDriverNativeSunmiK2, PrinterDriverNativeSunmiK2.class, true, false,
            null, null,BooleanCheck.PRIMARY
    ),

    PRINTER_NATIVE_PAT110(
            "PrinterNativePAT110", R.string.txt_printerDriverNativePAT110, PrinterDriverNativePAT110.class, true, false,
            null, null,BooleanCheck.PRIMARY
    ),
    PRINTER_NATIVE_RK3188(
            "PrinterNativeRK3188", R.string.txt_printerDriverNativeRK3188, PrinterDriverNativeRK3188.class, true, false,
            null, null,BooleanCheck.PRIMARY
    ),
    PRINTER_NATIVE_HPENGAGE(
            "PrinterNativeHPEngage", R.string.txt_printerDriverNativeHPEngage, PrinterDriverHPEngageUSB.class, true, false,
            null, null,BooleanCheck.PRIMARY
    ),

    ANDROID_API(
            "PrinterAndroidAPI", R.string.txt_printerDriverAndroidAPI, PrinterDriverAndroidAPI.class, true, false,
            null, null, BooleanCheck.PRIMARY),
    NETWORK_PLAINTEXT("PrinterGenericNetworkPlainText", R.string.txt_printerDriverGenericNetworkPlainText, PrinterDriverNetworkPlainText.class, true, true,
            null, null, BooleanCheck.PRIMARY),

    /**
     * Each of the three Sii entries requires an address and has its own address dialog class.
     */
    NATIVE_SII_BT("PrinterNativeSiiBluetooth", R.string.txt_printerDriverNativeSiiBluetooth, PrinterDriverNativeSiiBluetooth.class, true, true, AddressSelectionDialog_PrinterSiiBluetooth.class, null, BooleanCheck.PRIMARY),
    NATIVE_SII_USB("PrinterNativeSiiUsb", R.string.txt_printerDriverNativeSiiUsb, PrinterDriverNativeSiiUsb.class, true, true, AddressSelectionDialog_PrinterSiiUsb.class, null, BooleanCheck.PRIMARY),
    NATIVE_SII_NETWORK("PrinterNativeSiiNetwork", R.string.txt_printerDriverNativeSiiNetwork, PrinterDriverNativeSiiNetwork.class, true, true, AddressSelectionDialog_PrinterSiiNetwork.class, null, BooleanCheck.PRIMARY);

    private final String driverName;
    private final int descriptionResId;
    private final Class driverClass;
    private final boolean discoverable;
    private final boolean configurable;
    private final Class addressDialogClass;
    private final Class configDialogClass;
    /**
     * Evaluated afresh on every isAvailable call rather than resolved once at construction.
     */
    private final BooleanCheck connectionMode;

    /**
     * Argument order is name, label resource, driver class, discoverable, configurable, address
     * dialog, config dialog, availability check; either dialog argument may be null.
     */
    PrinterDriverModel(String driverName, int descriptionResId, Class driverClass, boolean discoverable, boolean configurable,
                       Class addressDialogClass, Class configDialogClass,BooleanCheck connectionMode) {
        this.driverName = driverName;
        this.descriptionResId = descriptionResId;
        this.driverClass = driverClass;
        this.discoverable = discoverable;
        this.configurable = configurable;
        this.addressDialogClass = addressDialogClass;
        this.configDialogClass = configDialogClass;
        this.connectionMode=connectionMode;
    }

    @Override
    public boolean isAvailable() {
        return connectionMode.check();
    }
    @Override
    public boolean isReadable() {
        return discoverable;
    }

    @Override
    public String getDriverName() {
        return "";
    }

    @Override
    public Class getConfigClass() {
        return configDialogClass;
    }

    @Override
    public Class getSettingsClass() {
        // The address selection dialog is what callers receive as the settings class; it is null
        // for constants that pass none.
        return addressDialogClass;
    }

    // Beschreibung für die Darstellung in der UI
    @Override
    public String getDescription() {
        // Looks up the label text through ContextManager on each call instead of storing the
        // string.
        return ContextManager.getString(descriptionResId);
    }

    @Override
    public boolean requiresAddress() {
        return configurable;
    }

    @Override
    public String getAddressLabel() {
        // Returns the stored name string, for example "PrinterEpsonTMUSB" for EPSON_USB and an
        // empty string for NONE.
        return driverName;
    }

    // Treiberklasse
    @Override
    public Class getDriverClass() {
        return driverClass;
    }
}
