/*
 * Defines the operations a customer display driver provides: screens shown around a sale, receipt
 * lines and total, clearing, a test message and scale-display sizing.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import app.model.Receipt;
import app.model.ReceiptPosition;

public interface CustomerDisplay {

    void showWelcomeScreen();
    void writeTestMessage();
    void writeReceiptPosition(ReceiptPosition receiptPosition);
    void showReceiptTotal(Receipt receipt);
    void showExitScreen();
    void clearDisplay();
    void setScaleDisplayEnabled(boolean enabled,
                                float height,
                                float width,
                                int gravity);
}
