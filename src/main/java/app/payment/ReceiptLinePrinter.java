package app.payment;

import app.devices.printing.ReceiptStatus;
import app.model.Balance;
import app.model.Product;
import app.model.ReceiptPosition;

public abstract class ReceiptLinePrinter {

    /**
     * Applies one position to two balances with the same values, placed in the first slot of each
     * pair for balance and in the second slot for balance2.
     */
    public static void printPosition(ReceiptPosition receiptPosition, Balance balance, Balance balance2) {
        Product product = receiptPosition.getProduct();
        printLine(product, balance, receiptPosition.getQuantity(), 0.0d, receiptPosition.getSalesPrice(), 0.0d, receiptPosition.getTaxPercentage(), 0.0d, receiptPosition.getStatus(), receiptPosition.getStatus());
        printLine(product, balance2, 0.0d, receiptPosition.getQuantity(), 0.0d, receiptPosition.getSalesPrice(), 0.0d, receiptPosition.getTaxPercentage(), receiptPosition.getStatus(), receiptPosition.getStatus());
    }

    /**
     * Values come in pairs (d/d2, d3/d4, d5/d6). Nothing is applied when the balance or the
     * product has id -1.
     */
    public static void printLine(Product product, Balance balance, double d, double d2, double d3, double d4, double d5, double d6, ReceiptStatus receiptStatus, ReceiptStatus receiptStatus2) {
        if (balance.getId() != -1 && product.getId() != -1) {
            // A new status of CANCELED or DELETED zeroes the second slot. The first slot is zeroed
            // too when the status is unchanged, so printPosition on a canceled position applies
            // only zeros.
            if (receiptStatus2 == ReceiptStatus.CANCELED || receiptStatus2 == ReceiptStatus.DELETED) {
                if (receiptStatus == receiptStatus2) {
                    d = 0.0d;
                    d3 = 0.0d;
                    d5 = 0.0d;
                }
                d2 = 0.0d;
                d4 = 0.0d;
                d6 = 0.0d;
            } else if ((receiptStatus2 == ReceiptStatus.OPEN || receiptStatus2 == ReceiptStatus.PAYED_READONLY) && (receiptStatus == ReceiptStatus.CANCELED || receiptStatus == ReceiptStatus.DELETED)) {
                d = 0.0d;
                d3 = 0.0d;
                d5 = 0.0d;
            }
            balance.applyPosition(product.getId(), "", product.getProductType(), d, d2, d3, d4, d5, d6);
        }
    }
}
