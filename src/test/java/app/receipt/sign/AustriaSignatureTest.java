/*
 * Robolectric tests for receipt signing under the Austrian rules. startSigning stores the country,
 * cashbox, tax and smartcard settings, with the smartcard address pointing at a local
 * SignatureServer. It refreshes the signature formatter and has the Austrian settings screen
 * create the start receipt. pay then books a 20 percent receipt so that it gets signed. Further
 * tests check that each signature carries a hash of the one before it, and that the DEP export
 * writes the signatures. Others check a wrong-PIN answer on a card and how a reader parses the
 * card's ATR.
 */
package app.receipt.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ReceiptStatus;
import app.model.ExportFormat;
import app.model.Receipt;
import app.model.Setting;
import app.util.Message;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.basicsettings.austria.BasicSettingsAustriaActivity;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.smartcards.ATrustAsciiPinSmartCard;
import com.brideto.devicedriverlib.smartcards.SmartcardDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smartcard.protocol.SmartCardReader;
import standin.SignatureServer;

@RunWith(RobolectricTestRunner.class)
public class AustriaSignatureTest {

    /** the signature server is set up and the settings screen has created the start receipt */
    private static void startSigning(SignatureServer server) {
        // Every setting is written before the formatter refresh, so the formatter reads the server
        // address and PIN given here.
        ContextManager.setContext(RuntimeEnvironment.getApplication());
        Setting.COUNTRY.setValue("AT");
        Setting.CASHBOX_ID.setValue("K1");
        Setting.TAX_PERCENTAGES.setValue("20;10;13;0");
        Setting.SMARTCARD_DRIVER.setValue("SmartcardSpeedyServer");
        Setting.SMARTCARD_ADDRESS.setValue(server.getAddress());
        Setting.SMARTCARD_PIN.setValue("1234");
        SignatureFormatter.getInstance().refresh();

        // Clicking the button signs the start receipt on the server; this is the first of the two
        // signatures counted later.
        Robolectric.buildActivity(BasicSettingsAustriaActivity.class).setup().get()
                .findViewById(R.id.createStartReceiptBtn).performClick();
    }

    private static Receipt pay() {
        // One position of 10.0 at 20 percent tax; switching the receipt to paid and read-only
        // signs it.
        Receipt receipt = Receipt.create(0);
        receipt.createPosition(AppContext.create(), 0, -1L, 1, 10.0, false).setTaxPercentage(20.0);
        receipt.recalculate();
        assertTrue(receipt.setStatus(ReceiptStatus.PAYED_READONLY).isSuccess());
        return receipt;
    }

    @Test
    public void everyReceiptIsChainedToTheSignatureBeforeIt() throws Exception {
        SignatureServer server = new SignatureServer("1234");
        startSigning(server);
        // The start receipt's signature, which the next receipt must chain to.
        String startSignature = Setting.RECEIPT_LAST_SIGNATURE.getValue();

        Receipt receipt = pay();

        // The signature has three dot-separated parts; the middle one is decoded from URL-safe
        // Base64 to get the signed body.
        String body = new String(Base64.getUrlDecoder().decode(receipt.getCertificateSignature().split("\\.")[1]), StandardCharsets.UTF_8);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(startSignature.getBytes());
        // The chain value is the first 8 bytes of the SHA-256 hash of the previous signature, in
        // standard Base64, and it must appear in the body.
        assertTrue(body.contains(Base64.getEncoder().encodeToString(Arrays.copyOf(hash, 8))));
        // Two signatures: the start receipt and the paid receipt.
        assertEquals(2, server.getSignatureCount());
        server.stop();
    }

    @Test
    public void depExportWritesTheSignedReceipts() throws Exception {
        SignatureServer server = new SignatureServer("1234");
        startSigning(server);
        Receipt receipt = pay();
        // The server is stopped before the export, so the export writes signatures already stored
        // with the receipts.
        server.stop();

        DepExport export = new DepExport();
        export.setSelected(true);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        export.exportData(dir.getPath(), ExportFormat.CSV, DateInterval.ALL, false);

        // Although the format is CSV, the file is read as JSON in ISO-8859-1; the first receipt
        // group is taken.
        JSONObject group = new JSONObject(new String(Files.readAllBytes(new File(dir, export.buildFileName(ExportFormat.CSV, DateInterval.ALL)).toPath()),
                StandardCharsets.ISO_8859_1)).getJSONArray("Belege-Gruppe").getJSONObject(0);
        JSONArray receipts = group.getJSONArray("Belege-kompakt");
        // The last compact entry is the signature of the receipt paid last.
        assertEquals(receipt.getCertificateSignature(), receipts.getString(receipts.length() - 1));
    }

    /** an A-Trust card whose reader strips the status word, as every reader driver does; the third APDU is the PIN check */
    static class WrongPinReader extends DeviceDriver implements SmartcardDriver {
        /**
         * Counts the APDUs sent so far; the status word and device status depend on it.
         */
        int apdus;
        WrongPinReader() { super(""); }
        /**
         * Success for every APDU except the third, which gets the status word that the card
         * reports as a wrong PIN.
         */
        @Override public int getLastApduStatusWord() { return apdus == 3 ? 0x63C2 : 0x9000; }
        @Override public byte[] getATR() { return new byte[0]; }
        @Override public boolean isCardInserted() { return true; }
        @Override public byte[] writeReadApdu(byte[] apdu) {
            // The counter is raised before the compare, so the third call, the PIN check, sets an
            // error status.
            deviceStatus = ++apdus == 3 ? Message.newError() : Message.newSuccess();
            return new byte[0];
        }
    }

    @Test
    public void aWrongPinOnAnATrustCardTellsTheTriesLeft() {
        ContextManager.setContext(RuntimeEnvironment.getApplication());
        ATrustAsciiPinSmartCard card = new ATrustAsciiPinSmartCard(new WrongPinReader());
        // The failed PIN check leaves no signature, and the device status text carries the tries
        // left.
        assertEquals(0, card.createSignature("data", "").size());
        assertEquals("Wrong PIN, 2 tries left", card.getDeviceStatus().getText());
    }

    @Test
    public void aFeitianReaderGetsTheProtocolParametersOfACardThatNamesItsRate() {
        // the reader's reply: 10 byte header with the payload length, then a T=1 ATR with TA1 = 0x96
        byte[] reply = {0x62, 13, 0, 0, 0, 0, 1, 0, 0, 0,
                0x3B, (byte) 0x95, (byte) 0x96, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, 0x41, 0x54, 0x52, 0x55, 0x53, 0x12};
        // Captures every byte the reader writes back, so the reply it sends can be checked.
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        SmartCardReader reader = new SmartCardReader(new ByteArrayInputStream(reply), sent);

        assertEquals(0, reader.readAtr());
        // Index 10 is the first byte after the 10-byte header of what the reader sent.
        assertEquals(0x61, sent.toByteArray()[10]);
    }

    @Test
    public void aFeitianReaderKeepsACutOffAtr() {
        // the ATR announces TB1 and TC1, but ends after TB1
        byte[] reply = {0x62, 3, 0, 0, 0, 0, 1, 0, 0, 0, 0x3B, 0x60, 0x00};
        SmartCardReader reader = new SmartCardReader(new ByteArrayInputStream(reply), new ByteArrayOutputStream());

        reader.readAtr();
        // The three ATR bytes received are kept even though the bytes they announce never arrive.
        assertEquals(3, reader.getAtr().length);
    }
}
