/*
 * Drives the peripherals settings screen and the sales screens that use the devices it configures.
 * Each test opens the peripherals screen on one tab through tab, picks a driver or spinner entry
 * with helpers from the Germany settings test, and checks the stored Setting or the activity or
 * display output this causes. The last two tests go beyond settings: scanned key strokes book a
 * product and update the customer display, and a scale answer sets a weighed quantity. Much of the
 * handling is posted to the main looper, so the tests idle it before they assert.
 */
package com.brideto.cashbox.view.peripherals;

import static com.brideto.cashbox.view.basicsettings.germany.GermanySettingsTest.chooseDriver;
import static com.brideto.cashbox.view.basicsettings.germany.GermanySettingsTest.spinnerIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.model.LicenseManager;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;

import com.brideto.cashbox.model.devices.scale.ScaleManager;
import com.brideto.cashbox.model.devices.scale.ScaleTestActivity;
import com.brideto.cashbox.model.network.ServiceSync_Service;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.NFCActivity;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.main.PosDetailProductActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.ScaleAddon;
import sunmi.ds.DSKernel;

@RunWith(RobolectricTestRunner.class)
public class PeripheralJobsTest {
    private Application app;

    /**
     * Runs before each test: it sets the app context, declares NFC hardware, binds the sync
     * service in-process and starts the demo licences that make the tabs and scale features
     * available.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextManager.setContext(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceSync_Service.class),
                Robolectric.setupService(ServiceSync_Service.class).onBind(null));
        // Inflating a progress bar once with the application theme fills the shared drawable
        // cache, as in the settings tests, before screens with their own resources are opened.
        new ProgressBar(new ContextThemeWrapper(app, R.style.Local_Theme_App_Base));
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        LicenseManager.startDemoFeature(LicenseManager.Feature.SCALE, 1);
        LicenseManager.startDemoFeature(LicenseManager.Feature.USER_MANAGEMENT, 1);
    }

    /** opens the peripherals screen on the tab at the given position (all licensed: keyboard, display, scale, scanner, NFC, Dallas key, pager, digital receipt) */
    private static View tab(int position) {
        // Each call builds a new peripherals screen, so tests do not share tab state.
        Activity screen = Robolectric.buildActivity(PeripheralActivity.class).setup().get();
        ((ViewGroup) screen.findViewById(R.id.tabContainer)).getChildAt(position).performClick();
        // The tab click switches fragments through posted work; idling commits it before the
        // container is searched.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.findViewById(R.id.fragmentContainer);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Sets the private class loader of the activity's Resources to the activity class's loader
        // before setup, so any loading during onCreate uses that loader.
        ReflectionHelpers.setField(Resources.class, controller.get().getResources(), "mClassLoader", type.getClassLoader());
        return controller.setup().get();
    }

    @Test
    public void keyboardTabChangesTheKeyboardType() {
        // Position 2 of the keyboard spinner is the entry stored as FULL_HARDWARE_KEYBOARD; the
        // selection callback is posted, which is why the looper is idled.
        spinnerIn(tab(0).findViewById(R.id.keyboardSpinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FULL_HARDWARE_KEYBOARD", Setting.KEYBOARD_TYPE.getValue());
    }

    @Test
    public void customerDisplayTabTestsTheChosenDisplay() {
        View display = tab(1);
        chooseDriver(display.findViewById(R.id.customerDisplayDriverSelectionView), "CustomerDisplayNativeSunmiT1");
        // Counting what the display has shown before the test button is pressed means only the
        // output of that one press is checked.
        int shown = DSKernel.getShownData().size();
        display.findViewById(R.id.functionTestBtn).performClick();
        assertEquals("CustomerDisplayNativeSunmiT1", Setting.CUSTOMER_DISPLAY_DRIVER_TYPE.getValue());
        assertEquals(shown + 1, DSKernel.getShownData().size());
    }

    @Test
    public void customerDisplayBackgroundStaysWhenTheImagePickerIsClosedWithoutAChoice() {
        Setting.CUSTOMER_DISPLAY_BACKGROUND.setValue("#ff336699");
        tab(1).findViewById(R.id.backgroundImageView).performClick();
        // The background image view opens a menu dialog; its first entry leads to the image
        // picker, which is then closed without a choice.
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.menuListView);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the picker without a choice must leave the colour set above unchanged.
        assertEquals("#ff336699", Setting.CUSTOMER_DISPLAY_BACKGROUND.getValue());
    }

    @Test
    public void scaleTabStartsTheScaleTest() {
        View scale = tab(2);
        chooseDriver(scale.findViewById(R.id.scaleDriverSelectionView), "ScaleNativeSunmiS2");
        scale.findViewById(R.id.functionTestBtn).performClick();
        // The scale test screen is started through the app, so it is taken from the application's
        // queue of started activities.
        Intent test = shadowOf(app).getNextStartedActivity();
        assertEquals(ScaleTestActivity.class.getName(), test.getComponent().getClassName());
        Activity testScreen = Robolectric.buildActivity(ScaleTestActivity.class, test).setup().get();
        // On start the scale test screen sends the scale add-on its start action.
        assertEquals("com.brideto.cashbox.scale.start", shadowOf(testScreen).getNextStartedActivity().getAction());
    }

    @Test
    public void scaleTabStoresTheDisplayMode() {
        spinnerIn(tab(2).findViewById(R.id.scaleDisplayModeSpinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Setting.SCALE_DISPLAY_MODE.getIntValue());
    }

    @Test
    public void scaleAddOnIsToldToQuitWhenTheDisplayModeChanges() {
        Setting.SCALE_DRIVER_TYPE.setValue("ScaleNativeSunmiS2");
        // the article detail screen asks the scale for its state: its driver is up, no weighing runs
        ScaleManager.getInstance().isScaleRunning();
        // Changing the display mode while the scale driver is up must send the add-on a quit
        // action.
        spinnerIn(tab(2).findViewById(R.id.scaleDisplayModeSpinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Other activities may be started first; the loop drains the queue until the quit action
        // turns up, and it stops with null if none does.
        while (started != null && !"com.brideto.cashbox.scale.quit".equals(started.getAction())) {
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(started);
    }

    @Test
    public void scannerTabChoosesTheScanner() {
        chooseDriver(tab(3).findViewById(R.id.barcodeScannerDriverSelectionView), "BarcodeScannerBTUSB");
        assertEquals("BarcodeScannerBTUSB", Setting.BARCODE_SCANNER_DRIVER_TYPE.getValue());
    }

    @Test
    public void nfcTabReaderHandsTheTagToTheNfcScreen() {
        chooseDriver(tab(4).findViewById(R.id.nfcSensorDriverSelectionView), "NfcNative");
        // The adapter is enabled so that the NFC screen can register its reader.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        NFCActivity nfc = Robolectric.buildActivity(NFCActivity.class).setup().get();
        Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xA1, 0x22, 0x33}, new int[] {1}, new Bundle[] {new Bundle()}, 0L);
        shadowOf(NfcAdapter.getDefaultAdapter(nfc)).dispatchTagDiscovered(tag);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(nfc).getResultCode());
        // The NFC screen returns the tag ID as lowercase hex of its bytes, here 04 A1 22 33 giving
        // "04a12233".
        assertEquals("04a12233", shadowOf(nfc).getResultIntent().getStringExtra("tagID"));
    }

    @Test
    public void dallasKeyTabChoosesTheReader() {
        chooseDriver(tab(5).findViewById(R.id.driverSelectionView), "DallaskeyHIDStandard");
        assertEquals("DallaskeyHIDStandard", Setting.DALLASKEY_DRIVER_TYPE.getValue());
    }

    @Test
    public void digitalReceiptTabChoosesTheProvider() {
        chooseDriver(tab(7).findViewById(R.id.digitalReceiptProviderSelection), "digitalReceiptAnybill");
        assertEquals("digitalReceiptAnybill", Setting.DIGITAL_RECEIPT_DRIVER_TYPE.getValue());
    }

    @Test
    public void scannedCodeIsBookedAndTheCustomerDisplayShowsTheTotal() {
        // Auto-create gives the main screen a receipt to book into without a manual step.
        Setting.ENABLE_RECEIPT_AUTOCREATE.setBoolean(true);
        Setting.CUSTOMER_DISPLAY_DRIVER_TYPE.setValue("CustomerDisplayNativeSunmiT1");
        Product bread = Product.createNew();
        bread.setSalesPrice(2.2);
        bread.setProductNumber("4006381333931");
        MainActivity main = start(MainActivity.class, null);
        // the scanner types the code as key strokes and ends it with Enter
        for (char digit : "4006381333931".toCharArray()) {
            // Digit keycodes are consecutive, so '4' - '0' = 4 and KEYCODE_0 + 4 is KEYCODE_4;
            // each digit is sent as a press and a release.
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + digit - '0'));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + digit - '0'));
        }
        // Enter ends the code; booking and the display update are posted, hence the idle.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();

        // The receipt is loaded again by its ID to check the stored positions, not only what the
        // screen holds.
        Receipt receipt = Receipt.findById(main.getMainReceipt().getId());
        assertEquals(bread.getId(), ((ReceiptPosition) receipt.getPositions().get(0)).getProductId());
        List<String> shown = DSKernel.getShownData();
        // The latest display output must show the booked price 2.2 in the form "2.20".
        assertTrue(shown.get(shown.size() - 1).contains("2.20"));
    }

    @Test
    public void weighedArticleTakesTheNetWeightOfTheScale() {
        Setting.SCALE_DRIVER_TYPE.setValue("ScaleNativeSunmiS2");
        Product apples = Product.createNew();
        apples.setSalesPrice(3.0);
        apples.setQuantityUnit("kg");
        apples.setAlterQuantity(false);
        Receipt receipt = Receipt.create(0);
        // The receipt starts with one line of apples at quantity 1, which the weighing must
        // replace.
        ReceiptPosition line = receipt.createPosition(AppContext.create(), 0, apples.getId(), 1, null, false);
        PosDetailProductActivity detail = start(PosDetailProductActivity.class,
                new Intent().putExtra("receiptID", receipt.getId()).putExtra("receiptPosID", line.getId()));

        detail.findViewById(R.id.quantityPicker).performClick();
        // Opening the quantity picker may start more than one activity; the loop skips ahead to
        // the scale start action.
        Intent weighing = shadowOf(detail).getNextStartedActivity();
        while (!"com.brideto.cashbox.scale.start".equals(weighing.getAction())) {
            weighing = shadowOf(detail).getNextStartedActivity();
        }
        // The add-on answers with 1.25 and 0.05; the net weight 1.25 - 0.05 = 1.2 kg is what the
        // line must take.
        new ScaleAddon(1.25, 0.05).answer(detail, weighing);
        shadowOf(Looper.getMainLooper()).idle();
        detail.findViewById(R.id.acceptBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // At 3.0 per kg, 1.2 kg gives a gross sum of 1.2 * 3.0 = 3.6; both values are read back
        // from the stored receipt.
        assertEquals(1.2, ((ReceiptPosition) Receipt.findById(receipt.getId()).getPositions().get(0)).getQuantity(), 1e-9);
        assertEquals(3.6, Receipt.findById(receipt.getId()).getAmountSumGross(), 1e-9);
    }
}
