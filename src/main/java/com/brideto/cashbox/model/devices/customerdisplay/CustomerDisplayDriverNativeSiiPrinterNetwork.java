/*
 * Connects the customer display over the network, checking connectivity first and normalising the
 * configured address to begin with "//" before the base class uses it.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.brideto.cashbox.samposone.R;

import app.network.NetworkManager;
import app.util.Message;

public class CustomerDisplayDriverNativeSiiPrinterNetwork extends CustomerDisplayDriverNativeSiiPrinterBase {

    public CustomerDisplayDriverNativeSiiPrinterNetwork(String deviceAddress) {
        super(deviceAddress);
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
    }

    @Override
    protected String trimAddress(String deviceAddress) {

        // Without network connectivity an error status is set and null returned before the address
        // is even examined.
        if (!NetworkManager.getInstance().isNetworkConnected()) {
            deviceStatus = Message.newError().setText(R.string.lbl_services_http_444);
            return null;
        }

        if (deviceAddress != null) {
            if (!deviceAddress.isEmpty()) {
                deviceAddress = deviceAddress.trim();
                // Adds the "//" prefix only when it is missing, so "displayhost" becomes
                // "//displayhost" and "//displayhost" stays unchanged.
                if (!deviceAddress.startsWith("//")) {
                    return "//" + deviceAddress;
                } else {
                    return deviceAddress;
                }
            } else {
                // Only an empty string sets the missing-address status; a null address returns
                // null silently.
                deviceStatus = Message.newError().setText(R.string.txt_deviceAddressMissing);
            }
        }
        return null;
    }

    @Override
    protected String getDriverType() {
        return "sii_network";
    }
}
