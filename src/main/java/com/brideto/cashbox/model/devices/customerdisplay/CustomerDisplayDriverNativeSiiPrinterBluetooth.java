/*
 * Connects the customer display over Bluetooth, reducing the configured address string to the MAC
 * part before the first slash, so the base class connects with only the MAC and not the device
 * name.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.util.Message;

public class CustomerDisplayDriverNativeSiiPrinterBluetooth extends CustomerDisplayDriverNativeSiiPrinterBase {

    public CustomerDisplayDriverNativeSiiPrinterBluetooth(String deviceAddress) {
        super(deviceAddress);
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
    }

    @Override
    protected String trimAddress(String deviceAddress) {
        // bluetooth MAC-adress aus String extrahieren: [XX:XX:XX:XX:XX:XX/devicename]
        if (deviceAddress != null) {
            String[] addressArray = deviceAddress.split("/");
            if (addressArray.length >= 1) {
                String address = addressArray[0];
                if (address != null) {
                    address = address.trim();
                    return address;
                }
            }
            deviceStatus = Message.newError().setText(R.string.txt_deviceAddressMissing);
            AppLog.errorTagged("Speedy","CustomerDisplayDriverNativeSiiPrinterBluetooth.trimAddress: address '" + deviceAddress + "' is empty or invalid.");
        }
        return null;
    }

    @Override
    protected String getDriverType() {
        // Identifier of this Bluetooth variant, one of three fixed values across the transport
        // subclasses.
        return "sii_bluetooth";
    }
}
