/*
 * Lets the user choose a discount for all positions of the current receipt. execute checks the
 * receipt and the customer's discount setting, then opens DiscountSelectionActivity with usage 8
 * and request code 99999. onActivityResult applies the chosen discount. getState blocks the
 * command unless the user has the receipt discount permission and at least one discount with usage
 * 8 exists.
 */
package command;

import android.app.Activity;
import android.content.Intent;

import app.devices.printing.ContextManager;
import app.model.Discount;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.SettingsMenuItem;
import app.model.AccessLevel;
import app.model.User;
import app.ui2.ToastHelper;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.discounts.DiscountSelectionActivity;

public class DiscountSelectCommand extends Command {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any RESULT_OK result is read as a discount choice, with
        // -1 when no id was returned.
        if(resultCode == Activity.RESULT_OK) {
            long discountId = data.getLongExtra("discountID", -1L);
            Receipt receipt = this.getReceipt();
            receipt.applyToPositions(Discount.findById(discountId));
        }

        this.notifyDone();
    }

    public void execute() {
        notifyStart();
        Receipt receipt = this.getReceipt();
        if(receipt.getId() == -1L) {
            notifyDone();
        }
        else if(!receipt.canBeChanged()) {
            notifyDone();
        }
        else {
            long customerDiscountId = receipt.getCustomer().getDiscountId();
            // A customer discount id of -2 forbids a manual discount, and -1 defers to the
            // customer group, where -2 again forbids it. Example: a customer with -1 in a group
            // with -2 gets the not-allowed toast, while a customer with -1 in a group with 5 opens
            // the selection.
            if(customerDiscountId != -2L && (customerDiscountId != -1L || receipt.getCustomer().getCustomerGroup().getDiscountId() != -2L)) {
                Intent intent = new Intent(activity, DiscountSelectionActivity.class);
                intent.putExtra("discountUsage", 8);
                activity.setResultListener(this);
                activity.startActivityForResult(intent, 99999);
            }
            else {
                ToastHelper.showMessageText(activity, ContextManager.getString(R.string.lbl_discountNotAllowedCustomer));
                notifyDone();
            }
        }

    }

    /**
     * Returns 1 for a receipt id of -1, missing permission, no discount with usage 8, an
     * unchangeable receipt or a receipt type other than 0.
     */
    public int getState() {
        Receipt receipt = this.getReceipt();
        if(receipt.getId() == -1L) {
            return 1;
        }
        else if(!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_DISCOUNT, AccessLevel.ALLOWED)) {
            return 1;
        }
        else if(Discount.countWithUsage(8, true) == 0) {
            return 1;
        }
        else if(!receipt.canBeChanged()) {
            return 1;
        }
        else {
            return receipt.getReceiptType() != 0?1:0;
        }
    }

    public boolean isApplicable() {
        return LicenseManager.hasFeature(LicenseManager.Feature.EDITION) || LicenseManager.hasFeature(LicenseManager.Feature.SCALE);
    }
}
