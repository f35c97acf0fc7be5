package app.ui3;

import app.model.PriceLevel;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.User;
import app.payment.ReceiptPositionUtils;

/**
 * Edit state of one receipt position: the position with its receipt, product and user, and what
 * the logged-in user may change on it. Built by ReceiptPositionHelper.createPositionState.
 */
public class ChangeListenerHolder {
    public final ReceiptPosition position;
    public final Receipt receipt;
    public final Product product;
    public final User user;
    /** the position may be edited at all */
    public final boolean editable;
    public final boolean quantityEditable;
    public final boolean priceEditable;
    public final boolean posTextEditable;
    public final boolean memoEditable;
    /** the quantity is taken from the scale */
    public final boolean weighable;
    /** the position may be turned into a return */
    public final boolean toggleEnabled;
    public final boolean addDiscountVisible;
    public final boolean variantsVisible;
    public final boolean balanceEditable;
    /** prices are entered without decimal separator */
    public final boolean priceRounded;
    /** payment booking templates are offered */
    public final boolean templatesEnabled;
    /** a tax rate may be entered (tax handling is on) */
    public final boolean taxEditable;
    /** a deleted position that can be restored */
    public final boolean locked;
    public final boolean cancelable;
    /** the coupon list may be shown, so the selection is not search-only */
    public final boolean searchDisabled;
    public final boolean couponCreateAllowed;
    public final int decimalPlaces;
    /** TaxModes.getTaxMode(): 1 prices include tax, 2 tax is added */
    public final int taxMode;
    public final int focusTarget;
    public final String currency;
    /** why discounts are not allowed, or "" */
    public final String discountInfo;

    public ChangeListenerHolder(ReceiptPosition position, Receipt receipt, Product product, User user, boolean editable,
                                boolean quantityEditable, boolean priceEditable, boolean posTextEditable, boolean memoEditable,
                                boolean weighable, boolean toggleEnabled, boolean addDiscountVisible, boolean variantsVisible,
                                boolean balanceEditable, boolean priceRounded, boolean templatesEnabled, boolean taxEditable,
                                boolean locked, boolean cancelable, boolean searchDisabled, boolean couponCreateAllowed,
                                int decimalPlaces, int taxMode, int focusTarget, String currency, String discountInfo) {
        this.position = position;
        this.receipt = receipt;
        this.product = product;
        this.user = user;
        this.editable = editable;
        this.quantityEditable = quantityEditable;
        this.priceEditable = priceEditable;
        this.posTextEditable = posTextEditable;
        this.memoEditable = memoEditable;
        this.weighable = weighable;
        this.toggleEnabled = toggleEnabled;
        this.addDiscountVisible = addDiscountVisible;
        this.variantsVisible = variantsVisible;
        this.balanceEditable = balanceEditable;
        this.priceRounded = priceRounded;
        this.templatesEnabled = templatesEnabled;
        this.taxEditable = taxEditable;
        this.locked = locked;
        this.cancelable = cancelable;
        this.searchDisabled = searchDisabled;
        this.couponCreateAllowed = couponCreateAllowed;
        this.decimalPlaces = decimalPlaces;
        this.taxMode = taxMode;
        this.focusTarget = focusTarget;
        this.currency = currency;
        this.discountInfo = discountInfo;
    }

    /** the tax mode of the receipt: 1 the normal, 2 the alternative tax rates */
    public int getTaxMode() {
        return receipt.getTaxMode();
    }

    public PriceLevel getPriceLevel() {
        return PriceLevel.getByLevel(position.getPriceLevel());
    }

    /** unit price as entered: gross when prices include tax, else net */
    public double getPrice() {
        return taxMode == 1 ? position.getSalesPriceGross() : position.getSalesPrice();
    }

    /** a price typed by the user, kept as manual price */
    public void setPrice(double price) {
        if (taxMode == 1) {
            ReceiptPositionUtils.setManualGrossPrice(position, price);
        } else {
            ReceiptPositionUtils.setManualSalesPrice(position, price);
        }
    }

    /** amount of a payment or transit position, gross when prices include tax, else net */
    public void setAmount(double amount) {
        if (taxMode == 1) {
            ReceiptPositionUtils.setGrossPrice(position, amount);
        } else {
            ReceiptPositionUtils.updateSalesPrice(position, amount);
        }
    }

    /** what the rest of the receipt still comes to, the most a coupon or credit can pay */
    public double getAvailable() {
        return receipt.getAmountSumGross() - position.getTotalGross();
    }
}
