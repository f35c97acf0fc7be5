/*
 * Drives a customer display attached over USB. The display methods build short text screens,
 * encode them in the code page chosen for the device and queue the bytes on a background
 * AsyncTask, which writes them with the inherited writeReadData. Every byte write first runs
 * initCustomerDisplay. That step uses the device address prefix to choose the init command, code
 * page, byte replacements and passthrough mode, and for some prefixes it connects and sets the
 * baud rate first. In passthrough mode each payload is sent between the display-switch and
 * printer-switch commands. findEndpoint returns fixed bulk endpoints for one address prefix.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.os.AsyncTask;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.util.Utility;

/**
 * Treiber für ESC/POS-Kundendisplays, die über USB angebunden sind.
 */
public class CustomerDisplayDriverEscPosUSB extends DeviceDriverUSB implements CustomerDisplay {
    /**
     * Line separator sent to the display; write and the screen builders use this CR LF pair
     * instead of a bare LF.
     */
    private static final String NEW_LINE = "\r\n";
    /**
     * Character width of one display line, used to cut item text and as the width passed to
     * justify.
     */
    private static final int DISPLAY_LINE_SIZE = 20;

    private static final byte[] INIT_DISPLAY_WITH_CP1252 = {0x1B, 't', 0x10, 0x1f, 0x43, 0x00}; // ESC t <16> US C <0>

    private static final byte[] INIT_DISPLAY_WITH_CP437 = {0x1B, 't', 0x00, 0x1f, 0x43, 0x00}; // ESC t <0> US C <0>

    private static final byte[] CLEAR_DISPLAY = {0x0C};

    /**
     * Sent before the init command only for addresses starting with ID/1900/, and only while
     * isEepromWritten is false.
     */
    private static final byte[] PARTNERTECH_SWITCH_TO_ESCPOS = {0x02, 0x05, 0x43, 0x31, 0x03}; // ESC/POS-Emulation wählen

    private static final byte[] PASSTHROUGH_SWITCH_TO_CUSTOMERDISPLAY = {0x1B, '=', 2}; // ESC = <2>

    private static final byte[] PASSTHROUGH_SWITCH_TO_PRINTER = {0x1B, '=', 1}; // ESC = <1>

    /**
     * This field holds the codepage chosen by this instance's init.
     */
    private String codepage = "CP1252";
    /**
     * Pairs {from, to} applied to every outgoing byte. Only the ID/4292/60000 and ID/4070/33054
     * branches set a pair; the branches that change it set it to null.
     */
    private byte[][] codepageReplacements = null;

    /**
     * Blocks re-entry only while initialisation runs, because each init command goes through
     * writeDataViaUSB, which calls initCustomerDisplay again. The flag is cleared at the end, so
     * the matching sequence runs again on every later write.
     */
    private boolean isInitializing = false;
    /**
     * Limits the ID/1900/ sequence to once; shutdown resets it.
     */
    private boolean isEepromWritten = false;
    /**
     * Set only for ID/1208/3616 addresses and never cleared in this class.
     */
    private boolean isPrinterPassThrough = false;

    /**
     * @param deviceAddress
     *            Die Adresse des Geräts, mit dem sich der Treiber verbinden soll.
     */
    public CustomerDisplayDriverEscPosUSB(String deviceAddress) {
        super(deviceAddress);
    }

    /**
     * @return gibt an, ob der Treiber im Modus "Passthrough" arbeitet, oder "normal"
     */
    static boolean isPrinterPassThrough(CustomerDisplayDriverEscPosUSB partnerTechDriver) {
        return partnerTechDriver.isPrinterPassThrough;
    }

    /**
     * Liefert den Befehl, um im Passthrough-Mode vom Drucker auf das Display umzuschalten
     */
    static byte[] getCustomerDisplaySwitchCommand() {
        return PASSTHROUGH_SWITCH_TO_CUSTOMERDISPLAY;
    }

    /**
     * Liefert den Befehl, um im Passthrough-Mode vom Display zurück auf den Drucker umzuschalten
     */
    static byte[] getPrinterSwitchCommand() {
        return PASSTHROUGH_SWITCH_TO_PRINTER;
    }

    /**
     * initialisiert die Verwendung des Kundendisplays
     */
    private void initCustomerDisplay() {
        if (!isInitializing) {
            // Set before any command is written so that the nested init calls return at once.
            isInitializing = true;
            // Partnertech Display
            if (deviceAddress.startsWith("ID/1900/")) {
                // On later writes this branch does nothing, so codepage and replacements keep
                // their last values.
                if (!isEepromWritten) {
                    writeDataViaUSB(PARTNERTECH_SWITCH_TO_ESCPOS);
                    writeDataViaUSB(INIT_DISPLAY_WITH_CP1252);
                    codepage = "CP1252";
                    codepageReplacements = null;
                    isEepromWritten = true;
                }
            }
            else if (deviceAddress.startsWith("ID/4292/60000")
                    || deviceAddress.startsWith("ID/4070/33054")) {
                writeDataViaUSB(INIT_DISPLAY_WITH_CP437);
                codepage = "CP437";
                // Each byte 0xe1 produced by CP437 encoding is sent as 0xe0.
                codepageReplacements = new byte[][]{{(byte) 0xe1, (byte) 0xe0}};
            }
            else if (deviceAddress.startsWith("ID/4616/1920")) {
                try {
                    // Opens the connection and sets the baud rate before the init command. If
                    // either fails, the error is logged and the init command is still queued.
                    connect(true);
                    setBaudRateFTDI(usbConnection);
                } catch (Throwable t) {
                    AppLog.errorTagged("Speedy",
                            "CustomerDisplayDriverEscPosUSB " + t.getClass().toString() + " " + t.getMessage());
                }
                writeDataViaUSB(INIT_DISPLAY_WITH_CP1252);
                codepage = "CP1252";
                codepageReplacements = null;
            }
            else if (deviceAddress.startsWith("ID/1208/514")) {
                writeDataViaUSB(INIT_DISPLAY_WITH_CP1252);
                codepage = "CP1252";
                codepageReplacements = null;
            }
            // Display hinter einem Drucker (Passthrough)
            else if (deviceAddress.startsWith("ID/1208/3616")) {
                // The flag is set before the write is queued, so the init command itself already
                // goes out wrapped in the switch commands.
                isPrinterPassThrough = true;
                writeDataViaUSB(INIT_DISPLAY_WITH_CP1252);
                codepage = "CP1252";
                codepageReplacements = null;
            }
            else if (deviceAddress.startsWith("ID/5380/140")) {
                try {
                    // Same connect and baud-rate step as above; a failure is logged and the CP437
                    // init command is still queued.
                    connect(true);
                    setBaudRateFTDI(usbConnection);
                } catch (Throwable t) {
                    AppLog.errorTagged("Speedy",
                            "CustomerDisplayDriverEscPosUSB " + t.getClass().toString() + " " + t.getMessage());
                }
                writeDataViaUSB(INIT_DISPLAY_WITH_CP437);
                codepage = "CP437";
                codepageReplacements = null;
            }
            // Alle anderen
            else {
                writeDataViaUSB(INIT_DISPLAY_WITH_CP1252);
                codepage = "CP1252";
                codepageReplacements = null;
            }
            // Clearing the guard here lets the next write run initialisation again; the nested
            // calls made above have already returned.
            isInitializing = false;
        }
    }

    /**
     * Kodiert den übergebenen String im eingestellten Zeichensatz und schreibt ihn auf das Display.
     */
    private void writeDataViaUSB(String s) {
        try {
            // Encoding uses codepage as it stands before this write's initialisation. Display
            // methods call clearDisplay first, whose byte write sets it. An unknown charset name
            // is logged and nothing is sent.
            writeDataViaUSB(s.getBytes(codepage));
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverEscPosUSB: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

    /**
     * Löscht den Inhalt des Kundendisplays.
     */
    @Override
    public void clearDisplay() {
        // Goes through the byte path, so it also runs initialisation.
        writeDataViaUSB(CLEAR_DISPLAY);
    }

    @Override
    protected UsbEndpoint findEndpoint(UsbDevice usbDevice, int type, int direction) {
        // feste Endpoints für Geräte mit Adresse ID/1208/514
        if (deviceAddress.startsWith("ID/1208/514")) {
            // For this prefix, bulk out uses endpoint index 2 and bulk in uses index 3 on
            // interface 0. Other types and directions, and all other addresses, use the base
            // lookup.
            if (type == UsbConstants.USB_ENDPOINT_XFER_BULK && direction == UsbConstants.USB_DIR_OUT) {
                return usbDevice.getInterface(0).getEndpoint(2);
            } else if (type == UsbConstants.USB_ENDPOINT_XFER_BULK && direction == UsbConstants.USB_DIR_IN) {
                return usbDevice.getInterface(0).getEndpoint(3);
            } else {
                return super.findEndpoint(usbDevice, type, direction);
            }
        } else {
            return super.findEndpoint(usbDevice, type, direction);
        }
    }


    /**
     * Aktiviert bzw. deaktiviert die Waagenanzeige auf dem Kundendisplay.
     */
    @Override
    public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
        CustomerDisplayScaleHelper.applyScaleDisplay(this, enabled, height, width, gravity);
    }

    /**
     * Zeigt einen Standard-Ausstiegstext/Dank-Text auf dem Kundendisplay an
     */
    @Override
    public void showExitScreen() {
        clearDisplay();
        String returnScreenText = Setting.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
        // A missing or empty setting falls back to the localized thanks text.
        if (returnScreenText == null || returnScreenText.length() == 0) {
            returnScreenText = ContextManager.getString(R.string.lbl_thanks);
        }
        writeDataViaUSB(returnScreenText);
    }

    /**
     * Schreibt den Gesamt-Betrag des Belegs auf das Kundendisplay
     *
     * @param receipt Der Verkaufsbeleg, dessen Endbetrag/Belegbetrag auf das Kundendisplay geschrieben werden
     *                soll
     */
    @Override
    public void showReceiptTotal(Receipt receipt) {
        clearDisplay();

        // Before payment, the screen shows the total label, CR LF, then the net sum with two
        // decimals and the currency. A PAYED_READONLY receipt shows the given amount and the
        // change instead.
        if (receipt.getStatusValue() != ReceiptStatus.PAYED_READONLY) {
            writeDataViaUSB(ContextManager.getString(R.string.lbl_receiptCashAmountTotal)
                    + NEW_LINE
                    + PrintFormBase.justify(
                    "",
                    Utility.formatRounded(receipt.getAmountSumNetValue(),
                            2, Utility.TWO_DECIMAL_FORMAT)
                            + " " + Setting.CURRENCY.getValue(), DISPLAY_LINE_SIZE, true, false));
        } else {
            // Each of the two parts pairs a label with a space-led amount at the line width. The
            // given line also names the payment method from getPaymentMethodOrDefault(true). No CR
            // LF is put between the parts.
            writeDataViaUSB(PrintFormBase
                    .justify(ContextManager.getString(R.string.lbl_receiptCashAmountGiven) + " "
                                    + receipt.getPaymentMethodOrDefault(true), " "
                                    + Utility.formatRounded(receipt.getAmountGivenValue(), 2,
                                    Utility.TWO_DECIMAL_FORMAT), DISPLAY_LINE_SIZE, true, false)
                    + PrintFormBase.justify(ContextManager.getString(R.string.lbl_receiptCashAmountDrawback),
                    " "
                            + Utility.formatRounded(receipt.getAmountChange(), 2,
                            Utility.TWO_DECIMAL_FORMAT), DISPLAY_LINE_SIZE, true, false));
        }
    }

    /**
     * Zeigt einen Standard-Begrüßungstext auf dem Kundendisplay an
     */
    @Override
    public void showWelcomeScreen() {
        clearDisplay();
        String waitingScreenText = Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
        // Same fallback rule as the exit screen, using the localized welcome text.
        if (waitingScreenText == null || waitingScreenText.length() == 0) {
            waitingScreenText = ContextManager.getString(R.string.lbl_welcome);
        }
        writeDataViaUSB(waitingScreenText);
    }

    /**
     * Fährt das Gerät herunter
     */
    @Override
    public void shutdown() {
        // The clear command is still queued after the base shutdown.
        super.shutdown();
        clearDisplay();
        // Reset so that the next initialisation of an ID/1900/ device sends its switch and init
        // commands again.
        isEepromWritten = false;
    }

    /**
     * Löscht das Display und schreibt den Text; Zeilenumbrüche werden als CR LF gesendet.
     *
     * @param text Der Ausgangstext
     */
    public void write(String text) {
        // Converts LF to CR LF, so "A\nB" becomes "A\r\nB"; text that already holds CR LF ends up
        // with CR CR LF.
        text = text.replace("\n", NEW_LINE);
        clearDisplay();
        writeDataViaUSB(text);
    }

    /**
     * Schreibt einen Verkaufsbeleg-Posten auf das Display.
     *
     * @param receiptPosition Der Verkaufsbeleg-Posten, der auf das Kundendisplay geschrieben werden soll
     */
    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition) {
        clearDisplay();
        Product product = receiptPosition.getProduct();
        // A quantity prefix appears only when the quantity is not exactly 1. It holds the quantity
        // rounded to the product's places and format, then the unit and a space.
        String descr = receiptPosition.getQuantity() != 1 ? Utility.formatRounded(receiptPosition.getQuantity(),
                product.getRoundedPlaces(receiptPosition.getQuantity()), product.getDecimalFormat())
                + receiptPosition.getQuantityUnit() + " " : "";
        descr += receiptPosition.getPosTextShort();
        // The first line is cut to 20 characters, and any newlines in it become spaces. CR LF
        // follows only when the text is shorter than 20: 12 characters give those 12 plus CR LF,
        // while 25 characters give the first 20 with no break. The price part holds the gross
        // total with two decimals and the currency.
        writeDataViaUSB((descr.length() > DISPLAY_LINE_SIZE ? descr.substring(0, DISPLAY_LINE_SIZE).replace("\n", " ")
                : descr.replace("\n", " "))
                + (descr.length() >= DISPLAY_LINE_SIZE ? "" : NEW_LINE)
                + PrintFormBase.justify(
                "",
                Utility.formatRounded(receiptPosition.getTotalGross(), 2,
                        Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue(),
                DISPLAY_LINE_SIZE, true, false));
    }

    /**
     * Schreibt einen Testnachricht auf das Kundendisplay
     */
    @Override
    public void writeTestMessage() {
        // Builds two parts at display width: the cashbox name setting and the current client time
        // from ServerTimeSync. write then clears the display and converts any LF.
        write(PrintFormBase.justify(Setting.CASHBOX_NAME.getValue(), "", DISPLAY_LINE_SIZE, true, false)
                + PrintFormBase.justify(
                Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_TIME_FORMAT), "",
                DISPLAY_LINE_SIZE, true, false));
    }

    /**
     * Schreibt ein Byte-Array in den USB-Endpoint
     */
    private void writeDataViaUSB(byte[] b) {
        // Runs before the replacement loop, so the pairs used are the ones chosen for the current
        // device.
        initCustomerDisplay();
        if (codepageReplacements != null) {
            // Bytes are replaced in place in the given array, and each byte is checked against
            // every pair; with {0xe1, 0xe0}, the byte sequence 0x41 0xe1 becomes 0x41 0xe0.
            for (int i = 0; i < b.length; i++) {
                for (int r = 0; r < codepageReplacements.length; r++) {
                    if (b[i] == codepageReplacements[r][0]) {
                        b[i] = codepageReplacements[r][1];
                    }
                }
            }
        }
        // Daten im Hintergrund senden
        final UsbWriteTask task = new UsbWriteTask();
        // execute returns at once. The AsyncTask default executor runs tasks one after another, so
        // clear and text arrive in call order.
        task.execute(b);
    }

    private class UsbWriteTask extends AsyncTask<byte[], Integer, Void> {

        @Override
        protected Void doInBackground(byte[]... params) {
            // An execute call with no arguments does nothing.
            if (params.length == 0) {
                return null;
            }
            byte[] data = params[0];
            try {
                // Passthrough uses three separate writes: switch to display, payload, switch back.
                // The flag is read before and after the payload, at the time the task runs.
                if (isPrinterPassThrough(CustomerDisplayDriverEscPosUSB.this)) {
                    // switch zum Kundendisplay
                    writeReadData(CustomerDisplayDriverEscPosUSB.getCustomerDisplaySwitchCommand(), 0, false);
                }

                writeReadData(data, 0, false);

                if (isPrinterPassThrough(CustomerDisplayDriverEscPosUSB.this)) {
                    // switch zurück zum Drucker
                    writeReadData(CustomerDisplayDriverEscPosUSB.getPrinterSwitchCommand(), 0, false);
                }

            } catch (Throwable t) {
                // Any failure is logged and not rethrown; if the payload write throws, the switch
                // back to the printer is not sent.
                AppLog.errorTagged("Speedy",
                        "CustomerDisplayDriverEscPosUSB " + t.getClass().toString() + " " + t.getMessage());
            }
            return null;
        }
    }

}
