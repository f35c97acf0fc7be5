/*
 * Prints the current receipt's vouchers when voucher printing is enabled, then opens the receipt
 * selection screen with receipt creation allowed. Unlike OpenReceiptsCommand, the screen is not
 * limited to open receipts.
 */
package command;

import android.content.Intent;

import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;

import app.model.AccessLevel;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;
import app.ui2.ToastHelper;

/**
 * Kommando zum Wechsel auf die ReceiptsSelectionActivity.
 */
public class ReceiptSelectCommand extends Command {

	@Override
	public void execute() {
		notifyStart();

		if (Setting.ENABLE_VOUCHER_PRINT.getBoolean()) {
			PrintManager.printVouchers(getReceipt());
			if (PrintManager.getLastStatus().isError()) {
				ToastHelper.showMessageText(activity, PrintManager.getLastStatus().getText());
			}
		}

		Intent nextIntent = new Intent(activity, ReceiptsSelectionActivity.class);
		nextIntent.putExtra("allowReceiptCreation", true);
		activity.startActivity(nextIntent);
		notifyDone();
	}

	@Override
	public int getState() {
		// Prüfe, ob das RECEIPT_SELECT nicht gesperrt ist:
		User loggedInUser = User.getLoggedIn();
		// A logged-in user whose id is -1 skips the permission check and gets state 0. Any other
		// user needs receipt-select access at the TODAY level.
		if (loggedInUser.getId() != -1 && !loggedInUser.hasPermission(SettingsMenuItem.RECEIPT_SELECT, AccessLevel.TODAY)) {
			// kein Zugriff erlaubt:
			return 1;
		}
		return 0;
	}
}
