/*
 * Passes a receipt position's quantity, sales price and tax rate to Balance.applyPosition as
 * old/new value pairs. No printing is done. printPosition calls printLine twice with the same
 * status on both sides. The first call puts the values only in the old slots for the first
 * balance, and the second puts them only in the new slots for the second balance. printLine first
 * zeroes one or both sides depending on the status change, and only then applies the result.
 */
package app.payment;

import app.devices.printing.ReceiptStatus;
import app.model.Balance;
import app.model.Product;
import app.model.ReceiptPosition;

public abstract class ReceiptLinePrinter {

    /**
     * For a CANCELED or DELETED position, both calls end up with all six values zero, because old
     * and new status are always equal here.
     */
    public static void printPosition(ReceiptPosition receiptPosition, Balance balance, Balance balance2) {
        Product product = receiptPosition.getProduct();
        printLine(product, balance, receiptPosition.getQuantity(), 0.0d, receiptPosition.getSalesPrice(), 0.0d, receiptPosition.getTaxPercentage(), 0.0d, receiptPosition.getStatus(), receiptPosition.getStatus());
        printLine(product, balance2, 0.0d, receiptPosition.getQuantity(), 0.0d, receiptPosition.getSalesPrice(), 0.0d, receiptPosition.getTaxPercentage(), receiptPosition.getStatus(), receiptPosition.getStatus());
    }

    /**
     * Values come in old/new pairs. Nothing is applied when the balance or the
     * product has id -1.
     */
    public static void printLine(Product product, Balance balance, double oldQuantity, double newQuantity, double oldPrice, double newPrice, double oldTaxPercentage, double newTaxPercentage, ReceiptStatus oldStatus, ReceiptStatus newStatus) {
        if (balance.getId() != -1 && product.getId() != -1) {
            // A canceled or deleted position contributes no new values. If it already had that
            // same status, the old values are cleared too: OPEN→DELETED keeps the old side,
            // DELETED→DELETED zeroes both, and CANCELED→DELETED keeps the old side because the
            // statuses differ.
            if (newStatus == ReceiptStatus.CANCELED || newStatus == ReceiptStatus.DELETED) {
                if (oldStatus == newStatus) {
                    oldQuantity = 0.0d;
                    oldPrice = 0.0d;
                    oldTaxPercentage = 0.0d;
                }
                newQuantity = 0.0d;
                newPrice = 0.0d;
                newTaxPercentage = 0.0d;
            } else if ((newStatus == ReceiptStatus.OPEN || newStatus == ReceiptStatus.PAYED_READONLY) && (oldStatus == ReceiptStatus.CANCELED || oldStatus == ReceiptStatus.DELETED)) {
                oldQuantity = 0.0d;
                oldPrice = 0.0d;
                oldTaxPercentage = 0.0d;
            }
            balance.applyPosition(product.getId(), "", product.getProductType(), oldQuantity, newQuantity, oldPrice, newPrice, oldTaxPercentage, newTaxPercentage);
        }
    }
}
