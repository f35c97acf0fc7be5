/*
 * Switches the current receipt between tax modes 1 and 2 and shows a toast with the configured
 * label for the new mode. The command is available only at edition level 2 with a nonzero
 * TAX_ALTERNATIVE_HANDLING setting.
 */
package command;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;
import app.ui2.ToastHelper;

public class TaxAlternativeCommand extends Command {


  @Override
  public void execute() {
    notifyStart();
    Receipt receipt = getReceipt();

    // Any mode other than 1, 0 included, becomes 1, so repeated calls alternate 1, 2, 1.
    if (receipt.getTaxModeValue() == 1) {
      receipt.setTaxMode(2);
      ToastHelper.showMessageTextWithDuration(activity, ContextManager.getString(R.string.lbl_taxPercentage) + "\n\n"
          + Setting.TAX_ALTERNATIVE_LABEL2.getValue(), 900);
    } else {
      receipt.setTaxMode(1);
      ToastHelper.showMessageTextWithDuration(activity, ContextManager.getString(R.string.lbl_taxPercentage) + "\n\n"
          + Setting.TAX_ALTERNATIVE_LABEL1.getValue(), 900);
    }
    notifyDone();
  }


  /**
   * Returns 0 only for a loaded receipt of type 0 that can still be changed, with a user who has
   * RECEIPT at CHANGE; otherwise it returns 1.
   */
  @Override
  public int getState() {
    if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT, AccessLevel.CHANGE)) {
      return 1;
    }
    Receipt receipt = getReceipt();
    if (receipt.getId() == -1L) {
      return 1;
    }
    if (receipt.getReceiptType() != 0) {
      return 1;
    }
    if (!receipt.canBeChanged()) {
      return 1;
    }
    return 0;
  }


  @Override
  public boolean isApplicable() {
    if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 2) {
      return false;
    }
    if (Setting.TAX_ALTERNATIVE_HANDLING.getIntValue() == 0) {
      return false;
    }
    return true;
  }
}
