/*
 * Copies the current receipt into a new receipt with an empty memo and zeroed voucher print
 * counts, makes the copy current, and shows a toast with the source number unless suppressed.
 * getState returns 1 in three cases: an unsaved receipt, no copy permission, or an open receipt of
 * type 0 when the user may not park receipts.
 */
package command;

import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.SettingsMenuItem;
import app.model.User;
import app.ui2.ToastHelper;

import com.brideto.cashbox.samposone.R;

public class ReceiptCopyCommand extends Command {
  @Override
  public void execute() {
    // notifyStart runs before the id check, so an unsaved receipt returns without notifyDone.
    notifyStart();
    if (getReceipt().getId() == -1) {
      return;
    }
    Receipt sourceReceipt = getReceipt();

    if (sourceReceipt.getId() != -1) {
      Receipt newReceipt = sourceReceipt.copy(false);
      newReceipt.setMemoText("");

      for (ReceiptPosition targetReceiptPosition : newReceipt.getPositions()) {
        // Voucher and deposit voucher print counts start at zero on the copy.
        targetReceiptPosition.setVoucherPrintedQuantity(0d);
        targetReceiptPosition.setDepositVoucherPrintedQuantity(0d);
      }

      // Data post-processing runs before the copy becomes the current receipt.
      DbManager.postProcessData();

      setReceipt(newReceipt);
      if (!isSuppressed()) {
        // "$1" in the label text is replaced with the source receipt's number.
        String text = ContextManager.getString(R.string.lbl_receiptCopied).replace("$1", sourceReceipt.getReceiptNumber());
        ToastHelper.showMessageTextWithDuration(activity, text, 2500);
      }
      notifyDone();
    }
  }

  @Override
  public int getState() {
    Receipt receipt = getReceipt();
    if (receipt.getId() == -1) {
      return 1;
    }
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_COPY, AccessLevel.ALLOWED)) {
      return 1;
    }

    // an open sale receipt may only be copied if the logged in user may also park receipts
    if (((receipt.getId() != -1)
        && (receipt.getStatusValue() == ReceiptStatus.OPEN)
        && (receipt.getReceiptType() == 0))
        && !User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_PARK, AccessLevel.ALLOWED)) {
      return 1;
    }

    return 0;
  }

  @Override
  public boolean isApplicable() {
    // Edition level 3 excludes the command; otherwise the EDITION feature must be present.
    if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3) {
      return false;
    }
    return LicenseManager.hasFeature(LicenseManager.Feature.EDITION);
  }
}
