/*
 * Exercises the statistics and time-recording screens and the report classes behind them against a
 * fixed clock. setUp pins Joda time to a midday instant, resets settings, wipes transactional
 * data, starts the EDITION, BALANCE and USER_MANAGEMENT demos at level 2 and creates the product
 * group that product() files new products under; tearDown puts the system clock back. Tests build
 * data with product and sell, then query a report class directly or open a screen, wait with await
 * for totals filled in later and read them through text. The gross prices divide evenly by their
 * tax rates, so the expected net amounts are round.
 */
package com.brideto.cashbox.view.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.ResIds;
import app.db.DbManager;
import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;
import app.devices.printing.ReceiptStatus;
import app.model.AccountType;
import app.model.Balance;
import app.model.BalancePosition;
import app.model.BaseEntity;
import app.model.Customer;
import app.model.LicenseManager;
import app.model.Product;
import app.model.ProductGroup;
import app.model.Receipt;
import app.model.Setting;
import app.model.TimeRecord;
import app.model.TimeRecordTask;
import app.model.User;
import app.receipts.ProductTurnoverReport;
import app.receipts.ProfitReport;
import app.receipts.Report;
import app.receipts.ReportingTimeRecords;
import com.brideto.cashbox.model.network.ServiceSync_Service;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.cashbox.view.coupons.CouponCreateActivity;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalIndividualActivity;
import com.brideto.cashbox.view.statistics.coupons.CouponOverviewActivity;
import com.brideto.cashbox.view.statistics.credits.CreditOverviewActivity;
import com.brideto.cashbox.view.statistics.timeRecords.TimeRecordStatisticsActivity;
import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;
import com.brideto.cashbox.view.statistics.warehouses.WarehouseInventoryActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordUserStatusActivity;
import com.brideto.commonslib.view.EditTextWithLabel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StatisticsJobsTest {
    /**
     * The test application, used for the intents and the cache directory.
     */
    Application app;
    /**
     * Group that product() assigns; a test may point it at a new group so later products land
     * there.
     */
    ProductGroup group;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextManager.setContext(app);
        // Fixed ANDROID_ID so the device id is the same on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "57a7157c5");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceSync_Service.class),
                Robolectric.setupService(ServiceSync_Service.class).onBind(null));
        new ProgressBar(new ContextThemeWrapper(app, R.style.Local_Theme_App_Base));
        // the middle of a month, so the intervals of the screens hold the day's sales and records
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 6, 15, 12, 0).getMillis());
        // Settings are reloaded after the clock is fixed; TAX_HANDLING is then set to 1, the
        // handling under which the net and tax figures below are asserted.
        Setting.reload();
        Setting.TAX_HANDLING.setIntValue(1);
        // Wipes transactional data so totals and counts start empty for each test.
        DbManager.wipeTransactionalData();
        // Demos at level 2 for these three features are started before every test, so the
        // warehouse, coupon, credit and user screens below open with them active.
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        LicenseManager.startDemoFeature(LicenseManager.Feature.BALANCE, 2);
        LicenseManager.startDemoFeature(LicenseManager.Feature.USER_MANAGEMENT, 2);
        group = ProductGroup.createNew();
    }

    @After
    public void tearDown() {
        // DateTimeUtils' fixed millis are global for the JVM, so the real clock is restored after
        // every test to keep the fixed time from reaching others.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Same polling as in the settings tests: up to 500 rounds of idling the main looper and
     * sleeping 20 ms, about ten seconds, then an assertion.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Creates a product in the current group. The price given is gross, so with tax 19 a gross
     * price of 2.38 means a net of 2.00; the last argument is the purchase price, which the profit
     * and warehouse tests use as cost.
     */
    Product product(String name, double grossPrice, double tax, double costPrice) {
        Product product = Product.createNew();
        product.setTextShort(name);
        product.setGroupId(group.getId());
        product.setTaxPercentage(tax);
        product.setSalesPrice(grossPrice);
        product.setPurchasePrice(costPrice);
        return product;
    }

    /**
     * Books one sale: a new receipt gets one position of the product, is set to PAYED_READONLY,
     * which must succeed, and postProcessData then runs before any report is read.
     */
    static void sell(Product product, double quantity) {
        Receipt receipt = Receipt.create(0);
        receipt.createOrMergePositionFromProduct(AppContext.create(), 0, product, quantity, null, false, null, false);
        assertTrue(receipt.setStatus(ReceiptStatus.PAYED_READONLY).isSuccess());
        DbManager.postProcessData();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    <T extends Activity> T start(Class<T> type) {
        // An explicit intent naming the activity is passed to the builder.
        return Robolectric.buildActivity(type, new Intent(app, type)).setup().get();
    }

    @Test
    public void productTurnoverFromTheHubSumsTheSales() throws Exception {
        Product tea = product("Tea", 2.38, 19, 0);
        // Sales of 2 and 3 at 2.38 gross give 5 × 2.38 = 11.90 gross, and at 19% tax 11.90 / 1.19
        // = 10.00 net.
        sell(tea, 2);
        sell(tea, 3);
        StatisticsActivity hub = start(StatisticsActivity.class);
        hub.findViewById(R.id.productsTurnoverBtn).performClick();
        ProductsTurnoverActivity screen = Robolectric.buildActivity(ProductsTurnoverActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        // The turnover screen, opened from the hub button's recorded intent, fills its totals
        // later, so the gross total is awaited before the net one is read.
        await(() -> text(screen, R.id.amountGrossTotal).startsWith("11.90"));
        assertTrue(text(screen, R.id.amountNetTotal).startsWith("10.00"));
    }

    @Test
    public void turnoverIsSplitByGroupAndTaxRateWithinTheInterval() {
        // The setUp group is kept as drinks, and group is reassigned so the bread created next
        // lands in a second group.
        ProductGroup drinks = group;
        Product wine = product("Wine", 11.90, 19, 0);
        group = ProductGroup.createNew();
        Product bread = product("Bread", 1.07, 7, 0);
        sell(bread, 3);
        sell(wine, 1);
        sell(wine, 1);
        List<BaseEntity> groups = Arrays.asList(drinks, group);

        // Bread: 3 × 1.07 gross at 7% is 3.00 net and 0.21 tax; wine: 2 × 11.90 gross at 19% is
        // 20.00 net and 23.80 gross. Sorted ascending by net amount, the 3.00 food row comes
        // before the 20.00 drinks row.
        ProductTurnoverReport today = new ProductTurnoverReport(DateInterval.TODAY, groups,
                ProductTurnoverReport.TurnoverSortField.AMOUNT_NET, Report.SortOrder.ASC);
        today.loadRows();
        assertEquals(2, today.getRows().size());
        ProductTurnoverReport.TurnoverRow food = today.getRows().get(0);
        assertEquals(group.getId(), food.productGroupId);
        assertEquals(3, food.quantity, 1e-9);
        assertEquals(3.00, food.amountNet, 1e-6);
        assertEquals(7, food.taxPercentage, 1e-9);
        assertEquals(0.21, food.taxAmount, 1e-6);
        ProductTurnoverReport.TurnoverRow drink = today.getRows().get(1);
        assertEquals(drinks.getId(), drink.productGroupId);
        assertEquals(20.00, drink.amountNet, 1e-6);
        assertEquals(23.80, drink.amountGross, 1e-6);

        // The same groups over yesterday return no rows, since every sale was booked at the fixed
        // current time.
        ProductTurnoverReport yesterday = new ProductTurnoverReport(DateInterval.YESTERDAY, groups,
                ProductTurnoverReport.TurnoverSortField.AMOUNT_NET, Report.SortOrder.ASC);
        yesterday.loadRows();
        assertEquals(0, yesterday.getRows().size());
    }

    @Test
    public void salesBeforeTheBusinessDayShiftHourCountForToday() {
        // With a 14-hour business day shift, the sale at the fixed midday time falls before the
        // shift hour; the report must still file it under today and leave yesterday empty.
        Setting.BUSINESS_DAY_SHIFT_HOURS.setIntValue(14);
        sell(product("Soup", 4.76, 19, 0), 1);
        List<BaseEntity> groups = Arrays.asList(group);

        ProductTurnoverReport today = new ProductTurnoverReport(DateInterval.TODAY, groups,
                ProductTurnoverReport.TurnoverSortField.AMOUNT_NET, Report.SortOrder.ASC);
        today.loadRows();
        assertEquals(1, today.getRows().size());
        ProductTurnoverReport yesterday = new ProductTurnoverReport(DateInterval.YESTERDAY, groups,
                ProductTurnoverReport.TurnoverSortField.AMOUNT_NET, Report.SortOrder.ASC);
        yesterday.loadRows();
        assertEquals(0, yesterday.getRows().size());
    }

    @Test
    public void individualIntervalHourStaysAtTheDaysLastHour() {
        // The interval is stored as two date-times joined by a comma; the first picker starts at
        // hour 23.
        DateInterval.INDIVIDUAL.setValue("2026-06-15 23:00:00,2026-06-16 08:00:00");
        DateIntervalIndividualActivity screen = start(DateIntervalIndividualActivity.class);
        View plus = screen.findViewById(R.id.datePicker1).findViewById(R.id.hourPicker).findViewById(ResIds.plusButton);
        // The plus button is pressed with a touch-down and touch-up pair rather than performClick.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // After closing, the stored interval must be unchanged: raising hour 23 neither wraps it
        // nor moves the date.
        screen.findViewById(R.id.closeBtn).performClick();
        assertEquals("2026-06-15 23:00:00,2026-06-16 08:00:00", DateInterval.INDIVIDUAL.getValue());
    }

    @Test
    public void profitIsRevenueLessCostPrice() {
        // Three cakes at 3.00 with no tax and a 1.20 cost give revenue 9.00, expense 3 × 1.20 =
        // 3.60 and profit 5.40; with one product the total profit equals its row.
        sell(product("Cake", 3.00, 0, 1.20), 3);
        ProfitReport report = new ProfitReport(DateInterval.TODAY, ProfitReport.ProfitSortColumn.PRODUCT_TEXT, Report.SortOrder.ASC);
        report.loadProfitRows();
        ProfitReport.ProductRow cake = report.getRows().get(0);
        assertEquals(9.00, cake.revenue, 1e-6);
        assertEquals(3.60, cake.expense, 1e-6);
        assertEquals(5.40, cake.profit, 1e-6);
        assertEquals(5.40, report.getTotalProfit(), 1e-6);
    }

    @Test
    public void warehouseStockIsValuedAtCostPriceAndSavedAsPdf() throws Exception {
        // A warehouse balance holds 25 units of flour; at cost 0.80 the stock is worth 25 × 0.80 =
        // 20.00 net, the value the screen must show once loaded. The store is made the default
        // warehouse before the screen opens.
        Balance store = Balance.createNew(AccountType.WAREHOUSE);
        store.setText("Store");
        Product flour = product("Flour", 2.00, 7, 0.80);
        BalancePosition.create(store.getId(), flour.getId(), "").addQuantity(25);
        Setting.WAREHOUSE_DEFAULT_ID.setLongValue(store.getId());
        WarehouseInventoryActivity screen = start(WarehouseInventoryActivity.class);
        await(() -> text(screen, R.id.valueNetTotal).startsWith("20.00"));
        assertEquals("25", text(screen, R.id.quantityTotal));

        // The target directory under the app cache is created before the send dialog points at it.
        File directory = new File(app.getCacheDir(), "reports");
        directory.mkdirs();
        screen.findViewById(R.id.sendBtn).performClick();
        Dialog send = ShadowDialog.getLatestDialog();
        // The send dialog is switched to saving a file, pointed at that directory and given the
        // file name before its own send button is clicked.
        send.findViewById(R.id.targetSaveTglBtn).performClick();
        ((DirectorySelectionView) send.findViewById(R.id.fileSystemDirectorySpinner)).setPath(directory.getAbsolutePath(), true);
        ((EditTextWithLabel) send.findViewById(R.id.filenameEditText)).setText("stock.pdf");
        send.findViewById(R.id.sendBtn).performClick();
        File pdf = new File(directory, "stock.pdf");
        // Writing finishes later: the test waits for the file to appear and then to have content,
        // since it may exist before anything is written.
        await(pdf::exists);
        await(() -> pdf.length() > 0);
        // A PDF file begins with the bytes %PDF; they are read as ISO-8859-1 so each byte maps to
        // one character.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, "ISO-8859-1"));
    }

    @Test
    public void couponOverviewShowsTheOpenCouponValue() throws Exception {
        Balance coupon = Balance.createNew(AccountType.COUPON);
        coupon.setNumber("C-7");
        // A coupon balance with one position of amount 25 must show a count of 1 and a net total
        // of 25.00 on the overview.
        BalancePosition.create(coupon.getId(), product("Voucher", 0, 0, 0).getId(), "").addAmount(25);
        CouponOverviewActivity screen = start(CouponOverviewActivity.class);
        await(() -> "1".equals(text(screen, R.id.countTotal)));
        assertTrue(text(screen, R.id.amountNetTotal).startsWith("25.00"));
    }

    @Test
    public void couponIsCreatedFromTheOverview() {
        CouponOverviewActivity overview = start(CouponOverviewActivity.class);
        overview.findViewById(R.id.createBtn).performClick();
        // The create button starts CouponCreateActivity for a result; its recorded intent is
        // replayed to build that screen.
        Intent request = shadowOf(overview).getNextStartedActivityForResult().intent;
        CouponCreateActivity create = Robolectric.buildActivity(CouponCreateActivity.class, request).setup().get();
        ((EditText) create.findViewById(R.id.numberEditText)).setText("C-9");
        create.findViewById(R.id.createBtn).performClick();
        assertTrue(create.isFinishing());
        // After creating, the screen finishes and the first coupon balance carries the typed
        // number.
        assertEquals("C-9", Balance.getListByType(AccountType.COUPON).get(0).getNumber());
    }

    @Test
    public void creditOverviewShowsTheCustomerCredit() throws Exception {
        Customer customer = Customer.createNew();
        Balance credit = Balance.createNew(AccountType.CUSTOMER_CREDIT);
        credit.setCustomerId(customer.getId());
        // A customer credit balance is tied to a customer and given 40; the overview must count
        // one credit of 40.00.
        BalancePosition.create(credit.getId(), product("Credit", 0, 0, 0).getId(), "").addAmount(40);
        CreditOverviewActivity screen = start(CreditOverviewActivity.class);
        await(() -> "1".equals(text(screen, R.id.countTotal)));
        assertTrue(text(screen, R.id.amountNetTotal).startsWith("40.00"));
    }

    @Test
    public void timeRecordStatisticsAddUpWorkAndBreaks() throws Exception {
        User ann = User.createNew();
        ann.setUserName("Ann");
        TimeRecordTask work = TimeRecordTask.createAppended("Kitchen", true, true);
        TimeRecordTask pause = TimeRecordTask.createAppended("Pause", true, false);
        // With the clock fixed at midday, work from 9:00 to the pause at 11:00 is 2 hours, and the
        // pause still open at 12:00 counts 1 hour of non-work time.
        TimeRecord start = TimeRecord.createRecord(ann.getId(), work, new DateTime(2026, 6, 15, 9, 0));
        TimeRecord.createRecord(ann.getId(), pause, new DateTime(2026, 6, 15, 11, 0));
        ann.login(false);
        TimeRecordStatisticsActivity screen = start(TimeRecordStatisticsActivity.class);
        await(() -> "02:00:00".equals(text(screen, R.id.workTimeTotal)));
        assertEquals("01:00:00", text(screen, R.id.nonWorkTimeTotal));
        // Grouped by task in ascending order, the Pause group is expected at index 1, after
        // Kitchen.
        ReportingTimeRecords byTask = new ReportingTimeRecords(DateInterval.TODAY, null, ReportingTimeRecords.SortField.TASK, Report.SortOrder.ASC, false, false);
        byTask.queryData();
        assertEquals("Pause", byTask.getGroup(1).getTaskName());
        // row 0 -> "edit start time" -> delete removes the start record
        ListView rows = screen.findViewById(R.id.dataListView);
        // The row view is built from the adapter and passed to performItemClick; the menu entry at
        // index 2 is clicked and the delete button of the dialog after it removes the record.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.selectionListView);
        menu.getAdapter().getView(2, null, menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteBtn).performClick();
        // Idling runs the deletion before findById is asked, which must then return null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TimeRecord.findById(start.getId()));
    }

    @Test
    public void daySumRestartsEachBusinessDayAndSortsByIt() {
        User ann = User.createNew();
        TimeRecordTask work = TimeRecordTask.createAppended("Kitchen", true, true);
        TimeRecordTask pause = TimeRecordTask.createAppended("Pause", true, false);
        TimeRecord.createRecord(ann.getId(), work, new DateTime(2026, 6, 14, 8, 0));
        TimeRecord.createRecord(ann.getId(), pause, new DateTime(2026, 6, 14, 12, 0));
        TimeRecord.createRecord(ann.getId(), work, new DateTime(2026, 6, 15, 9, 0));
        TimeRecord.createRecord(ann.getId(), pause, new DateTime(2026, 6, 15, 10, 0));
        // Four records over two days are reported for this month, sorted ascending by day sum with
        // the fifth argument true, and must give two rows. The first row's third total is 3600000
        // ms, one hour, and its day total 18000000 ms, five hours.
        ReportingTimeRecords report = new ReportingTimeRecords(DateInterval.THIS_MONTH, null,
                ReportingTimeRecords.SortField.DAY_SUM, Report.SortOrder.ASC, true, false);
        report.queryData();
        assertEquals(2, report.getRows().size());
        assertEquals(3600000L, report.getRows().get(0).getThirdTotal().getMillis());
        assertEquals(18000000L, report.getRows().get(0).getDayTotal().getMillis());
    }

    @Test
    public void whoIsClockedInShowsEachUsersTaskAndOpensTheirTimeClock() {
        User ann = User.createNew();
        ann.setUserName("Ann");
        // A pause started at 11:00 is one hour old at the fixed midday, hence the cell text Pause,
        // a newline and 1h 0m.
        TimeRecord.createRecord(ann.getId(), TimeRecordTask.createAppended("Pause", true, false), new DateTime(2026, 6, 15, 11, 0));
        StatisticsActivity hub = start(StatisticsActivity.class);
        hub.findViewById(R.id.userTimeRecordingStatusBtn).performClick();
        TimeRecordUserStatusActivity screen = Robolectric.buildActivity(TimeRecordUserStatusActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();

        GridView grid = screen.findViewById(R.id.userGridView);
        // The grid is scanned for Ann's entry by item id; her cell is built from the adapter,
        // checked, and clicked with her id.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == ann.getId()) {
                View cell = grid.getAdapter().getView(i, null, grid);
                assertEquals("Pause\n1h 0m ", ((TextView) cell.findViewById(R.id.userGroupText)).getText().toString());
                grid.performItemClick(cell, i, ann.getId());
            }
        }
        Intent clock = shadowOf(screen).getNextStartedActivity();
        assertEquals(TimeRecordOverviewActivity.class.getName(), clock.getComponent().getClassName());
        // The click must open TimeRecordOverviewActivity with Ann's id in the userID extra.
        assertEquals(ann.getId(), clock.getLongExtra("userID", -1));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void timeClockStaysUsableWhenAnotherLoggedInUserIsTappedOff() {
        User ann = User.createNew();
        ann.setUserName("Ann");
        User bob = User.createNew();
        bob.setUserName("Bob");
        ann.login(true);
        bob.login(false);
        ann.setStatus(ObjectStatus.INACTIVE);
        TimeRecordOverviewActivity clock = start(TimeRecordOverviewActivity.class);
        // the row of logged-in users: tapping the deactivated Ann logs her off
        ViewGroup users = (ViewGroup) ((ViewGroup) clock.findViewById(R.id.userListView)).getChildAt(0);
        // Ann's entry is found at her index in getLoggedInUsers, so the test relies on the row's
        // children following that list's order.
        users.getChildAt(User.getLoggedInUsers().indexOf(ann)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Afterwards only Bob remains logged in and is the current user.
        assertEquals(Arrays.asList(bob), User.getLoggedInUsers());
        assertEquals(bob.getId(), User.getLoggedIn().getId());
    }
}
