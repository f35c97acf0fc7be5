package pelsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;

import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;

import com.brideto.devicedriverlib.tse.TSEDriver_Swissbit_WatchdogService;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TseSigningTest {

    private static JSONObject sell() throws Exception {
        Receipt receipt = Receipt.create(0);
        receipt.createPosition(AppContext.create(), 0, -1L, 1, 10.0, false).setTaxPercentage(19.0);
        receipt.recalculate();
        assertTrue(receipt.setStatus(ReceiptStatus.PAYED_READONLY).isSuccess());
        return new JSONObject(receipt.getCertificateSignature());
    }

    @Test
    public void everyPaidReceiptIsSignedWithTheNextTransactionNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextManager.setContext(app);
        // an SD card is mounted and the user grants the all-files access its TSE needs
        ShadowEnvironment.addExternalDir("sdcard1");
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TSEDriver_Swissbit_WatchdogService.class));
        // the TSE card: its info file in the app's external files folder
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDirs(null)[0], "TSE_INFO.DAT"))) {
            out.write(new byte[512]);
        }
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        Setting.COUNTRY.setValue("DE");
        Setting.CASHBOX_ID.setValue("K1");
        Setting.SMARTCARD_DRIVER.setValue("TseSwissbit");
        Setting.SMARTCARD_PIN.setValue("12345");
        Setting.SMARTCARD_PUK.setValue("123456");
        ReceiptSignatureOutput.getInstance().refresh();

        JSONObject first = sell();
        JSONObject second = sell();

        assertTrue(first.getString("signature").length() > 0);
        assertEquals("Kassenbeleg-V1", first.getString("processType"));
        assertTrue(second.getLong("transactionNumber") > first.getLong("transactionNumber"));
        assertTrue(second.getLong("signatureCounter") > first.getLong("signatureCounter"));
    }
}
