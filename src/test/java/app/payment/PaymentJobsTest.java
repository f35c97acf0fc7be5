package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.brideto.cashbox.model.devices.printer.PrinterDriverModel;
import com.brideto.cashbox.model.network.ServiceSync_Service;
import com.brideto.cashbox.model.payment.PaymentDriverSignatureActivity;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.basicsettings.BasicSettingsActivity;
import com.brideto.cashbox.view.basicsettings.germany.GermanySettingsTest;
import com.brideto.cashbox.view.main.CashActivity;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.main.PosDetailPaymentInOutActivity;
import com.brideto.cashbox.view.main.TipActivity;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.devicedriverlib.printform.PrintFormBase;

import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.devices.printing.ReceiptStatus;
import app.dialogs.DigitalReceiptDialog;
import app.model.LicenseManager;
import app.model.PaymentMethod;
import app.model.Printer;
import app.model.Product;
import app.model.Receipt;
import app.model.Setting;
import app.payment.driver.PaymentMethodType;
import app.settings.PaymentMethodEditDialog;
import app.util.JsonHelper;
import app.util.Utility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import standin.DigitalReceiptServer;
import standin.NetworkPrinter;
import standin.ZvtTerminal;

@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    @Before
    public void setUp() {
        ContextManager.setContext(RuntimeEnvironment.getApplication());
        Setting.reload();
        Receipt.clearCaches();
    }

    /** the database outlives a test, so the settings changed here go back to their defaults */
    @After
    public void resetSettings() {
        for (Setting setting : new Setting[] {Setting.ENABLE_RECEIPT_AUTOCREATE, Setting.ENABLE_CASH_CALC, Setting.COMMAND_LIST1,
                Setting.PAYMENT_METHODS, Setting.DIGITAL_RECEIPT_DRIVER_TYPE, Setting.ENABLE_INVOICE_PRINT}) {
            setting.setValue("");
        }
        for (Printer printer : Printer.getAll()) {
            printer.setStatus(ObjectStatus.INACTIVE);
        }
        LicenseManager.endDemoPeriod();
    }

    /**
     * The screens read resources through the app's Resources wrapper; under Robolectric it is given
     * the sandbox class loader, which knows the framework drawables.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        ReflectionHelpers.setField(Resources.class, controller.get().getResources(), "mClassLoader", type.getClassLoader());
        return controller.setup().get();
    }

    static Receipt openReceipt(double price) {
        Receipt receipt = Receipt.create(0);
        receipt.createPosition(AppContext.create(), 0, -1L, 1, price, false).setTaxPercentage(0);
        receipt.recalculate();
        return receipt;
    }

    /** books the receipt with the method; result: [0] = booking finished, [1] = paid */
    static boolean[] book(Receipt receipt, String method) throws InterruptedException {
        ReceiptPayProcedure.PaymentState state = ReceiptPayProcedure.createState();
        state.receipt = receipt;
        boolean[] done = new boolean[2];
        ReceiptPayProcedure.doBooking(RuntimeEnvironment.getApplication(), state, method, new BooleanCallback() {
            public void onAccepted(boolean z) {
            }

            public void onRejected(boolean z) {
                done[0] = true;
                done[1] = z;
            }
        });
        for (int i = 0; i < 200 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done[0]);
        return done;
    }

    static void drainStartedActivities() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    static PaymentMethod method(String name, PaymentMethodType type, String note) {
        PaymentMethod method = PaymentMethod.create();
        method.setName(name);
        method.setType(type);
        method.setNote(note);
        return method;
    }

    @Test
    public void receiptBuiltOnTheMainScreenIsPaidCashWithChange() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceSync_Service.class),
                Robolectric.setupService(ServiceSync_Service.class).onBind(null));
        Setting.ENABLE_RECEIPT_AUTOCREATE.setBoolean(true);
        Setting.ENABLE_CASH_CALC.setBoolean(true);
        Setting.COMMAND_LIST1.setValue("RECEIPT_NEW;RECEIPT_CASH;");
        Product product = Product.createNew();
        product.setSalesPrice(12.5);
        MainActivity main = start(MainActivity.class, null);
        GridView commands = main.findViewById(R.id.commandList1GridView);
        commands.getAdapter().getView(0, null, commands).performClick();
        GridView products = main.findViewById(R.id.productGridView);
        products.performItemClick(products.getAdapter().getView(0, null, products), 0, product.getId());
        commands.getAdapter().getView(1, null, commands).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent toCash = shadowOf(main).getNextStartedActivity();
        CashActivity cash = start(CashActivity.class, toCash);
        cash.findViewById(R.id.amountGivenNumberPicker).performClick();
        cash.findViewById(R.id.number2Btn).performClick();
        cash.findViewById(R.id.number0Btn).performClick();
        cash.findViewById(R.id.cashBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Receipt paid = Receipt.findById(toCash.getLongExtra(CashActivity.RECEIPT_ID_EXTRA, -1L));
        assertEquals(ReceiptStatus.PAYED_READONLY, paid.getStatus());
        assertEquals(20.0, paid.getAmountGiven(), 1e-9);
        assertEquals(20.0 - paid.getAmountSumGross(), paid.getAmountChange(), 1e-9);
        assertTrue(paid.getAmountChange() > 0);
        assertTrue(PaymentMethod.findByName(paid.getPaymentMethod(), true).isCashMethod());
    }

    /** books an article of the price on the main screen and presses the command, the only one of the command bar */
    static Receipt bookAndPress(double price, String command) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceSync_Service.class),
                Robolectric.setupService(ServiceSync_Service.class).onBind(null));
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        Setting.ENABLE_RECEIPT_AUTOCREATE.setBoolean(true);
        Setting.COMMAND_LIST1.setValue(command);
        Product product = Product.createNew();
        product.setSalesPrice(price);
        MainActivity main = start(MainActivity.class, null);
        GridView products = main.findViewById(R.id.productGridView);
        for (int i = 0; i < products.getAdapter().getCount(); i++) {
            if (products.getAdapter().getItemId(i) == product.getId()) {
                products.performItemClick(null, i, product.getId());
            }
        }
        long receiptId = main.getMainReceipt().getId();
        GridView commands = main.findViewById(R.id.commandList1GridView);
        commands.getAdapter().getView(0, null, commands).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Receipt.findById(receiptId);
    }

    @Test
    public void directPaymentCommandPaysTheExactSum() {
        Receipt paid = bookAndPress(9.9, "RECEIPT_CASH_DIRECT");
        assertEquals(ReceiptStatus.PAYED_READONLY, paid.getStatus());
        assertEquals(9.9, paid.getAmountGiven(), 1e-9);
        assertEquals(0.0, paid.getAmountChange(), 1e-9);
    }

    @Test
    public void tipScreenReturnsTheChosenTip() throws Exception {
        PaymentMethod card = method("Card with tip", PaymentMethodType.GENERIC, "");
        card.setOptions(new JSONObject().put("isPercentageTipEnabled", true));
        PaymentMethod.TipButton tenPercent = new PaymentMethod.TipButton();
        tenPercent.value = 10;
        tenPercent.favorite = true;
        card.setPercentageTipButtons(Collections.singletonList(tenPercent));

        TipActivity tip = start(TipActivity.class, new Intent().putExtra("amountSumGross", 25.0).putExtra(TipActivity.paymentMethodExtra, "Card with tip"));
        GridView buttons = tip.findViewById(R.id.tipBtnGridView);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        buttons.getAdapter().getView(0, null, buttons);
        tip.findViewById(R.id.okBtn).performClick();

        Intent result = shadowOf(tip).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(tip).getResultCode());
        assertEquals(2.5, result.getDoubleExtra("amountTip", 0), 1e-9);
        assertEquals(27.5, result.getDoubleExtra("amountGiven", 0), 1e-9);
    }

    @Test
    public void cardPaymentThroughZvtTerminal() throws Exception {
        try (ZvtTerminal terminal = new ZvtTerminal(10000)) {
            method("Terminal", PaymentMethodType.ZVT, terminal.getAddress());
            Receipt receipt = openReceipt(42.0);

            boolean[] done = book(receipt, "Terminal");

            assertTrue(done[1]);
            Receipt paid = Receipt.findById(receipt.getId());
            assertEquals(ReceiptStatus.PAYED_READONLY, paid.getStatus());
            assertEquals("Terminal", paid.getPaymentMethod());
            JSONObject transaction = new JSONObject(paid.getPaymentTransactionData());
            assertEquals("zvt", transaction.getString("provider"));
            assertEquals("success", transaction.getString("status"));
            assertEquals("42.00", transaction.getString("amount").replace(',', '.'));
            assertEquals("52500001", PaymentMethodType.ZVT.getDriver().getTransactionData(paid.getPaymentTransactionData()).getTerminalId());
        }
    }

    @Test
    public void refusedCardPaymentLeavesTheReceiptOpen() throws Exception {
        try (ZvtTerminal terminal = new ZvtTerminal(1000)) {
            method("Small terminal", PaymentMethodType.ZVT, terminal.getAddress());
            Receipt receipt = openReceipt(42.0);

            boolean[] done = book(receipt, "Small terminal");

            assertFalse(done[1]);
            Receipt open = Receipt.findById(receipt.getId());
            assertEquals(ReceiptStatus.OPEN, open.getStatus());
            assertEquals(0.0, open.getAmountGiven(), 1e-9);
            assertEquals("05", JsonHelper.getStringOrDefault(new JSONObject(open.getPaymentTransactionData()), "responseCode", ""));
        }
    }

    @Test
    public void cardPaymentWithoutAnAvailableDriverIsNotStarted() {
        method("Unlicensed terminal", PaymentMethodType.GPTOM, "");
        ReceiptPayProcedure.PaymentState state = ReceiptPayProcedure.createState();
        state.receipt = openReceipt(42.0);

        assertFalse(ReceiptPayProcedure.doBooking(RuntimeEnvironment.getApplication(), state, "Unlicensed terminal", null));
        assertEquals(ReceiptStatus.OPEN, Receipt.findById(state.receipt.getId()).getStatus());
    }

    @Test
    public void cashlessDirectCommandPaysWithTheFirstCashlessMethod() {
        method("Card", PaymentMethodType.GENERIC, "");
        Receipt paid = bookAndPress(9.9, "RECEIPT_CASHLESS_DIRECT");
        assertEquals(ReceiptStatus.PAYED_READONLY, paid.getStatus());
        assertEquals("Card", paid.getPaymentMethod());
        assertEquals(9.9, paid.getAmountGiven(), 1e-9);
    }

    @Test
    public void customerSignsOnScreenAndTheReceiptIsPaid() throws Exception {
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
        method("Signature", PaymentMethodType.SIGNATURE, "");
        Receipt receipt = openReceipt(15.0);
        CashActivity cash = start(CashActivity.class, new Intent().putExtra(CashActivity.RECEIPT_ID_EXTRA, receipt.getId()));
        GridView methods = cash.findViewById(R.id.PaymentMethodsListView);
        for (int i = 0; i < methods.getAdapter().getCount(); i++) {
            if (((PaymentMethod) methods.getAdapter().getItem(i)).getLabel().equals("Signature")) {
                methods.getAdapter().getView(i, null, methods).findViewById(R.id.paymentMethodBtn).performClick();
            }
        }

        Intent toSign = shadowOf(cash).getNextStartedActivityForResult().intent;
        PaymentDriverSignatureActivity sign = start(PaymentDriverSignatureActivity.class, toSign);
        View paint = sign.findViewById(R.id.paint);
        paint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 120, 80, 0));
        Thread.sleep(250);
        paint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 120, 80, 0));
        sign.findViewById(R.id.finishBtn).performClick();
        sign.findViewById(R.id.acceptBtn).performClick();
        assertTrue(sign.isFinishing());
        shadowOf(cash).receiveResult(toSign, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        Receipt paid = Receipt.findById(receipt.getId());
        assertEquals(ReceiptStatus.PAYED_READONLY, paid.getStatus());
        assertEquals("Signature", paid.getPaymentMethod());
        JSONObject signature = new JSONObject(paid.getPaymentTransactionData()).getJSONArray("signatureArray").getJSONObject(0);
        assertTrue(signature.getString("signature").length() > 0);
    }

    @Test
    public void digitalReceiptIsRegisteredWithTheProviderAndItsQrShown() throws Exception {
        DigitalReceiptServer provider = new DigitalReceiptServer("shop", "secret", "store-1");
        try {
            LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
            LicenseManager.startDemoFeature(LicenseManager.Feature.NETWORK, 1);
            Setting.DIGITAL_RECEIPT_API_BASEURL.setValue(provider.getApiBaseUrl());
            Setting.DIGITAL_RECEIPT_TOKEN_URL.setValue(provider.getTokenUrl());
            Setting.DIGITAL_RECEIPT_RECEIPT_BASEURL.setValue(provider.getReceiptBaseUrl());
            Setting.DIGITAL_RECEIPT_DRIVER_DATA.setValue(new JSONObject().put("anybill:userName", "shop")
                    .put("anybill:userPassword", "secret").put("anybill:storeId", "store-1").toString());
            Setting.DIGITAL_RECEIPT_SHOW_ON_CASHBOX_DISPLAY.setBoolean(true);
            Setting.DIGITAL_RECEIPT_DRIVER_TYPE.setValue("digitalReceiptAnybill");
            Receipt receipt = openReceipt(7.5);
            CashActivity cash = start(CashActivity.class, new Intent().putExtra(CashActivity.RECEIPT_ID_EXTRA, receipt.getId()));
            cash.findViewById(R.id.amountGivenNumberPicker).performClick();
            cash.findViewById(R.id.number1Btn).performClick();
            cash.findViewById(R.id.number0Btn).performClick();
            cash.findViewById(R.id.cashBtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Dialog shown = ShadowDialog.getLatestDialog();
            assertTrue(shown instanceof DigitalReceiptDialog && shown.isShowing());
            drainStartedActivities();
            shown.findViewById(R.id.qrImageView).performClick();
            Uri url = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
            assertEquals(provider.getReceiptBaseUrl() + "/" + receipt.getReceiptUuid(), url.toString().split("\\?")[0]);
            for (int i = 0; i < 200 && provider.getBill(receipt.getReceiptUuid()) == null; i++) {
                Thread.sleep(50);
            }
            JSONObject bill = provider.getBill(receipt.getReceiptUuid()).getJSONObject("bill");
            assertEquals(7.5, bill.getJSONObject("data").getDouble("fullAmountInclVat"), 1e-9);
            JSONObject cashGiven = bill.getJSONObject("data").getJSONArray("paymentTypes").getJSONObject(0)
                    .getJSONObject("extension:anybill").getJSONObject("paymentDetails");
            assertEquals(10.0, cashGiven.getDouble("amountGiven"), 1e-9);
            assertEquals(2.5, cashGiven.getDouble("amountReturned"), 1e-9);
        } finally {
            provider.stop();
        }
    }

    @Test
    public void paymentMethodIsSetUpAndTestedThroughItsTerminal() throws Exception {
        try (ZvtTerminal terminal = new ZvtTerminal(10000)) {
            BasicSettingsActivity settings = start(BasicSettingsActivity.class, null);
            ((ViewGroup) settings.findViewById(R.id.tabContainer)).getChildAt(1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            settings.findViewById(R.id.paymentMethodsAddBtn).performClick();
            PaymentMethodEditDialog edit = (PaymentMethodEditDialog) ShadowDialog.getLatestDialog();
            ((EditText) edit.findViewById(R.id.descriptionEditText)).setText("Counter terminal");
            android.widget.Spinner drivers = GermanySettingsTest.spinnerIn(edit.findViewById(R.id.driverTypeSpinner));
            for (int i = 0; i < drivers.getCount(); i++) {
                if (drivers.getItemAtPosition(i).equals(PaymentMethodType.ZVT.getDescription())) {
                    drivers.setSelection(i);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) edit.findViewById(R.id.configEditText)).setText(terminal.getAddress());
            drainStartedActivities();
            edit.findViewById(R.id.functionTestBtn).performClick();
            String message = null;
            for (int i = 0; i < 200 && message == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent toast = shadowOf(settings).getNextStartedActivity();
                message = toast == null ? null : toast.getStringExtra("message");
                Thread.sleep(20);
            }
            assertEquals(settings.getString(R.string.txt_payment_result_success), message);
            edit.findViewById(R.id.closeButton).performClick();

            assertFalse(edit.isShowing());
            PaymentMethod saved = PaymentMethod.findByName("Counter terminal", true);
            assertEquals(PaymentMethodType.ZVT, saved.getType());
            assertEquals(terminal.getAddress(), saved.getNote());
        }
    }

    /** the cashbox's printer on the stand-in, with its drawer and the drawer status switched on */
    static Printer drawerPrinter(NetworkPrinter device) {
        Printer printer = Printer.getAll().get(0);
        printer.setPrinterDriver(PrinterDriverModel.NETWORK_EPSON.getAddressLabel());
        printer.setPrinterAddress(device.getAddress());
        printer.setDrawerEnabled(true);
        printer.setBidirectionalEnabled(true);
        printer.setStatus(ObjectStatus.ACTIVE);
        return printer;
    }

    @Test
    public void cashPaymentPrintsTheChangeOpensTheDrawerAndClosesWithIt() throws Exception {
        try (NetworkPrinter device = new NetworkPrinter()) {
            drawerPrinter(device).setInvoicePrintEnabled(true);
            Setting.ENABLE_INVOICE_PRINT.setBoolean(true);
            Receipt receipt = openReceipt(10.4);
            CashActivity cash = start(CashActivity.class, new Intent().putExtra(CashActivity.RECEIPT_ID_EXTRA, receipt.getId()));
            cash.findViewById(R.id.amountGivenNumberPicker).performClick();
            cash.findViewById(R.id.number2Btn).performClick();
            cash.findViewById(R.id.number0Btn).performClick();
            cash.findViewById(R.id.cashBtn).performClick();
            for (int i = 0; i < 100 && !cash.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(50);
            }

            String printed = new String(device.awaitData(5000), StandardCharsets.ISO_8859_1);
            String change = PrintFormBase.justify(cash.getString(R.string.lbl_receiptCashAmountDrawback),
                    " " + Utility.formatRounded(20 - 10.4, 2, Utility.SIGNED_TWO_DECIMAL_FORMAT), 32, true, false);
            assertTrue(printed, printed.contains(change + "\r\n"));
            assertTrue(printed, printed.contains("\u001Bp\u0000"));
            assertTrue(cash.isFinishing());
        }
    }

    @Test
    public void payInSlipPrintsTheBookingText() throws Exception {
        try (NetworkPrinter device = new NetworkPrinter()) {
            drawerPrinter(device).setPaymentsPrintEnabled(true);
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceSync_Service.class),
                    Robolectric.setupService(ServiceSync_Service.class).onBind(null));
            LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
            Setting.COMMAND_LIST1.setValue("PAYMENT;");
            MainActivity main = start(MainActivity.class, null);
            GridView commands = main.findViewById(R.id.commandList1GridView);
            commands.getAdapter().getView(0, null, commands).performClick();
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            PosDetailPaymentInOutActivity detail = start(PosDetailPaymentInOutActivity.class, request.intent);
            ((EditTextWithLabel) detail.findViewById(R.id.bookingEditText)).setText("Float");
            ((NumberPickerWithLabel) detail.findViewById(R.id.pricePicker)).setValue(100, false, false);
            detail.findViewById(R.id.acceptBtn).performClick();
            shadowOf(main).receiveResult(request.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());

            String printed = new String(device.awaitData(5000), StandardCharsets.ISO_8859_1);
            String line = printed.substring(0, printed.indexOf("100.00"));
            assertTrue(printed, line.substring(line.lastIndexOf("\r\n") + 2).contains("Float"));
        }
    }
}
