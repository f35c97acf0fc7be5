/*
 * Switches the main screen into split-receipt mode for the current receipt. execute first requires
 * a loaded receipt that can be changed. When the edition level is not 0, security handling is 1
 * and a receipt-edit password is set, it opens PasswordActivity first and splits only on
 * RESULT_OK. Otherwise it splits at once. doSplit clears the command's receipt, asks MainActivity
 * to show the split view and calls notifyDone.
 */
package command;

import android.app.Activity;
import android.content.Intent;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.main.MainActivity;

import app.core.AppLog;
import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;
import app.ui2.ActivityResultListener;

public class ReceiptSplitCommand extends Command {

	private void doSplit() {
		// Only a MainActivity can show the split view. For any other activity, or none, only a
		// warning is logged.
		if(activity == null || !(activity instanceof MainActivity)) {
			AppLog.warnTagged("Speedy", "Command_ReceiptSplit.receiptSplit: contextActivity is not MainActivity!");
		} else {
			MainActivity mainActivity = (MainActivity)activity;

			// The command's receipt is cleared to id -1 before the split view is shown.
			setReceiptById(-1);
			
			mainActivity.showSplitReceipt(true, true);
			notifyDone();
		}
	}
	
	@Override
	public void execute() {
		notifyStart();

		Receipt receipt = getReceipt();
		if (receipt.getId() == -1) {
			return;
		}

		if(receipt.canBeChanged() == false) {
			return;
		}
		
		// Passwortabfrage ?
		// lade das Passwort aus dem Settings Manager
		if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 0
		&& Setting.SECURITY_HANDLING.getIntValue() == 1) {
			Setting pw = Setting.RECEIPTEDIT_PASSWORD;
			// An empty password setting skips the prompt and falls through to a direct split.
			if (pw.getValue().length() > 0) {
				Intent nextIntent = new Intent(activity, PasswordActivity.class);
				nextIntent.putExtra("message", R.string.txt_passwordReceiptCancel);
				nextIntent.putExtra("pwcompare", pw.getValue());
				nextIntent.putExtra("pwhint", R.string.txt_passwordForgotten_Others);
				nextIntent.putExtra("allowExit", true);
				nextIntent.putExtra("pwEncode", true);
				activity.setResultListener(new ActivityResultListener() {
					@Override
					public void onActivityResult(int requestCode, int resultCode, Intent data) {
						// Only RESULT_OK leads to the split. Any other result does nothing.
						if(resultCode == Activity.RESULT_OK) {
							doSplit();
						}
					}
				});
				activity.startActivityForResult(nextIntent, 1);
				return;
			}
		}
		doSplit();
	}

	@Override
	public int getState() {
		// Prüfe, ob RECEIPT/CHANGE erlaubt ist
		if (!User.getLoggedIn().hasPermission(SettingsMenuItem.RECEIPT, AccessLevel.CHANGE)) {
			return 1;
		}

		// Prüfe, ob auch alle Daten geladen sind:
		Receipt receipt = getReceipt();
		if (receipt.getId() == -1) {
			return 1;
		}
		// A split needs change permission, a loaded receipt of type 0 and a receipt that can still
		// be changed.
		if (receipt.getReceiptType() != 0) {
			return 1;
		}
		if(receipt.canBeChanged() == false) {
			return 1;
		}
		
		return 0;
	}
	
	@Override
	public boolean isApplicable() {
		int editionLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
		// Applicable only for edition levels 2 and 3.
		return editionLevel == 2
				|| editionLevel == 3;
	}

}
