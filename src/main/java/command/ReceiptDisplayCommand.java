/*
 * Opens the invoice display for the last paid receipt the current user may see. For a cached user,
 * execute narrows the search by permission level: ALL passes no date interval, TODAY limits the
 * search to today, and any other level shows a not-allowed toast. An uncached user searches over
 * all paid receipts. The display is started without a result listener, so every path ends the
 * command inside execute.
 */
package command;

import android.content.Intent;

import app.devices.printing.DateInterval;
import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.SettingsMenuItem;
import app.model.User;
import app.ui2.ToastHelper;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.main.ReceiptDisplayInvoiceActivity;

public class ReceiptDisplayCommand extends Command {
    public ReceiptDisplayCommand() {
    }

    public void execute() {
        notifyStart();
        User loggedUser = User.getLoggedIn();
        long lastPayedReceiptId = -1L;
        if(loggedUser.isCached()) {
            if(loggedUser.hasPermission(SettingsMenuItem.RECEIPT_SELECT, AccessLevel.ALL)) {
                lastPayedReceiptId = Receipt.findLastPaidByUser(loggedUser, null);
            }
            else if(loggedUser.hasPermission(SettingsMenuItem.RECEIPT_SELECT, AccessLevel.TODAY)) {
                lastPayedReceiptId = Receipt.findLastPaidByUser(loggedUser, DateInterval.TODAY);
            }
            else {
                ToastHelper.showMessageWithDuration(activity, R.string.lbl_notAllowed, 900);
                notifyDone();
                return;
            }
        }
        else {
            lastPayedReceiptId = Receipt.findLastPaid();
        }

        // -1 means no matching paid receipt was found.
        if(lastPayedReceiptId == -1L) {
            ToastHelper.showMessageWithDuration(activity, R.string.lbl_receiptsNone, 900);
            notifyDone();
        }
        else {
            Intent intent = new Intent(this.activity, ReceiptDisplayInvoiceActivity.class);
            intent.putExtra("receiptID", lastPayedReceiptId);
            this.activity.startActivity(intent);
            this.notifyDone();
        }
    }

    public int getState() {
        User loggedUser = User.getLoggedIn();
        // Needs both the reprint permission and receipt selection at TODAY level; missing either
        // one returns 1.
        return !loggedUser.hasPermission(SettingsMenuItem.RECEIPT_REPRINT, AccessLevel.ALLOWED)?1:(!loggedUser.hasPermission(SettingsMenuItem.RECEIPT_SELECT, AccessLevel.TODAY)?1:0);
    }

    public boolean isApplicable() {
        int edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        // Applicable only for edition 2 when the licensed version is at least 4.0.
        boolean versionSupported = LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0);
        return edition == 2 && versionSupported;
    }
}
