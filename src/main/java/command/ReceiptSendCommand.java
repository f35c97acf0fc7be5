/*
 * Opens the receipt send screen for the current receipt, passing its id and a flag for printing
 * the add-on text. execute uses onEvent with null data, so the flag is false. getState allows
 * sending only for edition level 2 from licence version 3.4, with reprint permission and a loaded
 * receipt.
 */
package command;

import android.content.Intent;

import com.brideto.cashbox.controller.commands.Command_ReceiptSendActivity;

import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.SettingsMenuItem;
import app.model.User;

public class ReceiptSendCommand extends Command {

	@Override
	public void execute() {
		onEvent(null);
	}

	@Override
	public void onEvent(Object data) {
		// Non-null data must be a Boolean for this cast; null gives false.
		boolean printAddonText = data != null ? (boolean) data : false;
		notifyStart();
		long receiptId = getReceipt().getId();
		if (receiptId == -1) {
			return;
		}

		Intent nextIntent = new Intent(activity, Command_ReceiptSendActivity.class);
		nextIntent.putExtra("receiptID", receiptId); // ID des zu ladenden POS-Bons
		nextIntent.putExtra("printAddonText", printAddonText);
		activity.startActivity(nextIntent);

		notifyDone();
	}

	@Override
	public int getState() {
		// Only edition level exactly 2 qualifies here. Any other level returns 1, whatever the
		// licence version.
		if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 2 ||
				!LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
			return 1;
		} else {
			// Prüfe, ob das RECEIPT_REPRINT nicht gesperrt ist:
			if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_REPRINT, AccessLevel.ALLOWED)) {
				return 1;
			}
			// Prüfe, ob auch alle Daten geladen sind:
			Receipt receipt = getReceipt();
			if (receipt.getId() == -1) {
				// keine Receipt available
				return 1;
			}
			return 0;
		}
	}

	@Override
	public boolean isApplicable() {
		// Edition level 3 is excluded outright. Example: edition level 1 is applicable here but
		// always gets state 1 from getState.
		if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3) {
			return false;
		}
		return LicenseManager.hasFeature(LicenseManager.Feature.EDITION);
	}
}
