/*
 * Provider that does nothing, bound to the NONE type. It reports an empty device status, names
 * itself with the no-value label and has no logos. Pushes and self-tests call their callback
 * immediately on the calling thread with an empty message; the other operations do nothing or
 * return an empty URL.
 */
package com.brideto.cashbox.model.devices.digitalreceipt;

import android.content.Context;
import android.graphics.Bitmap;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.model.Receipt;

import app.util.Message;

public class DigitalReceiptDriverDummy extends DeviceDriver implements DigitalReceiptProvider {
    public DigitalReceiptDriverDummy(final String deviceAddress) {
        super(deviceAddress);
        // deviceStatus is inherited; an empty message is set so the driver reports no problem.
        deviceStatus = Message.empty();
    }

    public CharSequence getProviderName(Context context) {
        return context.getText(R.string.lbl_noValue);
    }

    public Bitmap getProviderLogo(Context context) {
        return null;
    }

    public Bitmap getSmallProviderLogo(Context context) {
        return null;
    }

    @Override
    public void pushReceipt(Receipt receipt, boolean printReceipt, ResultCallback resultCallback) {
        // Hands back the receipt's own UUID as the receipt id, although nothing is sent anywhere.
        resultCallback.onResult(Message.empty(), receipt.getReceiptUuid());
    }

    @Override
    public String getReceiptUrl(Receipt receipt) {
        return "";
    }

    @Override
    public void markReceiptAsCanceled(Receipt receipt) {
    }

    @Override
    public void markPushedReceiptAsPrinted(Receipt receipt) {
    }

    @Override
    public void performSelfTest(ResultCallback resultCallback) {
        // The self-test always succeeds with an empty message and an empty id.
        resultCallback.onResult(Message.empty(), "");
    }
}
