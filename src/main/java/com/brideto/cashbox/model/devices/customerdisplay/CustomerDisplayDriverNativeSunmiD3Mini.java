/*
 * Drives a small numeric customer display through the printer SDK's LCD interface. connect asks
 * the SDK for the default printer asynchronously. The listener stores that printer in
 * currentPrinter, then initialises and wakes the LCD. Every display method calls connect(false)
 * first and reaches the LCD through getApi, doing nothing while no printer is stored. Clear,
 * welcome and exit all blank the screen, while total and position updates show the receipt sum as
 * a fixed-width price string. SDK errors are logged and turned into an error message kept in
 * deviceStatus.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.content.Context;

import app.devices.printing.ContextManager;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.TaxModes;
import app.core.AppLog;
import app.util.Message;
import app.util.Utility;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.api.LcdApi;
import com.sunmi.printerx.enums.Command;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class CustomerDisplayDriverNativeSunmiD3Mini extends DeviceDriver implements CustomerDisplay {

    /**
     * Written only by the listener thread and by disconnect, and read by every display call, so an
     * atomic reference keeps the latest printer visible across threads; null means no printer is
     * bound.
     */
    private final AtomicReference<PrinterSdk.Printer> currentPrinter = new AtomicReference<>(null);
    private final Context context;
    /**
     * Set while a getPrinter request is pending so that repeated connect calls do not start
     * parallel requests. onDefPrinter clears it, as does a failed getPrinter request.
     */
    private final AtomicBoolean isBinding = new AtomicBoolean(false);

    private final DecimalFormat priceFormatter;

    public CustomerDisplayDriverNativeSunmiD3Mini(final String name) {
        super(name);
        this.context = ContextManager.getApplicationContext();
        // The decimal separator is forced to a dot, so the "0.00" pattern always yields text such
        // as 12.50, whatever the device locale.
        final DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
        decimalFormatSymbols.setDecimalSeparator('.');
        priceFormatter = new DecimalFormat("0.00", decimalFormatSymbols);
    }

    @Override
    public void clearDisplay() {
        connect(false);
        try {
            final LcdApi lcd = getApi();
            if (lcd != null) {
                lcd.config(Command.CLEAR);
            }
        } catch (final SdkException e) {
            deviceStatus = handleException("clearDisplay", e);
        }
    }

    @Override
    protected void connect(boolean force) {
        // The compare-and-set lets only one caller start a request while none is pending; with
        // force set, a new request is made even though a printer is already stored.
        if ((currentPrinter.get() == null || force) && isBinding.compareAndSet(false,true)) {
            try {
                PrinterSdk.getInstance().getPrinter(context, printerListener);
            } catch (final Exception e) {
                // Clearing the flag here lets a later call try again, because the listener that
                // would normally clear it never runs after a failed request.
                isBinding.set(false);
                deviceStatus = handleException("connect", e);
            }
        }
    }

    @Override
    protected void disconnect() {
        try {
            PrinterSdk.getInstance().destroy();
            // Clearing the reference makes the next connect(false) ask the SDK for a printer
            // again.
            currentPrinter.set(null);
        } catch (final Exception e) {
            deviceStatus = handleException("disconnect", e);
        }
    }

    @Override
    public void setScaleDisplayEnabled(final boolean enabled, final float height, final float width, final int gravity) {
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
    }

    @Override
    public void showExitScreen() {
        clearDisplay();
    }

    @Override
    public void showReceiptTotal(final Receipt receipt) {
        connect(false);
        try {
            final LcdApi lcd = getApi();
            if (lcd != null) {
                // If the listener has not delivered a printer yet, getApi returns null and the
                // update is skipped rather than queued.
                lcd.showDigital(getPriceString(receipt));
            }
        } catch (final SdkException e) {
            deviceStatus = handleException("showReceiptTotal", e);
        }
    }

    @Override
    public void showWelcomeScreen() {
        clearDisplay();
    }

    @Override
    public void shutdown() {
        disconnect();
    }

    public void write(String text) {
        clearDisplay();
    }

    @Override
    public void writeReceiptPosition(final ReceiptPosition receiptPosition) {
        connect(false);
        try {
            final LcdApi lcd = getApi();
            if (lcd != null) {
                // Only the running receipt sum is shown, not the position's own price, because the
                // display takes a single digit string.
                lcd.showDigital(getPriceString(receiptPosition.getReceipt()));
            }
        } catch (final SdkException e) {
            deviceStatus = handleException("writeReceiptPosition", e);
        }
    }

    @Override
    public void writeTestMessage() {
        connect(false);
        try {
            final LcdApi lcd = getApi();
            if (lcd != null) {
                lcd.showDigital("1234567");
                // Blocks the calling thread for two seconds so the test digits stay visible before
                // the clear.
                Utility.sleepQuietly(2000L);
                lcd.config(Command.CLEAR);
            }
        } catch (final SdkException e) {
            deviceStatus = handleException("writeTestMessage", e);
        }
    }

    // region private methods
    private static Message handleException(final String source, final Exception e) {
        // The log tag joins the class name and the calling method; the returned message pairs the
        // generic internal-error text with the exception's own message.
        AppLog.errorThrowable("CustomerDisplayDriverNativeSunmiD3Mini." + source + ":", e);
        return Message.newError().setText(R.string.txt_internalError).appendText(e.getMessage());
    }

    private String getPriceString(final Receipt receipt) {
        final double amount;
        // Tax mode 1 selects the gross sum; every other mode shows the net sum.
        if (TaxModes.getTaxMode() != 1) {
            amount = receipt.getAmountSumNetValue();
        } else {
            amount = receipt.getAmountSumGross();
        }
        // For example, an amount of 7.5 formats as 7.50 and is padded with spaces to eight
        // characters, matching the width the digit display expects.
        return Utility.padString(Utility.formatDouble(amount, priceFormatter), ' ', 8, false, true);
    }

    private final PrinterSdk.PrinterListen printerListener = new PrinterSdk.PrinterListen(){
        @Override
        public void onPrinters(final List printers) {
        }
        @Override
        public void onDefPrinter(final PrinterSdk.Printer printer) {
            // The pending flag is cleared before the LCD calls, so even if INIT or WAKE fails,
            // later connect calls are not blocked.
            isBinding.set(false);
            currentPrinter.set(printer);
            try {
                final LcdApi lcdApi = getApi();
                if(lcdApi != null) {
                    lcdApi.config(Command.INIT);
                    lcdApi.config(Command.WAKE);
                }
            } catch (final SdkException e) {
                deviceStatus = handleException("printerListener", e);
            }
        }
    };

    private LcdApi getApi() throws SdkException{
        final PrinterSdk.Printer p = currentPrinter.get();
        // A null result tells callers that no printer is bound; the SDK call itself may still
        // throw, which callers handle.
        return p != null ? p.lcdApi() : null;
    }
    // endregion
}
