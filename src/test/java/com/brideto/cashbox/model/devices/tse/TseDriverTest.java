/*
 * Checks under Robolectric that a TSE driver from TseDriverFactory accepts a transaction after a
 * startup with one PIN and refuses it after a startup with a different one. Before the driver is
 * built, the test puts the application into ContextManager, makes the watchdog service unbindable
 * and writes a 512-byte TSE_INFO.DAT into the first external files folder.
 */
package com.brideto.cashbox.model.devices.tse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;

import app.devices.printing.ContextManager;

import com.brideto.devicedriverlib.tse.TSEDriverInterface;
import com.brideto.devicedriverlib.tse.TSEDriver_Swissbit_WatchdogService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TseDriverTest {

    @Test
    public void aWrongPinIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextManager.setContext(app);
        // an SD card is mounted and the user grants the all-files access its TSE needs
        ShadowEnvironment.addExternalDir("sdcard1");
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Robolectric then fails any bind to this service, so the driver runs without the watchdog
        // attached.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TSEDriver_Swissbit_WatchdogService.class));
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDirs(null)[0], "TSE_INFO.DAT"))) {
            out.write(new byte[512]);
        }
        // The empty second argument is passed as it stands; the driver is looked up by the name
        // "TseSwissbit".
        TSEDriverInterface tse = TseDriverFactory.getDriver("TseSwissbit", "");
        // The first startup passes "12345" as its last argument and must report no error, so the
        // transaction start that follows succeeds.
        assertFalse(tse.startup("K1", "123456", "12345", true).isError());

        assertFalse(tse.transactionStart("K1").status.isError());

        // The result of this second startup, with "54321", is not checked; only the transaction
        // start after it must report an error.
        tse.startup("K1", "123456", "54321", true);
        assertTrue(tse.transactionStart("K1").status.isError());
    }
}
