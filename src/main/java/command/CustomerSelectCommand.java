/*
 * Lets the user pick a customer for the current receipt through a two-step activity flow. execute
 * opens the password screen (request 1) only when the receipt already has a customer and the
 * password conditions hold; otherwise it opens the customer overview directly (request 2).
 * onActivityResult chains request 1 into request 2, reading payloadLong from the returned data,
 * the key under which execute sent the current customer id. On request 2 it writes the chosen
 * customer and number to the receipt. The command stays the result listener across both steps and
 * calls notifyDone only once the flow ends.
 */
package command;

import android.app.Activity;
import android.content.Intent;

import app.db.DbManager;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.customeroverview.CustomerOverviewActivity;
import com.brideto.cashbox.view.general.PasswordActivity;

public class CustomerSelectCommand extends Command {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful password the customer overview opens next; the early return keeps
        // notifyDone from firing while that second activity is still open.
        if(requestCode == 1) {
            if(resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(activity, CustomerOverviewActivity.class);
                intent.putExtra("customerID", data.getLongExtra("payloadLong", 0L));
                intent.putExtra("selectionMode", (int)2);
                activity.setResultListener(this);
                activity.startActivityForResult(intent, 2);
                return;
            }
        }
        else if(requestCode == 2) {
            if(resultCode == Activity.RESULT_OK) {
                long customerID = data.getLongExtra("customerID", 0L);
                String customerNumber = data.getStringExtra("customerNumber");
                // A returned id of 0 or below leaves the receipt unchanged; 0 is also the default
                // when the extra is missing.
                if(customerID > 0L) {
                    Receipt receipt = this.getReceipt();
                    receipt.setCustomer(customerID);
                    // The customer number is overwritten only when a non-empty one came back, so a
                    // null or empty value keeps the receipt's existing number.
                    if(customerNumber != null && customerNumber.length() > 0) {
                        receipt.setCustomerNumber(customerNumber);
                    }

                    // Only reached when a customer id above 0 was set on the receipt.
                    DbManager.postProcessData();
                }
            }
        }

        this.notifyDone();
    }

    public void execute() {
        notifyStart();
        if(this.getState() != 0) {
            notifyDone();
        }
        else {
            long customerID = this.getReceipt().getCustomerId();
            // A receipt without a customer (-1) never asks for the password, so setting a first
            // customer needs none. Replacing a customer needs the receipt edit password when the
            // edition level is non-zero, security handling is 1 and the password is non-empty.
            if(customerID != -1L && LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 0 && Setting.SECURITY_HANDLING.getIntValue() == 1 && Setting.RECEIPTEDIT_PASSWORD.getValue().length() > 0) {
                Intent intent = new Intent(activity, PasswordActivity.class);
                intent.putExtra("message", R.string.txt_passwordReceiptCustomerChange);
                intent.putExtra("pwcompare", Setting.RECEIPTEDIT_PASSWORD.getValue());
                intent.putExtra("payloadLong", customerID);
                intent.putExtra("pwhint", R.string.txt_passwordForgotten_Others);
                intent.putExtra("allowExit", true);
                intent.putExtra("pwEncode", true);
                activity.setResultListener(this);
                activity.startActivityForResult(intent, 1);
            }
            else {
                Intent intent = new Intent(activity, CustomerOverviewActivity.class);
                intent.putExtra("customerID", customerID);
                intent.putExtra("selectionMode", 2);
                activity.setResultListener(this);
                activity.startActivityForResult(intent, 2);
            }
        }

    }

    /**
     * Returns 1 (blocked) for edition level 0, a receipt id of -1, an unchangeable receipt or a
     * receipt type other than 0; otherwise it is blocked only when customer handling is 0.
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
            else if(receipt.getId() == -1L) {
                return 1;
            }
            else if(!receipt.canBeChanged()) {
                return 1;
            }
            else if(receipt.getReceiptType() != 0) {
                return 1;
            }
            else {
                return Setting.CUSTOMER_HANDLING.getIntValue() == 0 ? 1 : 0;
            }
        }
    }

    public boolean isApplicable() {
        return LicenseManager.hasFeature(LicenseManager.Feature.EDITION) || LicenseManager.hasFeature(LicenseManager.Feature.SCALE);
    }
}
