/*
 * Stands in for a customer display without hardware: every display call does nothing except the
 * scale display setting, which goes to CustomerDisplayScaleHelper, so callers can use the
 * CustomerDisplay interface unchanged.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.model.Receipt;
import app.model.ReceiptPosition;

public class CustomerDisplayDriverDummy extends DeviceDriver implements CustomerDisplay {

    public CustomerDisplayDriverDummy(String driverName) {
        super(driverName);
    }

    @Override
    protected void connect(boolean forceConnect) {
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
        // The shared helper receives this driver, so scale settings apply even with no display
        // attached.
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
    }

    @Override
    public void showWelcomeScreen() {
    }

    @Override
    public void showExitScreen() {
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition) {

    }

    @Override
    public void showReceiptTotal(Receipt total) {

    }

    public void write(String text) {
    }

    @Override
    public void writeTestMessage() {
    }

    @Override
    public void clearDisplay() {
    }

}
