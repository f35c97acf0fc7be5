/*
 * Opens the invoice display for the current receipt and picks the auto-print variant when the
 * event parameter is true. execute goes through onEvent with false. Both variants start the
 * activity without a result listener and end the command at once.
 */
package command;

import android.content.Intent;

import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.SettingsMenuItem;
import app.model.User;

import com.brideto.cashbox.view.main.ReceiptDisplayInvoiceActivity;
import com.brideto.cashbox.view.main.ReceiptDisplayInvoiceAutoActivity;

public class ReceiptInvoiceDisplayCommand extends Command {
    public ReceiptInvoiceDisplayCommand() {
    }

    public void execute() {
        onEvent(false);
    }

    public void onEvent(Object commandParameter) {
        // commandParameter must be a Boolean, because null or another type throws here. execute
        // passes false, which opens the non-auto display.
        boolean receiptAutoPrint = ((Boolean)commandParameter).booleanValue();
        notifyStart();
        Intent callingIntent = null;
        if(receiptAutoPrint) {
            callingIntent = new Intent(this.activity, ReceiptDisplayInvoiceAutoActivity.class);
        } else {
            callingIntent = new Intent(this.activity, ReceiptDisplayInvoiceActivity.class);
        }

        // getState blocks a receipt id of -1, the value the commands here use for no receipt.
        callingIntent.putExtra("receiptID", this.getReceipt().getId());
        this.activity.startActivity(callingIntent);
        this.notifyDone();
    }

    public int getState() {
        // Returns 1 without the reprint permission or for a receipt id of -1, otherwise 0.
        if(!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_REPRINT, AccessLevel.ALLOWED)) {
            return 1;
        } else {
            return this.getReceipt().getId() == -1L?1:0;
        }
    }

    public boolean isApplicable() {
        return LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2;
    }
}
