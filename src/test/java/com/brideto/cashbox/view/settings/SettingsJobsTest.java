/*
 * Drives the settings screens end to end under Robolectric: each test builds a real activity,
 * clicks its views, idles the main looper so posted work runs, and then checks stored Setting
 * values, the database, model objects or the next activity the screen started. setUp gives every
 * test the same start: a context for ContextManager, a fixed Android id, a bound sync service,
 * reloaded settings and an ended demo period. The static helpers are shared by the tests: await
 * polls for work finished later or by a local server, answer fills and confirms the latest dialog,
 * start and mainScreen build activities, and openTab opens one basic-settings tab.
 */
package com.brideto.cashbox.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.devices.printing.AppContext;
import app.core.ResIds;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.model.LicenseManager;
import app.model.Product;
import app.model.ProductGroup;
import app.model.Receipt;
import app.model.Setting;
import com.brideto.cashbox.model.network.ServiceSync_Service;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.basicsettings.BasicSettingsActivity;
import com.brideto.cashbox.view.basicsettings.CreditsActivity;
import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.brideto.cashbox.view.basicsettings.SupportRequestActivity;
import com.brideto.cashbox.view.general.DemoEndedDialogActivity;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.commonslib.view.SwitchWithLabel;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.InstallServer;
import standin.ServiceServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the test application with ContextManager before any setting, license or
        // activity code runs in the test.
        ContextManager.setContext(app);
        // A fixed ANDROID_ID is written into the secure settings so every run sees the same device
        // id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e771n95");
        // Makes bindService for the sync service's component deliver the binder of a service
        // instance set up here, so screens that bind to it receive a connected binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceSync_Service.class),
                Robolectric.setupService(ServiceSync_Service.class).onBind(null));
        // Reloads the Setting values before each test; the restart test below uses the same call
        // to read back what a closed screen wrote.
        Setting.reload();
        // Ends the demo period before each test; a test that needs a feature starts a demo for it
        // itself, as the money tab test does.
        LicenseManager.endDemoPeriod();
        new ProgressBar(new ContextThemeWrapper(app, R.style.Local_Theme_App_Base));
    }

    /**
     * Checks the condition up to 500 times, each round running the main looper's queued work and
     * sleeping 20 ms, so it gives up after roughly ten seconds plus the looper work. A condition
     * that is already true returns at once without idling; one still false after the last round
     * fails the test through the final assertTrue.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** types into the input of the dialog shown last and confirms it */
    static void answer(String text) {
        // Works on whatever dialog Robolectric recorded last, so it must be called right after the
        // click that opens the dialog to be answered.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ResIds.inputField)).setText(text);
        dialog.findViewById(ResIds.actionButton).performClick();
        // Idling runs the work the confirm click posted, so its effects are in place when answer
        // returns and the caller can check the data directly.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup runs create, start, resume and makes the activity visible in one call, so the returned
     * screen's views are laid out and clickable.
     */
    static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Builds the main screen from an intent, which may be null as in the demo import test.
     */
    static MainActivity mainScreen(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent);
        // The private mClassLoader field of the activity's Resources is set by reflection before
        // setup, so it is in place while the lifecycle inflates the screen.
        ReflectionHelpers.setField(Resources.class, main.get().getResources(), "mClassLoader", MainActivity.class.getClassLoader());
        return main.setup().get();
    }

    @Test
    public void cashDeskLayoutIsAdjustedOnTheMainScreen() {
        SettingsActivity hub = start(SettingsActivity.class);
        // The click starts MainActivity; the intent it recorded is replayed to build the main
        // screen, which must then show its layout editor.
        hub.findViewById(R.id.adjustCashdesk).performClick();
        MainActivity main = mainScreen(shadowOf(hub).getNextStartedActivity());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutEditor).getVisibility());
        // The current value is read first because the test does not fix it; the switch must invert
        // whatever it was.
        boolean prices = Setting.SHOW_PRODUCT_PRICES.getBoolean();
        main.findViewById(R.id.showProductPricesSwitch).performClick();
        assertEquals(!prices, Setting.SHOW_PRODUCT_PRICES.getBoolean());
    }

    @Test
    public void settingChangedOnABasicSettingsTabSurvivesARestart() {
        // Read before the screen opens so the expected stored value can be derived from it.
        boolean fullscreen = Setting.ENABLE_FULLSCREEN.getBoolean();
        SettingsActivity hub = start(SettingsActivity.class);
        hub.findViewById(R.id.basicSettingsBtn).performClick();
        ActivityController<BasicSettingsActivity> settings = Robolectric.buildActivity(BasicSettingsActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup();
        ((ViewGroup) settings.get().findViewById(R.id.tabContainer)).getChildAt(5).performClick();
        // After clicking the tab at index 5, idling runs the posted tab change so the fullscreen
        // switch is present to click.
        shadowOf(Looper.getMainLooper()).idle();
        settings.get().findViewById(R.id.enableFullscreen).performClick();
        // pause, stop and destroy run in the order a real close would, so whichever of these
        // callbacks saves the switch has done so.
        settings.pause().stop().destroy();

        // the closed screen has written it to the settings table, where a restart reads it from
        try (Cursor row = DbOpenHelper.getDB().rawQuery("SELECT Value FROM Settings WHERE Name=?", new String[] {"enableFullscreen"})) {
            assertTrue(row.moveToFirst());
            // Booleans are stored as text, "-1" for true and "0" for false, so a setting flipped
            // from true must leave "0" and one flipped from false must leave "-1".
            assertEquals(fullscreen ? "0" : "-1", row.getString(0));
        }
        // Reloading re-reads the table as a restart would, and the setting must come back
        // inverted.
        Setting.reload();
        assertEquals(!fullscreen, Setting.ENABLE_FULLSCREEN.getBoolean());
    }

    @Test
    public void depositHandlingSwitchedOffAndOnAgainShowsTheDepositGroupAgain() {
        // openTab also signals a user interaction before the deposit switch is clicked.
        BasicSettingsActivity settings = openTab(5);
        View deposit = settings.findViewById(R.id.enableDepositHandlingSwitch);
        deposit.performClick();
        deposit.performClick();
        // After two clicks the product group with id -100 must be INVISIBLE, and a third click
        // must make it ACTIVE again; the group is looked up afresh for each check.
        assertEquals(ObjectStatus.INVISIBLE, ProductGroup.findById(-100).getStatus());
        deposit.performClick();
        assertEquals(ObjectStatus.ACTIVE, ProductGroup.findById(-100).getStatus());
    }

    /**
     * Builds a row of two SwitchWithLabel views with ids 1 and 2, taken from the child count
     * before each add. Distinct ids matter because saveHierarchyState and restoreHierarchyState
     * key each view's saved state by its id, so two views with one id would share a single entry.
     */
    static LinearLayout twoSwitches(Activity screen, boolean first, boolean second) {
        LinearLayout row = new LinearLayout(screen);
        for (boolean checked : new boolean[] {first, second}) {
            SwitchWithLabel control = new SwitchWithLabel(screen);
            control.setId(row.getChildCount() + 1);
            control.setCheckedQuietly(checked, true);
            row.addView(control);
        }
        return row;
    }

    @Test
    public void twoSwitchesGetTheirOwnStateBackWhenTheScreenIsRecreated() {
        // The plain Activity only serves as the context for the views; they are never attached to
        // it.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        SparseArray<Parcelable> saved = new SparseArray<>();
        twoSwitches(screen, true, false).saveHierarchyState(saved);
        // The recreated row starts with both switches unchecked, so the first switch can only end
        // up checked through the restored state.
        LinearLayout recreated = twoSwitches(screen, false, false);
        recreated.restoreHierarchyState(saved);
        assertTrue(((SwitchWithLabel) recreated.getChildAt(0)).isCheckedAndResetSilent(false));
        assertFalse(((SwitchWithLabel) recreated.getChildAt(1)).isCheckedAndResetSilent(false));
    }

    /**
     * Opens BasicSettingsActivity on the given tab index: it clicks that child of the tab
     * container, idles so the tab change runs, then calls onUserInteraction as a real touch would
     * before returning the screen.
     */
    static BasicSettingsActivity openTab(int tab) {
        BasicSettingsActivity settings = start(BasicSettingsActivity.class);
        ((ViewGroup) settings.findViewById(R.id.tabContainer)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings.onUserInteraction();
        return settings;
    }

    @Test
    public void moneyTabDropsTheAlternativeTaxWhenTaxHandlingIsOff() {
        // The EDITION demo at level 2 is started for this test, since setUp ended the demo period;
        // both tax settings start at 1 so the reset of the alternative one is visible.
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        Setting.TAX_HANDLING.setLongValue(1);
        Setting.TAX_ALTERNATIVE_HANDLING.setLongValue(1);
        BasicSettingsActivity settings = openTab(1);
        ((SpinnerWithLabel) settings.findViewById(R.id.taxHandlingSpinner)).setSelection(0, false, false);
        // Selecting position 0 of the tax handling spinner must reset the alternative handling to
        // 0 and hide its spinner with GONE.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Setting.TAX_ALTERNATIVE_HANDLING.getLong());
        assertEquals(View.GONE, settings.findViewById(R.id.taxAlternativeHandlingSpinner).getVisibility());
    }

    @Test
    public void receiptsTabRestartsTheReceiptNumbers() {
        // Starts from 57 so the reset to 1 is visible; the reset only happens after the
        // confirmation dialog's action button is clicked and the looper idled.
        Setting.RECEIPT_NUMBER_NEXT.setIntValue(57);
        openTab(2).findViewById(R.id.receiptNumberResetBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(ResIds.actionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Setting.RECEIPT_NUMBER_NEXT.getIntValue());
    }

    @Test
    public void receiptsTabStoresTheChosenNumbering() {
        Setting.RECEIPT_NUMBER_HANDLING.setIntValue(1);
        SpinnerWithLabel handling = openTab(2).findViewById(R.id.receiptNumberHandlingSpinner);
        // The spinner position mirrors the stored value: setting 1 preselects position 1, and
        // choosing position 3 must store 3.
        assertEquals(1, handling.getSelectedItemPosition());
        handling.setSelection(3, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, Setting.RECEIPT_NUMBER_HANDLING.getIntValue());
    }

    @Test
    public void printingTabTurnsAutoParkOffWhileVouchersArePrinted() {
        // Voucher printing starts off and auto-park on, so one click on the voucher switch must
        // turn printing on and disable the auto-park switch.
        Setting.ENABLE_VOUCHER_PRINT.setBoolean(false);
        Setting.ENABLE_RECEIPT_AUTOPARK.setBoolean(true);
        BasicSettingsActivity settings = openTab(3);
        settings.findViewById(R.id.enableVoucherPrintSwitch).performClick();
        assertTrue(Setting.ENABLE_VOUCHER_PRINT.getBoolean());
        assertFalse(settings.findViewById(R.id.enableReceiptAutoParkSwitch).isEnabled());
    }

    @Test
    public void generalTabReportsTheNewerBuildOfTheInstallServer() throws Exception {
        // A local install server is started with the largest int and the version label 9.9, and
        // its base URL becomes the install server setting before the screen opens.
        InstallServer installServer = new InstallServer(Integer.MAX_VALUE, "9.9", new byte[0]);
        Setting.INSTALL_SERVER_BASEURL.setValue(installServer.getBaseUrl());
        TextView updateText = start(BasicSettingsActivity.class).findViewById(R.id.updateTextView2);
        // The update text is filled in later, so await polls until it names the label in
        // parentheses.
        await(() -> updateText.getText().toString().contains("(9.9)"));
        installServer.stop();
    }

    @Test
    public void licenceServerRefusesTheActivation() throws Exception {
        ServiceServer licenceServer = new ServiceServer();
        // The local server's base URL is set as the license server before LicenseActivity opens,
        // so the activation request goes to it.
        Setting.LICENSE_SERVER_BASEURL.setValue(licenceServer.getBaseUrl());
        LicenseActivity screen = start(LicenseActivity.class);
        ((EditText) screen.findViewById(R.id.licenseKeyInput)).setText("KEY-0001");
        screen.findViewById(R.id.licenseActivateBtn).performClick();
        TextView status = screen.findViewById(R.id.licenseStatusText);
        // Once the status text names the entered key, it must begin with the invalid-licence text
        // and the manager must still report no licence.
        await(() -> status.getText().toString().contains("KEY-0001"));
        assertFalse(LicenseManager.isLicensed());
        assertTrue(status.getText().toString().startsWith(screen.getString(R.string.txt_licenseStatusInvalid)));
        licenceServer.stop();
    }

    @Test
    public void featureDemoEndsAfterOneHour() {
        LicenseActivity screen = start(LicenseActivity.class);
        // Clicking the Pro feature switch starts a demo that raises EDITION to level 2.
        screen.findViewById(R.id.featureSwitch_Pro).performClick();
        assertEquals(2, LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION));
        // idleFor advances the main looper's clock: after 59 minutes the demo still runs, and
        // after 2 more, 61 in all, it has ended, so the end lies past 59 minutes and no later than
        // 61.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertEquals(2, LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(0, LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION));
        // Ending the demo drops EDITION to level 0 and starts DemoEndedDialogActivity from the
        // licence screen.
        assertEquals(DemoEndedDialogActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void generalTabOpensTheCreditsWhoseRemoteSupportNamesTheDevice() throws Exception {
        // A local licence server is configured for the remote-support flow; it is stopped before
        // the final assertion so a failed check still leaves it stopped.
        ServiceServer licenceServer = new ServiceServer();
        Setting.LICENSE_SERVER_BASEURL.setValue(licenceServer.getBaseUrl());
        // A distinctive cashbox name lets the final assertion find it in the dialog's message.
        Setting.CASHBOX_NAME.setValue("Bar 2");
        TextView appInfo = start(BasicSettingsActivity.class).findViewById(R.id.appInfoTextView);
        // The app info text must carry exactly one clickable span; after clicking it, the started
        // CreditsActivity intent is read from the application's record of started activities.
        ClickableSpan[] links = ((Spanned) appInfo.getText()).getSpans(0, appInfo.getText().length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(appInfo);
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        TextView version = credits.findViewById(R.id.appVersionTextView);
        assertTrue(version.getText().toString().contains(LicenseManager.getLicensedVersion().getVersionName()));

        credits.findViewById(R.id.remoteSupportBtn).performClick();
        // The first dialog asks for confirmation; clicking its action button and idling brings up
        // the next dialog, which becomes the latest one.
        ShadowDialog.getLatestDialog().findViewById(ResIds.actionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog running = ShadowDialog.getLatestDialog();
        // The message is captured before the neutral button closes the dialog, and must name both
        // the cashbox and the device id.
        String shown = ((TextView) running.findViewById(ResIds.message)).getText().toString();
        running.findViewById(ResIds.neutralButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        licenceServer.stop();
        assertTrue(shown, shown.contains("Bar 2") && shown.contains(LicenseManager.getDeviceId()));
    }

    @Test
    public void supportRequestIsMailedThroughTheServer() throws Exception {
        ServiceServer mailServer = new ServiceServer();
        // Support mail goes to a local ServiceServer whose getMails collects the requests it
        // received.
        Setting.SUPPORTEMAIL_SERVER_BASEURL.setValue(mailServer.getBaseUrl());
        SupportRequestActivity screen = start(SupportRequestActivity.class);
        ((EditText) screen.findViewById(R.id.emailAddressEditText)).setText("owner@example.org");
        ((EditText) screen.findViewById(R.id.supportMessageEditText)).setText("The drawer stays shut");
        screen.findViewById(R.id.sendBtn).performClick();
        // Sending finishes later, so the test waits for the first mail and then checks that it
        // carries the typed message.
        await(() -> !mailServer.getMails().isEmpty());
        assertTrue(mailServer.getMails().get(0).toString().contains("The drawer stays shut"));
        mailServer.stop();
    }

    @Test
    public void deletingReceiptsKeepsTheMasterData() {
        Product tea = Product.createNew();
        tea.setTextShort("Tea");
        Receipt receipt = Receipt.create(0);
        receipt.createOrMergePositionFromProduct(AppContext.create(), 0, tea, 1, null, false, null, false);
        // postProcessData runs after the position is added, as sell does in the statistics tests,
        // before any screen opens.
        DbManager.postProcessData();

        SettingsActivity hub = start(SettingsActivity.class);
        hub.findViewById(R.id.wipeTransactionalDataBtn).performClick();
        // The confirmation label from the resources is typed as the answer to the wipe dialog.
        answer(hub.getString(R.string.lbl_deleteReceiptsConfirmASCII));
        // A receipt that no longer exists comes back from findById as an object with id -1, so
        // that id shows the receipt was removed, while the product keeps its text.
        assertEquals(-1, Receipt.findById(receipt.getId()).getId());
        assertEquals("Tea", Product.getById(tea.getId()).getTextShort());
    }

    @Test
    public void deletingAllDataEmptiesTheArticles() {
        Product.createNew().setTextShort("Cake");
        SettingsActivity hub = start(SettingsActivity.class);
        hub.findViewById(R.id.wipeAllDataBtn).performClick();
        // A wrong confirmation word must leave the articles in place; only the exact label from
        // the resources then deletes them, so the button is clicked twice.
        answer("wrong");
        assertFalse(Product.getAll().isEmpty());
        hub.findViewById(R.id.wipeAllDataBtn).performClick();
        answer(hub.getString(R.string.lbl_deleteAllDataConfirmASCII));
        assertTrue(Product.getAll().isEmpty());
    }

    @Test
    public void cancellingTheDeleteAllDataScreenClosesIt() {
        // The clear-data screen shows its dialog on start; clicking the neutral button must leave
        // the activity finishing.
        ApplicationClearDataActivity screen = start(ApplicationClearDataActivity.class);
        ShadowDialog.getLatestDialog().findViewById(ResIds.neutralButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void demoImportFillsTheArticlesOfTheMainScreen() {
        DemoDataImportActivity screen = start(DemoDataImportActivity.class);
        ((SpinnerWithLabel) screen.findViewById(R.id.sectorSpinner)).setSelection(3, false, true);
        ((EditText) screen.findViewById(R.id.confirmationEditText)).setText(screen.getString(R.string.lbl_importDemo));
        // Sector position 3 is chosen with the demo label typed as confirmation; the isFinishing
        // check right after the click shows the import ran within it.
        screen.findViewById(R.id.importBtn).performClick();
        assertTrue(screen.isFinishing());

        // A fresh main screen built without an intent lists the imported products in its grid;
        // their short texts are joined with a bar after each, the last one included, and compared
        // in grid order.
        GridView grid = mainScreen(null).findViewById(R.id.productGridView);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            shown.append(((Product) grid.getAdapter().getItem(i)).getTextShort()).append('|');
        }
        assertEquals("Espresso|Cappuccino|Latte|Black tea|Herbal tea|Cheesecake|Chocolate cake|Croissant|", shown.toString());
    }

    @Test
    public void franchiseDemoImportBringsItsArticlesAndBanners() {
        DemoDataImportActivity screen = start(DemoDataImportActivity.class);
        ((SpinnerWithLabel) screen.findViewById(R.id.sectorSpinner)).setSelection(4, false, true);
        ((EditText) screen.findViewById(R.id.confirmationEditText)).setText(screen.getString(R.string.txt_sectorFranchisePasswordWaffleBike));
        // Sector position 4 needs its own password string from the resources in place of the demo
        // label.
        screen.findViewById(R.id.importBtn).performClick();
        StringBuilder imported = new StringBuilder();
        // Product.getAll yields plain objects, so each is cast; the order they come in is the
        // order asserted.
        for (Object product : Product.getAll()) {
            imported.append(((Product) product).getTextShort()).append('|');
        }
        assertEquals("Plain waffle|Sugar waffle|Chocolate waffle|Whipped cream|Fresh fruit|Coffee|Water|", imported.toString());
        // Besides the products, the import must set both banner paths to files that exist.
        assertTrue(new File(Setting.BANNER_HOR_FILEPATH.getValue()).isFile());
        assertTrue(new File(Setting.BANNER_VER_FILEPATH.getValue()).isFile());
    }
}
