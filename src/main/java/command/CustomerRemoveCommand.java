/*
 * Clears the customer from the current receipt, sometimes behind a password prompt. execute first
 * checks getState and ends at once when the command is blocked. Otherwise it either removes the
 * customer directly, or it starts a password activity with request code 1 and registers itself as
 * result listener so that onActivityResult finishes the removal. notifyStart is called in execute,
 * and notifyDone is called on every path that ends the command, in execute or in onActivityResult.
 */
package command;

import android.app.Activity;
import android.content.Intent;

import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;
import app.ui2.ToastHelper;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.PasswordActivity;

public class CustomerRemoveCommand extends Command {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed password (request 1 with RESULT_OK) removes the customer; a cancel or
        // any other result still ends the command below.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            removeCustomerFromReceipt();
        }

        notifyDone();
    }

    private void removeCustomerFromReceipt() {
        Receipt receipt = getReceipt();
        // -1 is the value the commands here treat as no customer; CustomerSelectCommand, for
        // example, skips its password step when getCustomerId() returns -1.
        receipt.setCustomer(-1L);
        ToastHelper.showMessageWithDuration(activity, R.string.txt_receiptCustomerRemoveSuccess, 900);
    }

    public void execute() {
        notifyStart();
        if(getState() != 0) {
            notifyDone();
        }
        else {
            // The password step needs all three conditions: a non-zero edition level, security
            // handling 1 and a non-empty receipt edit password. If any one fails, the customer is
            // removed without asking.
            if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 0 && Setting.SECURITY_HANDLING.getIntValue() == 1 && Setting.RECEIPTEDIT_PASSWORD.getValue().length() > 0) {
                Intent intent = new Intent(activity, PasswordActivity.class);
                intent.putExtra("message", R.string.txt_passwordReceiptCustomerRemove);
                intent.putExtra("pwcompare", Setting.RECEIPTEDIT_PASSWORD.getValue());
                intent.putExtra("pwhint", R.string.txt_passwordForgotten_Others);
                intent.putExtra("allowExit", true);
                intent.putExtra("pwEncode", true);
                activity.setResultListener(this);
                activity.startActivityForResult(intent, 1);
            }
            else {
                removeCustomerFromReceipt();
                notifyDone();
            }
        }

    }

    /**
     * Returns 0 when available and 1 when blocked. It blocks for edition level 0, a receipt id of
     * -1, an unchangeable receipt, a receipt type other than 0, or customer handling 2, 3 or 4.
     */
    public int getState() {
        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0) {
            return 1;
        }
        else {
            Receipt receipt = getReceipt();
            if(receipt.getId() == -1L) {
                return 1;
            }
            else if(!receipt.canBeChanged()) {
                return 1;
            }
            else if(receipt.getReceiptType() != 0) {
                return 1;
            }
            else {
                int customerHandling = Setting.CUSTOMER_HANDLING.getIntValue();
                return (customerHandling == 2 || customerHandling == 3 || customerHandling == 4)?1:0;
            }
        }
    }

    public boolean isApplicable() {
        return LicenseManager.hasFeature(LicenseManager.Feature.EDITION) || LicenseManager.hasFeature(LicenseManager.Feature.SCALE);
    }
}
