/*
 * Drives the point-of-sale main screen under Robolectric through whole selling flows. Each test
 * writes the command bar contents into a setting, starts MainActivity, books products by clicking
 * grid items and presses command buttons. It then checks stored receipt state, started intents,
 * dialogs, bytes sent to a printer device, or mail received by a server. The helpers build
 * activities with a patched resources class loader, find grid and list rows by id or item, and
 * drain the main looper so that posted work runs before the assertions. Setup and teardown both
 * put shared settings back and deactivate printers, so any setting a new test changes belongs in
 * the reset list.
 */
package command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.view.discounts.DiscountSelectionActivity;
import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.main.PosDetailProductActivity;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.brideto.commonslib.view.NumberPickerWithLabel;

import app.devices.printing.ObjectStatus;
import app.model.Discount;
import app.model.Printer;
import app.model.User;

import android.webkit.WebView;

import com.brideto.cashbox.controller.commands.Command_ReceiptSendActivity;
import com.brideto.cashbox.model.devices.printer.PrinterDriverModel;
import com.brideto.cashbox.view.main.PrinterSelectionActivity;
import com.brideto.cashbox.view.main.ReceiptDisplayInvoiceActivity;
import com.brideto.cashbox.view.main.ReceiptDisplayInvoiceAutoActivity;
import com.brideto.commonslib.view.EditTextWithLabel;

import java.nio.charset.StandardCharsets;

import standin.NetworkPrinter;
import standin.ServiceServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import android.widget.GridView;

import com.brideto.cashbox.model.network.ServiceSync_Service;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.main.MainActivity;

import app.devices.printing.ContextManager;
import app.model.LicenseManager;
import app.model.Product;
import app.model.ProtocolEntry;
import app.model.Receipt;
import app.model.Setting;
import app.devices.printing.ReceiptStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pelsaro.TseSigningTest;

@RunWith(RobolectricTestRunner.class)
public class SellingJobsTest {

    @Before
    public void setUp() {
        // The application context is registered first, before any of the setting, receipt and
        // license calls that follow.
        ContextManager.setContext(RuntimeEnvironment.getApplication());
        // Settings are reloaded and then reset, and receipt caches are cleared, so no receipt
        // object held over from an earlier test is handed out again.
        Setting.reload();
        resetSettings();
        Receipt.clearCaches();
        // Turns on the EDITION feature as a demo before any screen is started.
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        Application app = RuntimeEnvironment.getApplication();
        // With this registration, a bindService call for the sync service component is given the
        // binder of a service that Robolectric has created and set up.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceSync_Service.class),
                Robolectric.setupService(ServiceSync_Service.class).onBind(null));
    }

    /** the database outlives a test, so the settings the tests change go back to their defaults */
    @After
    public void resetSettings() {
        // A setting changed by one test would otherwise carry into the next, because these values
        // persist; the first call comes from setUp, so even the first test starts from this state.
        for (Setting setting : new Setting[] {Setting.CUSTOMER_HANDLING, Setting.ENABLE_RECEIPT_AUTOCREATE, Setting.ENABLE_PRODUCT_AUTOCREATE,
                Setting.INPUT_PROCESSING_PATTERNS,
                Setting.KEYBOARD_ENTER_DISCOUNT, Setting.TAX_HANDLING, Setting.TAX_ALTERNATIVE_HANDLING, Setting.EXTERNAL_ORDER_BASEURL,
                Setting.ENABLE_RECEIPT_AUTOPARK, Setting.ADDON_TEXT, Setting.SERVICE_SERVER_BASEURL, Setting.SECURITY_HANDLING, Setting.SETTINGS_PASSWORD,
                Setting.CUSTOMER_DISPLAY_DRIVER_TYPE, Setting.ENABLE_INVOICE_AUTO_DISPLAY, Setting.SMARTCARD_DRIVER, Setting.CASHBOX_ID}) {
            setting.setValue("");
        }
        // COUNTRY gets a concrete value instead of being cleared, because reopenCardPaidReceipt
        // switches it to CH.
        Setting.COUNTRY.setValue("DE");
        // Every stored printer goes inactive, so a print test only reaches the printers it
        // activates itself; this is what keeps the other device silent in
        // invoiceIsPrintedOnThePrinterChosenAmongSeveral.
        for (Printer printer : Printer.getAll()) {
            printer.setStatus(ObjectStatus.INACTIVE);
        }
    }

    /** the printer prints invoices and vouchers on the stand-in */
    static Printer printer(Printer printer, NetworkPrinter device) {
        // Points the printer at the network device through the network driver's address label.
        printer.setPrinterDriver(PrinterDriverModel.NETWORK_EPSON.getAddressLabel());
        printer.setPrinterAddress(device.getAddress());
        // Invoice and voucher printing are both switched on so that one setup serves every print
        // test; callers can turn one off on the returned printer, as the voucher test does.
        printer.setInvoicePrintEnabled(true);
        printer.setVoucherPrintEnabled(true);
        printer.setStatus(ObjectStatus.ACTIVE);
        return printer;
    }

    /** an article printed on vouchers, with a short unit so that its name fits the paper */
    static Product soup() {
        Product soup = product("Soup", 4);
        soup.setQuantityUnit("pcs");
        soup.setPrintVoucher(true);
        return soup;
    }

    static String printed(NetworkPrinter device) throws InterruptedException {
        // Waits up to 5000 ms for the device's bytes; ISO-8859-1 maps each byte to exactly one
        // char, so contains() can search the raw stream even with printer control bytes in it.
        return new String(device.awaitData(5000), StandardCharsets.ISO_8859_1);
    }

    static Product product(String name, double price) {
        // tapProduct later looks the product up in the main screen's grid by its id.
        Product product = Product.createNew();
        product.setTextShort(name);
        product.setSalesPrice(price);
        return product;
    }

    /**
     * For example, main(RECEIPT_NEW, RECEIPT_PARK) stores "RECEIPT_NEW;RECEIPT_PARK;" in
     * COMMAND_LIST1, so the bar built when the activity starts offers those commands.
     */
    static MainActivity main(CommandEnum... commands) {
        StringBuilder list = new StringBuilder();
        for (CommandEnum command : commands) {
            list.append(command.name()).append(';');
        }
        // The setting is written before start() runs, so the screen's setup already sees it.
        Setting.COMMAND_LIST1.setValue(list.toString());
        return start(MainActivity.class, null);
    }

    /**
     * The screens read resources through the app's own Resources wrapper, whose class loader is the
     * system one; on a device that loader knows the framework drawables, under Robolectric the
     * sandbox loader does, so the wrapper is given that one.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Swaps the class loader on this activity's Resources object before setup(), because
        // setup() is what inflates the layouts that need the drawables.
        ReflectionHelpers.setField(Resources.class, controller.get().getResources(), "mClassLoader", type.getClassLoader());
        // setup() takes the activity through create, start and resume and returns it.
        return controller.setup().get();
    }

    static void tapProduct(MainActivity main, Product product) {
        GridView grid = main.findViewById(R.id.productGridView);
        // Rows are matched on the adapter's item id, not on position, since other products may
        // also be in the grid.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == product.getId()) {
                // The click goes through the grid's item-click path with a freshly built row view
                // for that position.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, product.getId());
                return;
            }
        }
        // The failure message gives the number of grid items, which helps when the product never
        // reached the grid.
        throw new AssertionError("product not in grid: " + grid.getAdapter().getCount());
    }

    static void press(MainActivity main, CommandEnum command) {
        GridView grid = main.findViewById(R.id.commandList1GridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Adapter items are the CommandEnum constants themselves, so comparing by identity is
            // enough.
            if (grid.getAdapter().getItem(i) == command) {
                // Clicks the view the adapter builds for that position, then idles the main looper
                // so that work posted by the command runs before the caller's assertions.
                grid.getAdapter().getView(i, null, grid).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(command + " not offered");
    }

    static void await(BooleanSupplier condition) {
        // The condition is checked before each round, so one that is already true returns at once;
        // otherwise it gets at most 200 rounds of looper idling plus 20 ms sleep, about 4 seconds
        // in all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // Fails if the condition is still false after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /** taps the line at row of the receipt shown */
    static void tapLine(ReceiptDisplay display, int row) {
        ListView list = display.findViewById(R.id.genericReceiptPosListView);
        View line = list.getAdapter().getView(row, null, list);
        // The row gets a raw touch down and up at 0,0 rather than a click; the down/up pair goes
        // to whatever touch handling the row view has.
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** a new receipt on the main screen with the product booked once */
    static Receipt sale(MainActivity main, Product product) {
        press(main, CommandEnum.RECEIPT_NEW);
        tapProduct(main, product);
        // Returns the main screen's current receipt after the tap, so the booking is on it.
        return main.getMainReceipt();
    }

    @Test
    public void newReceiptThenParkIt() {
        MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_PARK);
        Receipt receipt = sale(main, product("Cola", 2.5));
        assertEquals(2.5, receipt.getAmountSumGross(), 1e-9);
        press(main, CommandEnum.RECEIPT_PARK);
        // After parking, the main screen holds a receipt with id -1, while the parked one stays
        // OPEN in storage.
        assertEquals(-1, main.getMainReceipt().getId());
        assertEquals(ReceiptStatus.OPEN, Receipt.findById(receipt.getId()).getStatus());
        press(main, CommandEnum.RECEIPT_NEW);
        // Pressing new again gives a receipt other than the parked one.
        assertTrue(main.getMainReceipt().getId() != receipt.getId());
    }

    @Test
    public void parkedReceiptIsFoundAndOpenedAgain() {
        MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_PARK, CommandEnum.RECEIPT_SELECT_OPEN);
        Receipt receipt = sale(main, product("Cola", 2.5));
        press(main, CommandEnum.RECEIPT_PARK);
        press(main, CommandEnum.RECEIPT_SELECT_OPEN);
        // The selection screen is started with the very intent that main fired.
        ReceiptsSelectionActivity selection = start(ReceiptsSelectionActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = selection.findViewById(R.id.receiptsListView);
        // The list is awaited because its rows may only arrive after setup.
        await(() -> list.getAdapter().getCount() > 0);
        int row = 0;
        // Scans for the parked receipt's row; if the id were absent, the scan would run past the
        // end of the adapter.
        while (list.getAdapter().getItemId(row) != receipt.getId()) {
            row++;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, receipt.getId());
        Intent back = shadowOf(selection).getNextStartedActivity();
        // Choosing a row starts MainActivity again with the chosen receipt, which this fresh
        // instance shows.
        assertEquals(receipt.getId(), start(MainActivity.class, back).getMainReceipt().getId());
    }

    @Test
    public void cancelOpenReceiptInPlace() {
        MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_CANCEL);
        Receipt receipt = sale(main, product("Cola", 2.5));
        press(main, CommandEnum.RECEIPT_CANCEL);
        // The latest dialog is the cancel confirmation, and its action button confirms it; the
        // idle then lets the cancel run.
        ShadowDialog.getLatestDialog().findViewById(R.id.actionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ReceiptStatus.CANCELED, Receipt.findById(receipt.getId()).getStatus());
    }

    @Test
    public void reopenCardPaidReceipt() {
        // in Germany a paid receipt is not reopened but cancelled and copied
        Setting.COUNTRY.setValue("CH");
        MainActivity main = main(CommandEnum.RECEIPT_NEW);
        Receipt receipt = sale(main, product("Cola", 2.5));
        // The signature JSON names a card payment provider, which together with the paid status
        // makes this a card-paid receipt.
        receipt.setSignature("{\"provider\":\"ZVT\"}");
        receipt.setStatus(ReceiptStatus.PAYED_READONLY);
        // The command is driven directly instead of from the bar: main serves as both context and
        // listener, and the receipt is set before execute().
        Command reopen = CommandEnum.RECEIPT_REOPEN.getAction();
        reopen.init(main, main);
        reopen.setReceipt(receipt);
        assertEquals(0, reopen.getState());
        reopen.execute();
        assertEquals(ReceiptStatus.OPEN, Receipt.findById(receipt.getId()).getStatus());
    }

    @Test
    public void copyReceipt() {
        MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_COPY);
        Receipt receipt = sale(main, product("Tea", 3));
        press(main, CommandEnum.RECEIPT_COPY);
        // The copy becomes the main receipt, with a new id and the same gross of 3.
        Receipt copy = main.getMainReceipt();
        assertTrue(copy.getId() != receipt.getId());
        assertEquals(3, copy.getAmountSumGross(), 1e-9);
    }

    @Test
    public void splitMovesATappedUnitToANewReceipt() {
        // With autocreate on, the split can put the moved line on a new receipt.
        Setting.ENABLE_RECEIPT_AUTOCREATE.setBoolean(true);
        MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_SPLIT);
        Product tea = product("Tea", 3);
        Receipt receipt = sale(main, tea);
        // Tea is booked twice, so the receipt holds 6 before the split.
        tapProduct(main, tea);
        press(main, CommandEnum.RECEIPT_SPLIT);
        ReceiptDisplay split = main.findViewById(R.id.receiptSplitBox);
        assertEquals(receipt.getId(), split.getReceipt().getId());
        // Tapping the second row of the split view moves one unit: 6 becomes 3 on the original,
        // and 3 lands on a new main receipt.
        tapLine(split, 1);
        assertEquals(3, Receipt.findById(receipt.getId()).getAmountSumGross(), 1e-9);
        assertEquals(3, main.getMainReceipt().getAmountSumGross(), 1e-9);
        assertTrue(main.getMainReceipt().getId() != receipt.getId());
    }

    @Test
    public void receiptDiscountFromTheDiscountList() {
        Discount discount = Discount.create();
        discount.setText("Staff");
        discount.setPercentage(20);
        discount.setUsage(8);
        MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_DISCOUNT);
        Receipt receipt = sale(main, product("Tea", 5));
        press(main, CommandEnum.RECEIPT_DISCOUNT);
        // The discount screen is started for a result; the test builds it from that request and
        // later hands its result back to main.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        DiscountSelectionActivity selection = start(DiscountSelectionActivity.class, request.intent);
        ListView list = selection.findViewById(R.id.discountListView);
        // Row 0 is assumed to be the discount created above.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, discount.getId());
        // Delivering the selection's result code and intent to main applies the discount.
        shadowOf(main).receiveResult(request.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        // 20 percent of 5 is 1, so the stored gross drops to 4.
        assertEquals(4, Receipt.findById(receipt.getId()).getAmountSumGross(), 1e-9);
        TextView given = main.findViewById(R.id.receiptDisplay).findViewById(R.id.genericReceiptDiscountSum);
        // The displayed discount sum carries a trailing zero-width space (U+200B) after "1.00".
        assertEquals("1.00\u200b", given.getText().toString());
    }

    @Test
    public void alternativeTaxMode() {
        // Both tax settings are set to 1 so that the second tax rate can be toggled.
        Setting.TAX_HANDLING.setIntValue(1);
        Setting.TAX_ALTERNATIVE_HANDLING.setIntValue(1);
        Product meal = product("Meal", 10.7);
        meal.setTaxPercentage(19);
        meal.setTaxPercentage2(7);
        MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_TOGGLE_TAXMODE);
        Receipt receipt = sale(main, meal);
        press(main, CommandEnum.RECEIPT_TOGGLE_TAXMODE);
        // After the toggle, the receipt is in tax mode 2.
        assertEquals(2, receipt.getTaxMode());
        // The net of 10.0 follows from the second rate: 10.7 / 1.07 = 10.0, whereas 19 percent
        // would give about 8.99.
        assertEquals(10.0, receipt.getAmountSumNet(), 1e-6);
    }

    @Test
    public void priceRequestOpensTheNewLineForItsPrice() {
        MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.PRICE_REQUEST);
        // Price request is pressed before the booking, so the next product booked opens its line
        // for a price.
        press(main, CommandEnum.PRICE_REQUEST);
        // Cake is booked at 0; its price comes from the detail screen.
        Receipt receipt = sale(main, product("Cake", 0));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        PosDetailProductActivity detail = start(PosDetailProductActivity.class, request.intent);
        ((NumberPickerWithLabel) detail.findViewById(R.id.pricePicker)).setValue(4.5, false, false);
        detail.findViewById(R.id.acceptBtn).performClick();
        // Returning the detail screen's result to main writes 4.5 onto the line.
        shadowOf(main).receiveResult(request.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals(4.5, Receipt.findById(receipt.getId()).getAmountSumGross(), 1e-9);
        // Once used, the command no longer has adding active.
        assertFalse(((PriceRequestCommand) CommandEnum.PRICE_REQUEST.getAction()).isAddActive());
    }

    @Test
    public void customerDisplayAnnouncesTheTappedArticle() {
        // Selects the speaking customer display, whose output the text-to-speech shadow records.
        Setting.CUSTOMER_DISPLAY_DRIVER_TYPE.setValue("CustomerDisplaySpeak");
        Product water = product("Water", 1.5);
        MainActivity main = main(CommandEnum.RECEIPT_NEW);
        sale(main, product("Cola", 2.5));
        tapProduct(main, water);
        String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        // Only the last spoken text is kept, so the Cola booked before does not show up; the full
        // text is in the failure message.
        assertTrue(spoken, spoken.startsWith("Water 1.50"));
    }

    @Test
    public void receiptsOfTheSessionAreSignedByTheTse() throws Exception {
        // Sets up the signing device before the driver, PIN and PUK settings that point at it.
        TseSigningTest.plugInTse();
        Setting.SMARTCARD_DRIVER.setValue("TseSwissbit");
        Setting.SMARTCARD_PIN.setValue("12345");
        Setting.SMARTCARD_PUK.setValue("123456");
        MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_CASH_DIRECT);
        Receipt receipt = sale(main, product("Tea", 3));
        press(main, CommandEnum.RECEIPT_CASH_DIRECT);
        assertEquals(ReceiptStatus.PAYED_READONLY, Receipt.findById(receipt.getId()).getStatus());
        // The certificate signature is stored as JSON, and its "signature" field must not be
        // empty.
        assertTrue(new JSONObject(Receipt.findById(receipt.getId()).getCertificateSignature()).getString("signature").length() > 0);
    }

    @Test
    public void zeroReceipt() {
        MainActivity main = main(CommandEnum.RECEIPT_NULL);
        press(main, CommandEnum.RECEIPT_NULL);
        // The zero receipt is not the main receipt, so it is fetched as the logged-in user's
        // latest receipt.
        Receipt zero = Receipt.findLastByUser(User.getLoggedIn());
        assertEquals(ReceiptStatus.PAYED_READONLY, zero.getStatus());
        // It carries exactly one position and a gross of 0.
        assertEquals(1, zero.getPositions().size());
        assertEquals(0, zero.getAmountSumGross(), 1e-9);
    }

    @Test
    public void moreMenuRunsACommandNotOnTheBar() {
        // Only MENU is on the bar, so RECEIPT_NEW can only be reached through the menu dialog.
        MainActivity main = main(CommandEnum.MENU);
        press(main, CommandEnum.MENU);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.selectionListView);
        int row = 0;
        // Scans the dialog's list for RECEIPT_NEW by identity.
        while (list.getAdapter().getItem(row) != CommandEnum.RECEIPT_NEW) {
            row++;
        }
        long before = main.getMainReceipt().getId();
        list.getAdapter().getView(row, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes that receipt ids grow, so the new receipt has a larger id than the one shown
        // before.
        assertTrue(main.getMainReceipt().getId() > before);
    }

    @Test
    public void receiptProtocol() {
        MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_PROTOCOL);
        sale(main, product("Tea", 5));
        press(main, CommandEnum.RECEIPT_PROTOCOL);
        ProtocolActivity protocol = start(ProtocolActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = protocol.findViewById(R.id.protocolListView);
        StringBuilder texts = new StringBuilder();
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            // Entries are joined with '|' so that a failure message shows every protocol text.
            texts.append(((ProtocolEntry) list.getAdapter().getItem(row)).getProtocolText()).append('|');
        }
        assertTrue(texts.toString(), texts.toString().contains("Price 5.00"));
    }

    @Test
    public void timeRecordingIsReportedDoneOnceItsScreenIsOpened() {
        // No commands on the bar; the command is run directly.
        MainActivity main = main();
        List<Command> finished = new ArrayList<>();
        Command command = new TimeRecordCommand();
        command.init(main, new CommandListener() {
            @Override
            public void onCommandStarted(Command command) {
            }

            @Override
            public void onCommandFinished(Command command) {
                finished.add(command);
            }
        });
        // The command must report it finished exactly once, right when it opens the time recording
        // overview.
        command.execute();
        assertEquals(TimeRecordOverviewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, finished.size());
    }

    @Test
    public void invoiceIsPrintedOnThePrinterChosenAmongSeveral() throws Exception {
        // try-with-resources closes both devices even when an assertion fails.
        try (NetworkPrinter first = new NetworkPrinter(); NetworkPrinter second = new NetworkPrinter()) {
            // The first stored printer goes to the first device, and a newly created one goes to
            // the second.
            printer(Printer.getAll().get(0), first);
            Printer chosen = printer(Printer.createNew(), second);
            MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_PRINTINVOICE);
            sale(main, soup());
            press(main, CommandEnum.RECEIPT_PRINTINVOICE);
            PrinterSelectionActivity selection = start(PrinterSelectionActivity.class, shadowOf(main).getNextStartedActivity());
            ListView list = selection.findViewById(R.id.selectionListView);
            int row = 0;
            // Scans the printer list until it finds the chosen printer's row.
            while (((Printer) list.getAdapter().getItem(row)).getId() != chosen.getId()) {
                row++;
            }
            list.performItemClick(list.getAdapter().getView(row, null, list), row, chosen.getId());
            String text = printed(second);
            assertTrue(text, text.contains("Soup"));
            // The other device's text stays empty, so the invoice went only to the chosen printer.
            assertEquals("", first.getText());
        }
    }

    @Test
    public void latestPaidInvoiceIsPrintedAgain() throws Exception {
        try (NetworkPrinter device = new NetworkPrinter()) {
            printer(Printer.getAll().get(0), device);
            MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_PRINTLATESTPAIDINVOICE);
            Receipt receipt = sale(main, soup());
            // The status is set directly, so the receipt counts as paid without going through a
            // payment flow.
            receipt.setStatus(ReceiptStatus.PAYED_READONLY);
            press(main, CommandEnum.RECEIPT_PRINTLATESTPAIDINVOICE);
            String text = printed(device);
            assertTrue(text, text.contains("Soup"));
            // Reprinting raises the stored invoice print count to 1.
            assertEquals(1, Receipt.findById(receipt.getId()).getInvoicePrintedQuantity());
        }
    }

    @Test
    public void voucherIsPrintedOnceAndTheReceiptParked() throws Exception {
        Setting.ENABLE_RECEIPT_AUTOPARK.setBoolean(true);
        try (NetworkPrinter device = new NetworkPrinter()) {
            // Invoice printing is turned off so that only the voucher reaches the device.
            printer(Printer.getAll().get(0), device).setInvoicePrintEnabled(false);
            MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_PRINTVOUCHER);
            Receipt receipt = sale(main, soup());
            press(main, CommandEnum.RECEIPT_PRINTVOUCHER);
            String text = printed(device);
            assertTrue(text, text.contains("Soup"));
            // With autopark on, the receipt is parked after the voucher print, leaving id -1 on
            // the main screen.
            assertEquals(-1, main.getMainReceipt().getId());
            // The first position records one printed voucher.
            assertEquals(1, Receipt.findById(receipt.getId()).getPositions().get(0).getVoucherPrintedQuantity(), 1e-9);
        }
    }

    @Test
    public void addonTextIsPrinted() throws Exception {
        // The add-on text set here is what the command prints.
        Setting.ADDON_TEXT.setValue("Thank you");
        try (NetworkPrinter device = new NetworkPrinter()) {
            printer(Printer.getAll().get(0), device);
            MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.PRINTADDONTEXT);
            sale(main, soup());
            press(main, CommandEnum.PRINTADDONTEXT);
            assertTrue(printed(device).contains("Thank you"));
        }
    }

    @Test
    public void invoiceIsShownAsHtml() {
        MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_DISPLAYINVOICE);
        sale(main, soup());
        press(main, CommandEnum.RECEIPT_DISPLAYINVOICE);
        ReceiptDisplayInvoiceActivity display = start(ReceiptDisplayInvoiceActivity.class, shadowOf(main).getNextStartedActivity());
        WebView web = display.findViewById(R.id.webView);
        // The web view's content is awaited because it may be loaded after setup.
        await(() -> shadowOf(web).getLastLoadData() != null);
        String html = shadowOf(web).getLastLoadData().data;
        assertTrue(html, html.contains("Soup"));
    }

    @Test
    public void invoiceIsShownByItselfAfterPayment() {
        Setting.ENABLE_INVOICE_AUTO_DISPLAY.setBoolean(true);
        MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_CASH_DIRECT);
        Receipt receipt = sale(main, soup());
        press(main, CommandEnum.RECEIPT_CASH_DIRECT);
        Intent shown = shadowOf(main).getNextStartedActivity();
        // Payment can start several activities, so the queue is drained until the auto invoice
        // display turns up, or until it is empty.
        while (shown != null && !shown.getComponent().getClassName().equals(ReceiptDisplayInvoiceAutoActivity.class.getName())) {
            shown = shadowOf(main).getNextStartedActivity();
        }
        assertTrue(shown != null);
        // The started screen gets the paid receipt's id under the "receiptID" extra; the -1
        // default would show up as a mismatch.
        assertEquals(receipt.getId(), shown.getLongExtra("receiptID", -1));
    }

    @Test
    public void receiptIsMailedThroughTheServer() throws Exception {
        ServiceServer server = new ServiceServer();
        try {
            // The send screen posts mail to this server's base URL.
            Setting.SERVICE_SERVER_BASEURL.setValue(server.getBaseUrl());
            MainActivity main = main(CommandEnum.RECEIPT_NEW, CommandEnum.RECEIPT_SEND);
            sale(main, soup());
            press(main, CommandEnum.RECEIPT_SEND);
            Command_ReceiptSendActivity send = start(Command_ReceiptSendActivity.class, shadowOf(main).getNextStartedActivity());
            // Switches the target to email before the address is entered.
            send.findViewById(R.id.targetEmailTglBtn).performClick();
            ((EditTextWithLabel) send.findViewById(R.id.emailAddressEditText)).setText("guest@example.org");
            send.findViewById(R.id.sendButton).performClick();
            // The server saw the mail and its "to" field holds the entered address.
            assertEquals("guest@example.org", server.getMails().get(0).getString("to"));
        } finally {
            // The server is stopped in finally, so a failing test does not leave it running.
            server.stop();
        }
    }
}
