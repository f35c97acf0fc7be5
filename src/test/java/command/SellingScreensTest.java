/*
 * Drives the selling screens end to end under Robolectric: it books articles by typed input, edits
 * lines in their detail screens, books pay-ins and pay-outs, picks customers, warehouses and
 * users, and checks notifications, external orders, the settings password and the layout editor.
 * It borrows its database setup, settings reset and the main, press, sale, start, tapLine and
 * product helpers from SellingJobsTest, and adds its own helpers for typing, reading a booked
 * line, making customers and opening an order. Tests that start a screen "for result" hand that
 * screen's result back to MainActivity with receiveResult, because Robolectric does not deliver it
 * on its own. Work posted to the main looper only runs when the tests idle it.
 */
package command;

import static command.SellingJobsTest.main;
import static command.SellingJobsTest.press;
import static command.SellingJobsTest.product;
import static command.SellingJobsTest.sale;
import static command.SellingJobsTest.start;
import static command.SellingJobsTest.tapLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.customeroverview.CustomerOverviewActivity;
import com.brideto.cashbox.view.general.CommandSelectionDialog;
import com.brideto.cashbox.view.general.NotificationPreviewView;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.settings.SettingsActivity;
import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.main.PosDetailPaymentInOutActivity;
import com.brideto.cashbox.view.main.PosDetailProductActivity;
import com.brideto.cashbox.view.main.PosDetailTransitItemActivity;
import com.brideto.cashbox.view.products.ProductInfoActivity;
import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.core.Notification2;
import app.core.NotificationManager2;
import app.devices.printing.AppContext;
import app.devices.printing.ReceiptStatus;
import app.model.AccountType;
import app.model.Balance;
import app.model.BalancePosition;
import app.model.Customer;
import app.model.LicenseManager;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.model.User;
import app.devices.printing.PasswordUtil;

import app.db.DbManager;
import app.db.DbOpenHelper;
import app.model.ReceiptConfirmation;
import app.util.Utility;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.OrderPlatform;

@RunWith(RobolectricTestRunner.class)
public class SellingScreensTest {

    /**
     * A SellingJobsTest instance is held so that its non-static setUp and resetSettings can be
     * reused here, giving both test classes the same starting state.
     */
    private final SellingJobsTest jobs = new SellingJobsTest();

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the state SellingJobsTest's setup
        // builds.
        jobs.setUp();
    }

    @After
    public void tearDown() {
        // Settings written by a test would otherwise carry over into the next test that shares the
        // database.
        jobs.resetSettings();
    }

    /**
     * Puts text into the main input field and presses Enter on it. The looper is then idled, so
     * the booking that Enter posts has run before the caller asserts.
     */
    static void type(MainActivity main, String input) {
        ((EditText) main.findViewById(R.id.inputEditText)).setText(input);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks the receipt up again by its id instead of using the instance passed in, then casts its
     * zero-based position at index to ReceiptPosition.
     */
    static ReceiptPosition line(Receipt receipt, int index) {
        return (ReceiptPosition) Receipt.findById(receipt.getId()).getPositions().get(index);
    }

    @Test
    public void articleByCodeWithDiscountAndByPriceEmbeddedCode() {
        Setting.INPUT_PROCESSING_PATTERNS.setValue("28####//////?");
        Setting.KEYBOARD_ENTER_DISCOUNT.setBoolean(true);
        product("Bread", 2.2).setProductNumber("4711");
        MainActivity main = main(CommandEnum.RECEIPT_NEW);
        press(main, CommandEnum.RECEIPT_NEW);
        type(main, "4711");
        // The code is not a plain article number, so it only books because it matches the
        // configured pattern.
        type(main, "2847110004996");
        Receipt receipt = main.getMainReceipt();
        assertEquals(2.2, line(receipt, 0).getSalesPrice(), 1e-9);
        assertEquals(4.99, line(receipt, 1).getSalesPrice(), 1e-9);
        // a typed discount: the same article again, 10 % off the line
        type(main, "10%4711");
        assertEquals(2, line(receipt, 0).getQuantity(), 1e-9);
        assertEquals(1.98, line(receipt, 0).getSalesPrice(), 1e-9);
    }

    @Test
    public void typedPriceWithDecimalsIsBookedAsTyped() {
        Setting.KEYBOARD_ENTER_PRICE.setBoolean(true);
        Setting.KEYBOARD_PRICE_NO_DECIMAL.setBoolean(true);
        // Both settings are cleared in the finally block, so they are reset even if an assertion
        // fails.
        try {
            product("Bread", 2.2).setProductNumber("4711");
            MainActivity main = main(CommandEnum.RECEIPT_NEW);
            press(main, CommandEnum.RECEIPT_NEW);
            // Even with the no-decimal setting on, "12.00" typed in front of the article number
            // must be booked as 12.00.
            type(main, "12.00/4711");
            assertEquals(12.0, line(main.getMainReceipt(), 0).getSalesPrice(), 1e-9);
        } finally {
            Setting.KEYBOARD_ENTER_PRICE.setValue("");
            Setting.KEYBOARD_PRICE_NO_DECIMAL.setValue("");
        }
    }

    @Test
    public void unknownCodeIsCreatedAndBooked() {
        Setting.ENABLE_PRODUCT_AUTOCREATE.setBoolean(true);
        MainActivity main = main(CommandEnum.RECEIPT_NEW);
        press(main, CommandEnum.RECEIPT_NEW);
        // With auto-create on, an unknown number opens a creation dialog instead of booking a
        // line.
        type(main, "999");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPickerWithLabel) dialog.findViewById(R.id.salesPriceInput)).setValue(1.5, false, false);
        ((NumberPickerWithLabel) dialog.findViewById(R.id.taxPercentageInput)).setValue(7, false, false);
        ((NumberPickerWithLabel) dialog.findViewById(R.id.taxPercentage2Input)).setValue(7, false, false);
        // The dialog has been given a price of 1.5 and a tax rate of 7 in both tax fields;
        // clicking create both saves the new article and books it as the receipt's first line.
        dialog.findViewById(R.id.createBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ReceiptPosition position = line(main.getMainReceipt(), 0);
        assertEquals("999", position.getProduct().getProductNumber());
        assertEquals(1.5, position.getSalesPrice(), 1e-9);
    }

    @Test
    public void articleInfo() {
        Product tea = product("Tea", 3.4);
        // The screen needs the product id and a price level in its intent; here it shows level 1.
        ProductInfoActivity info = start(ProductInfoActivity.class,
                new Intent().putExtra("productid", tea.getId()).putExtra("priceLevel", 1));
        assertEquals("Tea", ((TextView) info.findViewById(R.id.titleTextView)).getText().toString());
        // Only the start of the text is checked: the price shows with two decimals, and whatever
        // follows it is left open.
        assertTrue(((TextView) info.findViewById(R.id.productSalesPriceView)).getText().toString().startsWith("3.40"));
    }

    @Test
    public void tappedLineGetsANewQuantity() {
        MainActivity main = main(CommandEnum.RECEIPT_NEW);
        Receipt receipt = sale(main, product("Tea", 3));
        // The line tap starts PosDetailProductActivity, and the intent it started is used to
        // launch that screen here.
        tapLine(main.findViewById(R.id.receiptDisplay), 1);
        PosDetailProductActivity detail = start(PosDetailProductActivity.class, shadowOf(main).getNextStartedActivity());
        ((NumberPickerWithLabel) detail.findViewById(R.id.quantityPicker)).setValue(4, false, false);
        detail.findViewById(R.id.acceptBtn).performClick();
        // After accept, the gross sum is 4 × 3 = 12.
        assertEquals(12, Receipt.findById(receipt.getId()).getAmountSumGross(), 1e-9);
    }

    @Test
    public void tappedTransitLineIsShownReadOnly() {
        MainActivity main = main(CommandEnum.RECEIPT_NEW);
        press(main, CommandEnum.RECEIPT_NEW);
        Receipt receipt = main.getMainReceipt();
        // The line is created directly on the receipt and not through the input field. The display
        // is refreshed by hand so that the tap below finds it.
        receipt.createPosition(AppContext.create(), 4, -1L, 1, 10.0, false);
        ((ReceiptDisplay) main.findViewById(R.id.receiptDisplay)).refresh();
        tapLine(main.findViewById(R.id.receiptDisplay), 1);
        PosDetailTransitItemActivity detail = start(PosDetailTransitItemActivity.class, shadowOf(main).getNextStartedActivity());
        NumberPickerWithLabel price = detail.findViewById(R.id.pricePicker);
        assertEquals(10, price.getValue(false), 1e-9);
        // The price of this kind of line may be viewed but not changed: the picker shows 10 and is
        // disabled.
        assertTrue(!price.isEnabled());
        detail.findViewById(R.id.acceptBtn).performClick();
        // Accept still ends the screen with RESULT_OK, even though nothing could be edited.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void payInIsBookedAndPaid() {
        MainActivity main = main(CommandEnum.PAYMENT);
        press(main, CommandEnum.PAYMENT);
        // The payment command starts the detail screen for result, and its intent carries the
        // receipt id under "receiptID".
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        PosDetailPaymentInOutActivity detail = start(PosDetailPaymentInOutActivity.class, request.intent);
        ((NumberPickerWithLabel) detail.findViewById(R.id.pricePicker)).setValue(50, false, false);
        detail.findViewById(R.id.acceptBtn).performClick();
        // Handing the result back is what makes MainActivity finish the payment; only after this
        // is the receipt paid and read-only.
        shadowOf(main).receiveResult(request.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        Receipt payIn = Receipt.findById(request.intent.getLongExtra("receiptID", -1));
        // The test expects receipt type 2 for a pay-in.
        assertEquals(2, payIn.getReceiptType());
        assertEquals(ReceiptStatus.PAYED_READONLY, payIn.getStatus());
        assertEquals(50, payIn.getAmountSumGross(), 1e-9);
    }

    @Test
    public void payOutShowsItsAmountWhenReopened() {
        MainActivity main = main(CommandEnum.PAYMENT);
        ShadowActivity.IntentForResult request = null;
        // The first pass books a pay-in of 50. The second pass flips the toggle and books a
        // pay-out of 20, and request keeps that second pass's intent.
        for (boolean out : new boolean[] {false, true}) {
            press(main, CommandEnum.PAYMENT);
            request = shadowOf(main).getNextStartedActivityForResult();
            PosDetailPaymentInOutActivity detail = start(PosDetailPaymentInOutActivity.class, request.intent);
            if (out) {
                detail.findViewById(R.id.paymentOutToggleBtn).performClick();
            }
            ((NumberPickerWithLabel) detail.findViewById(R.id.pricePicker)).setValue(out ? 20 : 50, false, false);
            detail.findViewById(R.id.acceptBtn).performClick();
            shadowOf(main).receiveResult(request.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        }
        // The pay-out is stored with a negative sign, so its gross sum is -20.
        assertEquals(-20, Receipt.findById(request.intent.getLongExtra("receiptID", -1)).getAmountSumGross(), 1e-9);
        // Reopening with the same intent shows the amount as the positive 20 that was entered, not
        // as the stored -20.
        PosDetailPaymentInOutActivity reopened = start(PosDetailPaymentInOutActivity.class, request.intent);
        assertEquals(20, ((NumberPickerWithLabel) reopened.findViewById(R.id.pricePicker)).getValue(false), 1e-9);
    }

    /**
     * Creates a customer with the given name; the name is set after createNew, and the customer is
     * returned.
     */
    static Customer customer(String name) {
        Customer customer = Customer.createNew();
        customer.setName(name);
        return customer;
    }

    /**
     * Finds the grid position whose item id matches the customer and clicks it, as a tap on that
     * tile would. The loop has no upper bound, so the caller must make sure the customer is in the
     * grid.
     */
    static void tapCustomer(CustomerOverviewActivity overview, Customer customer) {
        GridView grid = overview.findViewById(R.id.customerGridView);
        int i = 0;
        while (grid.getAdapter().getItemId(i) != customer.getId()) {
            i++;
        }
        // A fresh tile view is built for the click, and the customer id is passed as the item id.
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, customer.getId());
    }

    @Test
    public void customerIsChosenForTheReceipt() {
        // The test relies on customer handling mode 1 to show the customer box in the receipt
        // line.
        Setting.CUSTOMER_HANDLING.setIntValue(1);
        Customer anna = customer("Anna");
        MainActivity main = main(CommandEnum.RECEIPT_NEW);
        Receipt receipt = sale(main, product("Tea", 3));
        ListView lines = main.findViewById(R.id.receiptDisplay).findViewById(R.id.genericReceiptPosListView);
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.customerInfoBox).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        CustomerOverviewActivity overview = start(CustomerOverviewActivity.class, request.intent);
        tapCustomer(overview, anna);
        // The overview's result carries the chosen customer back to MainActivity, which stores it
        // on the receipt.
        shadowOf(main).receiveResult(request.intent, shadowOf(overview).getResultCode(), shadowOf(overview).getResultIntent());
        assertEquals(anna.getId(), Receipt.findById(receipt.getId()).getCustomerId());
    }

    @Test
    public void tableTileOpensANewReceiptForIt() {
        // The test relies on mode 4, where tapping a customer tile opens a receipt.
        Setting.CUSTOMER_HANDLING.setIntValue(4);
        Customer table = customer("Table 7");
        MainActivity main = main();
        Command overviewCommand = CommandEnum.CUSTOMER_OVERVIEW.getAction();
        // The command must be initialised with the activity before execute can start the overview;
        // here MainActivity fills both arguments.
        overviewCommand.init(main, main);
        overviewCommand.execute();
        CustomerOverviewActivity overview = start(CustomerOverviewActivity.class, shadowOf(main).getNextStartedActivity());
        tapCustomer(overview, table);
        // Tapping the tile starts a further screen, and its "receiptID" extra names the receipt
        // that was opened for the table.
        long receiptId = shadowOf(overview).getNextStartedActivity().getLongExtra("receiptID", -1);
        assertEquals(table.getId(), Receipt.findById(receiptId).getCustomerId());
    }

    @Test
    public void warehouseInBookingOnTheChosenWarehouse() {
        // The warehouse booking needs the balance feature, which is licensed here for the demo.
        LicenseManager.startDemoFeature(LicenseManager.Feature.BALANCE, 1);
        Balance store = Balance.createNew(AccountType.WAREHOUSE);
        store.setText("Store");
        Product flour = product("Flour", 1);
        flour.setProductType(Product.ProductType.PRODUCT_WITH_WAREHOUSE);
        MainActivity main = main(CommandEnum.RECEIPT_WAREHOUSE);
        press(main, CommandEnum.RECEIPT_WAREHOUSE);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.menuListView);
        // The warehouse command first shows a menu; its first entry leads to the warehouse
        // selection dialog.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView warehouses = ShadowDialog.getLatestDialog().findViewById(R.id.selectionListView);
        int i = 0;
        // Finds the row of the "Store" warehouse by its id, the same way tapCustomer finds a tile.
        while (warehouses.getAdapter().getItemId(i) != store.getId()) {
            i++;
        }
        warehouses.performItemClick(warehouses.getAdapter().getView(i, null, warehouses), i, store.getId());
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects the main receipt to have become type 10 once a warehouse is chosen.
        assertEquals(10, main.getMainReceipt().getReceiptType());
        for (int tap = 0; tap < 3; tap++) {
            SellingJobsTest.tapProduct(main, flour);
        }
        assertEquals(10, line(main.getMainReceipt(), 0).getPosType());
        assertEquals(store.getId(), line(main.getMainReceipt(), 0).getBalanceId());
        // Three taps on the flour tile add up to a quantity of 3 on the chosen warehouse, which
        // shows the booking went to that balance.
        assertEquals(3, BalancePosition.find(store.getId(), flour.getId(), "").getTotalQuantity(), 1e-9);
    }

    @Test
    public void notificationCentreRunsTheNoticeAction() {
        // A one-element array is used so the lambda can record that it ran; a local boolean could
        // not be changed inside it.
        boolean[] ran = new boolean[1];
        MainActivity main = main(CommandEnum.RECEIPT_NEW);
        NotificationManager2.getInstance().addNotificationWithAction(10, true, R.drawable.warning, "Printer", "Paper low",
                context -> ran[0] = true, R.string.lbl_OK);
        main.findViewById(R.id.notificationPreview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.notificationList);
        int i = 0;
        // Searches the list by title, since other notices may sit in front of this one.
        while (!"Printer".equals(((Notification2) list.getAdapter().getItem(i)).getTitle().toString())) {
            i++;
        }
        // The button is clicked in a freshly built row view for that notice.
        list.getAdapter().getView(i, null, list).findViewById(R.id.actionBtn).performClick();
        assertTrue(ran[0]);
    }

    @Test
    public void notificationPreviewIsLetGoOnceDetached() {
        MainActivity main = main();
        ViewGroup content = main.findViewById(android.R.id.content);
        NotificationPreviewView preview = new NotificationPreviewView(main, null);
        // The view is attached and then detached at once. Idling runs any work the detach posts
        // before the strong reference is dropped.
        content.addView(preview);
        content.removeView(preview);
        shadowOf(Looper.getMainLooper()).idle();
        WeakReference<NotificationPreviewView> gone = new WeakReference<>(preview);
        preview = null;
        // System.gc is only a request, so it is repeated up to 20 times, stopping as soon as the
        // reference is cleared.
        for (int i = 0; i < 20 && gone.get() != null; i++) {
            System.gc();
        }
        // The view can only be collected if nothing still holds it once it is detached.
        assertTrue(gone.get() == null);
    }

    @Test
    public void externalOrderStatusGoesToTheOrderPlatform() throws Exception {
        // Android's HttpURLConnection is OkHttp and sends PATCH; the JVM's refuses it
        OkUrlFactory okHttp = new OkUrlFactory(new OkHttpClient());
        try {
            // Only http URLs get OkHttp's handler. Returning null for every other protocol leaves
            // the JVM's default handlers in place.
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? okHttp.createURLStreamHandler(protocol) : null);
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM
        }
        // The platform is given the same key and external order id that openOrder writes into the
        // receipt, so the order's status calls reach this order.
        OrderPlatform platform = new OrderPlatform("key-1", "order-7");
        try {
            Setting.EXTERNAL_ORDER_BASEURL.setValue(platform.getBaseUrl());
            MainActivity main = main(CommandEnum.RECEIPT_NEW);
            // The order was requested for one hour from now, and its confirmed time is a far-off
            // placeholder.
            Dialog dialog = openOrder(main, Utility.formatUtcDateTime(DateTime.now().plusHours(1)), "9999-01-01 00:00:00");
            dialog.findViewById(R.id.orderReadyBtn).performClick();
            dialog.findViewById(R.id.saveBtn).performClick();
            // Saving sends the status calls in the background; the test waits for the dialog to
            // close before it reads what the platform received.
            SellingJobsTest.await(() -> !dialog.isShowing());
            // The platform must receive the states in this order: acceptedByPOS first, then ready.
            assertEquals(Arrays.asList("acceptedByPOS", "ready"), platform.getStates("order-7"));

            // a takeaway order held in the memo: the cook's status is written back into it
            Receipt takeaway = sale(main, product("Soup", 4));
            takeaway.setMemoText("takeaway AB12CD; Web (SCF); ASAP (RSP); Pickup: 17.12.2026 12:30 (CDT); Pickup (DTP); Paid (PTT); \"\" (MTC); (LAB);");
            ListView lines = main.findViewById(R.id.receiptDisplay).findViewById(R.id.genericReceiptPosListView);
            // Clicking the line's main container opens the order dialog for the receipt that owns
            // the memo.
            lines.getAdapter().getView(0, null, lines).findViewById(R.id.mainContainer).performClick();
            Dialog memo = ShadowDialog.getLatestDialog();
            memo.findViewById(R.id.btnSKT).performClick();
            memo.findViewById(R.id.closeBtn).performClick();
            // The status chosen in the dialog is written into the memo as its "(SKT)" tag.
            assertTrue(Receipt.findById(takeaway.getId()).getMemoText().contains("(SKT)"));
        } finally {
            // The platform is stopped in the finally block, so a failed assertion still shuts it
            // down.
            platform.stop();
        }
    }

    @Test
    public void takeawayDialogStopsItsClockWhenCancelled() {
        MainActivity main = main(CommandEnum.RECEIPT_NEW);
        Receipt takeaway = sale(main, product("Soup", 4));
        takeaway.setMemoText("takeaway AB12CD; Web (SCF); ASAP (RSP); Pickup: 17.12.2026 12:30 (CDT); Pickup (DTP); Paid (PTT); \"\" (MTC); (LAB);");
        ListView lines = main.findViewById(R.id.receiptDisplay).findViewById(R.id.genericReceiptPosListView);
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.mainContainer).performClick();
        Dialog memo = ShadowDialog.getLatestDialog();
        // The dialog is cancelled first and the clock is blanked afterwards, so only an update
        // that runs after the cancel could refill it.
        memo.cancel();
        TextView clock = memo.findViewById(R.id.currentTime);
        clock.setText("");
        // Four seconds of main-looper time pass, which gives a running clock time to tick again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("", clock.getText().toString());
    }

    /** Books an order as the cloud sync stores it and opens it from the receipt line. */
    static Dialog openOrder(MainActivity main, String requestedUtc, String confirmedUtc) {
        // The order is booked as an ordinary sale first; its row is then changed into an external
        // order by direct SQL.
        long id = sale(main, product("Pizza", 9)).getId();
        DbManager.postProcessData();
        // The context data names the provider, its API key and its source id, and the receipt gets
        // the external id "order-7".
        DbOpenHelper.getDB().execSQL("UPDATE Receipts SET ContextData=?, ReceiptIDExternal=? WHERE ReceiptID=?", new Object[] {
                "{\"externalOrder\":{\"provider\":\"mergeport\",\"providerApiKey\":\"key-1\",\"providerSrcIdInt\":\"7\"}}", "order-7", id});
        // Adds the confirmation row with the given requested and confirmed times, status "UNCF",
        // and IsChangedLocally set to 0.
        DbOpenHelper.getDB().execSQL("INSERT INTO ReceiptConfirmations (ReceiptID, FulfillmentRequestedDateTimeUTC, FulfillmentConfirmedDateTimeUTC, "
                + "ConfirmationStatusCode, ConfirmationStatusText, ContextData, ChangedDateTimeUTC, IsChangedLocally) VALUES (?,?,?,?,?,?,?,?)", new Object[] {
                id, requestedUtc, confirmedUtc, "UNCF", "", "", Utility.formatUtcDateTime(DateTime.now()), 0});
        // The SQL went past the model classes, so their caches are cleared and the next reads pick
        // up the changed rows.
        Receipt.clearCaches();
        ReceiptConfirmation.clearCache();
        ListView lines = main.findViewById(R.id.receiptDisplay).findViewById(R.id.genericReceiptPosListView);
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.mainContainer).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void externalOrderShowsItsPickupTimesAndPlusFiveMovesIt() {
        // requested "as soon as possible", confirmed for 12:30 today, stored as the app stores times
        MainActivity main = main(CommandEnum.RECEIPT_NEW);
        Dialog dialog = openOrder(main, "1970-01-01 00:00:00.000",
                Utility.formatUtcDateTime(DateTime.now().withTime(12, 30, 0, 0)));
        TextView confirmed = dialog.findViewById(R.id.confirmedDateTimeEditText);
        // The stored confirmed time is shown as a local clock time.
        assertEquals("12:30", confirmed.getText().toString());
        dialog.findViewById(R.id.increaseConfirmedTimeBtn).performClick();
        // The button moves the confirmed time from 12:30 to 17:30.
        assertEquals("17:30", confirmed.getText().toString());
        // The first dialog is closed before the second order is opened.
        dialog.dismiss();
        // requested for 11:15 today and not yet confirmed
        TextView requested = openOrder(main, Utility.formatUtcDateTime(DateTime.now().withTime(11, 15, 0, 0)), "")
                .findViewById(R.id.requestedDateTimeEditText);
        // With no confirmed time, the requested time of 11:15 is still shown.
        assertEquals("11:15", requested.getText().toString());
    }

    @Test
    public void openReceiptIsHandedToAnotherUser() {
        // Handing a receipt to another user needs the user-management feature, which is licensed
        // here for the demo.
        LicenseManager.startDemoFeature(LicenseManager.Feature.USER_MANAGEMENT, 1);
        User ann = User.createNew();
        ann.setUserName("Ann");
        MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_SWITCHUSER);
        Receipt receipt = sale(main, product("Tea", 3));
        press(main, CommandEnum.RECEIPT_SWITCHUSER);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The switch-user dialog opens a second dialog where the target user is picked.
        dialog.findViewById(R.id.userToSelectionBtn).performClick();
        ListView users = ShadowDialog.getLatestDialog().findViewById(R.id.selectionListView);
        int i = 0;
        while (users.getAdapter().getItemId(i) != ann.getId()) {
            i++;
        }
        users.performItemClick(users.getAdapter().getView(i, null, users), i, ann.getId());
        shadowOf(Looper.getMainLooper()).idle();
        // Only OK in the first dialog hands the receipt over; picking the user alone does not.
        dialog.findViewById(R.id.okBtn).performClick();
        assertEquals(ann.getId(), Receipt.findById(receipt.getId()).getChangedUserId());
    }

    @Test
    public void settingsOpenOnlyWithTheSettingsPassword() {
        Setting.SECURITY_HANDLING.setIntValue(1);
        // Stores the settings password in the hashed form PasswordUtil produces, for the plain
        // text "4711".
        Setting.SETTINGS_PASSWORD.setValue(PasswordUtil.hashPassword("", "4711"));
        MainActivity main = main();
        main.findViewById(R.id.settingsBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        PasswordActivity prompt = start(PasswordActivity.class, request.intent);
        EditText password = prompt.findViewById(R.id.passwordTextInput);
        password.setText("1234");
        prompt.findViewById(R.id.okBtn).performClick();
        // A wrong password leaves the prompt open instead of finishing it.
        assertTrue(!prompt.isFinishing());
        password.setText("4711");
        prompt.findViewById(R.id.okBtn).performClick();
        // The correct password ends the prompt with a result. Handing that result to MainActivity
        // is what opens the settings.
        shadowOf(main).receiveResult(request.intent, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buttonResetInTheLayoutEditorShowsAndKeepsTheDefaultLabel() {
        MainActivity main = main(CommandEnum.RECEIPT_NEW);
        // A custom label is set first, so the reset has something to undo.
        CommandEnum.RECEIPT_NEW.setCustomText("Go");
        DbManager.postProcessData();
        try {
            CommandSelectionDialog selection = new CommandSelectionDialog(main);
            // Loads the selection for RECEIPT_NEW before the dialog is shown.
            selection.loadSelection(CommandEnum.RECEIPT_NEW.name(), null);
            selection.show();
            ListView rows = selection.findViewById(R.id.selectionListView);
            int i = 0;
            // The row is found by comparing the item with the enum constant itself.
            while (rows.getAdapter().getItem(i) != CommandEnum.RECEIPT_NEW) {
                i++;
            }
            rows.getAdapter().getView(i, null, rows).findViewById(R.id.editBtn).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.resetBtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A fresh row view is built after the reset, so it shows the label as it is now
            // stored.
            TextView label = rows.getAdapter().getView(i, null, rows).findViewById(R.id.descriptionTextView);
            assertEquals(CommandEnum.RECEIPT_NEW.getDefaultLabel(), label.getText().toString());
            DbManager.postProcessData();
            // The stored command configuration must no longer hold the custom label; the message
            // shows that configuration if the check fails.
            assertFalse(Setting.COMMAND_CONFIG.getValue(), Setting.COMMAND_CONFIG.getValue().contains("Go"));
        } finally {
            Setting.COMMAND_CONFIG.setValue("");
        }
    }
}
