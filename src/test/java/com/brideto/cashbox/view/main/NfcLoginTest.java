/*
 * Checks that holding an NFC tag to the reader logs its user in from the lock screen. The test
 * prepares an NFC-capable device, a bound sync service, demo licences, security handling and an
 * admin user whose user number matches the tag. It then opens the lock screen, delivers the tag
 * and runs the main looper before checking who is logged in and that the lock screen closes.
 */
package com.brideto.cashbox.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import com.brideto.cashbox.model.network.ServiceSync_Service;

import app.devices.printing.ContextManager;
import app.model.LicenseManager;
import app.model.Setting;
import app.model.User;
import app.model.UserGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NfcLoginTest {

    @Test
    public void tagOnTheReaderLogsItsUserIn() {
        Application app = RuntimeEnvironment.getApplication();
        ContextManager.setContext(app);
        // Declaring the NFC feature lets NfcAdapter.getDefaultAdapter return an adapter under
        // Robolectric, which the tag step below needs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Binding the sync service returns the binder of a service set up in-process, so screens
        // that bind to it during setup get a live connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceSync_Service.class),
                Robolectric.setupService(ServiceSync_Service.class).onBind(null));
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        LicenseManager.startDemoFeature(LicenseManager.Feature.USER_MANAGEMENT, 1);
        Setting.SECURITY_HANDLING.setIntValue(2);
        Setting.NFCSENSOR_DRIVER_TYPE.setValue("NfcNative");
        UserGroup admins = UserGroup.createNext();
        admins.setAdmin(true);
        User user = User.createNew();
        user.setUserName("Anna");
        user.setUserGroupID(admins.getId());
        // This number equals the tag ID bytes below written as lowercase hex, so the tag that is
        // read can be tied to this user.
        user.setUserNumber("04a1b2c3d4e5f6");

        // the user grid waits for a login
        LockscreenActivity lockscreen = Robolectric.buildActivity(LockscreenActivity.class).setup().get();
        assertFalse(lockscreen.isFinishing());
        Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6},
                new int[] {1}, new Bundle[] {new Bundle()}, 0L);
        // Hands the tag to the reader the lock screen registered with the adapter; the handling is
        // posted, so the main looper is idled before asserting.
        shadowOf(NfcAdapter.getDefaultAdapter(lockscreen)).dispatchTagDiscovered(tag);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(user.getId(), User.getLoggedIn().getId());
        assertTrue(lockscreen.isFinishing());
    }
}
