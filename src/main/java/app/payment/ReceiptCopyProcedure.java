/*
 * Duplicates a receipt position. A new position is created for the target receipt with the
 * template's type, product and quantity, the template's remaining data is copied onto it, and the
 * copy's figures are passed to ReceiptLinePrinter.
 */
package app.payment;

import app.devices.printing.AppContext;
import app.model.ReceiptPosition;

public abstract class ReceiptCopyProcedure {

  /**
   * Keeps the copy on the template's own receipt.
   */
  public static ReceiptPosition copyReceipt(ReceiptPosition templateReceiptPosition) {
    return copyReceiptWithId(templateReceiptPosition, templateReceiptPosition.getReceiptId());
  }

  public static ReceiptPosition copyReceiptWithId(ReceiptPosition templateReceiptPosition, long newReceiptId) {
    AppContext appContext = AppContext.create();
    return createCopy(appContext, templateReceiptPosition, newReceiptId);
  }

  public static ReceiptPosition createCopy(AppContext appContext, ReceiptPosition templateReceiptPosition, long newReceiptId) {
    ReceiptPosition result = ReceiptPosition.create(appContext, newReceiptId, templateReceiptPosition.getPosType(), templateReceiptPosition.getProductId(), templateReceiptPosition.getQuantity(), null, null, null, false, false);
    // An id of -1 means creation failed. The unfilled position is then returned as is, without
    // copying or printing, so callers must check getId.
    if(result.getId() != -1L) {
      templateReceiptPosition.copyTo(result);
      ReceiptLinePrinter.printLine(result.getProduct(), result.getBalance(), 0.0, result.getQuantity(), 0.0, result.getSalesPrice(), 0.0, result.getTaxPercentage(), result.getStatus(), result.getStatus());
    }

    return result;
  }

}
