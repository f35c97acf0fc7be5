/*
 * Prints the configured add-on text for the current receipt and shows any printer error as a
 * toast. getState allows this only when the add-on text is non-empty and the edition and licence
 * permit it. The user also needs reprint permission, and a loaded receipt of type 0 is required.
 */
package command;

import com.brideto.cashbox.model.devices.printer.PrintManager;

import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;
import app.ui2.ToastHelper;

public class ReceiptPrintAddonCommand extends Command {

	@Override
	public void execute() {
		notifyStart();

		Receipt receipt = getReceipt();
		if (receipt.getId() == -1) {
			// keine auswählbare Receipt Abfrage
			return;
		}

		PrintManager.printAddonText(activity, receipt);
		if (PrintManager.getLastStatus().isError()) {
			ToastHelper.showMessageText(activity, PrintManager.getLastStatus().getText());
		}
		notifyDone();
	}

	@Override
	public int getState() {
		if (Setting.ADDON_TEXT.getValue().length() == 0) {
			return 1;
		}
		int editionLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
		// Example: edition 3 passes with any licence version. Edition 2 passes only from version
		// 3.4. Edition 1 always returns 1 here, even though isApplicable accepts it.
		if (editionLevel != 3 &&
				(editionLevel != 2 || !LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4))) {
			return 1;
		} else {
			// Prüfe, ob das RECEIPT_REPRINT nicht gesperrt ist:
			if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT_REPRINT, AccessLevel.ALLOWED)) {
				return 1;
			}
			// Prüfe, ob auch alle Daten geladen sind:
			Receipt receipt = getReceipt();
			if (receipt.getId() == -1) {
				// keine auswählbare Receipt Abfrage
				return 1;
			}
			// Only receipt type 0 can get add-on text.
			if (receipt.getReceiptType() != 0) {
				return 1;
			}
			return 0;
		}
	}
	
	@Override
	public boolean isApplicable() {
		int editionLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
		return editionLevel == 1
				|| editionLevel == 3
				|| editionLevel == 2;
	}

}
