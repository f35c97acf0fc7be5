/*
 * Drives a USB printer. Text is converted to bytes by the shared FormatHelperStar instance and
 * sent through the inherited writeReadData. A fixed status request is sent to read the printer's
 * state, and the same reply feeds both checkDeviceStatus, which maps bits of its third and sixth
 * bytes onto deviceStatus, and isDrawerOpen. Writes that check status are spaced out by a delay
 * tied to the copy count, tracked in lastWriteMillis.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;

import java.io.ByteArrayOutputStream;

import app.util.Utility;
import resources.StringResources;

public class PrinterDriverUSBStar extends DeviceDriverUSB implements DevicePrinter
{
    private static final byte[] REQUEST_STATUS = new byte[]{27, 0x06, 0x1};
    /**
     * Time of the last paced write. It stays 0 until the first one, so the first paced write never
     * waits.
     */
    private long lastWriteMillis = 0;

    public PrinterDriverUSBStar(String deviceName)
    {
        super(deviceName);
    }

    private void checkStatusResponse(byte[] status)
    {

        // A reply shorter than 3 bytes, including an empty one, counts as offline.
        if (status.length < 3)
        {
            deviceStatus.markError().setText(StringResources.STATUS_OFFLINE);
        }
        else
        {
            // Bits of byte 2 are checked in priority order: 0x20 means cover open; otherwise 0x08
            // means paper empty when byte 5 is non-zero, and offline when it is zero or absent;
            // otherwise the status is OK.
            if ((status[2] & 0x20) > 0)
            {
                deviceStatus.markError().setText(StringResources.STATUS_COVER_OPEN);
            }
            else if ((status[2] & 0x08) > 0)
            {
                if ((status.length >= 6) && ((status[5] & 0xff) > 0))
                {
                    deviceStatus.markError().setText(StringResources.STATUS_PAPER_EMPTY);
                }
                else
                {
                    deviceStatus.markError().setText(StringResources.STATUS_OFFLINE);
                }
            }
            else
            {
                deviceStatus.markSuccess().setText(StringResources.STATUS_OK);
            }
        }
    }

    @Override
    public void checkDeviceStatus(PrintContext ctx)
    {
        ByteArrayOutputStream out = writeReadData(REQUEST_STATUS, 1, true);
        checkStatusResponse(out.toByteArray());
    }

    @Override
    public boolean isDrawerOpen(PrintContext ctx)
    {
        ByteArrayOutputStream out = writeReadData(REQUEST_STATUS, 1, true);
        byte[] responseBytes = out.toByteArray();
        // A short reply is treated as drawer open, as is a set 0x04 bit in byte 2.
        return responseBytes.length < 3 || (responseBytes[2] & 0x04) != 0;
    }

    @Override
    public void kickoutDrawer(PrintContext ctx)
    {
        // Passes checkStatus false, so the kick skips the write pacing and leaves lastWriteMillis
        // unchanged.
        writeData(ctx, null, "<kickdrawer>", false);
    }

    @Override
    public void writeData(PrintContext ctx, PrintDataMap map, String lines)
    {
        writeData(ctx, map, lines, true);
    }
     
    public void writeData(PrintContext ctx, PrintDataMap map, String lines, boolean checkStatus)
    {
    	// keep a minimum pause between consecutive writes
    	if(ctx != null && ctx.getCopies() > 0 && checkStatus)
    	{
    		// For example, with 2 copies and a paced write 500 ms ago, dif = 500 - 2000 = -1500,
    		// so it sleeps 1500 ms before sending.
    		long dif = System.currentTimeMillis() - lastWriteMillis - ctx.getCopies() * 1000;
    		if(dif < 0)
    		{
    			Utility.sleepQuietly(-dif);
    		}
    		lastWriteMillis = System.currentTimeMillis();
    	}
    	
        FormatHelper formatHelper = FormatHelperStar.getInstance();
        ByteArrayOutputStream data = formatHelper.formatText(ctx, lines);
        writeReadData(data.toByteArray(), 0, true);
        
    }

}
