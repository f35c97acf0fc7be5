package app.ui3;

import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.User;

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
    public final boolean taxFurtherAvailable;
    public final boolean taxAlterAvailable;
    public final boolean revertable;
    public final boolean cancelable;
    public final boolean couponsEnumerable;
    public final boolean couponCreateAllowed;
    public final int decimalPlaces;
    public final int taxMode;
    public final int focusTarget;
    public final String currency;
    /** why discounts are not allowed, or "" */
    public final String discountInfo;

    public ChangeListenerHolder(ReceiptPosition position, Receipt receipt, Product product, User user, boolean editable,
                                boolean quantityEditable, boolean priceEditable, boolean posTextEditable, boolean memoEditable,
                                boolean weighable, boolean toggleEnabled, boolean addDiscountVisible, boolean variantsVisible,
                                boolean balanceEditable, boolean priceRounded, boolean taxFurtherAvailable, boolean taxAlterAvailable,
                                boolean revertable, boolean cancelable, boolean couponsEnumerable, boolean couponCreateAllowed,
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
        this.taxFurtherAvailable = taxFurtherAvailable;
        this.taxAlterAvailable = taxAlterAvailable;
        this.revertable = revertable;
        this.cancelable = cancelable;
        this.couponsEnumerable = couponsEnumerable;
        this.couponCreateAllowed = couponCreateAllowed;
        this.decimalPlaces = decimalPlaces;
        this.taxMode = taxMode;
        this.focusTarget = focusTarget;
        this.currency = currency;
        this.discountInfo = discountInfo;
    }
}
