/*
 * Robolectric tests for the payment rules in ReceiptPayProcedure: how change and tip follow the
 * amount given or the entered total, how a per-method tip limit refuses a booking, and that the
 * payment method editor lists the Softpay driver. Each test builds a fresh PaymentState around an
 * open receipt from PaymentJobsTest. Settings and receipt caches are reloaded before each test.
 * The payment process mode and any demo licence period are reset after each test, because some
 * tests change them.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.basicsettings.BasicSettingsActivity;
import com.brideto.cashbox.view.basicsettings.germany.GermanySettingsTest;

import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.model.LicenseManager;
import app.model.PaymentMethod;
import app.model.Receipt;
import app.model.Setting;
import app.payment.driver.PaymentMethodType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ui.tse.PaymentModeAdapter;

@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    @Before
    public void setUp() {
        // The context is set first, then settings are reloaded and receipt caches cleared, so each
        // test starts from stored values rather than from what an earlier test left in memory.
        ContextManager.setContext(RuntimeEnvironment.getApplication());
        Setting.reload();
        Receipt.clearCaches();
    }

    @After
    public void resetSettings() {
        // Clears the simplified mode set by one test and the demo feature started by another, so
        // later tests run with the default rules.
        Setting.PAYMENT_PROCESS_MODE.setValue("");
        LicenseManager.endDemoPeriod();
    }

    /**
     * Gives a new payment state whose receipt is an open receipt of the given price; the amount
     * fields keep the values that createState gives them.
     */
    private static ReceiptPayProcedure.PaymentState state(double price) {
        ReceiptPayProcedure.PaymentState state = ReceiptPayProcedure.createState();
        state.receipt = PaymentJobsTest.openReceipt(price);
        return state;
    }

    @Test
    public void changeIsGivenMinusTotalButNotBelowTheSavedChange() {
        ReceiptPayProcedure.PaymentState state = state(12.5);
        state.amountGiven = 20.0;
        ReceiptPayProcedure.updateChange(state);
        // 20.0 given minus the 12.5 receipt total gives 7.5 change.
        assertEquals(7.5, state.amountChange, 1e-9);

        state.amountGiven = 10.0;
        // Without a floor, 10.0 given would give -2.5 change; the saved change of -1.0 keeps the
        // result at -1.0.
        state.savedAmountChange = -1.0;
        ReceiptPayProcedure.updateChange(state);
        assertEquals(-1.0, state.amountChange, 1e-9);

        // With the tip strip on, the surplus of 20.0 over 12.5 is not paid out, so the change
        // drops to 0.
        state.isTipStripEnabled = true;
        state.amountGiven = 20.0;
        ReceiptPayProcedure.updateChange(state);
        assertEquals(0.0, state.amountChange, 1e-9);
    }

    @Test
    public void simplifiedModeRoundsTheGivenAmountUpIntoATip() {
        // Simplified mode is stored as the enum's numeric code.
        Setting.PAYMENT_PROCESS_MODE.setIntValue(PaymentModeAdapter.PaymentProcessMode.PAYMENT_PROCESS_SIMPLIFIED.getCode());
        ReceiptPayProcedure.PaymentState state = state(9.8);
        state.isTipStripEnabled = true;
        state.amountGiven = 10.0;
        // 10.0 given against a 9.8 receipt becomes a 0.2 tip, and the total becomes 10.0.
        ReceiptPayProcedure.refreshAll(state);
        assertEquals(0.2, state.amountTip, 1e-9);
        assertEquals(10.0, state.amountTotal, 1e-9);

        state.isTipStripEnabled = false;
        // With the tip strip off, the same call removes the tip again and the total falls back to
        // the receipt's 9.8.
        ReceiptPayProcedure.refreshAll(state);
        assertEquals(0.0, state.amountTip, 1e-9);
        assertEquals(9.8, state.amountTotal, 1e-9);
    }

    @Test
    public void tipFollowsTheEnteredTotalAndTooHighTipsAreRefused() throws Exception {
        ReceiptPayProcedure.PaymentState state = state(10.0);
        state.amountTotal = 12.0;
        // An entered total of 12.0 on a 10.0 receipt yields a 2.0 tip.
        ReceiptPayProcedure.applyTipFromTotal(state);
        assertEquals(2.0, state.amountTip, 1e-9);

        PaymentMethod card = PaymentJobsTest.method("Card with limit", PaymentMethodType.GENERIC, "");
        // With a 10 percent limit on 20.0, a 2.0 tip is allowed and 2.5 exceeds it.
        card.setOptions(new JSONObject().put("maxTipPercent", "10"));
        assertFalse(card.exceedsTipLimit(20.0, 2.0));
        assertTrue(card.exceedsTipLimit(20.0, 2.5));

        state.amountTip = 2.5;
        state.amountTotal = 12.5;
        state.amountGiven = 12.5;
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The booking runs on a real activity so the refusal message can be read back from the
        // activity it starts.
        ContextManager.setContext(screen);
        // The 2.5 tip exceeds the card's limit, so the booking returns false. The message names
        // the limit, and the receipt stays open with no tip saved.
        assertFalse(ReceiptPayProcedure.doBooking(screen, state, "Card with limit", null));
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("message").contains(": 1.50"));
        Receipt open = Receipt.findById(state.receipt.getId());
        assertEquals(ReceiptStatus.OPEN, open.getStatus());
        assertEquals(0.0, open.getAmountTip(), 1e-9);
    }

    @Test
    public void paymentMethodEditorOffersTheSoftpayDriverWithThePaymentFeature() {
        LicenseManager.startDemoFeature(LicenseManager.Feature.PAYMENT, 1);
        BasicSettingsActivity settings = PaymentJobsTest.start(BasicSettingsActivity.class, null);
        ((ViewGroup) settings.findViewById(R.id.tabContainer)).getChildAt(1).performClick();
        // Runs the work queued by the tab click, so the add button belongs to the tab that is now
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.paymentMethodsAddBtn).performClick();
        Spinner drivers = GermanySettingsTest.spinnerIn(ShadowDialog.getLatestDialog().findViewById(R.id.driverTypeSpinner));
        List<Object> offered = new ArrayList<>();
        // Collects every driver the spinner offers; the assertion prints the whole list when the
        // Softpay entry is missing.
        for (int i = 0; i < drivers.getCount(); i++) {
            offered.add(drivers.getItemAtPosition(i));
        }
        assertTrue(offered.toString(), offered.contains(PaymentMethodType.SOFTPAY.getDescription()));
    }
}
