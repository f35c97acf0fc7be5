/*
 * Tests that a DaldaFen run built from paid receipts counts sales and returns, sums net, gross,
 * tax and payments in, and derives a calculated balance. The test pays three receipts and leaves
 * one open, then generates and checks the run. It then finalizes the run with a set balance, which
 * numbers the run, records the difference and closes the last receipt. A second run is checked to
 * link back to the first and to start from its set balance.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaldaFenTest {

    /**
     * Builds a one-position receipt and moves it to PAYED_READONLY. The tax rate is set after the
     * position exists, so recalculate must follow it or the totals would lack the tax. The status
     * change is asserted here so that a refused payment fails at this point and not in the later
     * counts.
     */
    private static Receipt pay(int receiptType, int posType, double quantity, double netPrice, double tax, String paymentMethod) {
        Receipt receipt = Receipt.create(receiptType);
        ReceiptPosition position = receipt.createPosition(AppContext.create(), posType, -1L, quantity, netPrice, false);
        position.setTaxPercentage(tax);
        receipt.recalculate();
        receipt.setPaymentMethod(paymentMethod);
        assertTrue(receipt.setStatus(ReceiptStatus.PAYED_READONLY).isSuccess());
        return receipt;
    }

    @Test
    public void closingRunTotalsComeFromThePaidReceipts() {
        ContextManager.setContext(RuntimeEnvironment.getApplication());
        // The return below is paid under this name, and the run counts it as a return but not as a
        // cash return.
        PaymentMethod card = PaymentMethod.create();
        card.setName("Card");
        pay(0, 0, 2, 10.0, 19.0, "");        // cash sale: net 20.00, gross 23.80
        pay(0, 0, -1, 10.0, 7.0, "Card");    // return by card: net -10.00, gross -10.70
        pay(2, 2, 1, 50.0, 0.0, "");         // payment in: 50.00
        Receipt open = Receipt.create(0);    // still open: not part of the run

        DaldaFen run = DaldaFen.createDaldaFen(false, -1L);
        run.generate();
        assertEquals(1, run.getCountSales());
        assertEquals(1, run.getCountSalesCash());
        assertEquals(1, run.getCountReturns());
        assertEquals(0, run.getCountReturnsCash());
        assertEquals(20.0, run.getSumSalesNet(), 1e-6);
        assertEquals(-10.7, run.getSumReturnsGross(), 1e-6);
        // The tax is the cash sale's 3.80 (19 % of 20.00) minus the return's 0.70 (7 % of 10.00),
        // which gives 3.10.
        assertEquals(3.8 - 0.7, run.getSumTax(), 1e-6);
        assertEquals(50.0, run.getSumPaymentsIn(), 1e-6);
        // 23.80 from the cash sale plus 50.00 paid in gives 73.80. The card return's -10.70 is not
        // part of the calculated balance.
        assertEquals(73.8, run.getBalanceCalc(), 1e-6);
        assertEquals(2, run.getTaxRates(false, true, true, true).size());
        assertEquals(2, run.getPaymentMethodSales().size());

        run.setBalanceSet(70.0);
        assertTrue(run.finalizeDaldaFen().isSuccess());
        assertEquals("1", run.getNumber());
        // The difference is the set balance minus the calculated one: 70.00 - 73.80 = -3.80.
        assertEquals(-3.8, run.getBalanceDifference(), 1e-6);
        assertTrue(Receipt.findById(run.getReceiptIdTo()).isClosed());

        // Nothing has been paid since the first run, so the next run has no last receipt (-1). Its
        // calculated balance carries over the 70.00 that was set, not the computed 73.80.
        DaldaFen next = DaldaFen.createDaldaFen(true, -1L);
        next.generate();
        assertEquals(run.getId(), next.getPreviousId());
        assertEquals(-1L, next.getReceiptIdTo());
        assertEquals(70.0, next.getBalanceCalc(), 1e-6);
        assertEquals(ReceiptStatus.OPEN, open.getStatus());
    }
}
