/*
 * Static helpers that change one receipt position and keep its receipt consistent: sales and
 * deposit price, status, tax percentage, discounts, quantity, memo text, position name, warehouse
 * and price level. Most setters skip an unchanged value (doubles are compared with
 * Utility.compareDoubles), write a protocol entry, store the new value, recalculate the receipt
 * and print a change line through ReceiptLinePrinter. Status and quantity changes also reach the
 * warehouse complementary position that ReceiptPositionLookup finds. Changing the quantity, memo
 * or name of a position whose vouchers were printed can first move the printed quantity onto a
 * CANCELED copy, which needs the RECEIPT_CANCEL permission. Unit prices are rebuilt from the
 * product price, plus booked variant factors, with each position discount multiplied in turn.
 */
package app.payment;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.model.Balance;
import app.model.Discount;
import app.model.LicenseManager;
import app.model.AccessLevel;
import app.model.SettingsMenuItem;
import app.model.PriceLevel;
import app.model.Product;
import app.model.ProductPriceLevelFinder;
import app.model.ProtocolEntry;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.ReceiptPositionDiscount;
import app.model.RecordType;
import app.model.Setting;
import app.model.TaxModes;
import app.model.User;
import app.util.Message;
import app.util.Utility;

import java.util.List;

/**
 * Has only static methods and is never instantiated here; every method takes the position it works
 * on as its first argument.
 */
public abstract class ReceiptPositionUtils {

    //-----------------------------------------------------------------------------------------------------------------
    // internal functions
    //-----------------------------------------------------------------------------------------------------------------

    static private void updatePrices(ReceiptPosition receiptPosition, double oldSalesPrice, double newSalesPrice) {
        // Shared tail of the price changers. It stores the new per-unit price and recalculates the
        // receipt, then prints one line in which only the price differs: quantity, tax and status
        // are passed twice unchanged. It writes no protocol entry, so each caller logs the change
        // in its own wording first.
        receiptPosition.setSalesPricePerUnit(newSalesPrice);
        receiptPosition.getReceipt().recalculate();
        ReceiptLinePrinter.printLine(receiptPosition.getProduct(), receiptPosition.getBalance(),
                receiptPosition.getQuantity(), receiptPosition.getQuantity(),
                oldSalesPrice, newSalesPrice,
                receiptPosition.getTaxPercentage(), receiptPosition.getTaxPercentage(),
                receiptPosition.getStatus(), receiptPosition.getStatus());
    }

    /**
     * Returns early when the prices are equal within compareDoubles, so repeating a price produces
     * no log entry and no printed line. Otherwise it logs both prices with two decimals and the
     * currency, then delegates to updatePrices.
     */
    static public void updateSalesPrice(ReceiptPosition receiptPosition, double newSalesPrice) {
        var oldSalesPrice = receiptPosition.getSalesPrice();
        if (Utility.compareDoubles(oldSalesPrice, newSalesPrice) == 0) {
            return;
        }
        logReceiptChange(receiptPosition, R.string.lbl_productSalesPrice,
                Utility.formatRounded(oldSalesPrice, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue(),
                Utility.formatRounded(newSalesPrice, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
        updatePrices(receiptPosition, oldSalesPrice, newSalesPrice);
    }

    /**
     * Every discount is released before the entered price is stored, so the typed price is the
     * final price and is not discounted again. The manual flag then keeps updateQuantities,
     * setMemoTextChecked and setPositionNameChecked from recomputing the price; only setPriceLevel
     * clears it.
     */
    static public void setManualSalesPrice(ReceiptPosition receiptPosition, double newSalesPrice) {
        for (var receiptPositionDiscount : receiptPosition.getDiscounts()) {
            receiptPositionDiscount.release();
        }
        updateSalesPrice(receiptPosition, newSalesPrice);
        setManualPrice(receiptPosition, true);
    }

    /**
     * The complementary warehouse position, if there is one, is changed first and the position
     * itself second. Each of the two gets its own protocol entry and printed line.
     */
    static public void changeStatus(ReceiptPosition receiptPosition, ReceiptStatus newStatus) {
        if (receiptPosition.getStatus() == newStatus) {
            return;
        }
        var otherReceiptPosition = ReceiptPositionLookup.findWarehouseComplementaryPosition(receiptPosition);
        if (otherReceiptPosition != null) {
            applyStatusChange(otherReceiptPosition, newStatus);
        }
        applyStatusChange(receiptPosition, newStatus);
    }

    /**
     * Helper for changeStatus, applied to a single position; it does not look for a complementary
     * one.
     */
    static private void applyStatusChange(ReceiptPosition receiptPosition, ReceiptStatus newStatus) {
        ReceiptStatus oldStatus = receiptPosition.getStatus();
        if (newStatus == ReceiptStatus.DELETED) {
            // keine Protokoll-Einträge von gelöschten Positionen bzw. deren Rabatte
            ProtocolEntry.disableLogging();
            for (var receiptPositionDiscount : receiptPosition.getDiscounts()) {
                receiptPositionDiscount.release();
            }
            ProtocolEntry.enableLogging();
        }
        // The status is logged with the labels the context gives for the old and new values,
        // before setStatus stores the new one.
        logReceiptChange(receiptPosition, R.string.lbl_status, oldStatus.getLabel(ContextManager.getContext()), newStatus.getLabel(ContextManager.getContext()));
        receiptPosition.setStatus(newStatus);
        // The receipt is recalculated after the status is stored, so totals follow the new status.
        // The printed line carries the same price, quantity and tax twice and differs only in
        // status.
        receiptPosition.getReceipt().recalculate();
        ReceiptLinePrinter.printLine(receiptPosition.getProduct(), receiptPosition.getBalance(),
                receiptPosition.getQuantity(), receiptPosition.getQuantity(),
                receiptPosition.getSalesPrice(), receiptPosition.getSalesPrice(),
                receiptPosition.getTaxPercentage(), receiptPosition.getTaxPercentage(),
                oldStatus, newStatus);
    }


    //-----------------------------------------------------------------------------------------------------------------
    // handle tax percentage for position
    //-----------------------------------------------------------------------------------------------------------------
    static public void applyDiscountMode(ReceiptPosition receiptPosition, int buttonIndex) {
        // Although it is named discount, this variable holds the product's tax percentage: the
        // second rate when buttonIndex is 2, the first one for any other index. A tax mode other
        // than 0, 1 or 2 falls through the switch and changes nothing.
        double discount;
        if (buttonIndex == 2) {
            discount = receiptPosition.getProduct().getTaxPercentage2();
        } else {
            discount = receiptPosition.getProduct().getTaxPercentage();
        }
        switch (TaxModes.getTaxMode()) {
            case 0:
                // set tax percentage to 0
                setDiscountPercent(receiptPosition, 0);
                break;
            case 1:
                // net => recalc net sales price and net deposit price with chosen tax percentage
                var grossSalesPrice = receiptPosition.getSalesPriceGross();
                // The gross prices are read while the old percentage is still set, and the new
                // percentage is stored last. Example: gross 11.90 with a chosen rate of 19 gives
                // 11.90 / 1.19 = 10.00 net, so the gross total stays the same.
                var netSalesPrice = grossSalesPrice / (1 + discount/100.0);
                updateSalesPrice(receiptPosition, netSalesPrice);
                var grossDepositPrice = receiptPosition.getDepositPriceGross();
                var netDepositPrice = grossDepositPrice / (1 + discount/100.0);
                setDepositPrice(receiptPosition, netDepositPrice);
                setDiscountPercent(receiptPosition, discount);
                break;
            case 2:
                // keep prices and set tax percent
                setDiscountPercent(receiptPosition, discount);
                break;
        }
    }

    /**
     * Despite its name, this sets the position's tax percentage. It returns early when the value
     * is unchanged within compareDoubles. Unlike the price setters it writes no protocol entry; it
     * recalculates the receipt and prints a line that differs only in tax.
     */
    static public void setDiscountPercent(ReceiptPosition receiptPosition, double newPercentage) {
        if (Utility.compareDoubles(receiptPosition.getTaxPercentage(), newPercentage) == 0) {
            return;
        }
        var oldTaxPercentage = receiptPosition.getTaxPercentage();
        receiptPosition.setTaxPercentage(newPercentage);
        receiptPosition.getReceipt().recalculate();
        ReceiptLinePrinter.printLine(receiptPosition.getProduct(), receiptPosition.getBalance(),
                receiptPosition.getQuantity(), receiptPosition.getQuantity(),
                receiptPosition.getSalesPrice(), receiptPosition.getSalesPrice(),
                oldTaxPercentage, newPercentage,
                receiptPosition.getStatus(), receiptPosition.getStatus());
    }


    //-----------------------------------------------------------------------------------------------------------------

    private static boolean canCancelQuantity(ReceiptPosition receiptPosition, double quantity) {
        // True only when all four hold: the receipt type is 0, the position is OPEN, its product
        // prints a voucher and the quantity is positive. Example: 3 printed and a new quantity of
        // 1 gives 2 to cancel, which passes; a new quantity of 5 gives -2, which fails, so raising
        // a quantity never cancels anything.
        return     receiptPosition.getReceipt().getReceiptType() == 0
                && receiptPosition.getStatus() == ReceiptStatus.OPEN
                && receiptPosition.getProduct().isPrintVoucher()
                && quantity > 0;
    }


    private static void logReceiptChange(ReceiptPosition receiptPosition, int resourceId, String oldValue, String newValue) {
        // Every change entry is filed under RecordType.RECEIPT with the receipt id. Its title is
        // built from the receipt label and number, followed by the position abbreviation and the
        // position id.
        ProtocolEntry.logChangeWithResource(RecordType.RECEIPT, receiptPosition.getReceiptId(),
                ContextManager.getString(R.string.lbl_receipt) + " " + receiptPosition.getReceipt().getReceiptNumber()
                        + " " + ContextManager.getString(R.string.lbl_receiptPosShortAbbr) + " " + receiptPosition.getId(),
                resourceId,
                oldValue, newValue);
    }


    //-----------------------------------------------------------------------------------------------------------------
    // receipt discount for receipt position
    //-----------------------------------------------------------------------------------------------------------------
    static public void addDiscount(ReceiptPosition receiptPosition, double percentage, String text) {

        // A zero percentage is ignored, and so is anything outside -100 to 100. Negative values
        // are accepted and raise the price: 10.00 at -10 becomes 11.00, while 100 brings it to 0.
        if (percentage == 0 || percentage > 100 || percentage < -100) {
            return;
        }
        // save receipt position id and receiptId
        long receiptPositionId = receiptPosition.getId();
        long receiptId = receiptPosition.getReceiptId();
        String receiptNumber = receiptPosition.getReceipt().getReceiptNumber();

        // The last flag is true only for a DELETED position with posType -2. It is the same
        // expression that applyLinkedDiscount uses.
        var receiptPositionDiscount = ReceiptPositionDiscount.create(
                receiptId,
                receiptPositionId,
                percentage,
                text,
                receiptPosition.getStatus() == ReceiptStatus.DELETED && receiptPosition.getPosType() == -2);
        // A discount id of -1 marks a failed creation. The method then returns before the price is
        // touched, so price and discount records stay in step.
        if (receiptPositionDiscount.getDiscountId() == -1) {
            return; // creation failed
        }

        double oldSalesPrice = receiptPosition.getSalesPrice();
        // The percentage is applied to the current, already discounted price, so discounts
        // compound. Example: 10.00 with 10 then 5 gives 9.00 and then 8.55. calcDiscountedPrice
        // reaches the same result when it applies the discounts in sequence.
        double newSalesPrice = applyDiscountPercent(oldSalesPrice, percentage);
        updatePrices(receiptPosition, oldSalesPrice, newSalesPrice);

        // log the discount
        String logTitle = ContextManager.getString(R.string.lbl_receipt) + " " + receiptNumber
                + " " + ContextManager.getString(R.string.lbl_receiptPosShortAbbr) + " " + receiptPositionId;
        // The log shows the percentage stored on the new record and the price change per unit.
        // Example: 10 percent of 10.00 logs "10%, -1.00".
        String discountValue = Utility.formatRounded(receiptPositionDiscount.getPercentage(), 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "%, "
            + Utility.formatRounded(newSalesPrice - oldSalesPrice, 6, Utility.TWO_TO_SIX_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();
        String logMessage = ContextManager.getString(R.string.lbl_discountAdded)
            .replace("$1", receiptPositionDiscount.getText())
            .replace("$2", discountValue);
        // The title matches the one logReceiptChange builds, but insert3 is used because this is
        // an added-discount message and not an old/new pair.
        ProtocolEntry.insert3(RecordType.RECEIPT, receiptId, logTitle, logMessage);
    }

    static public void applyLinkedDiscount(ReceiptPosition receiptPosition, Discount discount) {
        // Works out the keepDeleted flag the same way addDiscount does, then delegates.
        applyLinkedDiscountFlagged(receiptPosition, discount, receiptPosition.getStatus() == ReceiptStatus.DELETED && receiptPosition.getPosType() == -2);
    }

    static public void applyLinkedDiscountFlagged(ReceiptPosition receiptPosition, Discount discount, boolean keepDeleted) {
        // Negative ids are ignored, including the -2 that applyLinkedDiscounts treats as "no
        // discount".
        if (discount.getId() < 0) {
            return;
        }
        // A product or product group discount id of -2 keeps every linked discount off this
        // position.
        if (    receiptPosition.getProduct().getDiscountId() == -2L
             || receiptPosition.getProductGroup().getDiscountId() == -2L
        ) {
            return;
        }
        // save receipt position id and receiptId
        long receiptPositionId = receiptPosition.getId();
        long receiptId = receiptPosition.getReceiptId();
        String receiptNumber = receiptPosition.getReceipt().getReceiptNumber();

        // check, if discount exists
        ReceiptPositionDiscount receiptPositionDiscount = ReceiptPositionDiscount.find(receiptId, receiptPositionId, discount.getId());
        // find is used without a null check, so it is expected to always return a record. A record
        // that is not deleted and carries this discount id means the discount is already on the
        // position, which stops the same linked discount from applying twice. A deleted match is
        // created again.
        if (!receiptPositionDiscount.isDeleted() && receiptPositionDiscount.getDiscountId() == discount.getId()) {
            // discount already applied to this position
            return;
        }

        receiptPositionDiscount = ReceiptPositionDiscount.createFromDiscount(
                receiptId,
                receiptPositionId,
                discount.getId(),
                keepDeleted
        );
        // As in addDiscount, -1 means creation failed, and the price stays as it was.
        if (receiptPositionDiscount.getDiscountId() == -1) {
            return; // creation failed
        }

        double oldSalesPrice = receiptPosition.getSalesPrice();
        // The price uses the Discount's percentage, while the log below reads the percentage from
        // the created record.
        double newSalesPrice = applyDiscountPercent(oldSalesPrice, discount.getPercentage());
        updatePrices(receiptPosition, oldSalesPrice, newSalesPrice);

        // log the discount
        String logTitle = ContextManager.getString(R.string.lbl_receipt) + " " + receiptNumber
                + " " + ContextManager.getString(R.string.lbl_receiptPosShortAbbr) + " " + receiptPositionId;
        String discountValue = Utility.formatRounded(receiptPositionDiscount.getPercentage(), 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "%, "
                + Utility.formatRounded(newSalesPrice - oldSalesPrice, 6, Utility.TWO_TO_SIX_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();
        String logMessage = ContextManager.getString(R.string.lbl_discountAdded)
                .replace("$1", receiptPositionDiscount.getText())
                .replace("$2", discountValue);
        ProtocolEntry.insert3(RecordType.RECEIPT, receiptId, logTitle, logMessage);
    }

    static public void applyLinkedDiscounts(ReceiptPosition receiptPosition) {

        // Positions whose product id is -1 get no linked discounts.
        if (receiptPosition.getProduct().getId() == -1) return;

        // Linked discounts need an EDITION feature level other than 0.
        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0) {
            return;
        }

        // A customer discount id of -2 skips linked discounts entirely. Otherwise the customer
        // discount is applied first and the product's effective discount second. Both compound on
        // the current price, and applyLinkedDiscountFlagged prevents either from being applied
        // twice.
        var customerDiscount = receiptPosition.getReceipt().getCustomer().getDiscount();
        if (customerDiscount.getId() != -2L) {
            applyLinkedDiscount(receiptPosition, customerDiscount);

            // product discount is only applied together with a customer discount
            var productDiscount = receiptPosition.getProduct().getEffectiveDiscount();
            if (productDiscount.getId() != -2L) {
                applyLinkedDiscount(receiptPosition, productDiscount);
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // calculate discounted sales price
    //-----------------------------------------------------------------------------------------------------------------
    static private double calcDiscountedPrice(ReceiptPosition receiptPosition, double salesPricePerUnitBase) {
        // apply the variant factor to the base price
        int applicableDepositAmount = 1;
        // Variant deposit amounts are counted only at EDITION level 2 together with a licensed
        // version of at least VERSION_3_4. In every other case each booked variant counts once.
        boolean unitPriceForDepositProduct = (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2)
                && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4);

        // Variant factors are added to the base price, not multiplied. Example in gross mode: base
        // 10.00 and a booked factor of 0.50 gives 10.50. If the variant prints on a deposit
        // voucher and 2 units are booked, it gives 11.00. In net mode at 19 percent, the factor
        // becomes 0.50 / 1.19, about 0.42.
        for(Product.ProductVariant variant : receiptPosition.getProduct().getVariants()) {
            if(Utility.compareDoubles(variant.getFactor(), 0) == 0) continue; // Varianten mit Null-Faktor nicht berücksichtigen
            if (!VariantHelper.isVariantBooked(receiptPosition, variant)) continue;

            // Reset for each variant so that one variant's booked amount never carries over to the
            // next.
            applicableDepositAmount = 1;
            if(variant.isPrintOnDepositVoucher() && unitPriceForDepositProduct) {
                applicableDepositAmount = VariantHelper.getBookedVariantAmount(receiptPosition, variant);
            }
            if(TaxModes.getTaxMode() != 1) {
                // brutto
                // mit Faktor multiplizieren
                salesPricePerUnitBase += applicableDepositAmount * variant.getFactor();
            } else {
                // netto
                // Nettopreis zurückrechnen und mit Faktor multiplizieren
                // This will calculate the net price of the variant by removing the tax portion from the factor,
                // as the base price is tax-free.
                salesPricePerUnitBase += applicableDepositAmount * variant.getFactor() / (1 + receiptPosition.getTaxPercentage()/100.0);
            }
        }

        // apply discounts one after the other...
        for (var receiptPositionDiscount : receiptPosition.getDiscounts()) {
            // Discounts are applied after the variants, so variant surcharges are discounted as
            // well. Each discount multiplies the running result.
            salesPricePerUnitBase = applyDiscountPercent(salesPricePerUnitBase, receiptPositionDiscount.getPercentage());
        }
        return salesPricePerUnitBase;
    }


    //-----------------------------------------------------------------------------------------------------------------
    // change quantity with complementary position if necessary
    //-----------------------------------------------------------------------------------------------------------------
    static private Message updateQuantities(ReceiptPosition receiptPosition, ReceiptPosition complementaryReceiptPosition, double newQuantity, double newComplementaryQuantity, boolean cancelVoucher) {

        // Cancel quantities are the printed quantity minus the new quantity, with the new quantity
        // floored at 0. Example: 3 printed and a new quantity of -1 cancels all 3. The
        // complementary position uses the negated quantity, so if it has printed vouchers while
        // the main quantity falls, it is usually its increase that yields nothing to cancel.
        if (cancelVoucher) {
            double oldPrintedQuantity = receiptPosition.getVoucherPrintedQuantity();
            double cancelQuantity = oldPrintedQuantity - Math.max(newQuantity, 0);
            boolean isAuthorizedUser = User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_POS, AccessLevel.RECEIPT_CANCEL);
            boolean canCancelPosition = canCancelQuantity(receiptPosition, cancelQuantity);
            boolean canCancelCompPosition = false;
            double oldCompPrintedQuantity = 0;
            double cancelCompQuantity = 0;
            if (complementaryReceiptPosition != null) {
                oldCompPrintedQuantity = complementaryReceiptPosition.getVoucherPrintedQuantity();
                cancelCompQuantity = oldCompPrintedQuantity - Math.max(newComplementaryQuantity, 0);
                canCancelCompPosition = canCancelQuantity(complementaryReceiptPosition, cancelCompQuantity);
            }
            // Permission is demanded only when at least one cancellation applies. The error is
            // returned before anything is cancelled or repriced, and changeQuantity then returns
            // without applying any quantity.
            if (canCancelPosition || canCancelCompPosition) {
                if (!isAuthorizedUser) {
                    return Message.newError().setText(R.string.txt_receiptPosCancelQuantityNoPermission);
                }
                if (canCancelPosition) {
                    cancelQuantity(receiptPosition, cancelQuantity);
                }
                if (complementaryReceiptPosition != null && canCancelCompPosition) {
                    cancelQuantity(complementaryReceiptPosition, cancelCompQuantity);
                }
            }
        }

        // Unless the price is manual, the unit price is recomputed for the new quantity, so a
        // different quantity can reach a different product price. This stores the price without
        // logging or printing; applyQuantity later prints the old against the new value.
        int receiptTaxMode = receiptPosition.getReceipt().getTaxModeValue();
        if (!receiptPosition.isManualPrice()) {
            receiptPosition.setSalesPricePerUnit(calcUnitPrice(receiptPosition, newQuantity, receiptTaxMode));
        }

        if (complementaryReceiptPosition != null && !complementaryReceiptPosition.isManualPrice()) {
            complementaryReceiptPosition.setSalesPricePerUnit(calcUnitPrice(complementaryReceiptPosition, newComplementaryQuantity, receiptTaxMode));
        }
        // An empty message is treated as success by changeQuantity.
        return Message.empty();
    }

    /**
     * Multiplies by (1 - percent/100). Example: 20.00 at 25 gives 15.00, and at -10 gives 22.00.
     */
    static public double applyDiscountPercent(double salesPrice, double discountPercent) {
        return salesPrice * (1 - (discountPercent / 100.0));
    }

    /**
     * Normally the discount is undone by division, so 15.00 at 25 percent gives 15.00 / 0.75 =
     * 20.00. Division cannot recover the price when the factor is 0 (a 100 percent discount) or
     * the price is 0. In that case the base is rebuilt from the product price at the receipt's
     * price level for the absolute quantity, and every other discount on the position is applied
     * again.
     */
    static public double reverseDiscountPrice(ReceiptPosition receiptPosition, Discount discount, double salesPricePerUnitBase) {
        double discountFactor = 1 - (discount.getPercentage() / 100.0);
        if(discountFactor == 0 || salesPricePerUnitBase == 0) {
            int priceLevel = ProductPriceLevelFinder.findPriceLevelForReceipt(receiptPosition);
            salesPricePerUnitBase = receiptPosition.getProduct().getPriceWithoutTax(
                    receiptPosition.getReceipt().getTaxModeValue(),
                    Math.abs(receiptPosition.getQuantity()),
                    priceLevel);
            for (var receiptPositionDiscount : receiptPosition.getDiscounts()) {
                // Skips the discount being removed, matched by its discount id.
                if (receiptPositionDiscount.getDiscountId() == discount.getId()) {
                    continue;
                }
                salesPricePerUnitBase = applyDiscountPercent(salesPricePerUnitBase, receiptPositionDiscount.getDiscount().getPercentage());
            }
            return salesPricePerUnitBase;
        }
        // reverse calculate the discount
        return salesPricePerUnitBase / discountFactor;
    }

    /**
     * Uses the absolute quantity, so a negative quantity gets the same product price as a positive
     * one. The level comes from the position's stored price level. calcDiscountedPrice then adds
     * variants and applies the discounts.
     */
    static public double calcUnitPrice(ReceiptPosition receiptPosition, double quantity, int receiptTaxMode) {
        // base price of the product for the quantity and price level
        double priceWithoutTax = receiptPosition.getProduct().getPriceWithoutTax(
                        receiptTaxMode,
                        Math.abs(quantity),
                        receiptPosition.getPriceLevel());
        // add variants and discounts
        return calcDiscountedPrice(receiptPosition, priceWithoutTax);
    }

    static public Message checkPositionWarning(ReceiptPosition receiptPosition) {
        // The default case comes first but only breaks. Errors are returned for a warehouse
        // product or coupon with no balance (id -1), for a coupon whose balance total is negative,
        // and for customer credit on a receipt with no customer. Every other case gets newSuccess.
        switch (receiptPosition.getProductType()) {
            default:
            break;
            case PRODUCT_WITH_WAREHOUSE:
                if (receiptPosition.getBalanceId() == -1) {
                    return Message.newError().setText(R.string.txt_warehouseWarningNothingSelected);
                }
                break;
            case COUPON:
                // Coupon, ohne Wertlager
                if (receiptPosition.getBalanceId() == -1) {
                    return Message.newError().setText(R.string.txt_couponWarningNothingSelected);
                }
                if (receiptPosition.getBalance().getTotal() < 0) {
                    return Message.newError().setText(R.string.lbl_couponWarningNegativeValue);
                }
                break;
            case CUSTOMER_CREDIT:
            if (receiptPosition.getReceipt().getCustomerId() == -1) {
                    // Guthaben, aber ohne Kunde NICHT OK
                    return Message.newError().setText(R.string.lbl_creditWarningNoCustomer);
                }
                break;
        }
        return Message.newSuccess();
    }

    //-----------------------------------------------------------------------------------------------------------------

    private static void cancelQuantity(ReceiptPosition originalPosition, double quantity) {
        // find cancel position
        Receipt receipt = originalPosition.getReceipt();

        // Printed quantities that are cancelled gather on one CANCELED position that matches the
        // original. A second cancellation adds to it instead of creating another copy.
        ReceiptPosition cancelPosition = ReceiptPositionLookup.findMatchingPosition(receipt, originalPosition, ReceiptStatus.CANCELED);
        if (cancelPosition == null) {
            // The copy takes name and memo with cancelVoucher false, so they cannot start a
            // cancellation of their own. Its quantity is set while it is still in the status it
            // was copied with, and CANCELED is applied last. changeStatus then also reaches its
            // complementary position.
            cancelPosition = ReceiptCopyProcedure.copyReceipt(originalPosition);
            cancelPosition.setVoucherPrintedQuantity(quantity);
            cancelPosition.setDepositVoucherPrintedQuantity(quantity);
            setPositionNameChecked(cancelPosition, originalPosition.getPosTextShort(), false);
            setMemoTextChecked(cancelPosition, originalPosition.getMemoText(), false);
            changeQuantity(cancelPosition, quantity, false);
            changeStatus(cancelPosition, ReceiptStatus.CANCELED);
        } else {
            // Adds to the existing cancel position's printed quantities and quantity. Example: 2
            // already cancelled plus 1 more gives 3.
            cancelPosition.setVoucherPrintedQuantity(cancelPosition.getVoucherPrintedQuantity() + quantity);
            cancelPosition.setDepositVoucherPrintedQuantity(cancelPosition.getDepositVoucherPrintedQuantityValue() + quantity);
            changeQuantity(cancelPosition, cancelPosition.getQuantity() + quantity, false);
        }
        // The original loses exactly what the cancel position gained, so the printed total across
        // both stays the same. Example: 3 printed with 2 cancelled leaves 1 on the original.
        originalPosition.setVoucherPrintedQuantity(originalPosition.getVoucherPrintedQuantity() -quantity);
        originalPosition.setDepositVoucherPrintedQuantity(originalPosition.getDepositVoucherPrintedQuantityValue() -quantity);
    }

    //-----------------------------------------------------------------------------------------------------------------

    static public void removeDiscountFor(ReceiptPosition receiptPosition, Discount discount) {
        // A position that is no longer in the cache is refused with an error log, so discounts are
        // only removed through the current instance.
        if (!receiptPosition.isInCache()) {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
            return;
        }
        // only discounts with a valid id
        if (discount.getId() < 0) {
            return;
        }

        ReceiptPositionDiscount receiptPositionDiscount = null;
        // Only the first matching discount that is not deleted is removed, and nothing happens if
        // none matches.
        for (var c : receiptPosition.getDiscounts()) {
            if (c.getDiscountId() == discount.getId() && !c.isDeleted()) {
                receiptPositionDiscount = c;
                break;
            }
        }
        if (receiptPositionDiscount != null) {
            removeDiscount(receiptPosition, receiptPositionDiscount);
        }
    }

    /**
     * The record is released first, then the price is rebuilt with reverseDiscountPrice from that
     * record's Discount. Example: 8.55 after 10 and 5 percent, with the 5 percent removed, gives
     * 8.55 / 0.95 = 9.00.
     */
    static public void removeDiscount(ReceiptPosition receiptPosition, ReceiptPositionDiscount receiptPositionDiscount){
        // perform deletion
        receiptPositionDiscount.release();
        // correct sales price
        double salesPrice = receiptPosition.getSalesPrice();
        updatePrices(receiptPosition,
                salesPrice,
                reverseDiscountPrice(receiptPosition, receiptPositionDiscount.getDiscount(), salesPrice)
        );
        // log the deletion
        String logTitle = ContextManager.getString(R.string.lbl_receipt) + " " + receiptPosition.getReceipt().getReceiptNumber()
                + " " + ContextManager.getString(R.string.lbl_receiptPosShortAbbr) + " " + receiptPosition.getId();
        // The removal message names the discount text only, with no percentage or amount, and is
        // filed under the receipt like the add messages.
        String logMessage = ContextManager.getString(R.string.lbl_discountRemoved)
                .replace("$1", receiptPositionDiscount.getText());
        ProtocolEntry.insert3(RecordType.RECEIPT, receiptPosition.getReceiptId(), logTitle, logMessage);
    }


    //-----------------------------------------------------------------------------------------------------------------
    // setters for position values
    //-----------------------------------------------------------------------------------------------------------------

    static public void setWarehouseId(ReceiptPosition receiptPosition, long toWarehouseId) {
        // Returns early when the balance id is already the target. The position is printed and
        // logged with the old and new balance before the id changes, and the log label comes from
        // the new balance's type. No receipt recalculation happens here.
        if (receiptPosition.getBalanceId() == toWarehouseId) {
            return;
        }
        Balance lastBalance = receiptPosition.getBalance();
        Balance newBalance = Balance.getById(toWarehouseId);
        ReceiptLinePrinter.printPosition(receiptPosition, lastBalance, newBalance);
        logReceiptChange(receiptPosition, newBalance.getType().getLabelResId(), lastBalance.getLabel(), newBalance.getLabel());
        receiptPosition.setBalanceId(toWarehouseId);
    }

    static public void setDepositPrice(ReceiptPosition receiptPosition, double newDepositPrice) {
        // Returns early when the deposit price is unchanged within compareDoubles. It logs the
        // change and recalculates the receipt, but prints no line, unlike the sales price setters.
        if (Utility.compareDoubles(receiptPosition.getDepositPricePerUnit(), newDepositPrice) == 0) {
            return;
        }
        var oldSalesPrice = receiptPosition.getDepositPricePerUnit();
        logReceiptChange(receiptPosition, R.string.lbl_productDepositPrice,
                Utility.formatRounded(oldSalesPrice, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue(),
                Utility.formatRounded(newDepositPrice, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
        receiptPosition.setDepositPricePerUnit(newDepositPrice);
        receiptPosition.getReceipt().recalculate();
    }

    /**
     * The old and new flags are logged as the strings "true" and "false". Repeating the same value
     * writes nothing.
     */
    static private void setManualPrice(ReceiptPosition receiptPosition, boolean newManualPrice) {
        boolean oldManualPrice = receiptPosition.isManualPrice();
        if (oldManualPrice == newManualPrice) {
            return;
        }
        logReceiptChange(receiptPosition, R.string.lbl_priceLevel_manualPrice, oldManualPrice + "", newManualPrice + "");
        receiptPosition.setManualPrice(newManualPrice);
    }

    /**
     * Public entry point: voucher cancellation is allowed.
     */
    static public Message setMemoText(ReceiptPosition receiptPosition, String newMemoText) {
        return setMemoTextChecked(receiptPosition, newMemoText, true);
    }

    static public Message setMemoTextChecked(ReceiptPosition receiptPosition, String newMemoText, boolean cancelVoucher) {
        // no check if receiptPosition = null
        String oldMemoText = receiptPosition.getMemoText();
        // An identical text changes nothing. A change that only affects leading or trailing
        // whitespace, such as "Tea" to "Tea ", is still logged and stored, but never cancels
        // vouchers. Any other change cancels the whole printed quantity, which needs the
        // permission; without it, the method returns an error before anything is changed.
        if(oldMemoText.equals(newMemoText)) return Message.empty();
        if(!oldMemoText.trim().equals(newMemoText.trim()) ) {
            double oldPrintedQuantity = receiptPosition.getVoucherPrintedQuantity();
            if (cancelVoucher && canCancelQuantity(receiptPosition, oldPrintedQuantity)) {
                if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_POS, AccessLevel.RECEIPT_CANCEL)) {
                    return Message.newError().setText(R.string.txt_receiptPosCancelTextNoPermission);
                }
                cancelQuantity(receiptPosition, oldPrintedQuantity);
            }
        }
        logReceiptChange(receiptPosition, R.string.lbl_memoText, receiptPosition.getMemoText(), newMemoText);
        receiptPosition.setMemoText(newMemoText);
        // After the text is stored, a non-manual price is rebuilt from the product price for the
        // absolute quantity and the position's price level, plus variants and discounts.
        if (!receiptPosition.isManualPrice()) {
            updateSalesPrice(receiptPosition, calcDiscountedPrice(
                            receiptPosition,
                            receiptPosition.getProduct().getPriceWithoutTax(
                                    receiptPosition.getReceipt().getTaxModeValue(),
                                    Math.abs(receiptPosition.getQuantity()),
                                    receiptPosition.getPriceLevel())
            ));
        }
        return Message.empty();
    }

    static public Message setPositionName(ReceiptPosition receiptPosition, String newPositionName) {
        // Public entry point: voucher cancellation is allowed.
        return setPositionNameChecked(receiptPosition, newPositionName, true);
    }

    static public Message setPositionNameChecked(ReceiptPosition receiptPosition, String newPositionName, boolean cancelVoucher) {
        // no check if receiptPosition = null
        String oldPositionName = receiptPosition.getPosTextShort();
        // Uses the same whitespace and cancellation rules as setMemoTextChecked, but the new name
        // is stored without a protocol entry.
        if(oldPositionName.equals(newPositionName)) return Message.empty();
        if(!oldPositionName.trim().equals(newPositionName.trim()) ) {
            double oldPrintedQuantity = receiptPosition.getVoucherPrintedQuantity();
            if (cancelVoucher && canCancelQuantity(receiptPosition, oldPrintedQuantity)) {
                if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_POS, AccessLevel.RECEIPT_CANCEL)) {
                    return Message.newError().setText(R.string.txt_receiptPosCancelTextNoPermission);
                }
                cancelQuantity(receiptPosition, oldPrintedQuantity);
            }
        }
        receiptPosition.setPosTextShort(newPositionName);
        // A non-manual price is recomputed the same way as after a memo change.
        if (!receiptPosition.isManualPrice()) {
            updateSalesPrice(receiptPosition, calcDiscountedPrice(
                            receiptPosition,
                            receiptPosition.getProduct().getPriceWithoutTax(
                                    receiptPosition.getReceipt().getTaxModeValue(),
                                    Math.abs(receiptPosition.getQuantity()),
                                    receiptPosition.getPriceLevel())
            ));
        }
        return Message.empty();
    }

    static public void setPriceLevel(ReceiptPosition receiptPosition, int toPriceLevel) {
        // no check if receiptPosition = null
        if (receiptPosition.getPriceLevel() == toPriceLevel) {
            return;
        }
        // Clearing the manual flag first lets the new level take effect even on a manually priced
        // position. The manual price is then replaced by the computed one.
        setManualPrice(receiptPosition, false);
        // The calculation passes toPriceLevel explicitly because the position still holds the old
        // level. The log below reads that old level before setPriceLevel finally stores the new
        // one.
        updateSalesPrice(receiptPosition,
                calcDiscountedPrice(receiptPosition, receiptPosition.getProduct().getPriceWithoutTax(
                                receiptPosition.getReceipt().getTaxModeValue(),
                                Math.abs(receiptPosition.getQuantity()),
                                toPriceLevel)
        ));
        // log the old and new price level
        PriceLevel lastPriceLevel = PriceLevel.getByLevel(receiptPosition.getPriceLevel());
        PriceLevel newPriceLevel = PriceLevel.getByLevel(toPriceLevel);
        logReceiptChange(receiptPosition, R.string.lbl_priceLevel, lastPriceLevel.getName(), newPriceLevel.getName());
        // change the price level
        receiptPosition.setPriceLevel(toPriceLevel);
    }


    //-----------------------------------------------------------------------------------------------------------------
    // change quantity
    //-----------------------------------------------------------------------------------------------------------------

    static public void setQuantity(ReceiptPosition receiptPosition, double newQuantity) {
        // Stores the quantity only: there is no complementary position, no voucher cancellation
        // and no repricing, so the unit price stays as it is. changeQuantity does all three.
        if (Utility.compareDoubles(receiptPosition.getQuantity(), newQuantity) == 0) {
            return;
        }
        applyQuantity(receiptPosition, newQuantity, receiptPosition.getSalesPrice());
    }

    static private void applyQuantity(ReceiptPosition receiptPosition, double newQuantity, double oldSalesPrice) {
        // oldSalesPrice comes from the caller because updateQuantities may already have changed
        // the unit price. The printed line therefore compares the price from before the whole
        // change with the new one.
        double oldQuantity = receiptPosition.getQuantity();
        logReceiptChange(receiptPosition, R.string.lbl_quantity,
                Utility.formatRounded(oldQuantity, 6, Utility.UP_TO_SIX_DECIMAL_FORMAT),
                Utility.formatRounded(newQuantity, 6, Utility.UP_TO_SIX_DECIMAL_FORMAT));
        receiptPosition.setQuantity(newQuantity);
        receiptPosition.getReceipt().recalculate();
        ReceiptLinePrinter.printLine(receiptPosition.getProduct(), receiptPosition.getBalance(),
                oldQuantity, newQuantity,
                oldSalesPrice, receiptPosition.getSalesPrice(),
                receiptPosition.getTaxPercentage(), receiptPosition.getTaxPercentage(),
                receiptPosition.getStatus(), receiptPosition.getStatus());
    }

    static public Message changeQuantity(ReceiptPosition receiptPosition, double newQuantity, boolean cancelVoucher) {
        // Returns early when the quantity is unchanged within compareDoubles.
        if (Utility.compareDoubles(receiptPosition.getQuantity(), newQuantity) == 0) {
            return Message.empty();
        }

        // The complementary position always gets the negated quantity: setting 3 here sets -3
        // there.
        double newComplementaryQuantity = - newQuantity;
        ReceiptPosition complementaryReceiptPosition = ReceiptPositionLookup.findWarehouseComplementaryPosition(receiptPosition);
        // Both old prices are captured before updateQuantities reprices the positions, so the
        // printed lines can show the change.
        double oldSalesPrice = receiptPosition.getSalesPrice();
        double oldComplementarySalesPrice = (complementaryReceiptPosition == null) ? 0 : complementaryReceiptPosition.getSalesPrice();
        var result = updateQuantities(receiptPosition, complementaryReceiptPosition,
                newQuantity, newComplementaryQuantity,
                cancelVoucher);
        if (result.isError()) {
            return result;
        }

        // The quantity is applied to the position first and to the complementary position second.
        // Each gets its own protocol entry, receipt recalculation and printed line.
        applyQuantity(receiptPosition, newQuantity, oldSalesPrice);
        if (complementaryReceiptPosition != null) {
            applyQuantity(complementaryReceiptPosition, newComplementaryQuantity, oldComplementarySalesPrice);
        }
        return Message.empty();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // set net sales price from gross price
    //-----------------------------------------------------------------------------------------------------------------

    static public void setGrossPrice(ReceiptPosition receiptPosition, double grossSalesPrice) {
        // The gross price is turned into net with the current tax. Example: 11.90 at 19 percent
        // gives 10.00. The comparison uses net prices, while the log shows both gross values.
        var netSalesPrice = grossSalesPrice / (1 + receiptPosition.getTaxPercentage()/100.0);
        var oldSalesPrice = receiptPosition.getSalesPrice();
        if (Utility.compareDoubles(oldSalesPrice, netSalesPrice) == 0) {
            return;     // no change needed
        }
        double oldSalesPriceGross = receiptPosition.getSalesPriceGross();
        logReceiptChange(receiptPosition, R.string.lbl_productSalesPrice,
                Utility.formatRounded(oldSalesPriceGross, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue(),
                Utility.formatRounded(grossSalesPrice, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
        updatePrices(receiptPosition, oldSalesPrice, netSalesPrice);
    }

    static public void setManualGrossPrice(ReceiptPosition receiptPosition, double newGrossPrice) {
        // Same order as setManualSalesPrice: release every discount, store the price, then set the
        // manual flag.
        for (var receiptPositionDiscount : receiptPosition.getDiscounts()) {
            receiptPositionDiscount.release();
        }
        setGrossPrice(receiptPosition, newGrossPrice);
        setManualPrice(receiptPosition, true);
    }
}
