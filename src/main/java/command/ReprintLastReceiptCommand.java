/*
 * Reprints the invoice of the last paid receipt. The search depends on the logged-in user. For a
 * cached user, RECEIPT_SELECT at level ALL searches all of that user's paid receipts, level TODAY
 * limits it to today, and with neither the user gets a not-allowed toast. For other users the last
 * paid receipt overall is used. A missing receipt gives a no-receipts toast, and the print status
 * decides between an error toast and a printed toast. isApplicable needs edition 2 and a license
 * of at least 4.0.
 */
package command;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.model.devices.printer.PrintManager;

import app.devices.printing.DateInterval;
import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.SettingsMenuItem;
import app.model.User;
import app.ui2.ToastHelper;

public class ReprintLastReceiptCommand extends Command {

	@Override
	public int getState() {	
		User user = User.getLoggedIn();
		if( !user.hasPermission( SettingsMenuItem.RECEIPT_REPRINT, AccessLevel.ALLOWED ) ) {
			return 1;
		}
		// getState needs RECEIPT_SELECT only at level TODAY, so execute can still reach its
		// not-allowed branch if the user lacks both ALL and TODAY.
		if( !user.hasPermission( SettingsMenuItem.RECEIPT_SELECT, AccessLevel.TODAY ) ) {
			return 1;
		}
		
		return 0;
	}

	@Override
	public void execute() {
        this.notifyStart();
		long receiptID = -1;
		User user = User.getLoggedIn();
		
		if (user.isCached()) {
			// ALL is checked before TODAY, so a user holding ALL gets the wider search; that
			// branch passes null where the TODAY branch passes DateInterval.TODAY.
			if (user.hasPermission(SettingsMenuItem.RECEIPT_SELECT, AccessLevel.ALL) ) {
				receiptID = Receipt.findLastPaidByUser(user, null);
			}
			else if (user.hasPermission(SettingsMenuItem.RECEIPT_SELECT, AccessLevel.TODAY) ) {
				receiptID = Receipt.findLastPaidByUser(user, DateInterval.TODAY);
			}
			else {	
				ToastHelper.showMessageWithDuration(activity, R.string.lbl_notAllowed, 900);
				this.notifyDone();
				return;
			}
		}
		else {
			// Non-cached users skip all RECEIPT_SELECT checks and get the last paid receipt by
			// anyone.
			receiptID = Receipt.findLastPaid();
		}
		
		// Both finders report no match as -1.
		if (receiptID == -1) {
			ToastHelper.showMessageWithDuration(activity,  R.string.lbl_receiptsNone, 900);
			this.notifyDone();
			return;
		}
		
		Receipt receipt = Receipt.findById(receiptID);
		// The loaded record is checked again, so a lookup that yields id -1 gives the same
		// no-receipts toast.
		if (receipt.getId() == -1) {
			ToastHelper.showMessageWithDuration(activity,  R.string.lbl_receiptsNone, 900);
			this.notifyDone();
			return;
		}

		// Passes false for both flags, as the null receipt does, whereas ReprintReceiptCommand
		// sets them from the status and the event.
		PrintManager.printInvoice(activity, receipt, false, false);
		if (PrintManager.getLastStatus().isError()) {
			ToastHelper.showMessageText(activity, PrintManager.getLastStatus().getText());
		}
		else {
	        ToastHelper.showMessageWithDuration(activity, R.string.lbl_printed, 900);
		}

        this.notifyDone();
	}
	
	
	@Override
	public boolean isApplicable() {
		int edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
		boolean versionOk = LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0);
		return edition == 2 && versionOk;
	}
}
