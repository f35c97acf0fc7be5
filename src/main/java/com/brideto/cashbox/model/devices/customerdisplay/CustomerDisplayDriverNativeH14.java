/*
 * Drives a USB customer display by building byte packets for text lines, horizontal lines and page
 * switches, and tracking a pixel cursor (xPos, yPos) and a font mode as it lays out each screen.
 * The public screen methods reset the display, then call write and drawLine top to bottom, and
 * each of those advances yPos. Every packet goes through writeDataViaUSB into a shared queue. A
 * lazily started daemon BackgroundTask drains that queue one packet at a time, so callers never
 * wait on the device. connect must run before drawing, and its one-time initialisation resets
 * cursor and font.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.devices.printing.ServerTimeSync;
import app.devices.printing.ReceiptStatus;
import app.model.Setting;
import app.util.Utility;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CustomerDisplayDriverNativeH14 extends DeviceDriverUSB implements CustomerDisplay
{
    
    private static final String CODEPAGE = "";
    private static final int CR = 0x0D;
    private static final int ESC = 0x1b;
    
    /**
     * Sends the queued data to the device until a stop is requested.
     */
    private class BackgroundTask extends Thread
    {
        
        /**
         * Set from the caller's thread by requestStop and read once per pass, so it is volatile to
         * make the change visible to the loop.
         */
        private volatile boolean stopRequested = false;
        
        public void requestStop()
        {
            stopRequested = true;
        }
        
        @Override
        public void run()
        {
            // The do-while makes at least one pass even if a stop is already requested, and each
            // pass sends at most one packet.
            do
            {
                try
                {
                    byte[] data = null;
                    boolean isQueueEmpty = false;
                    // The lock is held only to take the head of the queue, so the USB write below
                    // runs without blocking writeDataViaUSB or clearDataQueue on other threads.
                    synchronized (dataQueueLockObject)
                    {
                        if (dataQueue.size() > 0)
                        {
                            data = dataQueue.get(0);
                            dataQueue.remove(0);
                        }
                        // Checked after the removal, so the loop sleeps only once the queue is
                        // drained, and otherwise goes straight on to the next packet.
                        if (dataQueue.size() == 0)
                        {
                            isQueueEmpty = true;
                        }
                    }
                    
                    if (data != null)
                    {
                        writeReadData(data, 0, false);
                    }
                    
                    if (isQueueEmpty)
                    {
                        Utility.sleepQuietly(200L);
                    }
                }
                catch (Throwable t)
                {
                    // The packet was already removed from the queue, so a failed write is logged
                    // and not retried, and the loop carries on with the next packet.
                    AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeH14 " + t.getClass().toString() + " " + t.getMessage());
                }
                
            }
            while (!stopRequested);
            // Cleared so that a later requestStop starts from a known state.
            stopRequested = false;
            AppLog.debugTagged("Speedy", "CustomerDisplayDriverNativeH14.BackgroundTask: stop thread. Bye!");
            
        }
    }
    
    
    /**
     * The font sizes available for drawing text onto the display.
     **/
    public enum FontSize
    {
        /**
         * Small font size.
         **/
        NORMAL,
        /**
         * Large font size
         **/
        LARGE
    }
    
    /** the pixel width of the Display **/
    private static final int SCREEN_WIDTH = 479;
    /** the pixel height of the Display **/
    private static final int SCREEN_HEIGHT = 271;
    /**
     * the amount of pixels used per row space when the large fontSize is selected.
     */
    private static final int LARGE_FONT_SIZE = 64;
    /**
     * the amount of pixels used per row space when the small fontSize is selected.
     */
    private static final int SMALL_FONT_SIZE = 32;
    
    /**
     * Static, so one lock is shared by every instance of this driver, while each instance has its
     * own dataQueue.
     */
    private static final Object dataQueueLockObject = new Object();
    
    private boolean initialized = false;
    private LinkedList positionList;
    private final int MAX_AMOUNT_OF_POSITIONS = 6;
    private final int LINE_WIDTH = 4;
    private final int NUMBER_OF_REG_LINES = 6;
    /**
     * Filled by writeDataViaUSB, drained from the head by BackgroundTask and emptied by
     * clearDataQueue. All three touch it only while holding dataQueueLockObject.
     */
    private volatile List<byte[]> dataQueue = new ArrayList<byte[]>();
    /**
     * Pixel cursor for the next text line or rule. write advances yPos by the font height, and
     * drawLine advances it by 4.
     */
    private int xPos;
    private int yPos;
    // 0 = normal font, 1 = large font
    private int fontSizeMode;
    
    /**
     * Created by the first writeDataViaUSB call and set back to null by shutdown, so the next
     * packet after a shutdown starts a fresh thread.
     */
    private BackgroundTask backgroundTask = null;
    
    
    public CustomerDisplayDriverNativeH14(String name)
    {
        super(name);
    }
    
    @Override
    public void clearDisplay()
    {
        // connect runs its one-time setup first, so setup packets are queued before the clearing
        // drops pending ones below.
        connect(false);
        // Drops packets that are queued but not yet sent, so output from an earlier screen is not
        // sent after this reset. Packets already sent are unaffected.
        clearDataQueue();
        writeDataViaUSB(new byte[]
            {});
        pageSwitch(2);
        yPos = 0;
        xPos = 0;
        setFontSize(FontSize.NORMAL);
    }
    
    private void clearDataQueue()
    {
        synchronized (dataQueueLockObject)
        {
            dataQueue.clear();
        }
    }
    
    /**
     * Opens the device through the base class, and on the first call that finds no error status,
     * resets the cursor and font mode and queues the setup packets.
     */
    @Override
    protected void connect(boolean switchInitMode)
    {
        try
        {
            // Failures are only logged here, and deviceStatus below decides whether setup
            // continues.
            super.connect(switchInitMode);
        }
        catch (Throwable t)
        {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverNativeH14 " + t.getClass().toString() + " " + t.getMessage());
        }
        
        // Setup runs once per instance. Later calls, and calls while the status reports an error,
        // stop after super.connect.
        if (deviceStatus.isError() || initialized)
        {
            return;
        }
        
        xPos = 0;
        yPos = 0;
        fontSizeMode = 0;
        initialized = true;
        
        positionList = new LinkedList();
        
        writeDataViaUSB(new byte[]
            {});
        pageSwitch(2);
        writeDataViaUSB(new byte[]
            {});
        writeDataViaUSB(new byte[]
            {});
        writeDataViaUSB(new byte[]
            {});
        
    }
    
    @Override
    public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity)
    {
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
    }
    
    /**
     * Pads short texts downward. For a one-line text, two blank normal lines bring yPos to 64,
     * drawLine rules at 66 and leaves 68, the large text fills 68 to 132, and a second rule is
     * drawn at 134. Three lines get one blank line, and more get none.
     */
    @Override
    public void showExitScreen()
    {
        connect(false);
        clearDisplay();
        
        String s = Setting.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
        if ((s == null) || (s.length() == 0))
        {
            s = ContextManager.getString(R.string.lbl_thanks);
        }
        setFontSize(FontSize.NORMAL);
        int cMax = Utility.countLines(s);
        if (cMax <= 2)
        {
            write("");
            write("");
        }
        else if (cMax <= 3)
        {
            write("");
        }
        drawLine();
        setFontSize(FontSize.LARGE);
        write(s);
        drawLine();
    }
    
    /**
     * Layout trace: a large sum line fills 0 to 64, a rule brings yPos to 68, and the two normal
     * lines for given and change end at 132. The footer is then pinned at 203.
     */
    @Override
    public void showReceiptTotal(Receipt receipt)
    {
        connect(false);
        clearDisplay();
        
        try
        {
            yPos = 0;
            xPos = 0;
            ContextManager.getContext();
            setFontSize(FontSize.LARGE);
            write(PrintFormBase.justify(
                "<justify>" + ContextManager.getString(R.string.lbl_sum) + "<|> "
                    + Utility.formatRounded(receipt.getAmountSumNetValue(), 2, Utility.TWO_DECIMAL_FORMAT) + "</justify>",
                getNumberOfCharsPerLine()));
            setFontSize(FontSize.NORMAL);
            
            drawLine();
            write(PrintFormBase.justify(
                "<justify>" + ContextManager.getString(R.string.lbl_receiptCashAmountGiven) + " "
                    + receipt.getPaymentMethodOrDefault(true) + "<|> "
                    + Utility.formatRounded(receipt.getAmountGivenValue(), 2, Utility.TWO_DECIMAL_FORMAT) + "</justify>",
                getNumberOfCharsPerLine()));
            write(PrintFormBase.justify(
                "<justify>" + ContextManager.getString(R.string.lbl_receiptCashAmountDrawback) + "<|> "
                    + Utility.formatRounded(receipt.getAmountChange(), 2, Utility.TWO_DECIMAL_FORMAT) + "</justify>",
                getNumberOfCharsPerLine()));
            
            // Fixed footer position, independent of the lines above. The rule is drawn at 205, and
            // the two normal lines fill 207 to 271, which is exactly SCREEN_HEIGHT, so write logs
            // no overflow.
            yPos = 203;
            drawLine();
            write(PrintFormBase.justify("<justify>" + ContextManager.getString(R.string.lbl_receipt) + "<|>" + receipt.getReceiptNumber() + "</justify>",
                getNumberOfCharsPerLine()));
            write(PrintFormBase.justify("<justify>" + ContextManager.getString(R.string.lbl_date) + "<|>"
                + Utility.formatDateTime(receipt.getDateTime(), Utility.DATE_TIME_MINUTES_FORMAT) + "</justify>", getNumberOfCharsPerLine()));
            
        }
        catch (Exception ex)
        {
            AppLog.errorTagged("Speedy", "Display_TFT43_H10.showCashActivity: error while displaying the cash activity to the customer display"
                + " when paying the receipt. " + ex.getClass().toString() + " " + ex.getMessage());
        }
        
    }
    
    /**
     * Same layout and padding rules as showExitScreen, with the welcome text instead.
     */
    @Override
    public void showWelcomeScreen()
    {
        connect(false);
        clearDisplay();
        
        String s = Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
        if ((s == null) || (s.length() == 0))
        {
            s = ContextManager.getString(R.string.lbl_welcome);
        }
        setFontSize(FontSize.NORMAL);
        int cMax = Utility.countLines(s);
        if (cMax <= 2)
        {
            write("");
            write("");
        }
        else if (cMax <= 3)
        {
            write("");
        }
        drawLine();
        setFontSize(FontSize.LARGE);
        write(s);
        drawLine();
    }
    
    /**
     * The thread ends after its current pass, and packets still queued stay in dataQueue.
     */
    @Override
    public void shutdown()
    {
        super.shutdown();
        if (backgroundTask != null)
        {
            backgroundTask.requestStop();
            backgroundTask = null;
        }
    }
    
    /**
     * Multi-line text is split and written recursively, so each piece takes its own row and
     * advances yPos separately.
     */
    public void write(String s)
    {
        if (s.contains("\n"))
        {
            String[] sa = s.split("\n");
            for (String s2 : sa)
            {
                write(s2);
            }
            return;
        }
        
        connect(false);
        try
        {
            // Characters are taken as half the font height wide: 32 px gives 480 / 16 = 30
            // characters, and 64 px gives 15. Longer text is cut, not wrapped.
            int lineLen = 480 / (getFontSizePixels() / 2);
            if (s.length() > lineLen)
            {
                s = s.substring(0, lineLen);
            }
            printTextLine(s);
            // The cursor advances and the packet is queued even when the content runs past the
            // screen. Overflow only produces a warning.
            yPos += getFontSizePixels();
            if (yPos > SCREEN_HEIGHT)
            {
                AppLog.warnTagged("Speedy", "Display_TFT43_H10.write: there is too much content for the screen to fit.");
            }
        }
        catch (Exception ex)
        {
            AppLog.errorTagged("Speedy", "Display_TFT43_H10.write: error while writing to the customer display: "
                + ex.getClass().toString() + " " + ex.getMessage());
        }
    }
    
    /**
     * Lists up to the six newest positions, newest first, in the normal font, then the pinned
     * large total at the bottom.
     */
    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition)
    {
        connect(false);
        try
        {
            clearDisplay();
            setFontSize(FontSize.NORMAL);
            yPos = 0;
            xPos = 0;
            List<ReceiptPosition> positions = receiptPosition.getReceipt().getPositions();
            // Moving the given position to the end of the list makes the backwards loop show it
            // first. A position with id -1 is only removed.
            positions.remove(receiptPosition);
            if (receiptPosition.getId() != -1)
            {
                positions.add(receiptPosition);
            }
            int displayedLines = 0;
            for (int i = positions.size() - 1; i >= 0; --i)
            {
                // Only the last six indexes are examined. With 10 positions, i runs from 9 down to
                // 4 and the loop stops at 3.
                if (i <= (positions.size() - 7))
                {
                    break;
                }
                ReceiptPosition position = positions.get(i);
                // Skipped entries still use up one of the six examined slots, so fewer than six
                // rows may be shown.
                if ((position.getId() == -1) || (position.getStatus() == ReceiptStatus.CANCELED)
                    || (position.getStatus() == ReceiptStatus.DELETED))
                {
                    continue;
                }
                displayedLines++;
                write(PrintFormBase.justify("<justify>" + insertQuantity(position) + position.getLabel().replace("\n", " ") + "<|>  "
                    + Utility.formatRounded(position.getTotalGross(), 2, Utility.TWO_DECIMAL_FORMAT) + "</justify>", getNumberOfCharsPerLine()));
            }
            if (displayedLines < NUMBER_OF_REG_LINES)
            {
                for (int i = 0; i < (displayedLines - NUMBER_OF_REG_LINES); i++)
                {
                    write("");
                }
            }
            // The sum is always drawn at the fixed footer position, whatever height the rows above
            // reached.
            writeFinalSum(receiptPosition.getReceipt());
        }
        catch (Exception ex)
        {
            AppLog.errorTagged("Speedy", "Display_TFT43_H10.writePosition: could not write the position to the screen" + ex.getClass().toString()
                + " " + ex.getMessage());
        }
    }
    
    @Override
    public void writeTestMessage()
    {
        clearDisplay();
        
        write("");
        write("");
        drawLine();
        write(Setting.CASHBOX_NAME.getValue());
        write(Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_TIME_FORMAT));
        drawLine();
        
    }
    
    /**
     * Draws a full-width rule and consumes 4 px of height: 2 px above, where the rule is drawn,
     * and 2 px after it. It also resets xPos to 0.
     */
    private void drawLine()
    {
        try
        {
            byte[] color = new byte[]
                {
                    (byte) 0xff, (byte) 0xff, (byte) 0xff
                };
            xPos = 0;
            yPos += 2;
            ByteArrayOutputStream lineOS = new ByteArrayOutputStream();
            lineOS.write((byte) 0x1f);
            lineOS.write((byte) 0x4c);
            // Coordinates are split into two bytes by / 255 and % 255. For example, yPos 203 gives
            // 0 and 203, and yPos 300 gives 1 and 45.
            lineOS.write((byte) (xPos / 255));
            lineOS.write((byte) (xPos % 255));
            lineOS.write((byte) (yPos / 255));
            lineOS.write((byte) (yPos % 255));
            lineOS.write((byte) 0x01);
            lineOS.write((byte) 0xdf);
            lineOS.write((byte) (yPos / 255));
            lineOS.write((byte) (yPos % 255));
            lineOS.write((byte) LINE_WIDTH);
            lineOS.write(color[0]);
            lineOS.write(color[1]);
            lineOS.write(color[2]);
            yPos += 2;
            writeDataViaUSB(lineOS.toByteArray());
        }
        catch (Exception ex)
        {
            AppLog.debugTagged("Speedy", "Display_TFT43_H10.drawLine(): error while drawing a horizontal line to the display: "
                + ex.getClass().toString() + " " + ex.getMessage());
        }
    }
    
    /**
     * Uses the same half-height character width as write, giving 30 characters for the normal font
     * and 15 for the large one, so justify pads to the width write will keep.
     */
    private int getNumberOfCharsPerLine()
    {
        int charSpace = getFontSizePixels() / 2;
        return (480 / charSpace);
    }
    
    /**
     * Returns a prefix only for quantities above 1: the number formatted by the product's rounding
     * and decimal format, a space, the unit and a space. Quantities of 1 or less, including
     * fractions, give an empty prefix.
     */
    private String insertQuantity(ReceiptPosition receiptPosition)
    {
        String quantityString = "";
        if (receiptPosition.getQuantity() > 1)
        {
            Product product = receiptPosition.getProduct();
            quantityString = (Utility.formatRounded(receiptPosition.getQuantity(), product.getRoundedPlaces(receiptPosition.getQuantity()),
                product.getDecimalFormat()))
                + " " + receiptPosition.getQuantityUnit() + " ";
            
        }
        
        return quantityString;
    }
    
    /**
     * Values outside 0 to 2 and 48 to 50 are dropped without a packet or a log entry.
     */
    private void pageSwitch(int pageNumber)
    {
        try
        {
            byte[] data = new byte[]
                {
                    (byte) 0x02, (byte) 0x50, (byte) pageNumber
                };
            if (pageNumber >= 0 && pageNumber <= 2)
            {
                writeDataViaUSB(data);
            }
            else if (pageNumber >= 48 && pageNumber <= 50)// Takes page number which represent a char value
            {
                writeDataViaUSB(data);
            }
        }
        catch (Exception ex)
        {
            AppLog.errorTagged("Speedy",
                "Display_TFT43_H10.pageSwitch(int pageNumber): error while switching the display page. You might want to check the page number."
                + ex.getClass().toString() + " " + ex.getMessage());
        }
    }
    
    /**
     * One text packet holds the command bytes, the x and y bytes as in drawLine, three foreground
     * and three background colour bytes, the font mode byte, the encoded text and a closing CR.
     */
    private void printTextLine(String textLine)
    {
        try
        {
            byte[] color = new byte[]
                {
                    (byte) 0xff, (byte) 0xff, (byte) 0xff
                };
            byte[] backGroundColor = new byte[]
                {
                    (byte) 0x00, (byte) 0x00, (byte) 0x00
                };
            
            ByteArrayOutputStream keyValue = new ByteArrayOutputStream();
            keyValue.write((byte) 0x1f);
            keyValue.write((byte) 0x43);
            keyValue.write((byte) (xPos / 255));
            keyValue.write((byte) (xPos % 255));
            keyValue.write((byte) (yPos / 255));
            keyValue.write((byte) (yPos % 255));
            keyValue.write(color[0]);
            keyValue.write(color[1]);
            keyValue.write(color[2]);
            
            keyValue.write(backGroundColor[0]);
            keyValue.write(backGroundColor[1]);
            keyValue.write(backGroundColor[2]);
            
            keyValue.write((byte) fontSizeMode);
            
            try
            {
                // If encoding fails, the error is logged and the packet is still sent without any
                // text bytes.
                byte[] str = textLine.getBytes(CODEPAGE);
                keyValue.write(str);
            }
            catch (Exception ex)
            {
                AppLog.errorTagged("Speedy", "Display_TFT43_H10.showText: error while encoding the string. "
                    + ex.getClass().toString() + " " + ex.getMessage());
            }
            
            keyValue.write((byte) CR);
            writeDataViaUSB(keyValue.toByteArray());
        }
        catch (Exception ex)
        {
            AppLog.errorTagged("Speedy", "Display_TFT43_H10.showText(): error while pushing string to usb device.");
        }
    }
    
    /**
     * Returns 0 for any mode other than 0 or 1. setFontSize only ever sets those two values.
     */
    private int getFontSizePixels()
    {
        if (fontSizeMode == 0)
        {
            return SMALL_FONT_SIZE;
        }
        else if (fontSizeMode == 1)
        {
            return LARGE_FONT_SIZE;
        }
        return 0;
        
    }
    
    /**
     * Only changes the mode used by later write and printTextLine calls. Nothing is sent to the
     * device.
     */
    private void setFontSize(FontSize fontSize)
    {
        if (fontSize.equals(FontSize.LARGE))
        {
            fontSizeMode = 1;
        }
        else if (fontSize.equals(FontSize.NORMAL))
        {
            fontSizeMode = 0;
        }
        
    }
    
    /**
     * Queues the packet and starts the sender on first use. Packets are sent in the order they
     * were queued.
     */
    private void writeDataViaUSB(byte[] textLine)
    {
        synchronized (dataQueueLockObject)
        {
            dataQueue.add(textLine);
        }
        
        if (backgroundTask == null)
        {
            backgroundTask = new BackgroundTask();
            // A daemon thread does not keep the process alive at exit.
            backgroundTask.setDaemon(true);
            backgroundTask.start();
        }
    }
    
    /**
     * Pins the total to the bottom: rule at 205, then one large line from 207 to 271.
     */
    private void writeFinalSum(Receipt receipt)
    {
        yPos = 203;
        xPos = 0;
        drawLine();
        setFontSize(FontSize.LARGE);
        write(PrintFormBase.justify(
            "<justify>" + ContextManager.getString(R.string.lbl_sum) + "<|> "
                + Utility.formatRounded(receipt.getAmountSumNetValue(), 2, Utility.TWO_DECIMAL_FORMAT) + "</justify>",
            getNumberOfCharsPerLine()));
    }
    
    
}
