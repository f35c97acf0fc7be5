/*
 * Checks receipt signing with a Swissbit TSE in Robolectric. plugInTse prepares an SD card, the
 * all-files permission, a watchdog service that cannot be bound, the TSE info file, the edition
 * licence, Germany and cashbox id K1; useTse then selects the Swissbit driver with its PIN and PUK
 * and refreshes the signature output. One test pays two receipts on the cash screen and compares
 * the signature JSON stored on each. The other prints a paid receipt to a network printer,
 * rebuilds the QR code from the ESC * bit-image bands the printer received, and decodes it with
 * ZXing.
 */
package pelsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ObjectStatus;
import app.model.LicenseManager;
import app.model.Printer;
import app.model.Receipt;
import app.model.Setting;

import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.model.devices.printer.PrinterDriverModel;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.main.CashActivity;
import com.brideto.devicedriverlib.tse.TSEDriver_Swissbit_WatchdogService;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class TseSigningTest {

    /** An SD card with the TSE is mounted, the user grants the all-files access it needs; the country is Germany. */
    public static Application plugInTse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextManager.setContext(app);
        ShadowEnvironment.addExternalDir("sdcard1");
        // The app's uid is mapped to its own package, so package-manager lookups by uid find it.
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // With the component marked unbindable, Robolectric makes any bind to the watchdog service
        // fail.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TSEDriver_Swissbit_WatchdogService.class));
        // the TSE card: its info file in the app's external files folder
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDirs(null)[0], "TSE_INFO.DAT"))) {
            out.write(new byte[512]);
        }
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        Setting.COUNTRY.setValue("DE");
        // K1 is the cashbox id that the printed QR code must contain.
        Setting.CASHBOX_ID.setValue("K1");
        return app;
    }

    private static Application useTse() throws Exception {
        Application app = plugInTse();
        Setting.SMARTCARD_DRIVER.setValue("TseSwissbit");
        Setting.SMARTCARD_PIN.setValue("12345");
        Setting.SMARTCARD_PUK.setValue("123456");
        // The signature output is refreshed after the driver, PIN and PUK settings are written, so
        // that it is built with them.
        ReceiptSignatureOutput.getInstance().refresh();
        return app;
    }

    /**
     * Pays a receipt of 10.00 net at 19 % by setting its status directly, without the cash screen,
     * and returns it.
     */
    private static Receipt pay() {
        Receipt receipt = Receipt.create(0);
        receipt.createPosition(AppContext.create(), 0, -1L, 1, 10.0, false).setTaxPercentage(19.0);
        receipt.recalculate();
        assertTrue(receipt.setStatus(ReceiptStatus.PAYED_READONLY).isSuccess());
        return receipt;
    }

    /** pays a receipt of 10.00 net at 19% with the exact sum in cash on the cash screen */
    private static JSONObject sell() throws Exception {
        Receipt receipt = Receipt.create(0);
        receipt.createPosition(AppContext.create(), 0, -1L, 1, 10.0, false).setTaxPercentage(19.0);
        receipt.recalculate();
        // The cash screen is built and set up for this receipt through its receipt-id extra.
        CashActivity cash = Robolectric.buildActivity(CashActivity.class, new Intent().putExtra(CashActivity.RECEIPT_ID_EXTRA, receipt.getId())).setup().get();
        cash.findViewById(R.id.cashBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The receipt is read again by id after paying, and its certificate signature is parsed as
        // JSON.
        return new JSONObject(Receipt.findById(receipt.getId()).getCertificateSignature());
    }

    @Test
    public void everyPaidReceiptIsSignedWithTheNextTransactionNumber() throws Exception {
        useTse();

        JSONObject first = sell();
        JSONObject second = sell();

        assertTrue(first.getString("signature").length() > 0);
        assertEquals("Kassenbeleg-V1", first.getString("processType"));
        // 10.00 net at 19 % gives 11.90, paid in cash ("Bar"); the message shows the whole
        // processData if the check fails.
        assertTrue(first.getString("processData"), first.getString("processData").endsWith("^11.90:Bar"));
        // Both counters must rise from the first sale to the second.
        assertTrue(second.getLong("transactionNumber") > first.getLong("transactionNumber"));
        assertTrue(second.getLong("signatureCounter") > first.getLong("signatureCounter"));
    }

    @Test
    public void paidReceiptPrintsItsSignatureAsQrCode() throws Exception {
        Application app = useTse();
        try (NetworkPrinter device = new NetworkPrinter()) {
            // The first printer is set to the network Epson driver at the listening device's
            // address, with invoice printing on, so the invoice goes to this device.
            Printer printer = Printer.getAll().get(0);
            printer.setPrinterDriver(PrinterDriverModel.NETWORK_EPSON.getAddressLabel());
            printer.setPrinterAddress(device.getAddress());
            printer.setInvoicePrintEnabled(true);
            printer.setStatus(ObjectStatus.ACTIVE);
            Receipt receipt = pay();
            PrintManager.printInvoice(app, receipt, false, false);

            // the job can pause while the QR code's image is drawn, so it is read up to its closing cut
            byte[] data = device.awaitData(5000);
            for (int i = 0; i < 20 && !new String(data, StandardCharsets.ISO_8859_1).contains("\u001dVB"); i++) {
                data = device.awaitData(5000);
            }
            String qrCode = printedQrCode(data);
            // The QR text starts with the version, the cashbox id K1 and the process type.
            assertTrue(qrCode, qrCode.startsWith("V0;K1;Kassenbeleg-V1;"));
            // The signature from the receipt's JSON must appear as a whole field, between
            // semicolons.
            assertTrue(qrCode, qrCode.contains(";" + new JSONObject(receipt.getCertificateSignature()).getString("signature") + ";"));
        }
    }

    /** reads the QR code back from the 24-dot bit-image bands (ESC * 33) the printer was sent */
    private static String printedQrCode(byte[] data) throws Exception {
        String printed = new String(data, StandardCharsets.ISO_8859_1);
        List<Integer> bands = new ArrayList<>();
        // Each band's command is ESC, '*', '!' followed by the low and high width bytes, so its
        // dot data starts five bytes after the match.
        for (int i = printed.indexOf("\u001b*!"); i >= 0; i = printed.indexOf("\u001b*!", i + 1)) {
            bands.add(i + 5);
        }
        // Width in dots is the low byte plus 256 times the high byte; the first band's width is
        // used for every band. For example, bytes 0x80 and 0x01 give 128 + 256 = 384.
        int width = (data[bands.get(0) - 2] & 0xff) + 256 * (data[bands.get(0) - 1] & 0xff);
        int[] pixels = new int[width * 24 * bands.size()];
        for (int band = 0; band < bands.size(); band++) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < 24; y++) {
                    // Each column is 3 bytes for 24 dots, with the top dot in the highest bit. For
                    // example, y = 10 is in byte 3x + 1 at bit 7 − 2 = 5.
                    boolean dot = (data[bands.get(band) + 3 * x + y / 8] >> (7 - y % 8) & 1) == 1;
                    // Band b, row y lands on image row 24b + y; dark dots become black pixels and
                    // the rest white.
                    pixels[(24 * band + y) * width + x] = dot ? 0xff000000 : 0xffffffff;
                }
            }
        }
        // All bands are stacked into one image 24 × bands tall, which ZXing binarizes and reads as
        // a QR code.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, 24 * bands.size(), pixels)))).getText();
    }
}
