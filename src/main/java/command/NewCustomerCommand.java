/*
 * Starts a new customer flow. It inherits from the receipt-showing command but replaces its state,
 * execution and applicability. execute prints vouchers when enabled, post-processes data and
 * switches to the empty receipt id -1. It then opens the customer overview with customer id -1 and
 * selection mode 0. isApplicable needs edition 2 or 3 or the SCALE feature, a license of at least
 * 3.5 and a nonzero CUSTOMER_HANDLING setting.
 */
package command;

import android.content.Intent;

import app.db.DbManager;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;
import app.ui2.ToastHelper;

import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.view.customeroverview.CustomerOverviewActivity;

public class NewCustomerCommand extends ShowReceiptCommand {
    @Override
    public int getState() {
        return 0;
    }

    @Override
    public void execute() {
        Receipt r = getReceipt();

        //Beleg drucken, wenn Gutscheine vorhanden
        if (Setting.ENABLE_VOUCHER_PRINT.getBoolean()) {
            PrintManager.printVouchers(r);
            if (PrintManager.getLastStatus().isError()) {
                ToastHelper.showMessageText(activity, PrintManager.getLastStatus().getText());
            }
        }
        DbManager.postProcessData();
        // Unlike the parent's execute, the current receipt is not reused or recreated; the command
        // just moves to id -1.
        setReceiptById(-1);

        this.notifyStart();
        //Kundenübersicht öffnen
        Intent i = new Intent(this.activity, CustomerOverviewActivity.class);
        i.putExtra("customerID", (long) -1);
        // Mode 0 here, where ShowReceiptCommand opens the same screen with mode 1 to pick a
        // customer.
        i.putExtra("selectionMode", 0);
        activity.startActivity(i);
        this.notifyDone();

    }

    @Override
    public boolean isApplicable() {
        int edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        // The empty if-body means only the else path returns. For example, edition 1 without SCALE
        // returns false, and edition 3 goes on to the version check.
        if ((edition == 2) || (edition == 3) || (LicenseManager.hasFeature(LicenseManager.Feature.SCALE))) {
        } else
            return false;

        if (!LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_5))
            return false;

        // CUSTOMER_HANDLING 0 turns the command off; every other value keeps it.
        if (Setting.CUSTOMER_HANDLING.getIntValue() == 0)
            return false;
        else
            return true;
    }
}
