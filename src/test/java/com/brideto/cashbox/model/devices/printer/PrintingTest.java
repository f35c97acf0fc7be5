package com.brideto.cashbox.model.devices.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brideto.cashbox.controller.commands.Command_ReceiptSendActivity;
import com.brideto.cashbox.model.fendatra.VoucherSorting;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.basicsettings.germany.GermanySettingsTest;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.cashbox.view.printers.PrintersActivity;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.api.QueryApi;
import com.sunmi.printerx.enums.Status;

import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.devices.printing.ReceiptStatus;
import app.manager.ManagerBase;
import app.model.Customer;
import app.model.LicenseManager;
import app.model.Printer;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.NetworkPrinter;
import standin.ServiceServer;


@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextManager.setContext(app);
    }

    /** Sets up the cashbox's printer (the first one; without edition only it is used). */
    private static Printer networkPrinter(String address) {
        Printer printer = Printer.getAll().get(0);
        printer.setPrinterDriver(PrinterDriverModel.NETWORK_EPSON.getAddressLabel());
        printer.setPrinterAddress(address);
        printer.setInvoicePrintEnabled(true);
        printer.setStatus(ObjectStatus.ACTIVE);
        return printer;
    }

    private static Receipt paidReceipt(String productText, double quantity, double price) {
        Product product = Product.createNew();
        product.setTextShort(productText);
        product.setQuantityUnit("pcs");
        product.setSalesPrice(price);
        Receipt receipt = Receipt.create(0);
        receipt.createPosition(AppContext.create(), 0, product.getId(), quantity, null, false);
        receipt.recalculate();
        assertTrue(receipt.setStatus(ReceiptStatus.PAYED_READONLY).isSuccess());
        return receipt;
    }

    @Test
    public void paidReceiptPrintsOnNetworkEscPosPrinter() throws Exception {
        try (NetworkPrinter device = new NetworkPrinter()) {
            networkPrinter(device.getAddress());
            Receipt receipt = paidReceipt("Espresso", 2, 2.5);

            PrintManager.printInvoice(app, receipt, false, false);

            assertFalse(PrintManager.getLastStatus().getText(), PrintManager.getLastStatus().isError());
            String printed = new String(device.awaitData(5000), StandardCharsets.ISO_8859_1);
            assertTrue(printed, printed.contains("Espresso"));
            assertTrue(printed, printed.contains("5.00"));
            assertTrue(printed, printed.contains("\r\n"));
        }
    }

    @Test
    public void characterOutsideTheBasicPlanePrintsAsOneCharacter() throws Exception {
        try (NetworkPrinter device = new NetworkPrinter()) {
            networkPrinter(device.getAddress());
            // U+20BB7, a kanji written as a surrogate pair in Java
            String kanji = "\uD842\uDFB7";

            PrintManager.printInvoice(app, paidReceipt(kanji + "野家 Bento", 1, 8.5), false, false);

            String printed = new String(device.awaitData(5000), StandardCharsets.ISO_8859_1);
            // kanji mode on (FS &), the character's GB18030 bytes, kanji mode off (FS .)
            String kanjiBytes = new String(kanji.getBytes("GB18030"), StandardCharsets.ISO_8859_1);
            assertTrue(printed, printed.contains("\u001C&" + kanjiBytes + "\u001C."));
        }
    }

    @Test
    public void plainTextPrinterGetsALineBreakAfterEachLine() throws Exception {
        try (NetworkPrinter device = new NetworkPrinter()) {
            networkPrinter(device.getAddress()).setPrinterDriver(PrinterDriverModel.NETWORK_PLAINTEXT.getAddressLabel());
            Setting.HEADER_TEXT.setValue("Cafe Uno\nMain Street 1");

            PrintManager.printInvoice(app, paidReceipt("Espresso", 2, 2.5), false, false);

            String printed = new String(device.awaitData(5000), StandardCharsets.ISO_8859_1);
            // the header's own line break (LF) and the template's <br> both end a line with CR LF
            assertTrue(printed, printed.contains("Cafe Uno\r\nMain Street 1\r\n"));
        }
    }

    @Test
    public void receiptIsSavedAsPdfFileOnlyInTheProfessionalEdition() throws Exception {
        Receipt receipt = paidReceipt("Latte", 1, 3.2);
        File directory = new File(app.getCacheDir(), "pdf");
        directory.mkdirs();
        Intent intent = new Intent(app, Command_ReceiptSendActivity.class).putExtra("receiptID", receipt.getId());
        Command_ReceiptSendActivity activity = Robolectric.buildActivity(Command_ReceiptSendActivity.class, intent).setup().get();

        activity.findViewById(R.id.targetSaveTglBtn).performClick();
        ((DirectorySelectionView) activity.findViewById(R.id.fileSystemDirectorySpinner)).setPath(directory.getAbsolutePath(), true);
        ((EditTextWithLabel) activity.findViewById(R.id.filenameEditText)).setText("receipt.pdf");
        activity.findViewById(R.id.sendButton).performClick();

        assertTrue(activity.isFinishing());
        assertFalse(new File(directory, "receipt.pdf").exists());

        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        activity = Robolectric.buildActivity(Command_ReceiptSendActivity.class, intent).setup().get();
        activity.findViewById(R.id.targetSaveTglBtn).performClick();
        ((DirectorySelectionView) activity.findViewById(R.id.fileSystemDirectorySpinner)).setPath(directory.getAbsolutePath(), true);
        ((EditTextWithLabel) activity.findViewById(R.id.filenameEditText)).setText("receipt.pdf");
        activity.findViewById(R.id.sendButton).performClick();
        assertEquals("%PDF-", new String(Files.readAllBytes(new File(directory, "receipt.pdf").toPath()), 0, 5, StandardCharsets.US_ASCII));
    }

    @Test
    public void receiptIsSavedAsPdfInTheStoredDirectoryWhenTheScreenOpensOnEmail() throws Exception {
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        File directory = new File(app.getCacheDir(), "stored");
        directory.mkdirs();
        Setting.SELECTED_RECEIPT_SEND_CONFIG.setValue("{\"directory\":\"" + directory.getAbsolutePath() + "\"}");
        Intent intent = new Intent(app, Command_ReceiptSendActivity.class).putExtra("receiptID", paidReceipt("Latte", 1, 3.2).getId());
        Command_ReceiptSendActivity activity = Robolectric.buildActivity(Command_ReceiptSendActivity.class, intent).setup().get();
        activity.findViewById(R.id.targetEmailTglBtn).performClick();
        activity.onCloseBtnClick(null);

        activity = Robolectric.buildActivity(Command_ReceiptSendActivity.class, intent).setup().get();
        activity.findViewById(R.id.targetSaveTglBtn).performClick();
        activity.findViewById(R.id.sendButton).performClick();
        File[] saved = directory.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().endsWith(".pdf"));
    }

    @Test
    public void receiptWithoutCustomerIsMailedAfterTheCustomerTargetWasUsed() throws Exception {
        ServiceServer server = new ServiceServer();
        try {
            Setting.SERVICE_SERVER_BASEURL.setValue(server.getBaseUrl());
            LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
            Receipt withCustomer = Receipt.create(0);
            withCustomer.setCustomer(Customer.createNew().getId());
            Intent intent = new Intent(app, Command_ReceiptSendActivity.class).putExtra("receiptID", withCustomer.getId());
            Robolectric.buildActivity(Command_ReceiptSendActivity.class, intent).setup().get()
                    .findViewById(R.id.targetCustomerTglBtn).performClick();

            intent = new Intent(app, Command_ReceiptSendActivity.class).putExtra("receiptID", paidReceipt("Tea", 1, 2.0).getId());
            Command_ReceiptSendActivity activity = Robolectric.buildActivity(Command_ReceiptSendActivity.class, intent).setup().get();
            ((EditTextWithLabel) activity.findViewById(R.id.emailAddressEditText)).setText("guest@example.org");
            activity.findViewById(R.id.sendButton).performClick();
            assertEquals("guest@example.org", server.getMails().get(0).getString("to"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void printersScreenSendsTestPage() throws Exception {
        try (NetworkPrinter device = new NetworkPrinter()) {
            networkPrinter(device.getAddress());
            PrintersActivity activity = Robolectric.buildActivity(PrintersActivity.class).setup().get();

            activity.findViewById(R.id.printerSendTestDataBtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            String printed = new String(device.awaitData(5000), StandardCharsets.ISO_8859_1);
            assertTrue(printed, printed.contains("|" + app.getString(R.string.txt_printerTestData)));
        }
    }

    @Test
    public void pdfPrinterSavingToAFileTakesTheTypedFileName() throws Exception {
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        try {
            PrintersActivity activity = Robolectric.buildActivity(PrintersActivity.class).setup().get();
            View driverSelection = activity.findViewById(R.id.printerDriverSelection);
            GermanySettingsTest.chooseDriver(driverSelection, PrinterDriverModel.PDF.getAddressLabel());
            driverSelection.findViewById(R.id.addressBtn).performClick();
            Dialog config = ShadowDialog.getLatestDialog();

            config.findViewById(R.id.targetSaveTglBtn).performClick();
            EditTextWithLabel fileName = config.findViewById(R.id.filenameEditText);
            assertEquals(View.VISIBLE, fileName.getVisibility());
            fileName.setText("Beleg.pdf");
            config.findViewById(R.id.closeButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            String address = ((DeviceDriverSelection) driverSelection).getAddress(false);
            assertEquals("Beleg.pdf", PrinterDriverPDF.PrintConfig.createFromJSON(address).fileName);
        } finally {
            LicenseManager.endDemoPeriod();
        }
    }

    @Test
    public void escPosBytesOfAFormattedText() {
        Printer printer = networkPrinter("127.0.0.1");
        byte[] bytes = EpsonFormatHelper.getInstance()
                .formatText(printer, "<command>1B40</command><center><bold>Total</bold></center><br>12.50<br><cut>").toByteArray();
        assertArrayEquals(new byte[]{0x1B, 't', 19, 0x1B, 0x40, 0x1B, 'a', 1, 0x1B, 'E', 1, 'T', 'o', 't', 'a', 'l', 0x1B, 'E', 0, 0x1B, 'a', 0, 0x0D, 0x0A,
                '1', '2', '.', '5', '0', 0x0D, 0x0A, 0x1D, 'V', 66, 0}, bytes);
    }

    @Test
    public void nativeCode128BarcodeNamesItsCodeSet() {
        Printer printer = networkPrinter("127.0.0.1");
        printer.setBarcodePrintMode(1);
        String printed = new String(EpsonFormatHelper.getInstance()
                .formatText(printer, "<barcode-c128>AB-12</barcode-c128>").toByteArray(), StandardCharsets.ISO_8859_1);
        // GS k 73 n: the 7 bytes are the code set B selector and the content
        assertTrue(printed, printed.contains("\u001DkI\u0007{BAB-12"));
    }

    @Test
    public void printerAnswerIsTakenFromTheWholeSequenceOnly() {
        final byte[] answer = {0x01, 0x55, 0x01, 0x02, 0x03};
        ManagerBase transport = new ManagerBase() {
            { ringBuffer = new RingBuffer(); }
            @Override public void open(Object target, int no, boolean isTest) {}
            @Override public void connect(Object target, boolean isTest) {}
            @Override public void setSpeed(int speed) {}
            @Override public void writeData(int type, byte[] data, int timeout) { ringBuffer.write(answer); }
            @Override public void writeFrame(int command, byte[] data, int retries, int timeoutMs, int flags) {}
            @Override public void disconnect() {}
        };
        assertArrayEquals(new byte[]{0x01, 0x02, 0x03},
                transport.writeAndWaitSequence(1, new byte[]{0x10, 0x04}, new byte[]{0x01, 0x02, 0x03}, 1000, 1000));
    }

    @Test
    public void printerValueIsReadFromAFrameThatArrivesInTwoReads() throws Exception {
        // 0x12345678 in the low nibbles of a 0xC_ byte and seven 0xD_ bytes, lowest first
        final byte[][] parts = {{(byte) 0xC8, (byte) 0xD7, (byte) 0xD6, (byte) 0xD5}, {(byte) 0xD4, (byte) 0xD3, (byte) 0xD2, (byte) 0xD1}};
        ManagerBase transport = new ManagerBase() {
            int sent = 0;
            { ringBuffer = new RingBuffer(); }
            @Override public void open(Object target, int no, boolean isTest) {}
            @Override public void connect(Object target, boolean isTest) {}
            @Override public void setSpeed(int speed) {}
            @Override public void writeData(int type, byte[] data, int timeout) { ringBuffer.write(parts[sent++]); }
            @Override public void writeFrame(int command, byte[] data, int retries, int timeoutMs, int flags) {}
            @Override public void disconnect() {}
            @Override public byte[] readBytes(boolean peek) {
                byte[] chunk = super.readBytes(peek);
                if (sent < parts.length) ringBuffer.write(parts[sent++]);
                return chunk;
            }
        };
        assertEquals(0x12345678, transport.readResponseValue(1, 1000, 1000, true));
    }

    @Test
    public void umlautsAndEuroPrintInTheCodePageTheHelperSelects() throws Exception {
        String text = "Käsekuchen 2.50 € Müsli Grüße";
        // ESC t 19 (ESC/POS) and ESC GS t 4 (Star) select code page 858, which has the € sign
        String[][] driversAndCodePageSelection = {{PrinterDriverModel.NETWORK_EPSON.getAddressLabel(), "\u001Bt\u0013"},
                {PrinterDriverModel.NETWORK_STAR.getAddressLabel(), "\u001B\u001Dt\u0004"}};
        for (String[] driverAndSelection : driversAndCodePageSelection) {
            try (NetworkPrinter device = new NetworkPrinter()) {
                Printer printer = networkPrinter(device.getAddress());
                printer.setPrinterDriver(driverAndSelection[0]);

                printer.getDriverInstance().writeData(printer, null, text);

                String printed = new String(device.awaitData(5000), "IBM00858");
                assertTrue(driverAndSelection[0] + ": " + printed, printed.endsWith(driverAndSelection[1] + text));
            }
        }
    }

    @Test
    public void nativeQrCodeIsPrintedAfterItsDataIsStored() throws Exception {
        String data = "https://receipt.example/r/42";
        // GS ( k 1 Q 0 (ESC/POS) and ESC GS y P 0 (Star) print the stored QR code
        String[][] driversAndStoreAndPrint = {{PrinterDriverModel.NETWORK_EPSON.getAddressLabel(), "1P0" + data + "\u001D(k\u0003\u00001Q0"},
                {PrinterDriverModel.NETWORK_STAR.getAddressLabel(), "\u001B\u001DyD1\u0000\u001C\u0000" + data + "\u001B\u001DyP0"}};
        for (String[] driverAndCommands : driversAndStoreAndPrint) {
            try (NetworkPrinter device = new NetworkPrinter()) {
                Printer printer = networkPrinter(device.getAddress());
                printer.setPrinterDriver(driverAndCommands[0]);
                printer.setBarcodePrintMode(1);

                printer.getDriverInstance().writeData(printer, null, "<qrcode>" + data + "</qrcode>");

                String printed = new String(device.awaitData(5000), StandardCharsets.ISO_8859_1);
                assertTrue(driverAndCommands[0] + ": " + printed, printed.contains(driverAndCommands[1]));
            }
        }
    }

    @Test
    public void nativeQrCodeDataLengthCountsTheBytesSent() throws Exception {
        String data = "Café Müller";
        String sent = new String(data.getBytes(), StandardCharsets.ISO_8859_1);
        int length = sent.length();
        // the stored data's length: GS ( k pL pH with 3 bytes more (ESC/POS), ESC GS y D 1 0 nL nH (Star)
        String[][] driversAndStore = {{PrinterDriverModel.NETWORK_EPSON.getAddressLabel(), "\u001D(k" + (char) (length + 3) + "\u00001P0" + sent},
                {PrinterDriverModel.NETWORK_STAR.getAddressLabel(), "\u001B\u001DyD1\u0000" + (char) length + "\u0000" + sent}};
        for (String[] driverAndStore : driversAndStore) {
            try (NetworkPrinter device = new NetworkPrinter()) {
                Printer printer = networkPrinter(device.getAddress());
                printer.setPrinterDriver(driverAndStore[0]);
                printer.setBarcodePrintMode(1);

                printer.getDriverInstance().writeData(printer, null, "<qrcode>" + data + "</qrcode>");

                String printed = new String(device.awaitData(5000), StandardCharsets.ISO_8859_1);
                assertTrue(driverAndStore[0] + ": " + printed, printed.contains(driverAndStore[1]));
            }
        }
    }

    @Test
    public void vouchersAreSortedByThePrintersKeywords() {
        Printer printer = networkPrinter("127.0.0.1");
        printer.setVoucherKeywordFilter("soup\n*\ndessert");
        Receipt receipt = Receipt.create(0);
        List<ReceiptPosition> positions = new ArrayList<>();
        for (String text : new String[]{"Ice cream dessert", "Steak", "Tomato soup"}) {
            Product product = Product.createNew();
            product.setTextShort(text);
            positions.add(receipt.createPosition(AppContext.create(), 0, product.getId(), 1, null, false));
        }

        positions.sort(VoucherSorting.BY_KEYWORD.getComparator(printer));

        assertEquals("Tomato soup", positions.get(0).getPosTextShort());
        assertEquals("Steak", positions.get(1).getPosTextShort());
        assertEquals("Ice cream dessert", positions.get(2).getPosTextShort());
    }

    @Test
    public void sunmiPrinterStatusIsAnErrorWhenTheStatusQueryFails() {
        PrinterDriverNativeSunmiGeneric driver = new PrinterDriverNativeSunmiGeneric("");
        driver.checkDeviceStatus(null);
        assertFalse(driver.getDeviceStatus().isError());

        driver.currentPrinter.set(new PrinterSdk.Printer() {
            @Override public QueryApi queryApi() {
                return new QueryApi() {
                    @Override public Status getStatus() { throw new IllegalStateException("printer service gone"); }
                };
            }
        });
        driver.checkDeviceStatus(null);

        assertTrue(driver.getDeviceStatus().isError());
    }
}
