/*
 * Drives a customer display reached over Bluetooth. The public methods build short text screens
 * (welcome, exit, item line, receipt total, test message), encode them in the current code page
 * and queue the bytes on a background AsyncTask, which writes them with the inherited
 * writeReadData. Every byte write first runs a one-time initialisation that sends the init command
 * and, for addresses containing a fixed model string, turns on passthrough mode. In that mode each
 * payload is wrapped between the display-switch and printer-switch commands. Display methods clear
 * the screen before writing text, and that clear makes initialisation set the code page before any
 * text is encoded.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.os.AsyncTask;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;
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

import java.io.ByteArrayOutputStream;

/**
 * Treiber für ESC/POS-Kundendisplays, die über Bluetooth angebunden sind.
 */
public class CustomerDisplayDriverEscPosBluetooth extends DeviceDriverBluetooth implements CustomerDisplay {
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

    private static final byte[] INIT_DISPLAY_WITH_CP1252 = { 0x1B, 't', 0x10, 0x1f, 0x43, 0x00 }; // ESC t <16> US C <0>

    private static final byte[] INIT_DISPLAY_WITH_CP437 = { 0x1B, 't', 0x00, 0x1f, 0x43, 0x00 }; // ESC t <0> US C <0>

    private static final byte[] CLEAR_DISPLAY = { 0x0C };

    private static final byte[] PASSTHROUGH_SWITCH_TO_CUSTOMERDISPLAY = { 0x1B, '=', 2 }; // ESC = <2>

    private static final byte[] PASSTHROUGH_SWITCH_TO_PRINTER = { 0x1B, '=', 1 }; // ESC = <1>

    /**
     * Charset name passed to String.getBytes. It is static, so all instances share it, and the
     * last instance to initialise sets it for the others.
     */
    private static String codepage = "CP1252";
    /**
     * Optional byte pairs {from, to} applied after encoding; null means bytes are sent unchanged.
     * Initialisation in this class always sets it to null.
     */
    private byte[][] codepageReplacements = null;

    /**
     * Once set it stays true, since nothing in this class resets it, so shutdown does not lead to
     * a second initialisation.
     */
    private boolean isInitialized = false;
    /**
     * When true, BluetoothWriteTask wraps every payload in the display-switch and printer-switch
     * commands.
     */
    private boolean isPrinterPassThrough = false;

    /**
     * @param deviceAddress
     *            Die Adresse des Geräts, mit dem sich der Treiber verbinden soll.
     */
    public CustomerDisplayDriverEscPosBluetooth(String deviceAddress) {
        super(deviceAddress);
    }

    /**
     * @return gibt an, ob der Treiber im Modus "Passthrough" arbeitet, oder "normal"
     */
    static boolean isPrinterPassThrough(CustomerDisplayDriverEscPosBluetooth visorTechDriver) {
        return visorTechDriver.isPrinterPassThrough;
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
        if (!isInitialized) {
            // Set before the init command is written, because that write calls initCustomerDisplay
            // again; the flag makes the nested call return at once instead of recursing.
            isInitialized = true;
            // The address is matched case-insensitively. Both branches send the same code page
            // 1252 init command; only passthrough mode differs.
            if (deviceAddress.toLowerCase().contains("tm-m30")) {
                isPrinterPassThrough = true;
                // The flag is set before the write is queued, so the init command itself already
                // goes out wrapped in the switch commands.
                writeDataViaBT(INIT_DISPLAY_WITH_CP1252);
                codepage = "CP1252";
                codepageReplacements = null;
            }
            else {
                writeDataViaBT(INIT_DISPLAY_WITH_CP1252);
                codepage = "CP1252";
                codepageReplacements = null;
            }
        }
    }

    /**
     * Kodiert den übergebenen String im eingestellten Zeichensatz und schreibt ihn auf das Display.
     */
    private void writeDataViaBT(String s) {
        try {
            // Callers clear the display first, and that byte write runs initialisation, so
            // codepage is already set when this encodes. An unknown charset name is caught below
            // and only logged, and nothing is sent.
            writeDataViaBT(s.getBytes(codepage));
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "CustomerDisplayDriverEscPosBluetooth: " + e.getClass().toString() + " "
                    + e.getMessage());
        }
    }

    /**
     * Löscht den Inhalt des Kundendisplays.
     */
    @Override
    public void clearDisplay() {
        // Goes through the same byte path as text, so on first use it also triggers
        // initialisation.
        writeDataViaBT(CLEAR_DISPLAY);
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
        // A missing or empty setting falls back to the localized thanks string.
        if (returnScreenText == null || returnScreenText.length() == 0) {
            returnScreenText = ContextManager.getString(R.string.lbl_thanks);
        }
        writeDataViaBT(returnScreenText);
    }

    /**
     * Schreibt den Gesamt-Betrag des Belegs auf das Kundendisplay
     *
     * @param receipt
     *            Der Verkaufsbeleg, dessen Endbetrag/Belegbetrag auf das Kundendisplay geschrieben werden
     *            soll
     */
    @Override
    public void showReceiptTotal(Receipt receipt) {
        clearDisplay();

        // Before the receipt is paid, the screen shows the total label, CR LF, then the net sum
        // with two decimals and the currency. Once the receipt is PAYED_READONLY, it shows the
        // given amount and the change instead.
        if (receipt.getStatusValue() != ReceiptStatus.PAYED_READONLY) {
            writeDataViaBT(ContextManager.getString(R.string.lbl_receiptCashAmountTotal)
                    + NEW_LINE
                    + PrintFormBase.justify(
                            "",
                            Utility.formatRounded(receipt.getAmountSumNetValue(),
                                    2, Utility.TWO_DECIMAL_FORMAT)
                                    + " " + Setting.CURRENCY.getValue(), DISPLAY_LINE_SIZE, true, false));
        }
        else {
            // Each of the two parts pairs a label with a space-led amount at the line width. The
            // given line also names the payment method from getPaymentMethodOrDefault(true). No CR
            // LF is put between the two parts.
            writeDataViaBT(PrintFormBase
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
        if (waitingScreenText == null || waitingScreenText.length() == 0) {
            waitingScreenText = ContextManager.getString(R.string.lbl_welcome);
        }
        writeDataViaBT(waitingScreenText);
    }

    /**
     * Fährt das Gerät herunter
     */
    @Override
    public void shutdown() {
        // The clear command is still queued after the base shutdown; a failure in that background
        // write is only logged.
        super.shutdown();
        clearDisplay();
    }

    /**
     * Löscht das Display und schreibt den Text; Zeilenumbrüche werden als CR LF gesendet.
     *
     * @param text
     *            Der Ausgangstext
     */
    public void write(String text) {
        // Converts LF to CR LF, so "A\nB" becomes "A\r\nB"; text that already holds CR LF ends up
        // with CR CR LF.
        text = text.replace("\n", NEW_LINE);
        clearDisplay();
        writeDataViaBT(text);
    }

    /**
     * Schreibt einen Verkaufsbeleg-Posten auf das Display.
     *
     * @param receiptPosition
     *            Der Verkaufsbeleg-Posten, der auf das Kundendisplay geschrieben werden soll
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
        writeDataViaBT((descr.length() > DISPLAY_LINE_SIZE ? descr.substring(0, DISPLAY_LINE_SIZE).replace("\n", " ")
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
     * Schreibt ein Byte-Array in den Bluetooth-Socket
     */
    private void writeDataViaBT(byte[] b) {
        // Runs first so that initialisation and its replacements are in place; the nested call
        // made from inside initialisation returns at once.
        initCustomerDisplay();
        if (codepageReplacements != null) {
            // Bytes are replaced in place in the given array, and each byte is checked against
            // every pair; with a pair {0xe1, 0xe0}, each 0xe1 would become 0xe0.
            for (int i = 0; i < b.length; i++) {
                for (int r = 0; r < codepageReplacements.length; r++) {
                    if (b[i] == codepageReplacements[r][0]) {
                        b[i] = codepageReplacements[r][1];
                    }
                }
            }
        }
        // Daten im Hintergrund senden
        final BluetoothWriteTask task = new BluetoothWriteTask();
        // execute returns at once. The AsyncTask default executor runs tasks one after another, so
        // clear and text arrive in call order.
        task.execute(b);

    }

    private class BluetoothWriteTask extends AsyncTask<byte[], Integer, Void> {

        @Override
        protected Void doInBackground(byte[]... params) {
            // An execute call with no arguments only logs a warning and ends.
            if (params.length == 0) {
                AppLog.warnTagged("Speedy",
                        "CustomerDisplayDriverEscPosBluetooth: backgroundTask no data! Done.");
                return null;
            }
            byte[] data = params[0];
            try {
                // The mode flag is read when the task runs, not when it was queued.
                if (!isPrinterPassThrough(CustomerDisplayDriverEscPosBluetooth.this)) {
                    writeReadData(data, 0, false);
                }
                else {
                    // In passthrough mode one buffer holds switch-to-display, the payload and
                    // switch-to-printer, and it is sent in a single write.
                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    buffer.write(getCustomerDisplaySwitchCommand());
                    buffer.write(params[0]);
                    buffer.write(getPrinterSwitchCommand());
                    writeReadData(buffer.toByteArray(), 0, false);
                }
            }
            catch (Throwable t) {
                // Errors from building the buffer or from writing are logged and not rethrown, so
                // the caller gets no sign of a failed send.
                AppLog.errorTagged("Speedy",
                        "CustomerDisplayDriverEscPosBluetooth " + t.getClass().toString() + " " + t.getMessage());
            }
            return null;
        }
    }

}
