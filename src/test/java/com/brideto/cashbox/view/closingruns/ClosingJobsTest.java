/*
 * End-to-end Robolectric tests of the closing-run (DaldaFen) screens, plus related accounting and
 * settings screens. They drive real activities against a database and Setting store that persist
 * from one test to the next, and setUp resets that shared state before each test. Static helpers
 * build the data: sales through the main screen (tap, sellCash), paid receipts and finished runs
 * directly through the model (paid, closedRun), and printing to a local network printer (printTo).
 * Wizard steps are fragments in fragmentContainer that appear asynchronously. So tests wait with
 * await, which idles the main looper and sleeps until a condition holds, before reading step or
 * preview.
 */
package com.brideto.cashbox.view.closingruns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.printer.PrinterDriverModel;
import com.brideto.cashbox.model.network.ServiceSync_Service;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.accounting.AccountingEditActivity;
import com.brideto.cashbox.view.basicsettings.BasicSettingsActivity;
import com.brideto.cashbox.view.main.CashActivity;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.statistics.StatisticsActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;

import accounting.AccountGroup;
import accounting.AccountingRule;
import accounting.AccountingSystem;

import app.db.DbManager;
import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.devices.printing.ReceiptStatus;
import app.model.DaldaFen;
import app.model.LicenseManager;
import app.model.Printer;
import app.model.Product;
import app.model.Receipt;
import app.model.Setting;
import app.receipts.ReceiptListLoader;

import daldafen.payment.DaldaFenCountCashFragment;
import daldafen.payment.DaldaFenMemoFragment;
import daldafen.payment.DaldaFenPaymentFragment;
import daldafen.payment.DaldaFenPreviewFragment;

import java.nio.charset.StandardCharsets;
import java.util.List;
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

import standin.NetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class ClosingJobsTest {

    @Before
    public void setUp() {
        // The context is set first, then settings are reloaded from storage and the demo period is
        // ended. Each test therefore starts without a licence unless it calls startDemoFeature.
        ContextManager.setContext(RuntimeEnvironment.getApplication());
        Setting.reload();
        LicenseManager.endDemoPeriod();
        // as at a new start: the country's receipt handler that an earlier test's main screen registered is dropped
        Setting.COUNTRY.setValue("CH");
        Setting.COUNTRY.setValue("DE");
        // the database outlives a test: receipts and closing runs of earlier tests are wiped
        DbManager.wipeTransactionalData();
        // Every wizard-step switch and the accounting system are blanked, so a test sees only the
        // steps it switches on itself.
        for (Setting setting : new Setting[] {Setting.DALDAFEN_SHOW_PREVIEW, Setting.DALDAFEN_SHOW_CASH_COUNT, Setting.DALDAFEN_SHOW_OPEN_RECEIPTS,
                Setting.DALDAFEN_SHOW_PAYMENT, Setting.DALDAFEN_SHOW_MEMO, Setting.ACCOUNTING_SYSTEM}) {
            setting.setValue("");
        }
        Application app = RuntimeEnvironment.getApplication();
        // Binding ServiceSync_Service yields the binder of a Robolectric-built instance, so
        // screens that bind the service get a working one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceSync_Service.class),
                Robolectric.setupService(ServiceSync_Service.class).onBind(null));
    }

    /**
     * Tries for up to 300 rounds of idle plus a 20 ms sleep, about 6 seconds. The final assertTrue
     * checks the condition once more, so a timeout fails the test.
     */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turning the interrupt into an AssertionError keeps the checked exception out of
                // every caller's signature.
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** taps the product on the main screen */
    static void tap(MainActivity main, Product product) {
        GridView products = main.findViewById(R.id.productGridView);
        // Clicks each grid position whose item ID matches the product. If the product is not in
        // the grid, nothing is clicked.
        for (int i = 0; i < products.getAdapter().getCount(); i++) {
            if (products.getAdapter().getItemId(i) == product.getId()) {
                products.performItemClick(null, i, product.getId());
            }
        }
    }

    /** sells the product on the main screen and pays it cash with the exact amount */
    static void sellCash(MainActivity main, Product product) {
        tap(main, product);
        GridView commands = main.findViewById(R.id.commandList1GridView);
        // Clicks command 0 of the first command list, using a freshly built adapter view. Every
        // test that sells sets COMMAND_LIST1 so that this command is RECEIPT_CASH.
        commands.getAdapter().getView(0, null, commands).performClick();
        // The cash screen is started from the intent the main screen issued. Its cash button pays,
        // and the idle lets the payment finish before the next sale.
        Intent toCash = shadowOf(main).getNextStartedActivity();
        CashActivity cash = Robolectric.buildActivity(CashActivity.class, toCash).setup().get();
        cash.findViewById(R.id.cashBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the first printer (the only one looked at without a licence) prints to the stand-in */
    static void printTo(NetworkPrinter device) {
        Printer printer = Printer.getAll().get(0);
        printer.setPrinterDriver(PrinterDriverModel.NETWORK_EPSON.getAddressLabel());
        printer.setPrinterAddress(device.getAddress());
        printer.setStatus(ObjectStatus.ACTIVE);
    }

    /** confirms the message the wizard ends with */
    static void confirmMessage() {
        // Waits until the latest dialog is showing with its OK button visible, since the closing
        // message appears asynchronously.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.okButton).getVisibility() == View.VISIBLE);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
    }

    /** the app's Resources wrapper is given the sandbox class loader, which knows the framework drawables */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // The field is set on the Resources of the built but not yet set-up activity, so it is in
        // place before setup runs onCreate and inflates layouts.
        ReflectionHelpers.setField(Resources.class, controller.get().getResources(), "mClassLoader", type.getClassLoader());
        return controller.setup().get();
    }

    static Receipt paid(double price) {
        // The receipt gets one position at the given price with 0 % tax. It is recalculated so its
        // totals include that position, then set to paid read-only, and the status change must
        // report success.
        Receipt receipt = Receipt.create(0);
        receipt.createPosition(AppContext.create(), 0, -1L, 1, price, false).setTaxPercentage(0);
        receipt.recalculate();
        assertTrue(receipt.setStatus(ReceiptStatus.PAYED_READONLY).isSuccess());
        return receipt;
    }

    static DaldaFen closedRun(double price) {
        paid(price);
        // Pays one receipt, then generates a run, copies the calculated balance into the set
        // balance so there is no difference, and finalizes. For example, closedRun(10.0) leaves a
        // finished run after a 10.00 sale.
        DaldaFen run = DaldaFen.createDaldaFen(false, -1L);
        run.generate();
        run.setBalanceSet(run.getBalanceCalc());
        assertTrue(run.finalizeDaldaFen().isSuccess());
        return run;
    }

    /** the html the display screen shows once its preview is rendered */
    static String preview(Activity display) {
        // Waits for the preview fragment and its view, then returns the html last passed to the
        // WebView's loadDataWithBaseURL.
        await(() -> step(display) instanceof DaldaFenPreviewFragment && step(display).getView() != null);
        WebView webView = step(display).getView().findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    static Fragment step(Activity wizard) {
        // The wizard's current step is whatever fragment sits in fragmentContainer; this is null
        // before the first step is added.
        return wizard.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void twoPaidSalesAreClosedThroughTheWizardPrintedAndListed() throws Exception {
        // try-with-resources closes the printer socket when the test ends.
        try (NetworkPrinter device = new NetworkPrinter()) {
            printTo(device);
            Setting.ENABLE_RECEIPT_AUTOCREATE.setBoolean(true);
            Setting.SHOW_BY_PRODUCT_GROUPS.setBoolean(false);
            Setting.COMMAND_LIST1.setValue("RECEIPT_CASH");
            // With preview and cash count switched on, the wizard runs preview first, then count.
            Setting.DALDAFEN_SHOW_PREVIEW.setBoolean(true);
            Setting.DALDAFEN_SHOW_CASH_COUNT.setBoolean(true);
            Product product = Product.createNew();
            product.setSalesPrice(12.5);
            product.setTaxPercentage(0);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            sellCash(main, product);
            sellCash(main, product);

            DaldaFenOverviewActivity overview = start(DaldaFenOverviewActivity.class, null);
            overview.findViewById(R.id.createDaldaFenBtn).performClick();
            DaldaFenCreateActivity wizard = start(DaldaFenCreateActivity.class, shadowOf(overview).getNextStartedActivity());

            // The two cash sales of 12.50 give a preview total of 25.00.
            assertTrue(preview(wizard).contains("25.00"));
            wizard.findViewById(R.id.closeButton).performClick();

            await(() -> step(wizard) instanceof DaldaFenCountCashFragment && step(wizard).getView() != null);
            ((EditTextWithLabel) wizard.findViewById(R.id.balanceSet)).setText("24.00");
            // Counting 24.00 against 25.00 expected is what gives the balance difference of -1.00
            // asserted below.
            wizard.findViewById(R.id.closeButton).performClick();

            confirmMessage();
            // The wizard finishes itself after the confirmation; only then is the run read back
            // from the database.
            await(wizard::isFinishing);
            DaldaFen run = DaldaFen.loadLastDaldaFen();
            assertEquals(25.0, run.getSumSalesGross(), 1e-9);
            assertEquals(-1.0, run.getBalanceDifference(), 1e-9);
            // Waits up to 5000 ms for printer bytes. ISO-8859-1 maps each byte to one char, so the
            // digits can be matched in the text.
            String printed = new String(device.awaitData(5000), StandardCharsets.ISO_8859_1);
            assertTrue(printed, printed.contains("25.00"));

            overview = start(DaldaFenOverviewActivity.class, null);
            ListView list = overview.findViewById(R.id.overviewListView);
            await(() -> list.getAdapter().getCount() > 0);
            // The run just finished must be the first row of the reopened overview list.
            assertEquals(run.getId(), list.getAdapter().getItemId(0));
        }
    }

    @Test
    public void cashCountOfThePaymentStepIsShownAgainAfterTheMemoStep() {
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        Setting.DALDAFEN_SHOW_PAYMENT.setBoolean(true);
        Setting.DALDAFEN_SHOW_MEMO.setBoolean(true);
        paid(20.0);
        DaldaFenCreateActivity wizard = start(DaldaFenCreateActivity.class, null);
        await(() -> step(wizard) instanceof DaldaFenPaymentFragment && step(wizard).getView() != null);
        step(wizard).getView().findViewById(R.id.moneyCountBtn).performClick();
        Dialog count = ShadowDialog.getLatestDialog();
        ((EditTextWithLabel) ((ViewGroup) count.findViewById(R.id.denominationsContainer)).getChildAt(0)).setText("5");
        count.findViewById(R.id.okBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        wizard.findViewById(R.id.closeButton).performClick();
        await(() -> step(wizard) instanceof DaldaFenMemoFragment && step(wizard).getView() != null);
        // Goes forward to the memo step and back with leftButton. The reopened count dialog must
        // still show 5 in its first denomination, so the count survives the payment fragment being
        // replaced.
        wizard.findViewById(R.id.leftButton).performClick();
        await(() -> step(wizard) instanceof DaldaFenPaymentFragment && step(wizard).getView() != null);
        step(wizard).getView().findViewById(R.id.moneyCountBtn).performClick();
        ViewGroup counts = ShadowDialog.getLatestDialog().findViewById(R.id.denominationsContainer);
        assertEquals("5", ((EditTextWithLabel) counts.getChildAt(0)).getText().toString());
    }

    @Test
    public void closingRunCommandPassesTheLockStepAndOffersTheParkedReceipt() {
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        Setting.ENABLE_RECEIPT_AUTOCREATE.setBoolean(true);
        Setting.SHOW_BY_PRODUCT_GROUPS.setBoolean(false);
        Setting.COMMAND_LIST1.setValue("RECEIPT_CASH;RECEIPT_PARK;CLOSING_RUN;");
        Setting.DALDAFEN_SHOW_OPEN_RECEIPTS.setBoolean(true);
        Product product = Product.createNew();
        product.setSalesPrice(12.5);
        product.setTaxPercentage(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        sellCash(main, product);
        sellCash(main, product);
        tap(main, product);
        GridView commands = main.findViewById(R.id.commandList1GridView);
        // After two cash sales, a third tapped sale is parked (position 1), and then the
        // closing-run command (position 2) starts the wizard.
        commands.getAdapter().getView(1, null, commands).performClick();
        commands.getAdapter().getView(2, null, commands).performClick();
        DaldaFenCreateActivity wizard = start(DaldaFenCreateActivity.class, shadowOf(main).getNextStartedActivity());

        await(() -> step(wizard) instanceof ClosingPrerequisitesOpenReceiptsFragment && step(wizard).getView() != null);
        ListView receipts = step(wizard).getView().findViewById(R.id.receiptsListView);
        // With open receipts shown, the wizard stops at this step, listing only the parked 12.50
        // receipt.
        await(() -> receipts.getAdapter().getCount() == 1);
        assertEquals(12.5, ((ReceiptListLoader.ReceiptRow) receipts.getAdapter().getItem(0)).amountGross, 1e-9);
    }

    @Test
    public void interimReportFromTheStatisticsMenuShowsTheOpenTurnover() {
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        paid(19.99);
        StatisticsActivity menu = start(StatisticsActivity.class, null);
        menu.findViewById(R.id.cashClosingSimBtn).performClick();
        DaldaFenDisplayActivity display = start(DaldaFenDisplayActivity.class, shadowOf(menu).getNextStartedActivity());

        // The interim report previews the open 19.99 turnover, but it stores no run: the last run
        // loaded below still has ID -1.
        String html = preview(display);
        assertTrue(html, html.contains("19.99"));
        assertEquals(display.getString(R.string.lbl_closingSim2), ((TextView) display.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(-1L, DaldaFen.loadLastDaldaFen().getId());
    }

    @Test
    public void closingRunIsOpenedFromTheOverviewAndPrintedAgain() throws Exception {
        try (NetworkPrinter device = new NetworkPrinter()) {
            printTo(device);
            DaldaFen run = closedRun(7.25);
            DaldaFenOverviewActivity overview = start(DaldaFenOverviewActivity.class, null);
            ListView list = overview.findViewById(R.id.overviewListView);
            await(() -> list.getAdapter().getCount() == 1);
            // Clicking the only row opens the display screen for that run. Its title is the
            // closing label followed by the run number.
            list.performItemClick(null, 0, list.getAdapter().getItemId(0));
            DaldaFenDisplayActivity display = start(DaldaFenDisplayActivity.class, shadowOf(overview).getNextStartedActivity());
            assertTrue(preview(display).contains("7.25"));
            assertEquals(display.getString(R.string.lbl_closing) + " " + run.getNumber(),
                    ((TextView) display.findViewById(R.id.titleTextView)).getText().toString());

            // Printing from the display screen sends the run again to the printer, which must
            // receive the 7.25 amount.
            display.findViewById(R.id.printBtn).performClick();
            String printed = new String(device.awaitData(5000), StandardCharsets.ISO_8859_1);
            assertTrue(printed, printed.contains("7.25"));
        }
    }

    @Test
    public void collectionReportSumsTheListedClosingRuns() {
        closedRun(10.0);
        closedRun(5.5);
        // The demo edition is started only after both runs exist. The list must show both, and the
        // collection must total 10.00 + 5.50 = 15.50.
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        DaldaFenOverviewActivity overview = start(DaldaFenOverviewActivity.class, null);
        ListView list = overview.findViewById(R.id.overviewListView);
        await(() -> list.getAdapter().getCount() == 2);
        overview.findViewById(R.id.collectionBtn).performClick();
        // The collection screen is started asynchronously. peekNextStartedActivity looks without
        // removing the intent, so getNextStartedActivity can still take it below.
        await(() -> shadowOf(overview).peekNextStartedActivity() != null);
        DaldaFenDisplayActivity display = start(DaldaFenDisplayActivity.class, shadowOf(overview).getNextStartedActivity());

        assertTrue(preview(display).contains("15.50"));
        assertEquals(display.getString(R.string.lbl_closingCollection), ((TextView) display.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void closingSettingsTabStoresTheShownSteps() {
        // The value before the tap is kept, so the check below holds whichever way the switch
        // started.
        boolean preview = Setting.DALDAFEN_SHOW_PREVIEW.getBoolean();
        ActivityController<BasicSettingsActivity> settings = Robolectric.buildActivity(BasicSettingsActivity.class).setup();
        ((ViewGroup) settings.get().findViewById(R.id.tabContainer)).getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings.get().findViewById(R.id.daldaFenShowPreviewSwitch).performClick();
        // Tab 4 holds the closing settings, and the switch tap toggles the preview step. Pausing
        // the activity is what stores the setting, so the stored value must be the negation of the
        // earlier one.
        settings.pause();
        assertEquals(!preview, Setting.DALDAFEN_SHOW_PREVIEW.getBoolean());
    }

    @Test
    public void accountingRuleIsAddedToTheChartOfAccounts() {
        Setting.ACCOUNTING_SYSTEM.setValue(AccountingSystem.SKR03.name());
        AccountingEditActivity accounting = start(AccountingEditActivity.class, null);
        accounting.findViewById(R.id.accountingRulesAddBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPickerWithLabel) dialog.findViewById(R.id.accountNumberPicker)).setValue(8400, false, true);
        dialog.findViewById(R.id.closeBtn).performClick();

        List<AccountingRule> rules = AccountingRule.getByCategory(AccountGroup.FINANCIAL_ACCOUNTS);
        // The rule picked with account 8400 must be the last entry of the FINANCIAL_ACCOUNTS
        // category.
        assertEquals(8400, rules.get(rules.size() - 1).getAccount());
    }

    @Test
    public void demoEditionClosingRunIsNotKept() {
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        Receipt receipt = paid(3.0);
        DaldaFenCreateActivity wizard = start(DaldaFenCreateActivity.class, null);
        // With no wizard step switched on, the wizard goes straight to its closing message.
        confirmMessage();
        await(wizard::isFinishing);
        // In the demo edition, confirming keeps no run: the last run has ID -1, and the paid
        // receipt stays unclosed.
        assertEquals(-1L, DaldaFen.loadLastDaldaFen().getId());
        assertFalse(Receipt.findById(receipt.getId()).isClosed());
    }

    @Test
    public void exportSimulationListsTheBookingLinesOfTodaysClosingRuns() {
        Setting.ACCOUNTING_SYSTEM.setValue(AccountingSystem.SKR03.name());
        closedRun(10.0);
        closedRun(5.5);
        AccountingEditActivity accounting = start(AccountingEditActivity.class, null);
        accounting.findViewById(R.id.accountingRulesAddBtn).performClick();
        Dialog ruleDialog = ShadowDialog.getLatestDialog();
        ((NumberPickerWithLabel) ruleDialog.findViewById(R.id.accountNumberPicker)).setValue(1001, false, true);
        ruleDialog.findViewById(R.id.closeBtn).performClick();
        ViewGroup root = accounting.findViewById(R.id.root);
        // The simulation button is found among root's children by its label text, then clicked.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ButtonWithScaledImage button
                    && accounting.getString(R.string.lbl_simulation).contentEquals(button.getText())) {
                button.performClick();
            }
        }

        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.resultListView);
        // The result list must reach three rows; rows 1 and 2 hold the lines of the two runs.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        String[] first = (String[]) rows.getAdapter().getItem(1);
        String[] second = (String[]) rows.getAdapter().getItem(2);
        // Column 3 holds the amount with a decimal comma and column 6 the account, so each row is
        // expected to read like "10,00 1001".
        assertEquals("10,00 1001", first[3] + " " + first[6]);
        assertEquals("5,50 1001", second[3] + " " + second[6]);
    }
}
