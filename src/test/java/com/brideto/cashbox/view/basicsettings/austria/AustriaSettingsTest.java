/*
 * Drives the Austrian basic-settings screen against a local signature server. The country, cashbox
 * ID and server address are stored as settings before the activity is built. The test then picks
 * the server driver, types the PIN and runs the function check. It checks the stored settings, the
 * certificate fields, and the message passed through the next started activity. Finally it creates
 * the start receipt and checks the server's signature count, the stored last signature and the
 * disabled button.
 */
package com.brideto.cashbox.view.basicsettings.austria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.devices.printing.ContextManager;
import app.model.LicenseManager;
import app.model.Setting;
import app.settings2.CountrySettings;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.basicsettings.germany.GermanySettingsTest;
import com.brideto.commonslib.view.EditTextWithLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SignatureServer;

@RunWith(RobolectricTestRunner.class)
public class AustriaSettingsTest {

    @Test
    public void signatureServerIsChosenCheckedAndSignsTheStartReceipt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextManager.setContext(app);
        SignatureServer server = new SignatureServer("1234");
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        Setting.COUNTRY.setValue("AT");
        // The provider is requested only after COUNTRY is set; its return value is discarded, so
        // only what the call does in passing matters here.
        CountrySettings.getProvider();
        Setting.CASHBOX_ID.setValue("K1");
        Setting.SMARTCARD_ADDRESS.setValue(server.getAddress());
        // Built after the settings above, so the screen starts with the Austrian country, cashbox
        // ID and server address already in place.
        BasicSettingsAustriaActivity screen = Robolectric.buildActivity(BasicSettingsAustriaActivity.class).setup().get();
        GermanySettingsTest.chooseDriver(screen.findViewById(R.id.deviceDriverSelection), "SmartcardSpeedyServer");
        ((EditTextWithLabel) screen.findViewById(R.id.smartcardPINInput)).setText("1234");

        // The check writes the chosen driver and typed PIN into the settings and fills the
        // certificate fields on screen. Its outcome shows up as the next started activity, whose
        // messageID extra carries the message string.
        screen.findViewById(R.id.functionCheckBtn).performClick();
        assertEquals("SmartcardSpeedyServer", Setting.SMARTCARD_DRIVER.getValue());
        assertEquals("1234", Setting.SMARTCARD_PIN.getValue());
        assertEquals("Stand-in", ((EditTextWithLabel) screen.findViewById(R.id.smartcardCertificateProvider)).getText().toString());
        assertEquals("4660", ((EditTextWithLabel) screen.findViewById(R.id.certificateSerialNumberTextView)).getText().toString());
        assertEquals(R.string.txt_smartcardFunctionCheckOK, shadowOf(app).getNextStartedActivity().getIntExtra("messageID", 0));

        screen.findViewById(R.id.createStartReceiptBtn).performClick();
        // By the time the start receipt exists, the server has counted 2 signatures in total.
        assertEquals(2, server.getSignatureCount());
        assertFalse(Setting.RECEIPT_LAST_SIGNATURE.getValue().isEmpty());
        // Once the start receipt is created, its button is disabled, so it cannot be tapped a
        // second time.
        assertFalse(screen.findViewById(R.id.createStartReceiptBtn).isEnabled());
        server.stop();
    }
}
