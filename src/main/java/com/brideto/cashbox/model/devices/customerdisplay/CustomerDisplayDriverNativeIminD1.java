/*
 * Shows up to four text lines on an integrated display through the object held in lcdManager. The
 * public methods only fill textLines and raise dataChanged. A background thread started by connect
 * polls every 200 ms and passes the current lines to lcdManager when the flag is set. Only the
 * latest content is pushed, so several writes between two polls collapse into one update. The
 * thread stops itself at once if the device file it checks cannot be opened.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

import x1.b_2;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.util.Utility;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The Class CustomerDisplayDriverNativeIminD1 implements an interface to control the IMIN-D1 integrated display.
 */
public class CustomerDisplayDriverNativeIminD1 extends DeviceDriver implements CustomerDisplay
{
    /** the lcd manager instance **/
    private b_2 lcdManager = null;
    /**
     * The four lines shown on the display, written by writeToDevice and read by BackgroundThread.
     */
    private String[] textLines = new String[4];
    private int[] align = new int[4];
    private BackgroundThread backgroundThread = null;
    /**
     * Volatile handoff flag: set by writeToDevice after the lines are filled, and cleared by the
     * thread before each push.
     */
    private volatile boolean dataChanged = false;
    
    public CustomerDisplayDriverNativeIminD1(String typeString)
    {
        super(typeString);
    }
    
    @Override
    public void clearDisplay()
    {
        writeToDevice("", "");
    }
    
    /**
     * Only starts the polling thread when none is held, and switchInitMode is ignored. A thread
     * that stopped itself stays in the field, so no new one is started.
     */
    @Override
    protected void connect(boolean switchInitMode)
    {
        if (backgroundThread == null)
        {
            backgroundThread = new BackgroundThread();
            backgroundThread.start();
        }
    }
    
    @Override
    public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity)
    {
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
    }
    
    @Override
    public void showExitScreen()
    {
        String s = Setting.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
        if ((s == null) || (s.length() == 0))
        {
            s = ContextManager.getString(R.string.lbl_thanks);
        }
        writeToDevice(s, "");
    }
    
    @Override
    public void showReceiptTotal(Receipt receipt)
    {
        // Receipts in PAYED_READONLY status show amount given and change on four lines. Any other
        // status shows only the total with its currency.
        if (receipt.getStatusValue() == ReceiptStatus.PAYED_READONLY)
        {
            writeToDevice(ContextManager.getString(R.string.lbl_receiptCashAmountGiven) + " " + receipt.getPaymentMethodOrDefault(true), //$NON-NLS-1$
                Utility.formatRounded(receipt.getAmountGivenValue(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue(), //$NON-NLS-1$
                ContextManager.getString(R.string.lbl_receiptCashAmountDrawback),
                Utility.formatRounded(receipt.getAmountChange(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue()); //$NON-NLS-1$
        }
        else
        {
            writeToDevice(ContextManager.getString(R.string.lbl_receiptCashAmountTotal),
                Utility.formatRounded(receipt.getAmountSumNetValue(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue()); //$NON-NLS-1$
        }
    }
    
    @Override
    public void showWelcomeScreen()
    {
        String s = Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
        if ((s == null) || (s.length() == 0))
        {
            s = ContextManager.getString(R.string.lbl_welcome);
        }
        writeToDevice(s, "");
    }
    
    @Override
    public void shutdown()
    {
        // The blank lines are set before the stop request. The thread checks for a stop only after
        // a push attempt, so a pending clear can still be pushed before it exits.
        clearDisplay();
        if (backgroundThread != null)
        {
            backgroundThread.requestStop();
        }
        backgroundThread = null;
    }
    
    public void write(String line)
    {
        writeToDevice(line, "");
    }
    
    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition)
    {
        Product product = receiptPosition.getProduct();
        writeToDevice(((receiptPosition.getQuantity() != 1.0
            ? Utility.formatRounded(receiptPosition.getQuantity(), product.getRoundedPlaces(receiptPosition.getQuantity()), product.getDecimalFormat()) + " "
                + receiptPosition.getQuantityUnit() + " "
            : "") + receiptPosition.getPosTextShort()).replace("\n", " "), //$NON-NLS-1$ //$NON-NLS-2$
            Utility.formatRounded(receiptPosition.getTotalGross(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue()); //$NON-NLS-1$
    }
    
    @Override
    public void writeTestMessage()
    {
        writeToDevice(Setting.CASHBOX_NAME.getValue(), " ", Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_FORMAT_DOTTED), //$NON-NLS-1$
            Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.TIME_FORMAT_SECONDS)); //$NON-NLS-1$
    }
    
    /**
     * The two-line form fills slots 0 and 2 and puts a single space in slots 1 and 3.
     */
    private void writeToDevice(String line0, String line1)
    {
        writeToDevice(line0, " ", line1, " "); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    private void writeToDevice(String line0, String line1, String line2, String line3)
    {
        connect(false);
        textLines[0] = line0;
        textLines[1] = line1;
        textLines[2] = line2;
        textLines[3] = line3;
        // The flag is raised only after all four slots are written, so the thread sees a complete
        // set of lines.
        dataChanged = true;
    }
    
    private class BackgroundThread extends Thread
    {
        
        private volatile boolean stopRequested = false;
        
        /**
         * The display counts as available only if the device file exists and can be opened for
         * writing. Any exception yields false.
         */
        private boolean isDisplayAvailable()
        {
            try
            {
                File file = new File("/dev/spidev1.0"); //$NON-NLS-1$
                if (file.exists())
                {
                    new FileOutputStream(file).close();
                    return true;
                }
            }
            catch (Exception ex)
            {
                AppLog.warnTagged("Speedy", CustomerDisplayDriverNativeIminD1.class.getSimpleName()
                    + ".isDisplayAvailable: " + ex.getClass() + " while checking display availability."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return false;
        }
        
        public void requestStop()
        {
            stopRequested = true;
        }
        
        @Override
        public void run()
        {
            AppLog.debugTagged("Speedy", CustomerDisplayDriverNativeIminD1.class.getSimpleName() + ".BackgroundThread: start thread..."); //$NON-NLS-1$
            
            // Without the display, the thread ends before creating lcdManager. Later writes then
            // only update the fields.
            if (!isDisplayAvailable())
            {
                AppLog.warnTagged("Speedy", CustomerDisplayDriverNativeIminD1.class.getSimpleName()
                    + ".connect: Display is unavailable, probably not running on a compatible device."); //$NON-NLS-1$
                stopRequested = true;
                return;
            }
            
            while (true)
            {
                try
                {
                    // Created inside the try block, so a failure here is logged and the creation
                    // is retried on the next poll.
                    if (lcdManager == null)
                    {
                        lcdManager = b_2.e(ContextManager.getContext());
                        lcdManager.j(35);
                    }
                    if (dataChanged)
                    {
                        // Cleared before the push, so a write that arrives during the push raises
                        // the flag again and is sent on the next poll.
                        dataChanged = false;
                        lcdManager.h(textLines, align);
                    }
                }
                catch (Exception ex)
                {
                    AppLog.errorTagged("Speedy", CustomerDisplayDriverNativeIminD1.class.getSimpleName()
                        + ".BackgroundThread: Exception when calling iMin LcdManager - " + ex.getClass() //$NON-NLS-1$
                        + " " + ex.getMessage()); //$NON-NLS-1$
                }
                
                // Checked after the push attempt in each pass, so the thread exits within one poll
                // interval of requestStop.
                if (stopRequested)
                {
                    stopRequested = false;
                    AppLog.debugTagged("Speedy", CustomerDisplayDriverNativeIminD1.class.getSimpleName() + ".BackgroundThread: stop thread. Bye!"); //$NON-NLS-1$
                    return;
                }
                Utility.sleepQuietly(200);
            }
        }
    }
}
