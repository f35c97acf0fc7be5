/*
 * Tests receipt arithmetic and flows: gross versus net price handling, a percentage discount,
 * switching to the second tax rate, moving units between receipts, cancelling a paid receipt into
 * a negated copy, and confirmation lookups by id. Before each test, setUp reloads settings, clears
 * the receipt caches and starts a demo edition feature. After each test, tearDown resets the three
 * settings that individual tests change, so the next test starts from their defaults.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.externalorder.ExternalOrderStatus;
import app.payment.ReceiptCancelFlow;
import app.payment.ReceiptUpdater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiptRulesTest {

    @Before
    public void setUp() {
        ContextManager.setContext(RuntimeEnvironment.getApplication());
        Setting.reload();
        Receipt.clearCaches();
        LicenseManager.startDemoFeature(LicenseManager.Feature.EDITION, 2);
    }

    @After
    public void tearDown() {
        Setting.TAX_HANDLING.setValue("");
        Setting.TAX_ALTERNATIVE_HANDLING.setValue("");
        Setting.RECEIPT_NUMBER_HANDLING.setIntValue(0);
    }

    /**
     * Creates a product with a sales price and two tax rates. The second rate applies once the
     * receipt's tax mode is switched to 2, as the first test shows.
     */
    static Product product(double price, double tax, double tax2) {
        Product product = Product.createNew();
        product.setSalesPrice(price);
        product.setTaxPercentage(tax);
        product.setTaxPercentage2(tax2);
        return product;
    }

    static ReceiptPosition book(Receipt receipt, Product product, double quantity) {
        // Books the quantity of the product on the receipt and returns the resulting position; the
        // remaining arguments are fixed here.
        return receipt.createOrMergePositionFromProduct(AppContext.create(), 0, product, quantity, null, false, null, false);
    }

    @Test
    public void grossPricesKeepTheirGrossUnderDiscountAndAlternativeTax() {
        // With tax handling 1 the price counts as gross: 2 × 11.90 = 23.80 gross and 23.80 / 1.19
        // = 20.00 net.
        Setting.TAX_HANDLING.setIntValue(1);
        Setting.TAX_ALTERNATIVE_HANDLING.setIntValue(1);
        Receipt receipt = Receipt.create(0);
        book(receipt, product(11.90, 19, 7), 2);
        assertEquals(23.80, receipt.getAmountSumGross(), 1e-6);
        assertEquals(20.00, receipt.getAmountSumNet(), 1e-6);

        Discount discount = Discount.create();
        discount.setPercentage(10);
        receipt.applyToPositions(discount);
        // A 10 % discount on 23.80 leaves 21.42 gross.
        assertEquals(21.42, receipt.getAmountSumGross(), 1e-6);

        // Tax mode 2 switches the receipt to the product's 7 % rate. The gross stays 21.42 and
        // only the net is recomputed: 21.42 / 1.07 ≈ 20.02.
        receipt.setTaxMode(2);
        assertEquals(21.42, receipt.getAmountSumGross(), 1e-6);
        assertEquals(21.42 / 1.07, receipt.getAmountSumNet(), 1e-6);
    }

    @Test
    public void netPricesGetTheTaxAdded() {
        // With tax handling 2 the price is net: 3 × 10 = 30.00, plus 19 % gives 35.70 gross.
        Setting.TAX_HANDLING.setIntValue(2);
        Receipt receipt = Receipt.create(0);
        book(receipt, product(10, 19, 7), 3);
        assertEquals(30.00, receipt.getAmountSumNet(), 1e-6);
        assertEquals(35.70, receipt.getAmountSumGross(), 1e-6);
    }

    @Test
    public void splittingMovesOneUnitAndKeepsTheSum() {
        Receipt source = Receipt.create(0);
        ReceiptPosition position = book(source, product(4, 0, 0), 3);
        Receipt target = Receipt.create(0);
        // With false and 0, one unit moves: the source keeps 2 and the target gets 1. The combined
        // gross stays 3 × 4 = 12.
        ReceiptPosition moved = ReceiptUpdater.moveReceiptPosition(AppContext.create(), source, target, position.getId(), false, 0);
        assertEquals(1, moved.getQuantity(), 1e-9);
        assertEquals(2, ReceiptPosition.findPosition(source.getId(), position.getId()).getQuantity(), 1e-9);
        assertEquals(12, Receipt.findById(source.getId()).getAmountSumGross() + Receipt.findById(target.getId()).getAmountSumGross(), 1e-6);

        // With true and 2, the remaining two units move. The target then holds all 3 units and the
        // source's gross drops to 0.
        ReceiptUpdater.moveReceiptPosition(AppContext.create(), source, target, position.getId(), true, 2);
        assertEquals(3, Receipt.findById(target.getId()).getTotalQuantity(), 1e-9);
        assertEquals(0, Receipt.findById(source.getId()).getAmountSumGross(), 1e-6);
    }

    @Test
    public void cancellingAPaidReceiptMakesANegatedCopy() {
        Receipt paid = Receipt.create(0);
        book(paid, product(12.5, 0, 0), 1);
        paid.setAmountGiven(20);
        paid.setAmountChange(7.5);
        paid.setStatus(ReceiptStatus.PAYED_READONLY);

        // Set before the cancel, so the copy is numbered under this handling. The assertion below
        // expects the copy's number to be one more than the paid receipt's, and both numbers must
        // parse as integers.
        Setting.RECEIPT_NUMBER_HANDLING.setIntValue(3);
        ReceiptCancelFlow.CancelResult result = ReceiptCancelFlow.buildCancelResult(RuntimeEnvironment.getApplication(), paid, "wrong table");
        assertTrue(result.completed);
        Receipt copy = Receipt.findById(result.receiptId);
        assertEquals(paid.getId(), copy.getReferenceReceiptId());
        assertEquals(Integer.parseInt(paid.getReceiptNumber()) + 1, Integer.parseInt(copy.getReceiptNumber()));
        assertEquals(-12.5, copy.getAmountSumGross(), 1e-6);
        // Given and change are negated as well: -(20 - 7.50) = -12.50.
        assertEquals(-12.5, copy.getAmountGiven() - copy.getAmountChange(), 1e-6);
        assertTrue(copy.getMemoText().startsWith("wrong table\n"));
        // The original receipt keeps its paid status; only the copy carries the negation.
        assertEquals(ReceiptStatus.PAYED_READONLY, Receipt.findById(paid.getId()).getStatus());
    }

    @Test
    public void receiptsWithoutConfirmationDoNotShareOnePlaceholder() {
        // Confirming the receipt with one id must not alter the status returned for another id
        // that has nothing stored, which stays UNCONFIRMED.
        ReceiptConfirmation.getById(900001).setConfirmationStatus(ExternalOrderStatus.CONFIRMED);
        assertEquals(ExternalOrderStatus.UNCONFIRMED, ReceiptConfirmation.getById(900002).getConfirmationStatus());
    }
}
